/*
 * Provides the right-hand home page as a fragment: it inflates view_home, builds a HeaderHome
 * around it, and shows a ViewPager whose pages come from listfrag, which onCreateView fills with a
 * single TweetView. The hosting activity reaches the tweet list through isRefreshing,
 * refreshTweetItems and setTweetType. The view fields stay null until onCreateView runs, so these
 * calls test them first.
 */
package cn.com.melrolix.qidian.view;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.AppContext;
import cn.com.melrolix.qidian.widget.headers.HeaderHome;
import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.view.FoxIocFragment;

import com.cysano.foxutils.tool.HttpUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 主页-右部
 * 
 */
public class Home extends FoxIocFragment {

	@Inject
	private HttpUtils httpUtils;
	
	// 学生广场或者老师圈子
	enum HomeType {
		TWEET, SQUARE
	}

	private Main mainActivity;
	private SectionsPagerAdapter mSectionsPagerAdapter;
	// 主界面-右部的页面切换
	private ViewPager mViewPager;

	private HeaderHome header;

	private TweetView tweetView;
	private Resources resources;
	private String tweetTypeText;
	private List<Fragment> listfrag;

	// 动画关键帧
	private int currIndex = 0;//当前页卡编号
	private int linewidth;//ID=line的控件的宽度
	private int lineHeight = 3;
	private int tweetLeft;
	private int squareLeft;
	private final long durationMillis = 300;
	private Matrix matrix;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host activity must be a Main, or this cast throws.
		mainActivity = ((Main) getActivity());
	}

	@Override
	public View onCreateView(FoxLayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.view_home, null);

		// The header is built on the inflated view before it is returned, so it can find its
		// widgets there.
		header = new HeaderHome(this, view);
		header.onCreate(savedInstanceState);

		listfrag = new ArrayList<Fragment>();
		tweetView = new TweetView();
		listfrag.add(tweetView);

		// 广场开启,即是否显示2个view的"广场"
		AppContext appContext = AppContext.getInstance();
		appContext.getApps().contains("homeSquare");

		// The child fragment manager is used because the pages are nested inside this fragment.
		mSectionsPagerAdapter = new SectionsPagerAdapter(
				getChildFragmentManager());

		mViewPager = (ViewPager) view.findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);

		//设置编号从0开始
		mViewPager.setCurrentItem(0);

		resources = getResources();

		return view;
	}

	@Override
	public Class<?> getViewClass() {
		return getClass();
	}

	@Override
	public String getBeanLocation() {
		return "beans.xml";
	}

	public boolean isRefreshing() {
		// Before onCreateView runs there is no TweetView, so the page reports that it is not
		// refreshing.
		if (tweetView != null) {
			return tweetView.isRefreshing();
		} else {
			return false;
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The key is always reported as not handled.
		return false;
	}

	@SuppressLint("NewApi")
	public void refreshTweetItems(int visible) {
		try {
			// Acts only while the pager shows page 0, the tweet list; with another page or a null
			// pager nothing happens.
			if (mViewPager != null && mViewPager.getCurrentItem() == 0) {
				// Any visibility other than GONE resets the tweet type to 0 through setTweetType;
				// GONE asks the tweet view to refresh its items instead.
				if (visible != View.GONE) {
					setTweetType(0);
				} else {
					tweetView.refreshTweetItems();
				}
			}
		} catch (Exception e) {
			// Exceptions are printed and not rethrown, so callers are never interrupted by a
			// failed refresh.
			e.printStackTrace();
		}
	}

	public void setTweetType(int type) {
		if (tweetView != null) {
			tweetView.setTweetType(type);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		// 获取相应项的Fragment
		@Override
		public Fragment getItem(int position) {
			return listfrag.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position,
				Object object) {
			super.setPrimaryItem(container, position, object);
		}

		@Override
		public int getCount() {
			// listfrag holds only the TweetView, so the pager has one page.
			return listfrag.size();
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

	}

}
