/*
 * Popup anchored to a view that shows the tweet filter layout. The caller sets listeners on its
 * buttons, and a tap on the backdrop dismisses the popup.
 */
package cn.com.melrolix.qidian.dialog;

import android.content.Context;
import android.view.View;

import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.utils.PopupWindowHelper;

/**
 * 首页标题下弹出的动态范围：全校、班级、我的(按钮监听由调用方设置)，点击下方阴影处关闭
 */
public class TweetFilterChooser extends PopupWindowHelper {

	public TweetFilterChooser(Context context, View anchor) {
		super(context, anchor);
	}

	@Override
	public View getView() {
		// The view is inflated anew on each call; the backdrop listener is the only listener set
		// here.
		View view = View.inflate(mContext, R.layout.dlg_tweet_fitler, null);
		view.findViewById(R.id.popup_backdrop).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		return view;
	}
}
