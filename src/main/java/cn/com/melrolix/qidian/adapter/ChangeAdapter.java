/*
 * Grid adapter that shows the eight built-in background previews followed by one add-picture cell.
 * Positions 0 to 7 map to BACKGROUNDS and position 8 to the add icon, so the count is always
 * BACKGROUNDS.length + 1.
 */
package cn.com.melrolix.qidian.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.com.melrolix.mmxx.R;

/**
 * 更换背景的网格：内置背景图，最后一格为"自定义图片"
 */
public class ChangeAdapter extends BaseAdapter {

	/**
	 * Order here is grid order; adding a drawable also adds one cell and moves the add cell one
	 * position along.
	 */
	public static final int[] BACKGROUNDS = { R.drawable.preview_backgroud_1, R.drawable.preview_backgroud_2,
			R.drawable.preview_backgroud_3, R.drawable.preview_backgroud_4, R.drawable.preview_backgroud_5,
			R.drawable.preview_backgroud_6, R.drawable.preview_backgroud_7, R.drawable.preview_backgroud_8 };

	private Context context;

	public ChangeAdapter(Context context) {
		this.context = context;
	}

	/**
	 * 格子总数(含最后的添加格)
	 */
	public int getTotalItem() {
		return BACKGROUNDS.length + 1;
	}

	@Override
	public int getCount() {
		return getTotalItem();
	}

	@Override
	public Object getItem(int position) {
		// The item is the position itself, e.g. 8 for the add cell.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled views are reused, and the image is always reset below, so a recycled add cell
		// doesn't keep an old picture.
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_changebackroud_grid, null);
		}
		ImageView ivBackground = (ImageView) convertView.findViewById(R.id.item_backgroud);
		ivBackground.setImageResource(position < BACKGROUNDS.length ? BACKGROUNDS[position]
				: R.drawable.icon_addpic_unfocused);
		return convertView;
	}
}
