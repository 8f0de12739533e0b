/*
 * A LinearLayout with only the XML constructor so layouts can name it; it adds no behaviour.
 */
package cn.com.melrolix.qidian.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * 应用列表中的应用格子(图标+名称)
 */
public class ApplicationLayout extends LinearLayout {

	public ApplicationLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
