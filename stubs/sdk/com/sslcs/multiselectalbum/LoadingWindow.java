// Stand-in for the multi-select album helper's loading popup (com.sslcs.multiselectalbum), which no registry serves.
package com.sslcs.multiselectalbum;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

/** 居中显示的加载进度框 */
public class LoadingWindow extends PopupWindow {

	private View parent;

	public LoadingWindow(Context context, View parent) {
		super(new ProgressBar(context), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		this.parent = parent;
	}

	public void show() {
		showAtLocation(parent, Gravity.CENTER, 0, 0);
	}
}
