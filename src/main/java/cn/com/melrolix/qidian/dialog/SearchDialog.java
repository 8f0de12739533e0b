/*
 * Full-screen search over the app's contact search list. Every edit of the keyword filters the
 * contacts into results, which a list adapter shows. Tapping a result opens the chat screen. For a
 * discussion group, a conversation is registered first; for anyone else, the contact item is
 * passed. With forward content set, the message is passed along too and the source activity is
 * finished. Every dismissal sends empty message 0 to the given handler and can also restore the
 * Main title bar.
 */
package cn.com.melrolix.qidian.dialog;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.melrolix.mmxx.R;
import cn.com.melrolix.qidian.AppContext;
import cn.com.melrolix.qidian.manager.dto.ForumDTO;
import cn.com.melrolix.qidian.model.ChatMessageItem;
import cn.com.melrolix.qidian.model.ContactItem;
import cn.com.melrolix.qidian.model.ConversationItem;
import cn.com.melrolix.qidian.view.ChatView;
import cn.com.melrolix.qidian.view.Main;

import com.cysano.foxutils.tool.HttpUtils;

/**
 * 搜索联系人/讨论组(按姓名或拼音)，点击结果打开聊天；转发时带上转发内容并关闭来源页。
 * 关闭时向handler发送what=0，让宿主恢复标题栏
 */
public class SearchDialog extends Dialog {

	/**
	 * The activity that starts chats; setActivity can replace it after construction.
	 */
	private Activity activity;
	private Handler handler;
	private AppContext appContext;
	private String viewFlag;
	private ChatMessageItem forwardContent;
	private boolean restoreTitleBar;
	private LoadContactsListener loadContactsListener;

	private EditText etKeyword;
	private View vNoResult;
	/**
	 * Filtered contacts, rebuilt on every search and shared by the adapter and the item click
	 * handler.
	 */
	private List<ContactItem> results = new ArrayList<ContactItem>();
	private BaseAdapter adapter;

	public SearchDialog(Activity activity, Handler handler, AppContext appContext) {
		this(activity, handler, appContext, null, null, null);
	}

