/*
 * Lists class tweets page by page from the server. load builds query parameters from the fragment
 * arguments when present, otherwise from tweetType, and fetches through loadFeeds on the app
 * executor. It posts the result to the main thread, where onLoaded replaces or extends feeds and
 * refreshes TweetAdapter. A sequence counter lets only the newest request change the list;
 * pull-to-refresh, load-more, the tweet-has-new broadcast and setTweetType all go through load.
 * Voice playback state is written onto each TweetItem by playerListener, and the adapter reads it
 * to show play or pause.
 */
package cn.com.melrolix.qidian.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.AppContext;
import cn.com.melrolix.qidian.common.OnTweetActionAdapter;
import cn.com.melrolix.qidian.manager.utils.Constants;
import cn.com.melrolix.qidian.media.MediaplayerListener;
import cn.com.melrolix.qidian.model.MediaState;
import cn.com.melrolix.qidian.model.TweetItem;
import cn.com.melrolix.qidian.widget.FoxToast;
import cn.com.melrolix.qidian.widget.RefreshListView;
import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocFragment;

import com.cysano.foxutils.data.DateUtils;
import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.tool.HttpUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 班级动态列表：Main 的动态页(由 Home 持有)；或 TweetCommonView 中某类型、某班的动态(参数 key_feed_type、key_classroom_id)
 */
public class TweetView extends FoxIocFragment implements RefreshListView.OnTaskDoingListener {

	/** 动态类型码：0 全部，6 本班，7 我的；Main 分类弹窗的第 i 项为 TYPE_KIND + i */
	public static final int TYPE_CLASS = 6, TYPE_MINE = 7, TYPE_KIND = 10;
	/** 分类弹窗各项对应的动态类型(服务器的 type) */
	private static final String[] KINDS = { null, "essay", "album", "activity", "vote", "share", "decoration" };
	/**
	 * Sent as limit; a page that returns exactly LIMIT items is taken to mean more may follow.
	 */
	private static final int LIMIT = 15;

	@Inject
	private HttpUtils httpUtils;
	@ViewInject(id = R.id.view_tweets_listview)
	private RefreshListView lvTweets;

	private AppContext appContext;
	/**
	 * Bound to the main looper, so onLoaded runs on the UI thread even though the post comes from
	 * an executor thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Backing list of TweetAdapter: cleared when page 1 succeeds, appended to on later pages.
	 */
	private List<TweetItem> feeds = new ArrayList<TweetItem>();
	private TweetAdapter adapter = new TweetAdapter();
	/**
	 * Set true by a page-1 load and cleared when its result is handled; read through isRefreshing.
	 */
	private boolean refreshing;
	/**
	 * Filter code: 0 for all, TYPE_CLASS, TYPE_MINE, or TYPE_KIND plus a KINDS index; ignored when
	 * the fragment has arguments.
	 */
	private int tweetType;
	/**
	 * Last page that loaded without error; load-more asks for page + 1.
	 */
	private int page;
	// 每次加载加一，过期(筛选已变)的结果被丢弃
	private int loadSeq;

	// 图片打开相册；语音交给 AppContext 的播放器
	private OnTweetActionAdapter tweetAction;

