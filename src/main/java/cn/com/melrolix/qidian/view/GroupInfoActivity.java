/*
 * Shows one discussion group taken from the ForumDTO in the intent: its name, its member list
 * fetched from the server, and a button to leave it. Both server calls go through request, which
 * runs a GET on forumUrl plus a path on the app executor and hands the body to a Result callback
 * on the main thread. Because of this, forumUrl must be set before the first request. A successful
 * quit removes the conversation locally, broadcasts a chat refresh and closes the page.
 */
package cn.com.melrolix.qidian.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.AppContext;
import cn.com.melrolix.qidian.manager.dto.ForumDTO;
import cn.com.melrolix.qidian.model.ConversationItem;
import cn.com.melrolix.qidian.utils.Constants;
import cn.com.melrolix.qidian.widget.FoxToast;
import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;

import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.tool.HttpUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;

/**
 * 讨论组信息(extra key_forum_dto)：组名、服务器上的成员，退出讨论组
 */
public class GroupInfoActivity extends FoxIocActivity {

	@ViewInject(id = R.id.widget_header_back)
	private View vBack;
	@ViewInject(id = R.id.widget_header_title)
	private TextView tvTitle;
	@ViewInject(id = R.id.tv_group_name)
	private TextView tvName;
	@ViewInject(id = R.id.tv_group_memb_count)
	private TextView tvCount;
	@ViewInject(id = R.id.member_layout)
	private LinearLayout llMembers;
	@ViewInject(id = R.id.tv_operate_group)
	private View btnQuit;

	@Inject
	private HttpUtils httpUtils;

	private AppContext appContext;
	private String forumUrl;
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.char_group_info_layout);
		appContext = (AppContext) getApplication();
		ForumDTO forumDTO = getIntent().getParcelableExtra(Constants.KEY_FORUMDTO);
		// The id as a string serves both as the conversation key and as the last URL segment.
		final String forumId = String.valueOf(forumDTO.getId());
		tvTitle.setText(R.string.view_title_group_info);
		vBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// 从消息列表打开时ForumDTO只有id，组名取会话的标题
		ConversationItem conversation = appContext.getConversationItem(forumId);
		// The conversation title is used only when the DTO name is empty and a conversation
		// exists; otherwise the DTO name is shown, even if it is empty.
		tvName.setText(StringUtils.isEmpty(forumDTO.getName()) && conversation != null ? conversation.getTitle() : forumDTO.getName());
		forumUrl = httpUtils.getHost() + "services/lexin/forum/" + appContext.getHost().getId() + "/" + forumId;
		request("/members", new Result() {
			@Override
			public void done(String json) {
				// Each member is parsed as a generic map and only its "name" entry is shown;
				// String.valueOf turns a missing name into the text "null".
				List<Map<String, Object>> members = new Gson().fromJson(json, new TypeToken<List<Map<String, Object>>>() {
				}.getType());
				// The count is the size of the parsed list; for example, three members put 3 into
				// the group_member_count format.
				tvCount.setText(getString(R.string.group_member_count, members.size()));
				for (Map<String, Object> member : members) {
					TextView tvMember = new TextView(GroupInfoActivity.this);
					tvMember.setPadding(0, 12, 0, 12);
					tvMember.setText(String.valueOf(member.get("name")));
					llMembers.addView(tvMember);
				}
			}
		});
		btnQuit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button is disabled until the reply arrives, so repeated taps cannot send
				// more quit requests; a failure re-enables it, either here or in request.
				btnQuit.setEnabled(false);
				request("/quit", new Result() {
					@Override
					public void done(String json) {
						// Gson parses a JSON true into Boolean.TRUE, so only a literal true
						// success leaves the group; false, a missing key or any other value keeps
						// the page open.
						if (Boolean.TRUE.equals(new Gson().fromJson(json, Map.class).get("success"))) {
							// 会话从应用中去掉，消息列表随广播刷新
							appContext.removeConversation(forumId);
							sendBroadcast(new Intent(Constants.ACTION_CHAT_HAS_NEW));
							finish();
						} else {
							btnQuit.setEnabled(true);
						}
					}
				});
			}
		});
	}

	/**
	 * The callback receives the response body on the main thread, and only when the request threw
	 * no exception.
	 */
	private interface Result {
		void done(String json);
	}

	/** 后台取forumUrl+path，结果在主线程交给result；出错时提示 */
	private void request(final String path, final Result result) {
		appContext.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				String json = null;
				String error = null;
				try {
					json = httpUtils.httpGetForString(GroupInfoActivity.this, forumUrl + path);
				} catch (Exception e) {
					e.printStackTrace();
					// String.valueOf keeps error non-null even when the exception has no message,
					// so a non-null msg always marks a failure.
					error = String.valueOf(e.getMessage());
				}
				final String answer = json;
				final String msg = error;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (msg == null) {
							result.done(answer);
						} else {
							// Every failed request re-enables the quit button, including the
							// initial members load.
							btnQuit.setEnabled(true);
							FoxToast.showException(GroupInfoActivity.this, msg, Toast.LENGTH_SHORT);
						}
					}
				});
			}
		});
	}
}
