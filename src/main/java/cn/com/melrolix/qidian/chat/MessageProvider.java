/*
 * Exposes the three shared message collections: pending list, blocking send queue and list of
 * completed sends.
 */
package cn.com.melrolix.qidian.chat;

import cn.com.melrolix.qidian.model.ChatMessageItem;

import java.util.List;
import java.util.concurrent.BlockingQueue;

public interface MessageProvider {

	BlockingQueue<ChatMessageItem> getSendMsgQueue();
	
	List<ChatMessageItem> getCompletedSendMsgs();
	
	List<ChatMessageItem> getSendMsgList();
}
