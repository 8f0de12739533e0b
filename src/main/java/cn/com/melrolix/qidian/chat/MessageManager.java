/*
 * Contract for the chat message hub: send methods hand messages in, workers reach the shared
 * pending list, blocking send queue and completed list through it, and registered observers are
 * told when a message's send attempt ends.
 */
package cn.com.melrolix.qidian.chat;

import cn.com.melrolix.qidian.model.ChatMessageItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;

public interface MessageManager {
	
	MessageProvider getMessageProvider();

	/**
	 * 发送消息
	 * @param item
	 */
	void sendMessage(ChatMessageItem item);
	
	/**
	 * 批量发送消息
	 * @param list
	 */
	void sendMessages(ArrayList<ChatMessageItem> list);
	
	/**
	 * 接收消息
	 * @return
	 */
	boolean receiveMesage();
	
	BlockingQueue<ChatMessageItem> getSendMsgQueue();
	
	List<ChatMessageItem> getCompletedSendMsgs();
	
	void registerMessageObserver(MessageObserver observer);
	
	void deregisterMessageObserver(MessageObserver observer);
	
	void notifyObservers(ChatMessageItem msg);
	
	List<ChatMessageItem> getSendMsgList();

}
