/*
 * Plain ImageView subclass that PathMenu recognizes by type as its center button.
 */
package cn.dorrolor.foxui.menu.path;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 路径菜单的主按钮，点击时展开/收起子菜单(由PathMenu处理)
 */
public class PathHomeMenu extends ImageView {

	public PathHomeMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
