package cn.com.melrolix.qidian.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.AppContext;
import cn.com.melrolix.qidian.model.TweetItem;
import cn.com.melrolix.qidian.utils.Constants;
import cn.com.melrolix.qidian.widget.FoxToast;
import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;

import com.cysano.foxutils.data.DateUtils;
import com.cysano.foxutils.tool.HttpUtils;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 个人空间：某人(extra key_user_center_id，没有时为自己)的姓名、签名和他发过的动态
 */
public class UserCenterRoom extends FoxIocActivity {

	@ViewInject(id = R.id.widget_header_back)
	private View vBack;
	@ViewInject(id = R.id.widget_header_title)
	private TextView tvTitle;
	@ViewInject(id = R.id.sign_tv)
	private TextView tvStatus;
	@ViewInject(id = R.id.listView)
	private ListView lvFeeds;

	@Inject
	private HttpUtils httpUtils;

	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_center_room);
		final AppContext appContext = (AppContext) getApplication();
		String id = getIntent().getStringExtra(Constants.KEY_USER_CENTER_ID);
		final String uid = id == null ? appContext.getHost().getId() : id;
		tvTitle.setText(R.string.user_center_header_title);
		vBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		if (uid.equals(appContext.getHost().getId())) { // 自己的空间可更换封面
			TextView tvCover = (TextView) findViewById(R.id.widget_header_tweet_text_operate);
			tvCover.setVisibility(View.VISIBLE);
			tvCover.setText(R.string.preview_chage_title);
			tvCover.setOnClickListener(v -> startActivity(new Intent(this, ChangeBackgroudActivity.class)));
		}
		lvFeeds.setEmptyView(findViewById(android.R.id.empty));
		appContext.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				try {
					final Map<?, ?> user = new Gson().fromJson(httpUtils.httpGetForString(UserCenterRoom.this,
							httpUtils.getHost() + "services/lexin/user/" + uid + "/signature"), Map.class);
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("authorId", uid);
					final List<TweetItem> feeds = TweetView.loadFeeds(httpUtils, appContext, params);
					handler.post(new Runnable() {
						@Override
						public void run() {
							tvTitle.setText(String.valueOf(user.get("name")));
							tvStatus.setText(user.get("status") == null ? "" : String.valueOf(user.get("status")));
							lvFeeds.setAdapter(new ArrayAdapter<TweetItem>(UserCenterRoom.this, R.layout.user_center_item, android.R.id.text1, feeds) {
								@Override
								public View getView(int position, View convertView, android.view.ViewGroup parent) {
									View v = super.getView(position, convertView, parent);
									TweetItem feed = getItem(position);
									((TextView) v.findViewById(android.R.id.text1)).setText(feed.getEditorWords());
									((TextView) v.findViewById(android.R.id.text2)).setText(DateUtils.getDateToStr(feed.getDateline()));
									return v;
								}
							});
						}
					});
				} catch (final Exception e) {
					e.printStackTrace();
					handler.post(new Runnable() {
						@Override
						public void run() {
							FoxToast.showException(UserCenterRoom.this, String.valueOf(e.getMessage()), 0);
						}
					});
				}
			}
		});
	}
}