	/**
	 * Any tweet-has-new broadcast restarts the list from page 1.
	 */
	private BroadcastReceiver hasNewReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshTweetItems();
		}
	};

	@Override
	public View onCreateView(FoxLayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.view_tweets, null);
		appContext = (AppContext) getActivity().getApplication();
		lvTweets.setAdapter(adapter);
		lvTweets.setOnTaskDoingListener(this);
		tweetAction = new OnTweetActionAdapter(getActivity()) {
			@Override
			public void onPlayButtonClicked(TweetItem tweet, int index) {
				appContext.getOpenMediaPlayer().bindAudioSource(tweet);
				appContext.getOpenMediaPlayer().play();
			}

			@Override
			public void onPauseButtonClicked(TweetItem tweet, int index) {
				appContext.getOpenMediaPlayer().pause();
			}
		};
		// The player listener and the receiver are registered here and released in onDestroyView,
		// so both live as long as the view.
		appContext.bindPlayerListener(playerListener);
		// RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching this receiver.
		getActivity().registerReceiver(hasNewReceiver, new IntentFilter("cn.com.melrolix.Message.TWEET_HAS_NEW"),
				Context.RECEIVER_NOT_EXPORTED);
		refreshTweetItems();
		return view;
	}

	@Override
	public void onDestroyView() {
		getActivity().unregisterReceiver(hasNewReceiver);
		appContext.unbindPlayerListener(playerListener);
		// With lvTweets null, refreshTweetItems and onLoaded do nothing, so late results and
		// broadcasts never touch the destroyed list.
		lvTweets = null;
		super.onDestroyView();
	}

	public boolean isRefreshing() {
		return refreshing;
	}

	public void refreshTweetItems() {
		// Skips the load when the view is not created yet or already destroyed.
		if (lvTweets != null) {
			lvTweets.startLoadingAnimation();
			load(1);
		}
	}

	public void setTweetType(int type) {
		// The reload raises loadSeq, so a result still in flight for the old filter is dropped
		// when it arrives.
		tweetType = type;
		refreshTweetItems();
	}

	@Override
	public void refreshingData(RefreshListView view) {
		load(1);
	}

	@Override
	public void loadMoreData(RefreshListView view) {
		load(page + 1);
	}

	private void load(final int p) {
		refreshing = p == 1;
		// Example: request 3 is in flight when the filter changes and request 4 takes seq 4; when
		// 3 returns, 3 != loadSeq, so it is discarded. A pending load-more is dropped the same way
		// when a refresh starts.
		final int seq = ++loadSeq;
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("page", p);
		params.put("limit", LIMIT);
		// Arguments take precedence; tweetType is used only for the main list, which has none.
		Bundle args = getArguments();
		if (args != null) {
			params.put("type", args.getString("key_feed_type"));
			String classId = args.getString("key_classroom_id");
			// "0" stands for all classes and is sent as null.
			params.put("classId", "0".equals(classId) ? null : classId);
		} else if (tweetType == TYPE_CLASS) {
			String classId = appContext.getHost().getClassId();
			params.put("classId", StringUtils.isEmpty(classId) ? null : classId);
		} else if (tweetType == TYPE_MINE) {
			params.put("authorId", appContext.getHost().getId());
		} else if (tweetType > TYPE_KIND && tweetType - TYPE_KIND < KINDS.length) {
			params.put("type", KINDS[tweetType - TYPE_KIND]);
		}
		appContext.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				List<TweetItem> result = null;
				String error = null;
				// Any exception becomes its message; a null message makes onLoaded fall back to
				// the network error text.
				try {
					result = loadFeeds(httpUtils, appContext, params);
				} catch (Exception e) {
					error = e.getMessage();
				}
				final List<TweetItem> feedList = result;
				final String errorMsg = error;
				handler.post(new Runnable() {
					@Override
					public void run() {
						onLoaded(seq, p, feedList, errorMsg);
					}
				});
			}
		});
	}

	private void onLoaded(int seq, int p, List<TweetItem> result, String error) {
		// Drops results that are stale or arrive after the view was destroyed.
		if (seq != loadSeq || lvTweets == null) {
			return;
		}
		// Only page-1 loads end the refresh header, but the load-more footer is always released.
		if (p == 1) {
			refreshing = false;
			lvTweets.refreshingDataComplete();
		}
		lvTweets.loadMoreDataComplete();
		// On failure feeds and page stay unchanged, so the next load-more retries the same page.
		if (result == null) {
			FoxToast.showException(getActivity(), error == null ? getString(R.string.ex_network_error) : error, Toast.LENGTH_SHORT);
			return;
		}
		if (p == 1) {
			feeds.clear();
			// 主页全部动态已刷新：记下最新的动态id，消息轮询据此只报之后的新动态；Main 隐藏动态角标
			if (getArguments() == null && tweetType == 0 && !result.isEmpty()) {
				AppContext.latestTweetId = result.get(0).getId();
				AppContext.getSharedPreferenceUtils().put(cn.com.melrolix.qidian.utils.Constants.KEY_MAX_TWEET_ID, AppContext.latestTweetId);
				getActivity().sendBroadcast(new Intent("cn.com.melrolix.Message.TWEET_REFRESHED"));
			}
		}
		// page advances only here, after a successful load.
		page = p;
		feeds.addAll(result);
		// Example: 15 items keep load-more on, 14 turn it off; if the total is an exact multiple
		// of 15, one extra request comes back empty.
		lvTweets.setExistMoreData(result.size() == LIMIT);
		adapter.notifyDataSetChanged();
	}

	@Override
	public String getBeanLocation() {
		return "beans.xml";
	}

	@Override
	public Class<?> getViewClass() {
		return this.getClass();
	}

	/** 取动态列表，在后台线程调用 */
	static List<TweetItem> loadFeeds(HttpUtils httpUtils, AppContext appContext, Map<String, Object> params) throws HttpException {
		String url = httpUtils.formatUrl(httpUtils.getHost() + "services/lexin/feed/" + appContext.getHost().getId() + "/list", params);
		return new Gson().fromJson(httpUtils.httpGetForString(appContext, url), new TypeToken<List<TweetItem>>() {
		}.getType());
	}

	/**
	 * Rows come from feeds; the item id is just the position.
	 */
	class TweetAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return feeds.size();
		}

		@Override
		public Object getItem(int position) {
			return feeds.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so every child below is reset for the current tweet.
			if (convertView == null) {
				convertView = View.inflate(getActivity(), R.layout.item_tweet, null);
			}
			final TweetItem tweet = feeds.get(position);
			((TextView) convertView.findViewById(R.id.item_tweet_username)).setText(tweet.getName());
			((TextView) convertView.findViewById(R.id.item_tweet_publish_date)).setText(DateUtils.getDateToStr(tweet.getDateline()));
			((TextView) convertView.findViewById(R.id.item_tweet_words)).setText(tweet.getEditorWords());
			LinearLayout llPictures = (LinearLayout) convertView.findViewById(R.id.item_tweet_pictures);
			// A recycled row may still hold the thumbnails of another tweet, so they are cleared
			// before adding.
			llPictures.removeAllViews();
			// Thumbnails are 80dp squares; at density 2.0 that is 160 px.
			int size = (int) (80 * getResources().getDisplayMetrics().density);
			for (int i = 0; i < tweet.getPictures().size(); i++) {
				// Copied to a final local so each click listener opens the picture it belongs to.
				final int index = i;
				ImageView iv = new ImageView(getActivity());
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
				iv.setPadding(0, 0, 4, 0);
				iv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						tweetAction.onGalleryItemClicked(index, tweet);
					}
				});
				llPictures.addView(iv, size, size);
				appContext.getBitmapManager().getBitmapTools().display(iv,
						Constants.buildThumbPictureUrl(httpUtils.getHost(), tweet.getPictures().get(i)), null);
			}
			TextView tvVoice = (TextView) convertView.findViewById(R.id.item_tweet_voice);
			// The voice button shows only for tweets that have a voice.
			tvVoice.setVisibility(tweet.getVoice() == null ? View.GONE : View.VISIBLE);
			// 播放中显示“暂停”，随播放器的回调变化
			tvVoice.setText(tweet.getVoiceState() == MediaState.PLAY ? R.string.media_pause : R.string.view_tweet_publish_title_audio);
			tvVoice.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The choice follows the state that playerListener last stored on this tweet.
					if (tweet.getVoiceState() == MediaState.PLAY) {
						tweetAction.onPauseButtonClicked(tweet, position);
					} else {
						tweetAction.onPlayButtonClicked(tweet, position);
					}
				}
			});
			return convertView;
		}
	}

	/** 播放器的状态记在所播的动态上，列表随之刷新 */
	private MediaplayerListener<TweetItem> playerListener = new MediaplayerListener<TweetItem>() {
		@Override
		public boolean onVoicePrepare() {
			return true;
		}

		@Override
		public boolean onVoiceStart() {
			setVoiceState(appContext.getOpenMediaPlayer().getBindedAudioSource(), MediaState.PLAY);
			return true;
		}

		@Override
		public void onVoiceChanged() {
		}

		@Override
		public void onVoicePause() {
			setVoiceState(appContext.getOpenMediaPlayer().getBindedAudioSource(), MediaState.PAUSE);
		}

		@Override
		public void onVoiceStop(TweetItem item) {
			setVoiceState(item, MediaState.STOP);
		}

		@Override
		public void onVoiceProgress(int progress) {
		}

		@Override
		public void onVoiceStreamError() {
		}
	};

	/**
	 * Finds the tweet with indexOf, which compares by equals; a tweet not in the current list, for
	 * example after a refresh replaced it, is ignored.
	 */
	private void setVoiceState(TweetItem item, MediaState state) {
		int index = feeds.indexOf(item);
		if (index >= 0) {
			feeds.get(index).setVoiceState(state);
			adapter.notifyDataSetChanged();
		}
	}
}
