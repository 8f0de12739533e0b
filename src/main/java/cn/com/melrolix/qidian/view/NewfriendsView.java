/*
 * Shows the signed-in user's pending friend applications and lets them accept or ignore each one.
 * onCreate queues two tasks on the app executor: one fills the app-wide contact group list if it
 * is empty, and the other downloads the applications into listfriends and signals
 * NewfriendsHandler. Each row's buttons queue a PostFriendApply task, which sends the answer to
 * the server. On acceptance it also stores the contact locally and in the first group, then posts
 * a message so the handler removes the row. Leaving through the header icon or the back key
 * returns a refresh flag to Main, and a profile screen that returns RESULT_OK also removes the
 * matching row.
 */
package cn.com.melrolix.qidian.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.AppContext;
import cn.com.melrolix.qidian.album.tools.UIhelper;
import cn.com.melrolix.qidian.manager.utils.Constants;
import cn.com.melrolix.qidian.model.ContactGroup;
import cn.com.melrolix.qidian.model.ConversionContact;
import cn.com.melrolix.qidian.model.NewFriend;
import cn.com.melrolix.qidian.model.User;
import cn.com.melrolix.qidian.utils.DBContactsHelper;
import cn.com.melrolix.qidian.widget.FoxToast;
import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocFragmentActivity;

import com.cysano.foxdb.core.FoxDB;
import com.cysano.foxutils.data.CollectionUtils;
import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.media.BitmapManager;
import com.cysano.foxutils.tool.HttpUtils;
import com.cysano.metroui.widget.RotateImageView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.db.DbUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 新朋友界面
 * 
 */
public class NewfriendsView extends FoxIocFragmentActivity {

	/**
	 * Message codes sent from the worker tasks to NewfriendsHandler, with negative values marking
	 * failures. The load codes switch between the list and the empty text, and the apply codes
	 * show toasts and drop the answered row.
	 */
	private static final int VIEW_LOAD_FAIL = -1;
	private static final int VIEW_LOAD_SUCCESS = 0;
	private static final int VIEW_APPLE_IGNORE_SUCCESS = 1;
	private static final int VIEW_APPLE_AGREEN_SUCCESS = 2;
	private static final int VIEW_APPLE_AGREEN_FAIL = -2;
	private static final int VIEW_APPLE_AGREEN_EXPCETION = -3;
	@ViewInject(id = R.id.widget_header_back)
	private RotateImageView ritBack;
	@ViewInject(id = R.id.widget_header_title)
	private TextView tvTitle;
	@ViewInject(id = R.id.widget_header_tweet_text_operate)
	private TextView tvAddFriend;
	@ViewInject(id = R.id.loading)
	private ProgressBar ivLoading;
	@ViewInject(id = R.id.view_contacts_newfriends_list)
	private ListView lvNewfriends;
	@ViewInject(id = R.id.view_contacts_nonew_friends_tv)
	private TextView tvNoData;
	private NewFriendAdapter adtNewfriend;
	private AppContext appContext;
	private BitmapManager bitmapManager;
	@Inject
	public HttpUtils httpUtils;
	/**
	 * Built along with the activity on the main thread, so its messages run there and may touch
	 * views.
	 */
	private NewfriendsHandler handler = new NewfriendsHandler(this);
	/**
	 * Filled by loadNewFriendsDataTask on a worker thread and read by the adapter. Rows are
	 * removed only on the main thread, by the handler and by onActivityResult.
	 */
	private List<NewFriend> listfriends;
	private String uid;
	private DbUtils db;
	/**
	 * Name of the group that accepted friends are saved under; PostFriendApply compares it with
	 * the first cached group's name.
	 */
	private String newFriendStr;

