/*
 * Shows a fragment that lists a fixed catalog of twenty campus apps, optionally narrowed to one
 * category. onCreateView first builds the catalog into allAppItems, then reads the category from
 * the fragment arguments and passes it to an AppAdapter, which either shares the whole list or
 * copies the matching entries. Each row is bound through a ContentHolder cached on the recycled
 * row view, and tapping a row's content area or icon opens ApplicationDetailsView. The adapter
 * reads the outer catalog when it is constructed, so the catalog must be built before any adapter
 * is created.
 */
package cn.com.melrolix.qidian.view;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.melrolix.mmxx.R;
import cn.dorrolor.foxioc.view.FoxIocFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ApplicationListView extends FoxIocFragment {

	/**
	 * Plain holder for one catalog entry's display data; the added flag alone decides the state
	 * and label of the row's add button.
	 */
	public class AppItem implements Serializable {
		private Drawable icon;
		private String name;
		private float score;
		private String category;
		private String publisher;
		private boolean added;
		private String intro;

		public AppItem(Drawable icon, String name, float score, String intro, String category, String publisher,
				boolean added) {
			this.icon = icon;
			this.name = name;
			this.score = score;
			this.intro = intro;
			this.category = category;
			this.publisher = publisher;
			this.added = added;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public float getScore() {
			return score;
		}

		public void setScore(float score) {
			this.score = score;
		}

		public String getCategory() {
			return category;
		}

		public void setCategory(String category) {
			this.category = category;
		}

		public String getPublisher() {
			return publisher;
		}

		public void setPublisher(String publisher) {
			this.publisher = publisher;
		}

		public boolean isAdded() {
			return added;
		}

		public void setAdded(boolean added) {
			this.added = added;
		}

		public Drawable getIcon() {
			return icon;
		}

		public void setIcon(Drawable icon) {
			this.icon = icon;
		}

		public String getIntro() {
			return intro;
		}

		public void setIntro(String intro) {
			this.intro = intro;
		}

	}

	public class AppAdapter extends BaseAdapter {

		/**
		 * This empty list is filled only by the filtering branch; the other branches replace it
		 * with the catalog list itself.
		 */
		private List<AppItem> items = new ArrayList<AppItem>();

		/**
		 * Shares the outer catalog reference rather than copying it, so allAppItems must already
		 * be built or items will be null.
		 */
		public AppAdapter() {
			this.items = allAppItems;
		}

		/**
		 * An empty string or "全部" keeps the whole catalog; any other value keeps entries whose
		 * category matches exactly, so "考试学习" yields 5 of the 20 built entries and an unknown
		 * category yields an empty list with a count of 0.
		 */
		public AppAdapter(String category) {
			if (category.isEmpty() || category.equals("全部")) {
				this.items = allAppItems;
			} else {
				// The size is read once and the loop walks forward, so matches keep the catalog's
				// order.
				int j = allAppItems.size();
				for (int i = 0; i < j; i++)
					if (allAppItems.get(i).getCategory().equals(category))
						this.items.add(allAppItems.get(i));
			}
		}

		@Override
		public int getCount() {
			return this.items.size();
		}

		@Override
		public Object getItem(int position) {
			return this.items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is just the position in this adapter's own list, so the same app gets
			// different ids under different filters.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ContentHolder holder;
			// Only a fresh row is inflated and given a holder; a recycled row reuses the holder
			// stored in its tag, so every field must be overwritten by initFrom to clear the
			// previous item's values.
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(R.layout.item_application, null);
				holder = new ContentHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ContentHolder) convertView.getTag();
			}
			AppItem app = (AppItem) getItem(position);
			holder.initFrom(app);
			// A new listener is made on each bind; its intent carries no extras, so every row
			// opens the same details screen.
			View.OnClickListener listener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent appDetailsView = new Intent(getActivity(),
							ApplicationDetailsView.class);
					startActivity(appDetailsView);
				}
			};
			holder.rlContent.setOnClickListener(listener);
			holder.img.setOnClickListener(listener);
			return convertView;
		}

		/**
		 * Caches the child view lookups, done once per inflated row instead of on every bind.
		 */
		private class ContentHolder {
			public ContentHolder(View v) {
				img = (ImageView) v.findViewById(R.id.item_app_icon);
				appName = (TextView) v.findViewById(R.id.item_app_name);
				intro = (TextView) v.findViewById(R.id.item_app_intro);
				ratingBar = (RatingBar) v.findViewById(R.id.item_app_ratingBar);
				catAndPublisher = (TextView) v.findViewById(R.id.item_app_category_publisher);
				btnAdd = (Button) v.findViewById(R.id.item_app_btn_add);
				rlContent = (RelativeLayout) v.findViewById(R.id.item_app_content_area);
			}

			public void initFrom(AppItem app) {
				appName.setText(app.getName());
				img.setImageDrawable(app.getIcon());
				intro.setText(app.getIntro());
				// For a 考试学习 entry this shows "考试学习 | 示例开发商".
				catAndPublisher.setText(String.format("%1$s | %2$s",app.getCategory(),app.getPublisher()));
				ratingBar.setRating(app.getScore());
				// Apps already added get a disabled button reading "已添加"; the rest stay enabled
				// with "立即添加".
				btnAdd.setEnabled(!app.isAdded());
				btnAdd.setText(app.isAdded()?"已添加":"立即添加");
			}

			public ImageView img;
			public TextView appName;
			public TextView intro;
			public RatingBar ratingBar;
			public TextView catAndPublisher;
			public Button btnAdd;
			public RelativeLayout rlContent;
		}
	}

	/**
	 * Rebuilt on every onCreateView and read directly by AppAdapter, which may hold this same list
	 * instance.
	 */
	private List<AppItem> allAppItems;
	private ListView appList;
	private String category;

	/**
	 * 页面恢复时由框架调用，类别从 arguments 取回
	 */
	public ApplicationListView() {
	}

	/**
	 * The category is also put in the arguments so that an instance re-created through the
	 * no-argument constructor can recover it in onCreateView.
	 */
	public ApplicationListView(String cat) {
		this.category = cat;
		Bundle args = new Bundle();
		args.putString("category", cat);
		setArguments(args);
	}

	@Override
	public View onCreateView(FoxLayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.view_application_list, null);
		// Must run before the adapter is constructed on the next lines, because AppAdapter reads
		// allAppItems in its constructor.
		initAllAppItems();
		// Overwrites the field with the argument value, which is the only source that survives
		// re-creation.
		category = getArguments().getString("category");
		appList = (ListView) view.findViewById(R.id.app_list);
		appList.setAdapter(new AppAdapter(category));
		return view;
	}

	@Override
	public String getBeanLocation() {
		return "beans.xml";
	}

	@Override
	public Class<?> getViewClass() {
		return getClass();
	}

	/**
	 * Builds 20 entries in a fixed order: 3 系统应用, 5 考试学习, 4 数字校园, 3 信息资讯 and 5 娱乐游戏. Drawables are
	 * loaded through getResources, so the fragment must be attached to an activity when this runs.
	 */
	private void initAllAppItems() {
		allAppItems = new ArrayList<AppItem>();
		Resources res = getResources();
		allAppItems.add(new AppItem(res.getDrawable(R.drawable.app_class_notices_lg),"班级公告",5.0f,
				"服务于老师,学生的互动平台, 即时推送班级通知","系统应用",
				"示例开发商",true));
		allAppItems.add(new AppItem(res.getDrawable(R.drawable.app_pubcourse_lg),"公开课",5.0f,
				"服务于老师,学生的互动平台, 即时推送班级通知","考试学习",
				"示例开发商",true));
		allAppItems.add(new AppItem(res.getDrawable(R.drawable.app_class_schedule_lg),"课程表",4.0f,
				"服务于老师,学生的互动平台, 即时推送班级通知","考试学习",
				"示例开发商",true));
		allAppItems.add(new AppItem(res.getDrawable(R.drawable.app_class_album_lg),"班级相册",5.0f,
				"服务于老师,学生的互动平台, 即时推送班级通知","系统应用",
				"示例开发商",true));
		allAppItems.add(new AppItem(res.getDrawable(R.drawable.app_iets_lg),"雅思英语",5.0f,
				"服务于老师,学生的互动平台, 即时推送班级通知","考试学习",
				"示例开发商",false));
		allAppItems.add(new AppItem(res.getDrawable(R.drawable.app_intern_lg),"实习信息",5.0f,
				"服务于老师,学生的互动平台, 即时推送班级通知","系统应用",
				"示例开发商",false));
		allAppItems.add(new AppItem(res.getDrawable(R.drawable.app_library_lg),"图书馆",4.6f,
				"服务于老师,学生的互动平台, 即时推送班级通知","数字校园",
				"示例开发商",true));
		allAppItems.add(new AppItem(res.getDrawable(R.drawable.app_class_files_lg),"班级文件",5.0f,
				"服务于老师,学生的互动平台, 即时推送班级通知","数字校园",
				"示例开发商",true));
		allAppItems.add(new AppItem(res.getDrawable(R.drawable.app_homework_lg),"作业",5.0f,
				"服务于老师,学生的互动平台, 即时推送班级通知","数字校园",
				"示例开发商",false));
		allAppItems.add(new AppItem(res.getDrawable(R.drawable.app_kaoyan_lg),"考研辅导",5.0f,
				"服务于老师,学生的互动平台, 即时推送班级通知","考试学习",
				"示例开发商",false));
		allAppItems.add(new AppItem(res.getDrawable(R.drawable.app_exam_lg),"测验",4.5f,
				"服务于老师,学生的互动平台, 即时推送班级通知","考试学习",
				"示例开发商",false));
		allAppItems.add(new AppItem(res.getDrawable(R.drawable.app_class_center_lg),"选课中心",5.0f,
				"服务于老师,学生的互动平台, 即时推送班级通知","数字校园",
				"示例开发商",false));
		allAppItems.add(new AppItem(res.getDrawable(R.drawable.app_groups_lg),"社团中心",3.0f,
				"服务于老师,学生的互动平台, 即时推送班级通知","信息资讯",
				"示例开发商",false));
		allAppItems.add(new AppItem(res.getDrawable(R.drawable.app_score_query_lg),"成绩查询",5.0f,
				"服务于老师,学生的互动平台, 即时推送班级通知","信息资讯",
				"示例开发商",false));
		allAppItems.add(new AppItem(res.getDrawable(R.drawable.app_rent_lg),"租赁信息",4.0f,
				"服务于老师,学生的互动平台, 即时推送班级通知","信息资讯",
				"示例开发商",false));
		allAppItems.add(new AppItem(res.getDrawable(R.drawable.app_game_lg),"电子竞技",5.0f,
				"服务于老师,学生的互动平台, 即时推送班级通知","娱乐游戏",
				"示例开发商",false));
		allAppItems.add(new AppItem(res.getDrawable(R.drawable.app_weichi_lg),"围棋",5.0f,
				"服务于老师,学生的互动平台, 即时推送班级通知","娱乐游戏",
				"示例开发商",false));
		allAppItems.add(new AppItem(res.getDrawable(R.drawable.app_boardgame_lg),"桌游",5.0f,
				"服务于老师,学生的互动平台, 即时推送班级通知","娱乐游戏",
				"示例开发商",false));
		allAppItems.add(new AppItem(res.getDrawable(R.drawable.app_killer_lg),"杀人游戏",3.0f,
				"服务于老师,学生的互动平台, 即时推送班级通知","娱乐游戏",
				"示例开发商",false));
		allAppItems.add(new AppItem(res.getDrawable(R.drawable.app_poker_lg),"斗地主",5.0f,
				"服务于老师,学生的互动平台, 即时推送班级通知","娱乐游戏",
				"示例开发商",false));
	}

}
