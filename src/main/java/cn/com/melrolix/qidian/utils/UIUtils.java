/*
 * Opens the chat screen for a contact id. The two-argument form passes no forum data, and forum
 * data goes into the intent only when it is given.
 */
package cn.com.melrolix.qidian.utils;

import android.app.Activity;
import android.content.Intent;

import cn.com.melrolix.qidian.manager.dto.ForumDTO;
import cn.com.melrolix.qidian.view.ChatView;

/**
 * 界面跳转
 */
public class UIUtils {

	public static void toChatView(Activity activity, String contactId) {
		toChatView(activity, contactId, null);
	}

	/**
	 * 打开聊天，讨论组时带上讨论组信息
	 */
	public static void toChatView(Activity activity, String contactId, ForumDTO forumDTO) {
		Intent intent = new Intent(activity, ChatView.class);
		intent.putExtra(Constants.KEY_CONTACT_ID, contactId);
		if (forumDTO != null) {
			intent.putExtra(Constants.KEY_FORUMDTO, forumDTO);
		}
		activity.startActivity(intent);
	}
}
