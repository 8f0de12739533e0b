/*
 * Callback a sender calls when a chat message's send attempt ends.
 */
package cn.com.melrolix.qidian.chat;

import cn.com.melrolix.qidian.model.ChatMessageItem;

public interface MessageObserver {
	
	/**
	 * 消息发送完成
	 * @param msg
	 */
	void msgSendCommplted(ChatMessageItem msg);
}