	/**
	 * Fetches only when the cached group list is null or empty, and picks the JSON type from the
	 * host's role. If the request throws, st stays null and nothing is stored. For a host that is
	 * none of the three roles, the unchanged list is stored back.
	 */
	private Runnable getFriendsTask = new Runnable() {
		@SuppressWarnings({ "unchecked", "rawtypes" })
		@Override
		public void run() {
			List<ContactGroup> list = appContext.getGroupList();
			if (list == null || list.size() == 0) {
				StringBuilder sb = new StringBuilder();
				sb.append(httpUtils.getHost()).append("services/lexin/pm/")
						.append(appContext.getHost().getId())
						.append("/receivers/group/classify");
				String url = httpUtils.formatUrl(sb.toString(), null);
				String st = null;
				try {
					st = httpUtils.httpGetForString(NewfriendsView.this, url);
				} catch (HttpException e1) {
					e1.printStackTrace();
				}
				if (!StringUtils.isEmpty(st)) {
					Gson gson = new Gson();
					if (appContext.getHost().isTeacher()) {
						// 是教师
						ConversionContact.TeacherContact tc = gson.fromJson(
								st, ConversionContact.TeacherContact.class);
						list = tc.getExGroups();
					} else if (appContext.getHost().isParent()) {
						// 是家长
						ConversionContact.ParentContact pc = gson.fromJson(st,
								ConversionContact.ParentContact.class);
						list = pc.getExGroups();
					} else if (appContext.getHost().isStudent()) {
						// 是学生
						ConversionContact.StudentContact sc = gson.fromJson(
								st, ConversionContact.StudentContact.class);
						list = sc.getExGroups();
					}
					appContext.setGroupList(list);
				}
			}
		}
	};

