/*
 * Popup anchored to a view that shows the post type layout. The caller sets listeners on its
 * buttons, and a tap on the backdrop dismisses the popup.
 */
package cn.com.melrolix.qidian.dialog;

import android.content.Context;
import android.view.View;

import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.utils.PopupWindowHelper;

/**
 * 首页“+”弹出的发布类型：图文、语音(按钮监听由调用方设置)，点击下方阴影处关闭
 */
public class PostTypeChooser extends PopupWindowHelper {

	public PostTypeChooser(Context context, View anchor) {
		super(context, anchor);
	}

	@Override
	public View getView() {
		// The view is inflated anew on each call; only the backdrop listener is set here.
		View view = View.inflate(mContext, R.layout.dlg_post_type, null);
		view.findViewById(R.id.popup_backdrop).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		return view;
	}
}
