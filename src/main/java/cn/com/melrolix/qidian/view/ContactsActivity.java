/*
 * Builds a flat, de-duplicated list of users from the contact groups, then works in one of two
 * modes chosen by the ViewFlag extra. Groups come from AppContext if already loaded; otherwise
 * they come from the local contacts database or, failing that, from the server by role, and the
 * result is cached back into AppContext. In forward mode a tap opens ChatView with the incoming
 * extras. In the other mode the user ticks several contacts and OK posts a create-forum request;
 * on success the new forum is registered as a conversation and its chat opens.
 */
package cn.com.melrolix.qidian.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.AppContext;
import cn.com.melrolix.qidian.manager.dto.ForumDTO;
import cn.com.melrolix.qidian.manager.utils.Constants;
import cn.com.melrolix.qidian.model.ContactGroup;
import cn.com.melrolix.qidian.model.ContactItem;
import cn.com.melrolix.qidian.model.ConversationItem;
import cn.com.melrolix.qidian.model.ConversionContact;
import cn.com.melrolix.qidian.model.User;
import cn.com.melrolix.qidian.utils.DBContactsHelper;
import cn.com.melrolix.qidian.utils.UIUtils;
import cn.com.melrolix.qidian.widget.FoxToast;
import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;

import com.cysano.foxdb.core.FoxDB;
import com.cysano.foxutils.tool.HttpUtils;
import com.google.gson.Gson;
import com.lidroid.xutils.db.DbUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 发起讨论组(ViewFlag为"group_view")：勾选通讯录里的人，在服务器上建好讨论组后进入它的聊天；
 * 转发(ViewFlag为"forward_view")：点一个人，带着ForwardContent进入与他的聊天，不建讨论组
 */
public class ContactsActivity extends FoxIocActivity {

	@ViewInject(id = R.id.widget_header_back)
	private View vBack;
	@ViewInject(id = R.id.widget_header_title)
	private TextView tvTitle;
	@ViewInject(id = R.id.listview)
	private ListView lvContacts;
	@ViewInject(id = R.id.ok)
	private Button btnOk;

	@Inject
	private HttpUtils httpUtils;

