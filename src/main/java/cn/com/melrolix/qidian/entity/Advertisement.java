/*
 * Read-only advertisement value. Every field has a getter but no setter or constructor, so its
 * values are filled in without going through this class's methods.
 */
package cn.com.melrolix.qidian.entity;

/**
 * 广告；role 为面向的角色码，picSize 1 为小图，resourceModuleId 为图片资源id
 */
public class Advertisement {

	private int role;
	private int picSize;
	private String resourceModuleId;
	private String title;
	private String url;

	public int getRole() {
		return role;
	}

	public int getPicSize() {
		return picSize;
	}

	public String getResourceModuleId() {
		return resourceModuleId;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}
}
