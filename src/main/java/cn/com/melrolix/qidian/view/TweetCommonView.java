/*
 * Opens a tweet list of one kind. It reads the view type name and classroom id from the intent and
 * picks a header title for that type. On first creation it adds a TweetView fragment whose
 * arguments carry the server feed type and the classroom id.
 */
package cn.com.melrolix.qidian.view;

import android.os.Bundle;

import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.widget.HeaderView;
import cn.com.melrolix.qidian.widget.ViewType;
import cn.dorrolor.foxioc.view.FoxIocActivity;

/**
 * 某类动态的列表：key_view_type(ViewType名，如班级通知)，key_classroom_id(班级，"0"为全部班级)
 */
public class TweetCommonView extends FoxIocActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_common_tweets);
		String name = getIntent().getStringExtra("key_view_type");
		// A missing key_view_type falls back to TWEET, which keeps the default title and sends a
		// null feed type.
		ViewType viewType = name == null ? ViewType.TWEET : ViewType.valueOf(name);
		HeaderView headerView = new HeaderView(this);
		headerView.onCreate(savedInstanceState);
		int title = R.string.view_title_tweets;
		switch (viewType) {
		case TWEET_NOTIFIFATION:
			title = R.string.class_notices;
			break;
		case TWEET_HOMEWORK:
			title = R.string.view_title_tweet_homework;
			break;
		case TWEET_AT_ME:
			title = R.string.at_me;
			break;
		case TWEET_COMMENT_AT_ME:
			title = R.string.view_settings_comment_me;
			break;
		case TWEET_PRAISE_ME:
			title = R.string.view_settings_praise_me;
			break;
		default:
			break;
		}
		headerView.setTitle(title);
		// On recreation the fragment manager restores the earlier TweetView with its arguments, so
		// adding one again here would stack a second list.
		if (savedInstanceState == null) {
			// 服务器上的动态类型：班级通知为 notice，其余为去掉 TWEET_ 的小写名
			Bundle args = new Bundle();
			// For example TWEET_HOMEWORK becomes homework, because substring(6) drops the six
			// characters of TWEET_.
			args.putString("key_feed_type", viewType == ViewType.TWEET_NOTIFIFATION ? "notice"
					: name != null && name.startsWith("TWEET_") ? name.substring(6).toLowerCase() : null);
			args.putString("key_classroom_id", getIntent().getStringExtra("key_classroom_id"));
			TweetView tweetView = new TweetView();
			tweetView.setArguments(args);
			getSupportFragmentManager().beginTransaction().add(R.id.content, tweetView).commit();
		}
	}
}
