/*
 * LinearLayout that passes each size change on to a single optional listener after the framework's
 * own handling.
 */
package com.cysano.foxui.widget.container;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * 尺寸变化时通知监听者的LinearLayout，用于判断软键盘弹出(高度变小)或收起(高度变大)
 */
public class ChatMsgLinearLayout extends LinearLayout {

	public interface OnResizeListener {
		void onSizeChanged(int w, int h, int oldw, int oldh);
	}

	private OnResizeListener onResizeListener;

	public ChatMsgLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnResizeListener(OnResizeListener onResizeListener) {
		this.onResizeListener = onResizeListener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Only one listener is held; setting another replaces it, and setting null stops the
		// notifications.
		if (onResizeListener != null) {
			onResizeListener.onSizeChanged(w, h, oldw, oldh);
		}
	}
}
