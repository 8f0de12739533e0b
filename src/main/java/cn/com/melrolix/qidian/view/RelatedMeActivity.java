/*
 * Lists class feeds whose text contains the current user's name. onCreate reads the host name,
 * then on the executor loads up to 100 feeds through TweetView.loadFeeds and keeps those whose
 * editor words contain the name. Back on the UI thread it shows any error and binds the matches to
 * a two-line list, with an empty view when nothing matched.
 */
package cn.com.melrolix.qidian.view;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.AppContext;
import cn.com.melrolix.qidian.model.TweetItem;
import cn.com.melrolix.qidian.widget.FoxToast;
import cn.com.melrolix.qidian.widget.HeaderView;
import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;

import com.cysano.foxutils.tool.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 与我相关：正文里提到我(我的姓名)的动态
 */
public class RelatedMeActivity extends FoxIocActivity {

	@ViewInject(id = R.id.listView)
	private ListView lvFeeds;

	@Inject
	private HttpUtils httpUtils;

	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_relate_me);
		HeaderView headerView = new HeaderView(this);
		headerView.onCreate(savedInstanceState);
		headerView.setTitle(R.string.view_settings_related_me);
		final AppContext appContext = (AppContext) getApplication();
		// Read once on the UI thread. The match is a plain case-sensitive substring test, so a
		// short name also matches text where it appears inside another word.
		final String name = appContext.getHost().getName();
		appContext.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				final List<TweetItem> related = new ArrayList<TweetItem>();
				String error = null;
				try {
					Map<String, Object> params = new HashMap<String, Object>();
					// Only one request of at most 100 feeds is searched, so earlier mentions
					// beyond it do not appear.
					params.put("limit", 100);
					for (TweetItem feed : TweetView.loadFeeds(httpUtils, appContext, params)) {
						// Feeds with no text are skipped.
						if (feed.getEditorWords() != null && feed.getEditorWords().contains(name)) {
							related.add(feed);
						}
					}
				} catch (Exception e) {
					// On error, any feeds matched before the exception are still shown under the
					// toast.
					error = String.valueOf(e.getMessage());
				}
				final String errorMsg = error;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (errorMsg != null) {
							FoxToast.showException(RelatedMeActivity.this, errorMsg, Toast.LENGTH_SHORT);
						}
						// The empty view is set before the adapter, so an empty result shows
						// android.R.id.empty at once.
						lvFeeds.setEmptyView(findViewById(android.R.id.empty));
						lvFeeds.setAdapter(new ArrayAdapter<TweetItem>(RelatedMeActivity.this, R.layout.user_center_item,
								android.R.id.text1, related) {
							@Override
							public View getView(int position, View convertView, ViewGroup parent) {
								// super.getView fills text1 from the item's toString; the next
								// lines replace it with the feed text and put the name in text2.
								View v = super.getView(position, convertView, parent);
								((TextView) v.findViewById(android.R.id.text1)).setText(getItem(position).getEditorWords());
								((TextView) v.findViewById(android.R.id.text2)).setText(getItem(position).getName());
								return v;
							}
						});
					}
				});
			}
		});
	}
}