	/**
	 * 请求网络拉取联系人数据
	 */
	private void getFriends() {
		// The cached groups are read later by PostFriendApply when an accepted friend is added to
		// the first group.
		appContext.getExecutor().execute(getFriendsTask);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_contacts_newfriend);
		appContext = (AppContext) getApplication();
		tvTitle.setText(R.string.newfriends);
		ritBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});
		// Needs appContext from the line above; uid becomes the owner key for locally saved
		// contacts.
		uid = appContext.getHost().getId();
		db = FoxDB.create(NewfriendsView.this, Constants.DB_NAME, Constants.DB_VERSION);
		newFriendStr = getResources().getString(R.string.friends_friends);
		getFriends();
		tvAddFriend.setVisibility(View.VISIBLE);
		tvAddFriend.setText(R.string.addnewfriends);
		tvAddFriend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (appContext.OperAuthorVerify()) {
					startActivity(new Intent(NewfriendsView.this,
							AddfriendsView.class));
				} else {
					UIhelper.showJoinClassDialog(NewfriendsView.this, null);
				}
			}
		});
		// Created before the load starts because getView, which runs once the handler shows the
		// list, loads every avatar through it with this default photo as placeholder.
		bitmapManager = new BitmapManager(BitmapFactory.decodeResource(
				getResources(), R.drawable.photo_default));
		loadNewFriendsData();
	}

	/**
	 * Both the header back icon and the hardware back key end here, so Main always receives
	 * key_contact_flush = true and the refresh request code when this screen closes that way.
	 */
	private void back() {
		Intent intent = new Intent(NewfriendsView.this, Main.class);
		intent.putExtra("key_contact_flush", true);
		setResult(cn.com.melrolix.qidian.utils.Constants.REQUEST_TYPE_CONTACT_FLUSH_FROM_NEWFRIENDS, intent);
		finish();
	}

	/**
	 * 初始化朋友列表
	 */
	private void initListview() {
		// Called only from the VIEW_LOAD_SUCCESS case, which is sent only when listfriends holds
		// at least one entry.
		adtNewfriend = new NewFriendAdapter();
		lvNewfriends.setAdapter(adtNewfriend);
		lvNewfriends.setDivider(null);
	}

	@Override
	public String getBeanLocation() {
		return "beans.xml";
	}

	@Override
	public Class<?> getViewClass() {
		return getClass();
	}

	private void showLoading() {
	}

	/**
	 * 隐藏加载进度条
	 */
	private void hideLoading() {
		// Runs for every handler message, so the bar disappears after the first result of any
		// kind.
		ivLoading.setVisibility(View.GONE);
	}

	/**
	 * 拉取新朋友列表
	 */
	private void loadNewFriendsData() {
		showLoading();
		appContext.getExecutor().execute(loadNewFriendsDataTask);
	}

	/**
	 * 拉取新朋友列表
	 */
	private Runnable loadNewFriendsDataTask = new Runnable() {
		// GETs services/lexin/friend/<host id>/apply/list and parses a JSON array of NewFriend. A
		// non-empty list sends VIEW_LOAD_SUCCESS. A null or empty list, an HttpException or
		// malformed JSON all send VIEW_LOAD_FAIL, which shows the empty text.
		@Override
		public void run() {
			try {
				StringBuilder sb = new StringBuilder();
				sb.append(httpUtils.getHost()).append("services/lexin/friend/")
						.append(appContext.getHost().getId())
						.append("/apply/list");
				String url = httpUtils.formatUrl(sb.toString(), null);
				String data = httpUtils.httpGetForString(NewfriendsView.this,
						url);

				Gson gson = new Gson();
				listfriends = gson.fromJson(data,
						new TypeToken<List<NewFriend>>() {
						}.getType());
				if (listfriends != null && listfriends.size() > 0) {
					handler.sendEmptyMessage(VIEW_LOAD_SUCCESS);
				} else {
					handler.sendEmptyMessage(VIEW_LOAD_FAIL);
				}
			} catch (HttpException e) {
				e.printStackTrace();
				handler.sendEmptyMessage(VIEW_LOAD_FAIL);
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
				handler.sendEmptyMessage(VIEW_LOAD_FAIL);
			}
		}
	};

	/**
	 * 好友适配器
	 * 
	 */
	class NewFriendAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public NewFriendAdapter() {
			inflater = LayoutInflater.from(NewfriendsView.this);
		}

		@Override
		public int getCount() {
			// Reads the live list, so a removal followed by notifyDataSetChanged shrinks the view
			// by one row.
			return listfriends.size();
		}

		@Override
		public Object getItem(int position) {
			return listfriends.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder = null;
			// Inflates a row and caches its child views only when no recycled view is given;
			// otherwise it reuses the holder stored in the tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_contact_new_friends, null);
				holder = new ViewHolder();
				holder.ivIcon = (ImageView) convertView
						.findViewById(R.id.view_contact_new_friend_iv);
				holder.tvName = (TextView) convertView
						.findViewById(R.id.view_contact_new_friend_name_tv);
				holder.tvScript = (TextView) convertView
						.findViewById(R.id.view_contact_new_friend_script_tv);
				holder.btnAgreen = (Button) convertView
						.findViewById(R.id.view_contact_new_friend_agreen_btn);
				holder.btnCancel = (Button) convertView
						.findViewById(R.id.view_contact_new_friend_ignore_btn);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			NewFriend friend = listfriends.get(position);
			holder.tvName.setText(friend.getName());
			holder.tvScript.setText(friend.getPost_script());
			// The avatar URL is host + "account/<uid>/avatar"; the uid and role are passed along
			// with it.
			bitmapManager.loadAvatarBitmap(
					appContext,
					new StringBuilder().append(httpUtils.getHost())
							.append("account/").append(friend.getUid())
							.append("/avatar").toString(), friend.getUid(),
					friend.getRole(), holder.ivIcon);

			// Listeners are set again on every bind because a recycled row still carries listeners
			// for its old position. The click looks the friend up by position at click time.
			holder.ivIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the profile as a stranger with AGREE_FRIEND_FORRESULT, and
					// onActivityResult handles the reply.
					seeProfile(listfriends.get(position).getUid(), listfriends
							.get(position).getFriend_id(), listfriends
							.get(position).getRole(), SignatureActivity.TYPE_STRANGER, listfriends
							.get(position));
				}
			});

			holder.btnAgreen.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					postFriendApply(position, true);
				}
			});

			holder.btnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					postFriendApply(position, false);
				}
			});
			return convertView;
		}
	}

	/**
	 * 用户响应请求，同意/拒绝
	 * 
	 * @param position
	 *            请求内容位置
	 * @param isAgreen
	 *            是否同意
	 */
	private void postFriendApply(int position, boolean isAgreen) {
		// Each click queues a separate task. The constructor resolves the position to its
		// NewFriend immediately, so later removals cannot change which application is answered.
		appContext.getExecutor().execute(
				new PostFriendApply(position, isAgreen));
	}

	/**
	 * 用户响应好友请求线程
	 * 
	 */
	private class PostFriendApply implements Runnable {
		NewFriend newFriend;
		boolean isAgreen;

		private PostFriendApply(int position, boolean isAgreen) {
			this.newFriend = listfriends.get(position);
			this.isAgreen = isAgreen;
		}

		@Override
		public void run() {
			try {
				Map<String, Object> map = new HashMap<String, Object>();
				// Sent as query parameters: ids is the application's friend_id and agree is the
				// boolean choice.
				map.put("ids", newFriend.getFriend_id());
				map.put("agree", isAgreen);

				StringBuilder sb = new StringBuilder();
				sb.append(httpUtils.getHost()).append("services/lexin/friend/")
						.append(appContext.getHost().getId())
						.append("/apply/deel");

				String url = httpUtils.formatUrl(sb.toString(), map);

				String isuccess = httpUtils.httpGetForString(
						NewfriendsView.this, url);
				// Only the exact reply text "true" counts as success; an empty or other reply
				// shows the failure toast.
				if (!TextUtils.isEmpty(isuccess) && "true".equals(isuccess)) {
					if (isAgreen) {
						// The conversation contact is added only when the group list has already
						// been cached, for example by getFriendsTask.
						if (appContext.getGroupList() != null
								&& appContext.getGroupList().size() > 0) {
							appContext.addConversationContact(newFriend);
						}
						// The local row is keyed by host uid and friend uid, so accepting someone
						// who is already stored saves nothing new.
						boolean isExist = DBContactsHelper.getInstance()
								.isExist(db, uid, newFriend.getUid());
						if (!isExist) {
							User user = new User();
							user.setUid(uid);
							user.setName(newFriend.getName());
							// Requires the friend uid to be a decimal string, for example "1024"
							// becomes 1024L.
							user.setUserId(Long.valueOf(newFriend.getUid()));
							user.setGname(newFriendStr);
							// Marks the row as a new friend for other contact screens that read
							// the local table.
							user.setIsNewF("new");
							DBContactsHelper.getInstance().save(db, user);
							List<ContactGroup> groups = appContext.getGroupList();
							// Only the first cached group is updated, and only when its name
							// equals newFriendStr and it does not already contain this user.
							if (groups != null && groups.size() > 0
									&& groups.get(0).getName()
											.equals(newFriendStr) && !groups.get(0).getList().contains(user)) {
								groups.get(0).getList().add(user);
							}
						}
						// The handler removes the row on the main thread and redraws the list.
						handler.obtainMessage(VIEW_APPLE_AGREEN_SUCCESS, newFriend).sendToTarget();
					} else {
						handler.obtainMessage(VIEW_APPLE_IGNORE_SUCCESS, newFriend).sendToTarget();
					}
				} else {
					// Any reply other than "true", including an empty one, sends the plain failure
					// toast.
					handler.sendEmptyMessage(VIEW_APPLE_AGREEN_FAIL);
				}
			} catch (HttpException e) {
				e.printStackTrace();
				// Network and parse errors send the network warning instead of the plain failure
				// message.
				handler.sendEmptyMessage(VIEW_APPLE_AGREEN_EXPCETION);
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
				handler.sendEmptyMessage(VIEW_APPLE_AGREEN_EXPCETION);
			}
		}
	}

	/**
	 * 物理键监控
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the back key so that back() sets the result before finishing; every other key
		// goes to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 列表缓存item类
	 * 
	 */
	static class ViewHolder {
		public ImageView ivIcon;
		public TextView tvName;
		public TextView tvScript;
		public Button btnAgreen;
		public Button btnCancel;
	}

	/**
	 * 处理handler类
	 * 
	 */
	private static class NewfriendsHandler extends Handler {

		/**
		 * A weak reference means pending messages do not keep a finished activity alive.
		 */
		WeakReference<NewfriendsView> reference;

		public NewfriendsHandler(NewfriendsView contactsNewFriends) {
			reference = new WeakReference<NewfriendsView>(contactsNewFriends);
		}

		@Override
		public void handleMessage(Message msg) {
			// A released activity makes get() return null; in that case the message is dropped
			// without touching any view.
			NewfriendsView contactsNew = reference.get();
			// the activity may already have been released
			if (contactsNew == null) {
				return;
			}
			contactsNew.hideLoading();
			switch (msg.what) {
			case VIEW_LOAD_SUCCESS:
				contactsNew.tvNoData.setVisibility(View.GONE);
				contactsNew.lvNewfriends.setVisibility(View.VISIBLE);
				contactsNew.initListview();
				break;
			case VIEW_LOAD_FAIL:
				contactsNew.tvNoData.setVisibility(View.VISIBLE);
				break;
			case VIEW_APPLE_AGREEN_FAIL:
				FoxToast.showToast(contactsNew, contactsNew.getResources()
						.getString(R.string.fail_msg), Toast.LENGTH_SHORT);
				break;
			case VIEW_APPLE_AGREEN_EXPCETION:
				FoxToast.showWarning(contactsNew, contactsNew.getResources()
						.getString(R.string.ex_network_error),
						Toast.LENGTH_SHORT);
				break;
			case VIEW_APPLE_IGNORE_SUCCESS:
				// Removes the exact NewFriend captured when the button was clicked, not whatever
				// row now sits at that position.
				contactsNew.listfriends.remove(msg.obj);
				contactsNew.adtNewfriend.notifyDataSetChanged();
				FoxToast.showToast(contactsNew, contactsNew.getResources()
						.getString(R.string.view_contacts_ignore_success),
						Toast.LENGTH_SHORT);
				break;
			case VIEW_APPLE_AGREEN_SUCCESS:
				contactsNew.listfriends.remove(msg.obj);
				contactsNew.adtNewfriend.notifyDataSetChanged();
				FoxToast.showToast(contactsNew, contactsNew.getResources()
						.getString(R.string.view_contacts_add_success),
						Toast.LENGTH_SHORT);
				break;
			}
			super.handleMessage(msg);
		}

	}

	/**
	 * 查看个人资料
	 */
	private void seeProfile(String uid, String friendId, String role, String type, NewFriend friend) {
		// Passes the user id, friend id, type, role and the whole NewFriend to SignatureActivity.
		Intent intent = new Intent();
		intent.putExtra("key_user_center_id", uid);
		intent.putExtra(SignatureActivity.FRIEND_ID, friendId);
		intent.putExtra(SignatureActivity.TYPE, type);
		intent.putExtra(SignatureActivity.ROLE, role);
		intent.putExtra(SignatureActivity.New_Friend, friend);
		intent.setClass(this, SignatureActivity.class);
		startActivityForResult(intent, SignatureActivity.AGREE_FRIEND_FORRESULT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any RESULT_OK reply removes the first application whose uid, compared as a string,
		// equals the returned key_user_center_id, then redraws the list.
		if (resultCode == Activity.RESULT_OK) {
			String uid = data
					.getStringExtra("key_user_center_id");
			// Skips the loop and the redraw when the list is null or empty.
			if (!CollectionUtils.isEmpty(listfriends)) {
				for (int i = 0; i < listfriends.size(); i++) {
					if (uid.equals(String.valueOf(listfriends.get(i).getUid()))) {
						listfriends.remove(i);
						break;
					}
				}
				adtNewfriend.notifyDataSetChanged();
			}
		}

	}

}
