/*
 * Callback that receives the parameter map of a comment or reply to send.
 */
package cn.com.melrolix.qidian.common.comment;

import java.util.Map;

/**
 * 评论/回复的发送监听
 */
public interface OnSendMessageListener {

	void onSend(Map<String, Object> param);
}
