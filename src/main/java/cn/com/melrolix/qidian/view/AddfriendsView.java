/*
 * Lets the user search other users by keyword, send friend requests and open a chat or profile
 * from the results. A search tap calls loadfriendData, which shows the spinner and runs
 * loadFriendRunnable on the app executor. The runnable first fetches and caches the contact groups
 * if none are cached, then posts the search and sends the result or status to AddfriendsHandler.
 * On the main thread the handler hides the spinner, replaces listaddfriends and builds a new
 * AddFriendAdapter. The add button opens a confirm dialog whose note is sent by PostAddfriend. A
 * success there, or a RESULT_OK from the profile screen, marks that user's request pending and
 * redraws the list.
 */
package cn.com.melrolix.qidian.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.AppContext;
import cn.com.melrolix.qidian.dialog.FoxConfirmDialog;
import cn.com.melrolix.qidian.model.Addfriend;
import cn.com.melrolix.qidian.model.ContactGroup;
import cn.com.melrolix.qidian.model.ConversionContact;
import cn.com.melrolix.qidian.widget.FoxToast;
import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocFragmentActivity;

import com.cysano.foxutils.data.CollectionUtils;
import com.cysano.foxutils.exception.HttpException;
import com.cysano.foxutils.media.BitmapManager;
import com.cysano.foxutils.tool.HttpUtils;
import com.cysano.metroui.widget.RotateImageView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddfriendsView extends FoxIocFragmentActivity {
	@ViewInject(id = R.id.widget_header_back)
	private RotateImageView ritBack;
	@ViewInject(id = R.id.view_contacts_addfriends_search_et)
	private EditText etSearch;
	@ViewInject(id = R.id.view_contacts_addfriends_search_tv)
	private TextView tvSearch;
	@ViewInject(id = R.id.loading)
	private ProgressBar ivLoading;
	@ViewInject(id = R.id.widget_header_title)
	private TextView tvTitle;
	@ViewInject(id = R.id.view_contacts_addfriends_list)
	private ListView lvAddfriends;
	private AddFriendAdapter adtAddfriend;
	@Inject
	public HttpUtils httpUtils;
	private List<Addfriend> listaddfriends;
	private AppContext appContext;
	private BitmapManager bitmapManager;
	private InputMethodManager imm;
	/**
	 * Background runnables reach the UI only through this handler; it holds the activity through a
	 * WeakReference.
	 */
	private AddfriendsHandler handler = new AddfriendsHandler(this);
	/**
	 * Message codes for handler.what: load results use 0, -1 and -4, friend request results use 1,
	 * -2 and -3.
	 */
	private static final int VIEW_LOAD_FAIL = -1;
	private static final int VIEW_LOAD_SUCCESS = 0;
	private static final int VIEW_APPLE_ADD_FAIL = -2;
	private static final int VIEW_APPLE_ADD_SUCCESS = 1;
	private static final int VIEW_APPLE_ADD_EXPCETION = -3;
	private static final int VIEW_LOAD_EXPCETION = -4;
	private String currentSearchKey = "";
	private FoxConfirmDialog dialogConfirm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_contacts_add_friend);
		appContext = (AppContext) getApplication();
		imm = (InputMethodManager) appContext
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		tvTitle.setText(R.string.addnewfriends);
		bitmapManager = new BitmapManager(BitmapFactory.decodeResource(
				getResources(), R.drawable.photo_default));

		ritBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tvSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String SearchKey = etSearch.getText().toString().trim();
				// The initial empty key equals an empty trimmed box, so a tap with nothing typed
				// starts no request.
				if (!currentSearchKey.equals(SearchKey)) {
					loadfriendData();
				}
			}
		});

	}

	private void hideSoftInputFromWindow() {
		if (imm != null) {
			try {
				// HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it explicitly; any
				// exception is printed and ignored.
				imm.hideSoftInputFromWindow(tvSearch.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	private void initListview() {
		// A fresh adapter is built after each successful search, and it reads listaddfriends
		// directly, so the list must be set before this runs; setDivider(null) removes row
		// separators.
		adtAddfriend = new AddFriendAdapter();
		lvAddfriends.setAdapter(adtAddfriend);
		lvAddfriends.setDivider(null);
	}

	private void showLoading() {
		ivLoading.setVisibility(View.VISIBLE);
	}

	private void hideLoading() {
		ivLoading.setVisibility(View.GONE);
	}

	private void loadfriendData() {
		// The spinner is shown here and hidden in handleMessage, which does so for every message
		// code.
		showLoading();
		appContext.getExecutor().execute(loadFriendRunnable);
	}

	private void postAddfriend(Addfriend friend, String script) {
		appContext.getExecutor().execute(new PostAddfriend(friend, script));
	}

	private Runnable loadFriendRunnable = new Runnable() {

		@Override
		public void run() {
			// Reads the untrimmed text, while the click handler compared the trimmed text.
			String SearchKey = etSearch.getText().toString();
			Map<String, Object> map;
			if (!TextUtils.isEmpty(SearchKey)) {
				map = new HashMap<String, Object>();
				map.put("search", SearchKey);
				map.put("uid", appContext.getHost().getId());
				try {
					List<ContactGroup> list = appContext.getGroupList();
					// Groups are fetched only when the cached list is null or empty. The host's
					// role picks the JSON wrapper class; if none of the three roles matches, list
					// keeps the value it had and is cached as is.
					if (list == null || list.size() == 0) {
						String groupUrl = httpUtils.getHost()
								+ "services/lexin/pm/"
								+ appContext.getHost().getId()
								+ "/receivers/group/classify";
						groupUrl = httpUtils.formatUrl(groupUrl, null);
						String groupData = httpUtils.httpGetForString(
								AddfriendsView.this, groupUrl);
						Gson gson = new Gson();
						if (appContext.getHost().isTeacher()) {
							list = gson
									.fromJson(
											groupData,
											ConversionContact.TeacherContact.class)
									.getExGroups();
						} else if (appContext.getHost().isParent()) {
							list = gson
									.fromJson(groupData,
											ConversionContact.ParentContact.class)
									.getExGroups();
						} else if (appContext.getHost().isStudent()) {
							list = gson
									.fromJson(groupData,
											ConversionContact.StudentContact.class)
									.getExGroups();
						}
						appContext.setGroupList(list);
					}
					// The search is a POST to services/lexin/<uid>/search/users, sending the
					// keyword and the caller's uid.
					String url = httpUtils.getHost() + "services/lexin/"
							+ appContext.getHost().getId() + "/search/users";
					url = httpUtils.formatUrl(url, null);
					String jsonData = httpUtils.httpPostForString(
							AddfriendsView.this, url, map, null);
					Gson gson = new Gson();
					Type type = new TypeToken<List<Addfriend>>() {
					}.getType();
					// The results go to the handler, which replaces the list on the main thread before
					// building the adapter.
					List<Addfriend> found = gson.fromJson(jsonData, type);
					// An empty or missing result becomes VIEW_LOAD_FAIL, which hides the list and
					// shows a "no one found" toast. Any exception, including one from the group
					// fetch, becomes VIEW_LOAD_EXPCETION.
					if (found != null && found.size() > 0) {
						handler.obtainMessage(VIEW_LOAD_SUCCESS, found).sendToTarget();
					} else {
						handler.sendEmptyMessage(VIEW_LOAD_FAIL);
					}
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(VIEW_LOAD_EXPCETION);
				}
			}

		}
	};

	@Override
	public String getBeanLocation() {
		return "beans.xml";
	}

	@Override
	public Class<?> getViewClass() {
		return getClass();
	}

	/**
	 * Reads listaddfriends, which the handler replaces on each successful search, so getCount
	 * needs that list to be non-null.
	 */
	class AddFriendAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public AddFriendAdapter() {
			this.inflater = LayoutInflater.from(AddfriendsView.this);
		}

		@Override
		public int getCount() {
			return listaddfriends.size();
		}

		@Override
		public Object getItem(int position) {
			return listaddfriends.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder = null;
			// Rows are recycled: a new row is inflated only when convertView is null, and its
			// child views are cached in a ViewHolder stored as the tag.
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.item_contact_add_friends, null);
				holder = new ViewHolder();
				holder.ivIcon = (ImageView) convertView
						.findViewById(R.id.view_contact_add_friend_iv);
				holder.tvName = (TextView) convertView
						.findViewById(R.id.view_contact_add_friend_name_tv);
				holder.tvMessage = (TextView) convertView
						.findViewById(R.id.view_contact_add_friend_waiting_tv);
				holder.tvClass = (TextView) convertView
						.findViewById(R.id.view_contact_add_friend_class_tv);
				holder.btnAddfriend = (Button) convertView
						.findViewById(R.id.view_contact_add_friend_add_btn);
				holder.btnTochat = (Button) convertView
						.findViewById(R.id.view_contact_add_friend_tochat_btn);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final Addfriend friend = listaddfriends.get(position);
			holder.tvName.setText(friend.getName());
			holder.ivIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// friend_status has three states: true means already a friend, false means a
					// request is pending, and null means no relation. The avatar opens the profile
					// as TYPE_FRIEND, as TYPE_STRANGER with isAdded true when pending, and as
					// TYPE_STRANGER with isAdded false otherwise.
					if (friend.isFriend_status() != null && friend.isFriend_status()) {
						seeProfile(String.valueOf(friend.getUid()), null,
								friend.getRole(), SignatureActivity.TYPE_FRIEND,
								false);
					} else if(friend.isFriend_status() != null && !friend.isFriend_status()){//未通过好友审核
						 seeProfile(String.valueOf(friend.getUid()), null,
								 friend.getRole(), SignatureActivity.TYPE_STRANGER,
									true);
					}else {
						seeProfile(String.valueOf(friend.getUid()), null,
								friend.getRole(), SignatureActivity.TYPE_STRANGER,
								false);
					}
				}
			});

			// Class label: a student shows the class name followed by the student label, or only
			// the label if there is no class name; a teacher shows the teacher label; an empty or
			// any other role shows nothing.
			if (TextUtils.isEmpty(friend.getRole())) {
				holder.tvClass.setText("");
			} else if ("student".equals(friend.getRole())) {
				if (TextUtils.isEmpty(friend.getClassName())) {
					holder.tvClass.setText(R.string.role_student);
				} else {
					holder.tvClass.setText(friend.getClassName()
							+ getString(R.string.role_student));
				}
			} else if ("teacher".equals(friend.getRole())) {
				holder.tvClass.setText(R.string.role_teacher);
			} else {
				holder.tvClass.setText("");
			}

			// The avatar comes from host + "account/<uid>/avatar", keyed by the uid string; the
			// role is passed along as well.
			bitmapManager
					.loadAvatarBitmap(
							AddfriendsView.this.appContext,
							httpUtils.getHost() + "account/" + friend.getUid()
									+ "/avatar", String.valueOf(friend.getUid()),
									friend.getRole(), holder.ivIcon);
		
			// 列表控件（已是好友.发消息，非好友.加好友）
			if (listaddfriends.get(position).isFriend_status() == null) {// 非好友
				holder.btnTochat.setVisibility(View.GONE); // 加我为好友后，显示按钮
				holder.tvMessage.setVisibility(View.GONE); // 未通过好友申请前，显示文字
				// Your own account can turn up in the results, so its row gets no add button. The
				// host id string is parsed as a long to compare it with the row's uid.
				if (listaddfriends.get(position).getUid() == Long
						.parseLong(appContext.getHost().getId())) {
					holder.btnAddfriend.setVisibility(View.GONE);
				} else {
					holder.btnAddfriend.setVisibility(View.VISIBLE);
				}
			} else if (listaddfriends.get(position).isFriend_status()) {// 已是好友
				holder.btnAddfriend.setVisibility(View.GONE);
				holder.tvMessage.setVisibility(View.GONE);
				holder.btnTochat.setVisibility(View.VISIBLE);
			} else {
				// A pending request shows only the waiting text, with both buttons hidden.
				holder.btnAddfriend.setVisibility(View.GONE); // 申请未通过，显示文字
				holder.btnTochat.setVisibility(View.GONE);
				holder.tvMessage.setVisibility(View.VISIBLE);
			}
			// Opens the confirm dialog. The row's friend is carried through to PostAddfriend, so a
			// search that replaces listaddfriends meanwhile does not change whom it applies to.
			holder.btnAddfriend.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					createConfirmDialog(friend);
					// 弹出验证框，
				}
			});
			holder.btnTochat.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the chat with the uid as a string and a contact item built from uid,
					// name and role, then closes this search screen.
					Intent intent = new Intent(AddfriendsView.this,
							ChatView.class);
					intent.putExtra("key_contact_id",
							String.valueOf(friend.getUid()));
					intent.putExtra("key_contact_item",
							appContext.getGroupContactItem(friend.getUid(),
									friend.getName(), friend.getRole()));
					startActivity(intent);
					finish();// 发消息，转跳转本地聊天窗口
				}
			});
			return convertView;
		}
	}

	static class ViewHolder {
		public ImageView ivIcon;
		public TextView tvName;
		public Button btnAddfriend;
		public TextView tvMessage;
		public TextView tvClass;
		public Button btnTochat;
	}

	/**
	 * Static, and holding the activity only weakly, so messages still queued from background
	 * runnables do not keep a closed activity alive.
	 */
	private static class AddfriendsHandler extends Handler {
		WeakReference<AddfriendsView> contactsNew;

		public AddfriendsHandler(AddfriendsView contactsNew) {
			this.contactsNew = new WeakReference<AddfriendsView>(contactsNew);
		}

		@Override
		public void handleMessage(Message msg) {
			AddfriendsView contactsAddfriends = contactsNew.get();
			// the activity may already have been released
			if (contactsAddfriends == null) {
				return;
			}
			contactsAddfriends.hideLoading();
			switch (msg.what) {
			case VIEW_LOAD_FAIL:
				contactsAddfriends.lvAddfriends.setVisibility(View.GONE);
				FoxToast.showToast(contactsAddfriends, contactsAddfriends
						.getResources().getString(R.string.searchNoOne),
						Toast.LENGTH_SHORT);
				break;
			case VIEW_LOAD_SUCCESS:
				// obj is the non-empty List<Addfriend> the search runnable attached.
				contactsAddfriends.listaddfriends = (List<Addfriend>) msg.obj;
				contactsAddfriends.lvAddfriends.setVisibility(View.VISIBLE);
				contactsAddfriends.initListview();
				contactsAddfriends.hideSoftInputFromWindow();
				break;
			case VIEW_APPLE_ADD_SUCCESS:
				// PostAddfriend has already set this friend's status to false, so the redraw turns
				// the add button into the waiting text; the toast shows the server's message.
				contactsAddfriends.adtAddfriend.notifyDataSetChanged();
				FoxToast.showToast(contactsAddfriends, (String) msg.obj,
						Toast.LENGTH_SHORT);
				break;
			case VIEW_APPLE_ADD_FAIL:
				FoxToast.showToast(contactsAddfriends, contactsAddfriends
						.getResources().getString(R.string.fail_msg),
						Toast.LENGTH_SHORT);
				break;
			case VIEW_APPLE_ADD_EXPCETION:
				FoxToast.showWarning(contactsAddfriends, contactsAddfriends
						.getResources().getString(R.string.ex_network_error),
						Toast.LENGTH_SHORT);
				break;
			case VIEW_LOAD_EXPCETION:
				FoxToast.showWarning(contactsAddfriends, contactsAddfriends
						.getResources().getString(R.string.ex_network_error),
						Toast.LENGTH_SHORT);
				break;
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * Sends one friend request on the executor. It holds the exact Addfriend from the tapped row,
	 * so the status update lands on that object.
	 */
	private class PostAddfriend implements Runnable {

		Addfriend friend;
		String script;

		private PostAddfriend(Addfriend friend, String script) {
			this.friend = friend;
			this.script = script;
		}

		@Override
		public void run() {
			Map<String, Object> map = new HashMap<String, Object>();
			// The request body carries the note typed in the dialog as script, the caller's uid
			// and the target's uid as fuid.
			map.put("script", script);
			map.put("uid", appContext.getHost().getId());
			map.put("fuid", friend.getUid());
			try {
				String url = httpUtils.getHost() + "services/lexin/"
						+ appContext.getHost().getId() + "/friend/"
						+ friend.getUid() + "/apply";
				url = httpUtils.formatUrl(url, null);
				String jsonData = httpUtils.httpPostForString(
						AddfriendsView.this, url, map, null);
				Gson gson = new Gson();
				ApplyResult mApplayResult = gson.fromJson(jsonData,
						ApplyResult.class);
				// A null parse result or success=false becomes VIEW_APPLE_ADD_FAIL. An
				// HttpException or a JsonSyntaxException becomes VIEW_APPLE_ADD_EXPCETION.
				if (mApplayResult != null && mApplayResult.isSuccess()) {
					// The status is set before the message is sent, so the redraw triggered by the
					// handler already sees the pending state.
					friend.setFriend_status(false);
					Message msgSuccess = new Message();
					msgSuccess.what = VIEW_APPLE_ADD_SUCCESS;
					msgSuccess.obj = mApplayResult.getMessage();
					handler.sendMessage(msgSuccess);
				} else {
					handler.sendEmptyMessage(VIEW_APPLE_ADD_FAIL);
				}
			} catch (HttpException e) {
				e.printStackTrace();
				handler.sendEmptyMessage(VIEW_APPLE_ADD_EXPCETION);
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
				handler.sendEmptyMessage(VIEW_APPLE_ADD_EXPCETION);
			}
		}
	}

	/**
	 * Gson target for the apply response; only the success flag and message fields are read.
	 */
	class ApplyResult {

		private boolean success;
		private String message;

		public boolean isSuccess() {
			return success;
		}

		public void setSuccess(boolean success) {
			this.success = success;
		}

		public String getMessage() {
			return message;
		}

		public void setMessage(String message) {
			this.message = message;
		}
	}

	/**
	 * Builds a new dialog on each tap and stores it in dialogConfirm; the listeners hide that
	 * field's dialog. The dialog's edit text carries the note, and OK posts it trimmed for the
	 * friend captured from the row.
	 */
	private void createConfirmDialog(final Addfriend friend) {
		dialogConfirm = new FoxConfirmDialog(AddfriendsView.this,
				R.string.confirmapplyTitle, R.string.confirmapplyMessage);
		final EditText et = dialogConfirm.setEditTextVisbile();
		dialogConfirm.setTextViewContentMinLines(2);
		dialogConfirm.setOnPositiveButtonClickListener(
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialogConfirm.hide();
						postAddfriend(friend, et.getText().toString().trim());
					}
				}).setOnNegativeButtonClickListener(
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialogConfirm.hide();
					}
				});
		dialogConfirm.setPositiveButtonText(R.string.sys_delete_now);
		dialogConfirm.setNegativeButtonText(R.string.sys_delete_cancel);
		dialogConfirm.show();
	}

	/**
	 * Opens SignatureActivity for a result under ADD_FRIEND_FORRESULT; every call in this screen
	 * passes null as friendId.
	 */
	private void seeProfile(String uid, String friendId, String role, String type,boolean isAdded) {
		Intent intent = new Intent();
		intent.putExtra("key_user_center_id", uid);
		intent.putExtra(SignatureActivity.FRIEND_ID, friendId);
		intent.putExtra(SignatureActivity.TYPE, type);
		intent.putExtra(SignatureActivity.ROLE, role);
		intent.putExtra(SignatureActivity.ISADDED, isAdded);
		intent.setClass(AddfriendsView.this, SignatureActivity.class);
		startActivityForResult(intent, SignatureActivity.ADD_FRIEND_FORRESULT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any RESULT_OK is handled whatever the request code. The returned key_user_center_id is
		// matched against each row's uid as a string, and only the first match is marked pending
		// before the list redraws.
		if (resultCode == Activity.RESULT_OK) {
			String uid = data
					.getStringExtra("key_user_center_id");
			if(!CollectionUtils.isEmpty(listaddfriends)){
				for (int i = 0; i < listaddfriends.size(); i++) {
					if (uid.equals(String.valueOf(listaddfriends.get(i).getUid()))) {
						listaddfriends.get(i).setFriend_status(false);
						break;
					}
				}
				adtAddfriend.notifyDataSetChanged();
			}
		}
		return;
	}

}