	private AppContext appContext;
	/**
	 * Created on the UI thread, so Runnables posted from the executor run there.
	 */
	private Handler handler = new Handler();
	/**
	 * users and names are parallel: row i shows names.get(i) for users.get(i).
	 */
	private List<User> users = new ArrayList<User>();
	private List<String> names = new ArrayList<String>();
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.char_group_layout);
		appContext = (AppContext) getApplication();
		tvTitle.setText(R.string.tv_select_contacts);
		vBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// 通讯录：已加载的分组，否则后台读本地保存的或从服务器取
		List<ContactGroup> groups = appContext.getGroupList();
		if (groups == null || groups.isEmpty()) {
			appContext.getExecutor().execute(new Runnable() {
				@Override
				public void run() {
					final List<ContactGroup> loaded = loadGroups();
					handler.post(new Runnable() {
						@Override
						public void run() {
							fill(loaded);
						}
					});
				}
			});
		}
		// Runs even when a background load was started; null or empty groups add nothing here, and
		// the posted fill adds the loaded users later.
		fill(groups);
		if ("forward_view".equals(getIntent().getStringExtra("ViewFlag"))) {
			btnOk.setVisibility(View.GONE);
			// The adapter wraps names itself, so users added by an earlier fill show without a
			// separate notify.
			lvContacts.setAdapter(adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
			lvContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					forward(users.get(position));
				}
			});
			return;
		}
		lvContacts.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		lvContacts.setAdapter(adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names));
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				create();
			}
		});
	}

	private void fill(List<ContactGroup> groups) {
		// Null groups, as returned by a failed load, are treated as empty.
		for (ContactGroup group : groups == null ? new ArrayList<ContactGroup>() : groups) {
			for (User user : group.getList()) {
				// User.equals skips people who appear in several groups; the name from the first
				// occurrence is kept.
				if (!users.contains(user)) {
					users.add(user);
					names.add(user.getName());
				}
			}
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/** 同ForwardActivity.constructContacts：本地保存的分组，没有则按角色解析服务器的通讯录并保存 */
	private List<ContactGroup> loadGroups() {
		ContactItem host = appContext.getHost();
		DbUtils db = FoxDB.create(this, Constants.DB_NAME, Constants.DB_VERSION);
		List<ContactGroup> groups = DBContactsHelper.getInstance().findAll(db, host.getId());
		if (groups == null || groups.isEmpty()) {
			// Reset so the server fallback starts from null.
			groups = null;
			// The host's role decides which JSON shape to parse; a host with none of these roles
			// gets no server lookup and the method returns null.
			Class<? extends ConversionContact> type = host.isTeacher() ? ConversionContact.TeacherContact.class
					: host.isParent() ? ConversionContact.ParentContact.class
					: host.isStudent() ? ConversionContact.StudentContact.class : null;
			try {
				String url = httpUtils.formatUrl(httpUtils.getHost() + "services/lexin/pm/" + host.getId() + "/receivers/group/classify", null);
				groups = type == null ? null : new Gson().fromJson(httpUtils.httpGetForString(this, url), type).getExGroups();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// On failure nothing is saved or cached, so the next opening tries again.
			if (groups == null) {
				return null;
			}
			// Saved locally before caching, so later openings can read the local copy.
			DBContactsHelper.getInstance().save(db, groups, host.getId());
		}
		appContext.setGroupList(groups);
		return groups;
	}

	private void forward(User user) {
		ContactItem item = new ContactItem(user, httpUtils.getHost(), null);
		Intent intent = new Intent(this, ChatView.class);
		intent.putExtras(getIntent()); // ViewFlag与ForwardContent
		intent.putExtra("key_contact_item", item);
		intent.putExtra("key_contact_id", item.getId());
		startActivity(intent);
		finish();
	}

	private void create() {
		// The forum name starts with the host's name and appends each chosen name after "、", e.g.
		// host A with B and C gives "A、B、C"; uids is comma-separated, e.g. "12,34".
		StringBuilder uids = new StringBuilder(), name = new StringBuilder(appContext.getHost().getName());
		SparseBooleanArray checked = lvContacts.getCheckedItemPositions();
		for (int i = 0; i < users.size(); i++) {
			// Rows that were never ticked read as false.
			if (checked.get(i)) {
				uids.append(uids.length() > 0 ? "," : "").append(users.get(i).getUserId());
				name.append("、").append(users.get(i).getName());
			}
		}
		// Nothing ticked: show a hint and send no request.
		if (uids.length() == 0) {
			FoxToast.showToast(this, R.string.tv_select_contacts, Toast.LENGTH_SHORT);
			return;
		}
		// Disabled to block duplicate submissions until onCreated enables it again.
		btnOk.setEnabled(false);
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("name", name.toString());
		params.put("uids", uids.toString());
		final String url = httpUtils.getHost() + "services/lexin/forum/" + appContext.getHost().getId() + "/create";
		appContext.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				ForumDTO forum = null;
				try {
					// Any network or parse error leaves forum null, which onCreated reports as a
					// failure.
					forum = new Gson().fromJson(httpUtils.httpPostForString(ContactsActivity.this, url, params), ForumDTO.class);
				} catch (Exception e) {
					e.printStackTrace();
				}
				final ForumDTO created = forum;
				handler.post(new Runnable() {
					@Override
					public void run() {
						onCreated(created);
					}
				});
			}
		});
	}

	private void onCreated(ForumDTO forum) {
		btnOk.setEnabled(true);
		// A zero id is treated as a failed creation.
		if (forum == null || forum.getId() == 0) {
			FoxToast.showToast(this, R.string.create_group_fail, Toast.LENGTH_SHORT);
			return;
		}
		// The forum is only appended when the forum list is already loaded.
		if (appContext.getForumList() != null) {
			appContext.getForumList().add(forum);
		}
		// Registers the new forum in the conversation list before its chat opens.
		appContext.addConversationItem(new ConversationItem(forum.toConversation(httpUtils.getHost(), appContext.getHost().getId()), 0));
		UIUtils.toChatView(this, String.valueOf(forum.getId()), forum);
		// Tells the caller a group was created before closing.
		setResult(RESULT_OK);
		finish();
	}
}
