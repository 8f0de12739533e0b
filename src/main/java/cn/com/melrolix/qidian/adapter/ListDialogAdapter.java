/*
 * List adapter whose rows are radio buttons, or check boxes when multiChoice is set, labelled with
 * each TagItem's title. When showChoice is false the button drawable is removed and no row is ever
 * checked, so the rows act as plain text items.
 */
package cn.com.melrolix.qidian.adapter;

import java.util.List;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;

import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.model.TagItem;

/**
 * 对话框列表项：标题，showChoice时带单选(multiChoice时为多选)标记，选中状态取TagItem.isSelected()
 */
public class ListDialogAdapter extends BaseAdapter {

	private List<TagItem> items;
	private boolean multiChoice;
	private Context context;
	private boolean showChoice;

	/**
	 * showChoice defaults to true.
	 */
	public ListDialogAdapter(List<TagItem> items, boolean multiChoice, Context context) {
		this(items, multiChoice, context, true);
	}

	public ListDialogAdapter(List<TagItem> items, boolean multiChoice, Context context, boolean showChoice) {
		this.items = items;
		this.multiChoice = multiChoice;
		this.context = context;
		this.showChoice = showChoice;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are cast straight to CompoundButton, so the list must only hold rows from
		// this adapter.
		CompoundButton item = (CompoundButton) convertView;
		if (item == null) {
			item = (CompoundButton) View.inflate(context, multiChoice ? R.layout.item_horizontal_checkbox
					: R.layout.item_horizontal_radiobutton, null);
			if (!showChoice) {
				// Done only on inflate; recycled rows already lack the drawable, since showChoice
				// can't change after construction.
				item.setButtonDrawable(null);
			}
		}
		TagItem tagItem = items.get(position);
		item.setText(tagItem.getTitle());
		// Set on every bind so a recycled row doesn't keep the checked state of another item.
		item.setChecked(showChoice && tagItem.isSelected());
		return item;
	}
}