	/**
	 * @param viewFlag 来源标记，转发时为"forward_view"
	 * @param obj 未用
	 * @param forwardContent 要转发的消息，非null时为转发
	 */
	public SearchDialog(Activity activity, Handler handler, AppContext appContext, String viewFlag, Object obj,
			ChatMessageItem forwardContent) {
		// Light theme without a title bar.
		super(activity, android.R.style.Theme_Light_NoTitleBar);
		this.activity = activity;
		this.handler = handler;
		this.appContext = appContext;
		this.viewFlag = viewFlag;
		this.forwardContent = forwardContent;
		setContentView(R.layout.dialog_search);
		// Opens the keyboard together with the dialog and resizes the window around it.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
				| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		etKeyword = (EditText) findViewById(R.id.et_search_keyword);
		vNoResult = findViewById(R.id.no_result);
		etKeyword.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The keyword is trimmed and lowercased once here, while matches lowercases each
				// candidate field.
				search(s.toString().trim().toLowerCase());
			}
		});
		findViewById(R.id.ib_clear_text).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Setting empty text triggers afterTextChanged, which clears the results.
				etKeyword.setText("");
			}
		});
		findViewById(R.id.btn_cancel_search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		adapter = new ResultAdapter();
		ListView lvResult = (ListView) findViewById(R.id.searchList);
		lvResult.setAdapter(adapter);
		lvResult.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Indexes results directly, which works because the adapter reports the same list.
				openChat(results.get(position));
			}
		});
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Sent for every dismissal, including the cancel button, back and opening a chat.
				if (SearchDialog.this.handler != null) {
					SearchDialog.this.handler.sendEmptyMessage(0);
				}
				if (restoreTitleBar && SearchDialog.this.activity instanceof Main) {
					((Main) SearchDialog.this.activity).showTitleBar();
				}
			}
		});
	}

	/**
	 * @param restoreTitleBar 关闭时由对话框自己恢复主界面的标题栏
	 */
	public void setActivity(Activity activity, boolean restoreTitleBar) {
		this.activity = activity;
		this.restoreTitleBar = restoreTitleBar;
	}

	public void setLoadContactsListener(LoadContactsListener loadContactsListener) {
		this.loadContactsListener = loadContactsListener;
	}

	/**
	 * 打开时清空关键字；还没有可搜索的联系人时请宿主加载
	 */
	@Override
	public void show() {
		// Runs search with an empty keyword through the text watcher, which clears results left
		// from the last use.
		etKeyword.setText("");
		// Asks the host to load contacts only when nothing is searchable yet.
		if (loadContactsListener != null && appContext.getContactSearchItemList().isEmpty()) {
			loadContactsListener.onLoadContactsListener();
		}
		super.show();
		etKeyword.requestFocus();
	}

	private void search(String keyword) {
		results.clear();
		// An empty keyword gives no results and hides the no-result hint.
		if (keyword.length() > 0) {
			for (ContactItem item : appContext.getContactSearchItemList()) {
				// Substring match on the name, the full pinyin or the pinyin initials. For
				// example, keyword "zs" matches initials "ZS" once they are lowercased.
				if (matches(item.getName(), keyword) || matches(item.getNamePinyin(), keyword)
						|| matches(item.getNamePinYinHeadChar(), keyword)) {
					results.add(item);
				}
			}
		}
		// The hint shows only for a non-empty keyword that found nothing.
		vNoResult.setVisibility(keyword.length() > 0 && results.isEmpty() ? View.VISIBLE : View.GONE);
		adapter.notifyDataSetChanged();
	}

	private static boolean matches(String text, String keyword) {
		// A null field never matches.
		return text != null && text.toLowerCase().contains(keyword);
	}

	/**
	 * 讨论组项(非个人)对应的讨论组
	 */
	private ForumDTO findForum(ContactItem item) {
		List<ForumDTO> forums = appContext.getForumList();
		// Only items of type 0 are looked up, and forum ids are compared with the item id as
		// strings. Every other item, or a missing forum list, gives null.
		if (item.getType() == 0 && forums != null) {
			for (ForumDTO forum : forums) {
				if (String.valueOf(forum.getId()).equals(item.getId())) {
					return forum;
				}
			}
		}
		return null;
	}

	private void openChat(ContactItem item) {
		Intent intent = new Intent(activity, ChatView.class);
		ForumDTO forum = findForum(item);
		if (forum != null) {
			// Adds the group conversation to the app before the chat opens.
			appContext.addConversationItem(new ConversationItem(forum.toConversation(new HttpUtils().getHost(),
					appContext.getHost().getId()), 0));
			intent.putExtra("key_forum_dto", forum);
		} else {
			intent.putExtra("key_contact_item", item);
		}
		// Both paths pass the id under the same key.
		intent.putExtra("key_contact_id", item.getId());
		if (forwardContent != null) {
			intent.putExtra("ViewFlag", viewFlag);
			intent.putExtra("ForwardContent", forwardContent);
		}
		activity.startActivity(intent);
		dismiss();
		// When forwarding, the source activity is closed after the chat has started.
		if (forwardContent != null) {
			activity.finish();
		}
	}

	private class ResultAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return results.size();
		}

		@Override
		public Object getItem(int position) {
			return results.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(getContext(), R.layout.item_conversation_contact_child, null);
			}
			ContactItem item = results.get(position);
			((TextView) convertView.findViewById(R.id.view_item_contact_child_tv)).setText(item.getName());
			ImageView ivPhoto = (ImageView) convertView.findViewById(R.id.view_item_contact_child_icon);
			// Groups get the default group avatar; other items load their avatar by photo url, id
			// and role.
			if (findForum(item) != null) {
				ivPhoto.setImageResource(R.drawable.avatar_group_default);
			} else {
				appContext.getBitmapManager().loadAvatarBitmap(getContext(), item.getPhoto().getUrl(), item.getId(),
						item.getRole(), ivPhoto);
			}
			return convertView;
		}
	}

	public interface LoadContactsListener {
		void onLoadContactsListener();
	}
}
