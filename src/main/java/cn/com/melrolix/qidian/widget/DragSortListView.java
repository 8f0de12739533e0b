/*
 * Long-pressing a row records its position and dims it. While that drag is active, touch events
 * are consumed here until UP or CANCEL. Either one restores the row and sends a cancel to ListView
 * to clear its pressed state; on UP the start and drop positions go to DropListener. Rows do not
 * move during the drag.
 */
package cn.com.melrolix.qidian.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * 可拖动排序的列表：长按一行开始拖动，松手时把起止位置交给DropListener
 */
public class DragSortListView extends ListView {

	private DropListener dropListener;
	/**
	 * INVALID_POSITION means no drag is active.
	 */
	private int dragFrom = INVALID_POSITION;

	public DragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				dragFrom = position;
				view.setAlpha(0.5f);
				// 拖动期间外层滚动容器不抢事件
				getParent().requestDisallowInterceptTouchEvent(true);
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// With no drag active, the list behaves normally.
		if (dragFrom == INVALID_POSITION) {
			return super.onTouchEvent(ev);
		}
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			int from = dragFrom;
			dragFrom = INVALID_POSITION;
			// The dragged row may have scrolled out of view, in which case getChildAt returns
			// null.
			View row = getChildAt(from - getFirstVisiblePosition());
			if (row != null) {
				row.setAlpha(1f);
			}
			// 让列表结束按下状态
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(cancel);
			cancel.recycle();
			// CANCEL ends the drag without a drop.
			if (action == MotionEvent.ACTION_UP && dropListener != null) {
				// 落点所在的行：顶边在手指之上的最后一个可见行(分隔线和列表外也有归属)
				int to = getFirstVisiblePosition();
				for (int i = 0; i < getChildCount(); i++) {
					if (getChildAt(i).getTop() <= ev.getY()) {
						to = getFirstVisiblePosition() + i;
					}
				}
				dropListener.drop(from, to);
			}
		}
		// During a drag every event is consumed, so the list does not scroll.
		return true;
	}

	public void setDropListener(DropListener dropListener) {
		this.dropListener = dropListener;
	}

	public interface DropListener {
		void drop(int from, int to);
	}
}
