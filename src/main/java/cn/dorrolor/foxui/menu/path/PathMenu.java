/*
 * Lays out a center button and a set of item views around it on an arc, and shows or hides the
 * items with zoom animations. onFinishInflate finds direct children by type and routes their
 * clicks to one listener. On the first attach only, onAttachedToWindow records which items were
 * not GONE, then hides all items and makes them non-clickable. onLayout places the recorded items
 * on the arc around the center button's center and stores each item's side and distance on the
 * item. A click on the center button flips isExpand before the external listener is called, so the
 * listener receives the new state.
 */
package cn.dorrolor.foxui.menu.path;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;

import cn.com.melrolix.mmxx.R;
import cn.dorrolor.foxui.menu.path.anim.ZoomAnimation;

/**
 * 路径菜单：直接子View中的PathHomeMenu为主按钮，PathSonMenu为子菜单。
 * 子菜单以主按钮为圆心(上移pathmenu_height_offset)、pathmenu_radius为半径，从pathmenu_startAngle(度，0为右，逆时针)
 * 起顺时针排成半圆(pathmenu_expandMode=0)或四分之一圆(=1)；点击主按钮展开/收起。
 * 显示到窗口前被设为GONE的子菜单不参与(调用者以此隐藏不用的子菜单)。
 */
public class PathMenu extends RelativeLayout {

	public interface OnItemClickListener {
		void onItemClick(View v, boolean isPathMenuExpand);
	}

	public static final int EXPAND_MODE_HALF = 0;
	public static final int EXPAND_MODE_QUARTER = 1;

	private int radius;
	/**
	 * Degrees, 0 at the right and counterclockwise positive; the default of 180 starts at the
	 * left.
	 */
	private float startAngle = 180f;
	private int expandMode;
	private int duration;
	private int heightOffset;
	private boolean isExpand;
	private PathHomeMenu homeMenu;
	private final List<PathSonMenu> sonMenus = new ArrayList<PathSonMenu>();
	/** 参与展开的子菜单，第一次显示到窗口时确定 */
	private List<PathSonMenu> usedSonMenus;
	private OnItemClickListener onItemClickListener;

	public PathMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FoxUI);
		// The default radius is 100 dp converted to pixels.
		radius = a.getDimensionPixelSize(R.styleable.FoxUI_pathmenu_radius,
				(int) (100 * getResources().getDisplayMetrics().density));
		TypedValue angle = a.peekValue(R.styleable.FoxUI_pathmenu_startAngle);
		if (angle != null) {
			// Accepts either a dimension-typed value, read as its plain number, or a float.
			startAngle = angle.type == TypedValue.TYPE_DIMENSION ? TypedValue.complexToFloat(angle.data) : angle.getFloat();
		}
		expandMode = a.getInt(R.styleable.FoxUI_pathmenu_expandMode, EXPAND_MODE_HALF);
		duration = a.getInt(R.styleable.FoxUI_pathmenu_duration, 300);
		heightOffset = a.getDimensionPixelSize(R.styleable.FoxUI_pathmenu_height_offset, 0);
		a.recycle();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof PathHomeMenu) {
				homeMenu = (PathHomeMenu) child;
				// The center button and all items share itemClickListener.
				child.setOnClickListener(itemClickListener);
			} else if (child instanceof PathSonMenu) {
				sonMenus.add((PathSonMenu) child);
				child.setOnClickListener(itemClickListener);
			}
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Runs once only; later attaches keep the first list even if visibilities have changed
		// since.
		if (usedSonMenus == null) {
			usedSonMenus = new ArrayList<PathSonMenu>();
			for (PathSonMenu son : sonMenus) {
				if (son.getVisibility() != GONE) {
					usedSonMenus.add(son);
				}
				// Every item starts hidden and non-clickable, including the ones left out of
				// usedSonMenus.
				son.setVisibility(GONE);
				son.setClickable(false);
			}
		}
	}

	private final OnClickListener itemClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == homeMenu) {
				if (isExpand) {
					hideSonMenus();
				} else {
					showSonMenus();
				}
			}
			if (onItemClickListener != null) {
				// For the center button this is already the toggled state; for an item it is the
				// current state.
				onItemClickListener.onItemClick(v, isExpand);
			}
		}
	};

	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

	public boolean isExpand() {
		return isExpand;
	}

	/**
	 * Reached only from the click handler, and only when collapsed.
	 */
	private void showSonMenus() {
		isExpand = true;
		for (PathSonMenu son : usedSonMenus) {
			son.startAnimation(new ZoomAnimation(ZoomAnimation.Direction.SHOW, duration, son, homeMenu));
		}
	}

	/**
	 * Callers can use this to collapse the menu; it does nothing when the menu is already
	 * collapsed.
	 */
	public void hideSonMenus() {
		if (!isExpand) {
			return;
		}
		isExpand = false;
		for (PathSonMenu son : usedSonMenus) {
			son.startAnimation(new ZoomAnimation(ZoomAnimation.Direction.HIDE, duration, son, homeMenu));
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// 收起(GONE)的子菜单也要有尺寸，展开动画从布局好的位置算起
		for (PathSonMenu son : sonMenus) {
			if (son.getVisibility() == GONE) {
				measureChild(son, widthMeasureSpec, heightMeasureSpec);
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// There is nothing to place before a center button exists and before the first attach has
		// fixed usedSonMenus.
		if (homeMenu == null || usedSonMenus == null) {
			return;
		}
		int hx = (homeMenu.getLeft() + homeMenu.getRight()) / 2;
		int hy = (homeMenu.getTop() + homeMenu.getBottom()) / 2;
		// Any expandMode other than EXPAND_MODE_QUARTER gives a half circle.
		float sweep = expandMode == EXPAND_MODE_QUARTER ? 90f : 180f;
		int n = usedSonMenus.size();
		for (int i = 0; i < n; i++) {
			PathSonMenu son = usedSonMenus.get(i);
			// Items are spread evenly clockwise from startAngle to startAngle - sweep, and a
			// single item sits in the middle. For example, three items in half mode starting at
			// 180 get angles 180, 90 and 0: left, above and right.
			double angle = Math.toRadians(n == 1 ? startAngle - sweep / 2 : startAngle - sweep * i / (n - 1));
			int sx = hx + (int) Math.round(radius * Math.cos(angle));
			// Screen y grows downward, so the sine is subtracted; heightOffset raises the whole
			// arc above the button center.
			int sy = hy - heightOffset - (int) Math.round(radius * Math.sin(angle));
			int w = son.getMeasuredWidth();
			int h = son.getMeasuredHeight();
			// Centers the item's measured size on the arc point.
			son.layout(sx - w / 2, sy - h / 2, sx - w / 2 + w, sy - h / 2 + h);
			// Side and distances are measured from the true button center hy. For example, radius
			// 100, angle 90 and heightOffset 20 give sy = hy - 120 and a yLengthToHomeMenu of 120.
			son.leftOfHomeMenu = sx < hx;
			son.aboveOfHomeMenu = sy < hy;
			son.xLengthToHomeMenu = Math.abs(sx - hx);
			son.yLengthToHomeMenu = Math.abs(sy - hy);
		}
	}
}
