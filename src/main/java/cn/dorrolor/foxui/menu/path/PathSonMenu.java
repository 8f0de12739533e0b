/*
 * Item view whose side and distances relative to the center button are written by PathMenu during
 * layout and read back through the getters.
 */
package cn.dorrolor.foxui.menu.path;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 路径菜单的子菜单项，位置及到主按钮的距离由PathMenu布局时计算
 */
public class PathSonMenu extends ImageView {

	/**
	 * Package-private so PathMenu sets them directly; they stay false or zero until the first
	 * layout.
	 */
	boolean leftOfHomeMenu;
	boolean aboveOfHomeMenu;
	int xLengthToHomeMenu;
	int yLengthToHomeMenu;

	public PathSonMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean isLeftOfHomeMenu() {
		return leftOfHomeMenu;
	}

	public boolean isAboveOfHomeMenu() {
		return aboveOfHomeMenu;
	}

	/** 与主按钮中心的水平距离(像素，不带符号) */
	public int getxLengthToHomeMenu() {
		return xLengthToHomeMenu;
	}

	/** 与主按钮中心的垂直距离(像素，不带符号) */
	public int getyLengthToHomeMenu() {
		return yLengthToHomeMenu;
	}
}
