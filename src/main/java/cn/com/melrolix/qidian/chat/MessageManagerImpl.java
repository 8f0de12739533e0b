/*
 * Implements the hub by handing outgoing messages to ChatService through intents and delegating
 * all three collections to one MessageProviderImpl built per instance, so every caller of one
 * manager shares the same lists and queue. Observers live in a copy-on-write list that
 * notifyObservers walks.
 */
package cn.com.melrolix.qidian.chat;

import android.content.Context;
import android.content.Intent;

import cn.com.melrolix.qidian.model.ChatMessageItem;
import cn.com.melrolix.qidian.service.ChatService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageManagerImpl implements MessageManager {

	private MessageProvider provider;
	private Context cxt;
	private List<MessageObserver> observers;

	public MessageManagerImpl(Context cxt) {
		this.provider = new MessageProviderImpl();
		// Screens register and deregister on the UI thread while the send worker notifies.
		this.observers = new CopyOnWriteArrayList<MessageObserver>();
		this.cxt = cxt;
	}

	@Override
	public void sendMessage(ChatMessageItem item) {
		// A null item starts no service; otherwise the item travels as an intent extra under the
		// action add_message.
		if (item != null) {
			Intent intent = new Intent(cxt, ChatService.class);
			intent.setAction("add_message");
			intent.putExtra("message_item", item);
			cxt.startService(intent);
		}
	}

	@Override
	public void sendMessages(ArrayList<ChatMessageItem> list) {
		// The whole list goes as a single extra, so one service start covers the batch.
		Intent intent = new Intent(cxt, ChatService.class);
		intent.setAction("add_messages");
		intent.putExtra("message_items", list);
		cxt.startService(intent);
	}

	@Override
	public boolean receiveMesage() {
		return false;
	}

	@Override
	public BlockingQueue<ChatMessageItem> getSendMsgQueue() {
		return provider.getSendMsgQueue();
	}

	@Override
	public List<ChatMessageItem> getCompletedSendMsgs() {
		return provider.getCompletedSendMsgs();
	}

	@Override
	public void registerMessageObserver(MessageObserver observer) {
		observers.add(observer);
	}

	@Override
	public void deregisterMessageObserver(MessageObserver observer) {
		observers.remove(observer);
	}

	@Override
	public void notifyObservers(ChatMessageItem msg) {
		// The loop walks a snapshot of the list, so an observer that deregisters itself inside the
		// callback does not disturb this pass.
		for (MessageObserver observer : observers) {
			observer.msgSendCommplted(msg);
		}
	}

	@Override
	public MessageProvider getMessageProvider() {
		return provider;
	}

	@Override
	public List<ChatMessageItem> getSendMsgList() {
		return provider.getSendMsgList();
	}
}
