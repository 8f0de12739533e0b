/*
 * A selectable list option that pairs a title with any attached value. Selection starts false, and
 * the value stays null with the one-argument constructor.
 */
package cn.com.melrolix.qidian.model;

/**
 * 列表选项：标题，附带的值 obj，是否选中
 */
public class TagItem {

	public Object obj;
	private String title;
	private boolean selected;

	public TagItem(String title) {
		this.title = title;
	}

	public TagItem(String title, Object obj) {
		this.title = title;
		this.obj = obj;
	}

	public String getTitle() {
		return title;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
