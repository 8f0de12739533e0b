/*
 * Emotion panel bound to views already in the host layout; onCreate must run before the other
 * methods, as it sets the views and arrays. It builds one grid page per PAGE_SIZE tags, each
 * ending in a delete cell, adds a dot per page and serves the prebuilt pages through a ViewPager
 * adapter. itemClickListener turns a cell's item id into an index into tags and drawableIds and
 * reports an image span, a delete or a blank cell to EmotionActionListener. show, hide and
 * isVisible toggle the panel view.
 */
package cn.com.melrolix.qidian.widget;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.FakeActivity;
import cn.com.melrolix.qidian.utils.EmotionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 表情面板：绑定宿主布局中include的widget_emotions，分页显示EmotionUtils的表情，每页最后一格为删除键
 */
public class EmotionSelector extends FakeActivity {

	/** 每页的表情数(另有一格删除键) */
	private static final int PAGE_SIZE = 20;

	private Activity activity;
	private EmotionActionListener emotionActionListener;
	private View vEmotions;
	private LinearLayout llDots;
	/**
	 * tags and drawableIds share one index per emotion.
	 */
	private String[] tags;
	private int[] drawableIds;
	/**
	 * Pixel size of the square image inserted into text.
	 */
	private int showSize;

	public EmotionSelector(Activity activity) {
		this.activity = activity;
	}

	@Override
	public View layoutView() {
		return null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		vEmotions = activity.findViewById(R.id.widget_chat_input_emotions);
		ViewPager vpEmotions = (ViewPager) activity.findViewById(R.id.widget_chat_input_emotions_pager);
		llDots = (LinearLayout) activity.findViewById(R.id.widget_chat_input_emotions_dots_box);
		// 标签与资源名同序，发出的文字里是标签，显示时ImageSpanUtils按同一对应关系换成图片
		tags = EmotionUtils.getEmotionTags();
		String[] names = EmotionUtils.getEmotionNames();
		drawableIds = new int[names.length];
		for (int i = 0; i < names.length; i++) {
			// getIdentifier returns 0 when no drawable of that name exists.
			drawableIds[i] = activity.getResources().getIdentifier(names[i], "drawable", activity.getPackageName());
		}
		showSize = activity.getResources().getDimensionPixelSize(R.dimen.widget_chat_input_emotion_item_show_size_small);

		LayoutInflater inflater = LayoutInflater.from(activity);
		final List<View> pages = new ArrayList<View>();
		// Example: 45 tags give pages starting at 0, 20 and 40; the last has 5 emotions, 15 blanks
		// and the delete cell. No tags give no pages and no dots.
		for (int start = 0; start < tags.length; start += PAGE_SIZE) {
			GridView gvPage = (GridView) inflater.inflate(R.layout.view_emotions, vpEmotions, false);
			gvPage.setAdapter(new EmotionAdapter(start));
			gvPage.setOnItemClickListener(itemClickListener);
			pages.add(gvPage);
			// One dot per page, in page order, so selectDot can index them by page.
			llDots.addView(inflater.inflate(R.layout.widget_emotion_dots, llDots, false));
		}
		vpEmotions.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pages.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// Pages are prebuilt and reused; instantiateItem adds the same view and
				// destroyItem removes it, and isViewFromObject compares identity because the page
				// itself is the key.
				container.addView(pages.get(position));
				return pages.get(position);
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		vpEmotions.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selectDot(position);
			}
		});
		// Highlights the first dot at start; with no pages the loop does nothing.
		selectDot(0);
	}

	private void selectDot(int page) {
		for (int i = 0; i < llDots.getChildCount(); i++) {
			((ImageView) llDots.getChildAt(i)).setImageResource(i == page ? R.drawable.dot_focused : R.drawable.dot_normal);
		}
	}

	/**
	 * 点击的格子：末格删除，有表情的格子插入该表情(带图片的标签)，末页补齐的空格不做事
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Without a listener, clicks are ignored.
			if (emotionActionListener == null) {
				return;
			}
			// The delete cell is found by position, since its id is -1 like the blanks.
			if (position == PAGE_SIZE) {
				emotionActionListener.onEmotionDelete();
			} else if (id < 0) {
				emotionActionListener.onBlankEmotionSelect();
			} else {
				// The id is already absolute: start + position, so page 2 (start 20), position 3
				// gives index 23.
				int index = (int) id;
				SpannableString emotion = new SpannableString(tags[index]);
				Drawable drawable = activity.getResources().getDrawable(drawableIds[index], null);
				// ImageSpan sizes and draws by the drawable's bounds, so they are fixed to a
				// showSize square.
				drawable.setBounds(0, 0, showSize, showSize);
				emotion.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), 0, tags[index].length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				emotionActionListener.onEmotionSelect(emotion);
			}
		}
	};

	private class EmotionAdapter extends BaseAdapter {

		private int start;

		EmotionAdapter(int start) {
			this.start = start;
		}

		@Override
		public int getCount() {
			// Every page, the last one included, has PAGE_SIZE cells plus the delete cell.
			return PAGE_SIZE + 1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		/**
		 * @return 表情下标，删除键与空格为-1
		 */
		@Override
		public long getItemId(int position) {
			// Example with start 40 and 45 tags: position 4 gives 44, position 5 gives -1 (45 is
			// past the end), and position 20 gives -1.
			return position < PAGE_SIZE && start + position < tags.length ? start + position : -1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled cell is reused, and each branch below sets its image so an old emotion
			// never stays.
			ImageView ivEmotion = (ImageView) (convertView != null ? convertView : LayoutInflater.from(activity)
					.inflate(R.layout.item_emotion, parent, false));
			long id = getItemId(position);
			if (position == PAGE_SIZE) {
				ivEmotion.setImageResource(R.drawable.delete);
			} else if (id >= 0) {
				ivEmotion.setImageResource(drawableIds[(int) id]);
			} else {
				ivEmotion.setImageDrawable(null);
			}
			return ivEmotion;
		}
	}

	public void setEmotionActionListener(EmotionActionListener emotionActionListener) {
		this.emotionActionListener = emotionActionListener;
	}

	public boolean isVisible() {
		// Only VISIBLE counts; hide uses GONE.
		return vEmotions.getVisibility() == View.VISIBLE;
	}

	public void show() {
		vEmotions.setVisibility(View.VISIBLE);
	}

	public void hide() {
		vEmotions.setVisibility(View.GONE);
	}

	/**
	 * 面板打开时返回键由它处理(宿主随后关闭面板)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return keyCode == KeyEvent.KEYCODE_BACK && isVisible();
	}

	public interface EmotionActionListener {
		void onEmotionSelect(SpannableString emotion);

		void onEmotionDelete();

		void onBlankEmotionSelect();
	}
}
