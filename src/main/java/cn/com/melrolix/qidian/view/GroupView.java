/*
 * Lists the discussion groups of the current host and opens a chat when one is tapped.
 * tweetService loads the groups on the app executor. On the main thread each ForumDTO is appended
 * to forums and its name to the adapter in the same order, so a list position indexes forums
 * directly. A tap registers a conversation item built from that forum with appContext, then opens
 * the chat view for the forum id.
 */
package cn.com.melrolix.qidian.view;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.AppContext;
import cn.com.melrolix.qidian.manager.dto.ForumDTO;
import cn.com.melrolix.qidian.model.ConversationItem;
import cn.com.melrolix.qidian.utils.UIUtils;
import cn.com.melrolix.qidian.widget.FoxToast;
import cn.com.melrolix.tweet.exception.TweetException;
import cn.com.melrolix.tweet.service.TweetService;
import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;

import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.tool.HttpUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 讨论组：列出本人的讨论组，点一个进入它的聊天
 */
public class GroupView extends FoxIocActivity {

	@ViewInject(id = R.id.widget_header_back)
	private View vBack;
	@ViewInject(id = R.id.widget_header_title)
	private TextView tvTitle;
	@ViewInject(id = R.id.view_group_contact_list)
	private ListView lvGroups;

	@Inject
	private HttpUtils httpUtils;
	@Inject
	private TweetService tweetService;

	private AppContext appContext;
	private Handler handler = new Handler();
	private List<ForumDTO> forums = new ArrayList<ForumDTO>();
	/**
	 * Holds only the group names; forums holds the matching DTOs at the same positions.
	 */
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_group);
		appContext = (AppContext) getApplication();
		tvTitle.setText(R.string.view_title_created_group);
		vBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		adapter = new ArrayAdapter<String>(this, R.layout.item_student_group, R.id.tv_name);
		lvGroups.setAdapter(adapter);
		lvGroups.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ForumDTO forum = forums.get(position);
				appContext.addConversationItem(new ConversationItem(forum.toConversation(httpUtils.getHost(), appContext.getHost().getId()), 0));
				UIUtils.toChatView(GroupView.this, String.valueOf(forum.getId()), forum);
			}
		});
		appContext.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				List<ForumDTO> list = null;
				// no_data_msg is the default, covering an empty result and a TweetException; only
				// an HttpException switches the message to the network error.
				int error = R.string.no_data_msg;
				try {
					list = tweetService.loadForumList(appContext.getHost().getId(), GroupView.this);
				} catch (HttpException e) {
					error = R.string.ex_network_error;
				} catch (TweetException e) {
					e.printStackTrace();
				}
				final List<ForumDTO> result = list;
				final int msg = error;
				handler.post(new Runnable() {
					@Override
					public void run() {
						// A null list and an empty list are handled alike: a toast is shown and
						// the list stays unchanged.
						if (result == null || result.isEmpty()) {
							FoxToast.showToast(GroupView.this, msg, Toast.LENGTH_SHORT);
							return;
						}
						forums.addAll(result);
						for (ForumDTO forum : result) {
							adapter.add(forum.getName());
						}
					}
				});
			}
		});
	}
}
