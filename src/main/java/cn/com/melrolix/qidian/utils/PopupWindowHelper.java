/*
 * Wraps a focusable full-screen PopupWindow around the view a subclass builds. It shows the popup
 * below the anchor and reports dismissal with that view.
 */
package cn.com.melrolix.qidian.utils;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * 弹出菜单基类：子类在getView()中构建内容(构造时调用，此时mContext、parent已可用)，默认显示在parent下方
 */
public abstract class PopupWindowHelper {

	protected Context mContext;
	protected View parent;
	protected PopupWindow popupWindow;
	/** getView()构建的弹出内容 */
	public View view;

	public PopupWindowHelper(Context context, View parent) {
		this.mContext = context;
		this.parent = parent;
		// Subclass fields are not yet initialized at this point, so getView must not depend on
		// them.
		view = getView();
		popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, true);
		// 有背景时点击外部和返回键才能关闭
		popupWindow.setBackgroundDrawable(new ColorDrawable(0));
		popupWindow.setOutsideTouchable(true);
	}

	public abstract View getView();

	public void show() {
		popupWindow.showAsDropDown(parent);
	}

	public void dismiss() {
		popupWindow.dismiss();
	}

	public void setOnDismissListener(final OnDismissListener listener) {
		// A null listener clears the dismiss callback; any other listener is wrapped so it
		// receives the popup's content view.
		popupWindow.setOnDismissListener(listener == null ? null : new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				listener.onDismiss(view);
			}
		});
	}

	public interface OnDismissListener {
		void onDismiss(View v);
	}
}
