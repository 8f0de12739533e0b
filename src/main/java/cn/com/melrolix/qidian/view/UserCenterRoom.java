/*
 * Shows a user's space: whose it is comes from the intent and defaults to the host user. It loads
 * the face and cover into the header of XxinUserList and pages the user's posts through
 * TweetService on the app executor. Results are posted to onLoaded on the main thread, which fills
 * an ArrayAdapter and the header info. Refresh reloads the cover and page 1; load-more asks for
 * page + 1. On one's own space a header button opens the cover changer.
 */
package cn.com.melrolix.qidian.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.AppContext;
import cn.com.melrolix.qidian.entity.UserLive;
import cn.com.melrolix.qidian.entity.UserLiveDTO;
import cn.com.melrolix.qidian.utils.Constants;
import cn.com.melrolix.qidian.widget.FoxToast;
import cn.com.melrolix.qidian.widget.XxinUserList;
import cn.com.melrolix.tweet.service.TweetService;
import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;

import com.cysano.foxutils.data.DateUtils;
import com.cysano.foxutils.tool.HttpUtils;

/**
 * 个人空间：某人(extra key_user_center_id，没有时为自己)的封面、头像、名字、浏览数、动态数和他发过的动态
 */
public class UserCenterRoom extends FoxIocActivity {

	/**
	 * Page size sent to the service; a shorter page removes the load-more footer.
	 */
	private static final int LIMIT = 15;

	@ViewInject(id = R.id.widget_header_back)
	private View vBack;
	@ViewInject(id = R.id.widget_header_title)
	private TextView tvTitle;
	@ViewInject(id = R.id.list_view)
	private XxinUserList lvFeeds;

	@Inject
	private HttpUtils httpUtils;
	@Inject
	private TweetService tweetService;

	/**
	 * Created while the activity is constructed on the main thread, so posted results run there.
	 */
	private Handler handler = new Handler();
	private AppContext appContext;
	private ArrayAdapter<UserLiveDTO> adapter;
	private String uid;
	/**
	 * Last page loaded without error.
	 */
	private int page;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_center_room);
		appContext = (AppContext) getApplication();
		String id = getIntent().getStringExtra(Constants.KEY_USER_CENTER_ID);
		uid = id == null ? appContext.getHost().getId() : id;
		tvTitle.setText(R.string.user_center_header_title);
		vBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Also true when the passed id equals the host's own id.
		if (uid.equals(appContext.getHost().getId())) { // 自己的空间可更换封面
			TextView tvCover = (TextView) findViewById(R.id.widget_header_tweet_text_operate);
			tvCover.setVisibility(View.VISIBLE);
			tvCover.setText(R.string.preview_chage_title);
			tvCover.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(UserCenterRoom.this, ChangeBackgroudActivity.class));
				}
			});
		}
		// super.getView fills text1 from the item's toString, and both text views are then
		// overwritten with the content and the date.
		adapter = new ArrayAdapter<UserLiveDTO>(this, R.layout.user_center_item, android.R.id.text1) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				UserLiveDTO live = getItem(position);
				((TextView) v.findViewById(android.R.id.text1)).setText(live.getContent());
				((TextView) v.findViewById(android.R.id.text2)).setText(DateUtils.getDateToStr(live.getDateline()));
				return v;
			}
		};
		lvFeeds.setAdapter(adapter);
		lvFeeds.setOnTaskListener(new XxinUserList.OnTaskDoingListener() {
			@Override
			public void refreshingData() {
				// Refresh reloads the cover with true, where the first load in onCreate passes
				// false.
				lvFeeds.loadBgView(appContext.getBitmapManager(), httpUtils, uid, true);
				load(1);
			}

			@Override
			public void loadMoreData() {
				load(page + 1);
			}
		});
		// Without an id it is the host's own space, so the host role is used; otherwise the role
		// comes from the intent.
		String role = id == null ? appContext.getHostRole() : getIntent().getStringExtra(Constants.KEY_ROLE);
		lvFeeds.loadUserFace(appContext.getBitmapManager(), httpUtils, uid, role);
		// 从更换封面回来时(重新打开本页)，封面的缓存已是新图
		lvFeeds.loadBgView(appContext.getBitmapManager(), httpUtils, uid, false);
		load(1);
	}

	private void load(final int p) {
		appContext.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				UserLive live = null;
				String error = null;
				try {
					// The viewer's id and the space owner's uid are both passed.
					live = tweetService.loadUserLive(appContext.getHost().getId(), uid, p, LIMIT, UserCenterRoom.this);
				} catch (Exception e) {
					error = e.getMessage();
				}
				final UserLive result = live;
				final String errorMsg = error;
				handler.post(new Runnable() {
					@Override
					public void run() {
						onLoaded(p, result, errorMsg);
					}
				});
			}
		});
	}

	private void onLoaded(int p, UserLive live, String error) {
		if (p == 1) {
			lvFeeds.refreshComplete();
		}
		lvFeeds.loadMoreComplete();
		// A null result or a feed error shows a toast and leaves the list and page unchanged.
		if (live == null || live.isFeedError()) {
			FoxToast.showException(this, error == null ? getString(R.string.ex_network_error) : error, Toast.LENGTH_SHORT);
			return;
		}
		if (p == 1) {
			adapter.clear();
		}
		page = p;
		// Header info is refreshed from every page, including load-more pages.
		lvFeeds.initHeaderContent(live.getSpaceInfo());
		adapter.addAll(live.getList());
		// Example: a page of 15 keeps the footer for load-more; 9 removes it.
		if (live.getList().size() < LIMIT) {
			lvFeeds.removeFooterView();
		} else {
			lvFeeds.addFooterView();
		}
	}
}
