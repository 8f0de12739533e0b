package cn.com.melrolix.qidian.widget;

import android.content.Context;
import android.widget.GridView;

/**
 * 嵌在列表项中的图片网格：按全部内容的高度展开，不自己滚动
 */
public class PicGridView extends GridView {

	public PicGridView(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
