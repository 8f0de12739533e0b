package cn.com.melrolix.qidian.view;

import cn.dorrolor.foxioc.view.FoxIocFragment;

/**
 * 班级动态列表（Main 的动态页，由 Home 持有）
 */
public class TweetView extends FoxIocFragment {

	private boolean refreshing;

	private int tweetType;

	public boolean isRefreshing() {
		return refreshing;
	}

	public void refreshTweetItems() {
	}

	public void setTweetType(int type) {
		tweetType = type;
		refreshTweetItems();
	}

	@Override
	public String getBeanLocation() {
		return "beans.xml";
	}

	@Override
	public Class<?> getViewClass() {
		return this.getClass();
	}
}
