package cn.com.melrolix.qidian.widget;

import android.app.Activity;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.utils.PopupWindowHelper;

/**
 * 首页标题下弹出的动态分类列表，位置0为全部
 */
public class TweetPopuWindow extends PopupWindowHelper {

	private static final int[] TYPES = { R.string.view_tweet_type_all, R.string.view_tweet_type_eassy,
			R.string.view_tweet_type_album, R.string.view_tweet_type_activity, R.string.view_tweet_type_vote,
			R.string.view_tweet_type_share, R.string.view_tweet_type_decoration };

	private ListView listView;

	public TweetPopuWindow(Activity activity, View decorView) {
		super(activity, decorView);
	}

	@Override
	public View getView() {
		View view = View.inflate(mContext, R.layout.tweet_popuwindow, null);
		String[] names = new String[TYPES.length];
		for (int i = 0; i < TYPES.length; i++) {
			names[i] = mContext.getString(TYPES[i]);
		}
		listView = (ListView) view.findViewById(R.id.listView);
		listView.setAdapter(new ArrayAdapter<String>(mContext, R.layout.tweet_popuwindow_item_center, names));
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		return view;
	}

	/**
	 * 设置分类的点击监听
	 */
	public void setListAdapter(AdapterView.OnItemClickListener onItemClickListener) {
		listView.setOnItemClickListener(onItemClickListener);
	}

	public String getPositionStr(int position) {
		return mContext.getString(TYPES[position]);
	}

	/**
	 * 显示在标题栏下方
	 */
	@Override
	public void show() {
		Rect frame = new Rect();
		parent.getWindowVisibleDisplayFrame(frame);
		int top = frame.top;
		View header = parent.findViewById(R.id.widget_header_box);
		if (header != null) {
			int[] location = new int[2];
			header.getLocationOnScreen(location);
			top = location[1] + header.getHeight();
		}
		popupWindow.setHeight(frame.bottom - top);
		popupWindow.showAtLocation(parent, Gravity.TOP, 0, top);
	}
}
