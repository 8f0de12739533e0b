/*
 * Builds and scores a matching question: a drag-sortable list of answers is shown beside a grid of
 * prompts, and the user reorders the answers to line up with the prompts. setList stores the
 * answer order from before the shuffle as the key. createMatchingView shuffles when dragging is
 * allowed, inflates the layout and gives both lists one shared row height. getAnswerBean then
 * compares the current order with the key. Rows render HTML through ImageGetter, and when an image
 * reports its height the rows are resized and the view is re-added at viewIndex. Call
 * initArguments and setList before createMatchingView, and setDataMap before getAnswerBean.
 */
package cn.com.melrolix.qidian.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.manager.dto.ExamCourseDTO;
import cn.com.melrolix.qidian.manager.dto.QuestionAnswerBean;
import cn.com.melrolix.qidian.utils.ImageGetter;
import cn.com.melrolix.qidian.utils.ImageGetterListener;

import com.cysano.foxutils.media.BitmapManager;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MatchView {
	
	private Map<String, Object> dataMap;
	private List<Map<String, String>> listQuession;
	private QuessionListAdapter adtQuession;
	private List<Map<String, String>> listdrag;
	private DragListAdapter adtdrag;
	private DragSortListView lvdrag;
	private CustomGridView lvQuession;
	private LinearLayout.LayoutParams layoutparams;
	private View matchView;
	private int viewIndex;
	private boolean hasMove = false;
	private int itemHeight = 80;
	/**
	 * Running maximum of every measured row height across all passes; it is never lowered, so rows
	 * only grow.
	 */
	private int itemMaxHeight;
	/**
	 * Row height from the first measurement pass, used as the base that image heights are added
	 * to.
	 */
	private int firstMaxHeight;
	/**
	 * Largest image height reported so far by any row's image listener.
	 */
	private int imageMaxHeight;
	private BitmapManager bitmapManager;
	private Context context;
	private ExamCourseDTO examCourseDTO;
	private List<Map<String, String>> listAnswer;
	private LinearLayout llcontainer;
	private boolean isFirstHeightFlag = true;
	//在主线程中刷新高度
	private Activity activity;
	
	/**
	 * Static, so every instance shares one width; rows are measured at exactly this width, so it
	 * must be set before createMatchingView.
	 */
	public static int screenWidth;
	
	public void initArguments(Activity activity, BitmapManager bitmapManager, int screenWidth) {
		this.activity = activity;
		this.bitmapManager = bitmapManager;
		MatchView.screenWidth = screenWidth;
	}
	
	public MatchView(LinearLayout llcontainer, Context context) {
		this.llcontainer = llcontainer;
		this.context = context;
		itemHeight = context.getResources().getDimensionPixelSize(R.dimen.match_item_height);
	}
	
	/**
	 * The casts are unchecked: only the List type is verified here, and wrong element types fail
	 * later when the maps are read.
	 */
	public void setObject(Object listdrag, Object listQuession) {
		setList((List<Map<String, String>>) listdrag,(List<Map<String, String>>) listQuession);
	}
	
	
	/**
	 * 这个方法应该在shuffle之前执行
	 * @param listdrag
	 * @param listQuession
	 */
	public void setList(List<Map<String, String>> listdrag, List<Map<String, String>> listQuession) {
		// 正确答案：打乱之前的次序，与getAnswerBean拼出的答案同形
		this.listAnswer = new ArrayList<Map<String, String>>();
		// Example: drag texts A, B, C give the key {1, A}, {2, B}, {3, C}; only value and text are
		// copied, so the height entries written later never reach the key.
		for (int i = 0; i < listdrag.size(); i++) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("value", (i + 1) + "");
			map.put("text", listdrag.get(i).get("text"));
			listAnswer.add(map);
		}
		this.listdrag = listdrag;
		this.listQuession = listQuession;
	}
	
	public boolean hasMove() {
		return hasMove;
	}
	
	/**
	 * Shuffles the list object in place. listAnswer is a copy made by setList, so it keeps the
	 * right order.
	 */
	private void shuffle(boolean beshuffle) {
		if(beshuffle) {
			Collections.shuffle(listdrag);
		}
	}
	
	public void setDataMap(ExamCourseDTO examCourseDTO) {
		this.examCourseDTO = examCourseDTO;
	}
	
	public void updateDragView(Object listdrag) {
		this.listdrag = (List<Map<String, String>>) listdrag;
		if(adtdrag != null)
			adtdrag.notifyDataSetChanged();
	}
	
	@SuppressLint("NewApi")
	public void createMatchingView(boolean canTouchListView) {
		// Shuffling is tied to canTouchListView, so a locked view keeps the order it was given.
		shuffle(canTouchListView);
		matchView = LayoutInflater.from(context).inflate(R.layout.layout_subject_matchview, null);
		lvdrag = (DragSortListView) matchView.findViewById(R.id.id_lv_subject_drag);
		// The adapter wraps listdrag itself, so swaps made on drop change the same list that
		// getAnswerBean reads.
		adtdrag = new DragListAdapter(context, listdrag);
		lvdrag.setAdapter(adtdrag);
		lvdrag.setDropListener(onDrop);
		lvdrag.setEnabled(canTouchListView);	//对还是错的不允许拖动
		
		lvQuession = (CustomGridView) matchView.findViewById(R.id.id_lv_subject_quession);
		adtQuession = new QuessionListAdapter(context, listQuession);
		lvQuession.setAdapter(adtQuession);
		//刷新两个Adapter的Item高度
		int height = getItemHeight(0);
		// getItemHeight(0) passes no image height, so rows get the first measured height, and the
		// container gets the row count times the tallest row plus the divider.
		layoutparams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutparams.height = height;
		matchView.setMinimumHeight(listdrag.size() * context.getResources().getDimensionPixelSize(R.dimen.match_minimum_height));
		llcontainer.addView(matchView, layoutparams);
		llcontainer.invalidate();
	}
	
	public void setViewIndex(int index) {
		viewIndex = index;
	}
	
	@SuppressLint("NewApi")
	private int getItemHeight(int h) {
		// The count comes from the prompt grid and is used for the returned total and as the row
		// count for the drag list's spacing.
		int count = lvQuession.getCount();
		// The drag list is measured first, so on the first call firstMaxHeight takes the drag
		// list's tallest row; the grid measured next can still raise itemMaxHeight.
		getTotalHeightofListView(lvdrag, lvdrag.getDividerHeight() * count);
		getTotalHeightofListView(lvQuession, lvQuession.getVerticalSpacing() * count);
		
		// Example: firstMaxHeight 120 with an image height of 200 gives rows of 320, while an
		// image height of 100 leaves rows at 120, because h only counts once it exceeds the base.
		int mHeight = firstMaxHeight;
		if(h > firstMaxHeight) {
			mHeight = firstMaxHeight + h;
		}
		// The height is stored as a string in each row's map; both adapters parse it and fix the
		// TextView height, so the two columns line up row for row.
		if(listdrag != null) {
			for(int i=0, size=listdrag.size(); i<size; i++) {
				listdrag.get(i).put("height", ""+mHeight);
			}
		}
		if(listQuession != null) {
			for(int i=0, size=listQuession.size(); i<size; i++) {
				listQuession.get(i).put("height", ""+mHeight);
			}
		}
		
		adtQuession.notifyDataSetChanged();
		adtdrag.notifyDataSetChanged();
		// Example: itemMaxHeight 120, divider 2 and 4 prompts give a container height of 488.
		return (itemMaxHeight + lvdrag.getDividerHeight()) * count; 
	}
	
	@SuppressLint("NewApi")
	public void getTotalHeightofListView(AbsListView listView, int verticalSpacing) {    
        // Without an adapter nothing is measured and the height fields keep their earlier values.
        ListAdapter mAdapter = listView.getAdapter();    
        if (mAdapter == null) {    
            return;
        }
        for (int i = 0; i < mAdapter.getCount(); i++) {
            // A fresh row view is built for each position, so it already carries any height stored
            // in the maps by an earlier pass.
            View mView = mAdapter.getView(i, null, listView);    
            // Width is fixed at screenWidth and height is left unbounded, which gives each row its
            // natural wrapped height.
            mView.measure(    
                    View.MeasureSpec.makeMeasureSpec(screenWidth, android.view.View.MeasureSpec.EXACTLY), 
                            android.view.View.MeasureSpec.makeMeasureSpec(0, android.view.View.MeasureSpec.UNSPECIFIED));
            int tempHeigh = mView.getMeasuredHeight();
            tempHeigh = tempHeigh > itemMaxHeight ? tempHeigh : itemMaxHeight;
            itemMaxHeight = tempHeigh;
        }
        //首次测量时记录Item的最大高度
        if(isFirstHeightFlag)
        	firstMaxHeight = itemMaxHeight;
        // Cleared after the first call, so later calls, including the second call in the same
        // getItemHeight, never change firstMaxHeight.
        isFirstHeightFlag = false;
    }
	
	private int strDoubleToInteger(String strDouble) {
		if("null".equals(String.valueOf(strDouble))) {
			return 0;
		}
		double db = Double.valueOf(strDouble).doubleValue();
		return (int)(db / 1.0d);
	}
	
	/**
	 * Builds the answer from the current drag order in the same value/text form as the key, so
	 * equal Gson strings mean every answer is back at its original index, giving success 1, and
	 * anything else gives 0. Example: key A, B, C against current C, A, B gives 0.
	 */
	public QuestionAnswerBean getAnswerBean() {
		List<Map<String, String>> answer = new ArrayList<Map<String, String>>();
		for(int i=0; i<listdrag.size(); i++) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("value", (i+1) + "");
			map.put("text", listdrag.get(i).get("text"));
			answer.add(map);
		}
		QuestionAnswerBean bean = new QuestionAnswerBean();
		bean.setId(examCourseDTO.getId());
		bean.setAnswer(answer);
		Gson json = new Gson();
		String jsonStr = json.toJson(answer);
		bean.setSuccess(Integer.valueOf(json.toJson(listAnswer).equals(jsonStr) ? "1" : "0"));
		return bean;
	}
	
	/**
	 * Renders each answer as a drag handle whose height follows the row map's height entry when
	 * one is present.
	 */
	public class DragListAdapter extends ArrayAdapter<Map<String, String>>{
		private List<Map<String, String>> list;
		public DragListAdapter(Context context, List<Map<String, String>> dataMap) {
			super(context, 0, dataMap);
			list = dataMap;
		}
		
		public List<Map<String, String>> getAdapterList() {
			return list;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on each call and convertView is ignored.
			View view= LayoutInflater.from(getContext()).inflate(R.layout.layout_subject_matchview_item, null);
			TextView v = (TextView) view.findViewById(R.id.drag_handle);
			if(list.get(position).get("height") != null)
				v.setHeight(Integer.parseInt(list.get(position).get("height")));
			buildImageGetter(v, list.get(position).get("text"));
			return view;
		}
		
		@Override
		public Map<String, String> getItem(int position) {
			return super.getItem(position);
		}
		
	}

	
	/**
	 * Renders each prompt with its value label before the HTML text, using the same height entry
	 * as the drag rows.
	 */
	public class QuessionListAdapter extends ArrayAdapter<Map<String, String>>{
		
		private List<Map<String, String>> list;
		
		public QuessionListAdapter(Context context, List<Map<String, String>> dataMap) {
			super(context, 0, dataMap);
			list = dataMap;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_subject_matchview_quession, null);
			TextView v = (TextView) view.findViewById(R.id.id_tv_subject_item);
			if(list.get(position).get("height") != null)
				v.setHeight(Integer.parseInt(list.get(position).get("height")));
			TextView textA = (TextView) view.findViewById(R.id.id_tv_subject_item_before);
			textA.setText(list.get(position).get("value"));
			buildImageGetter(v, list.get(position).get("text"));
			return view;
		}
		
		@Override
		public Map<String, String> getItem(int position) {
			return super.getItem(position);
		}
	}
	
	/**
	 * Exchanges the dragged row with the row at the drop position instead of shifting the rows
	 * between them: dropping row 0 on row 2 turns A, B, C into C, B, A.
	 */
	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener(){
		@Override
		public void drop(int from, int to) {
			if(from != to) {
				adtdrag.getItem(from);
				// Records that the user changed the order; hasMove reports this flag.
				hasMove = true;
				Collections.swap(adtdrag.getAdapterList(), from, to);
				adtdrag.notifyDataSetChanged();
			}
		}
	};
	
	/**
	 * Sets the HTML at once with a getter sized to the full screen width; only when an Activity
	 * was given does a listener re-render the text after images report their height.
	 */
	@SuppressLint("NewApi")
	private void buildImageGetter(final TextView v, final String content) {
		//将图片进行缓存处理
		if(bitmapManager == null) {
			// Created on demand so rows still render when initArguments was not called.
			bitmapManager = new BitmapManager();
		}
		ImageGetter mImageGetter = new ImageGetter(context, bitmapManager, content, screenWidth);
		if(activity != null) {
			mImageGetter.setmImageGetterListener(new ImageGetterListener() {
				@Override
				public void refreshGetter(final int h) {
					// Text and layout changes are posted to the UI thread, because views must be
					// changed there.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Re-renders with a getter whose width is screenWidth divided by 2.5;
							// a 1080 pixel screen gives 432.
							v.setText(Html.fromHtml(content, new ImageGetter(context, bitmapManager, content, (int)((screenWidth) / 2.5 )), null));
							//刷新布局，重新设置它的高度
							imageMaxHeight = h > imageMaxHeight ? h : imageMaxHeight;
							int height = getItemHeight(imageMaxHeight);
							layoutparams = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.MATCH_PARENT, 
									LinearLayout.LayoutParams.WRAP_CONTENT);
							layoutparams.height = height;
							// Removing the view and re-adding it at viewIndex applies the new
							// height while keeping its place among the container's children.
							llcontainer.removeView(matchView);
							llcontainer.addView(matchView, viewIndex, layoutparams);
							llcontainer.invalidate();
						}
					});
				}
			});
		}
		v.setText(Html.fromHtml(content, mImageGetter, null));
	}
	
	
	
}
