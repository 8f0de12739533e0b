/*
 * Queues chat messages and sends them one at a time on a background thread. The constructor starts
 * that thread, and it wakes every MESSAGE_INTERVAL milliseconds. Callers add items with the public
 * sendChatMessage. The thread walks the shared list by currentIndex, sends each waiting item
 * through ChatMessageService with the most recently given userId, and reports through the
 * listener. Only the first getInstance call's service and context are kept, and destroy stops the
 * thread and drops the singleton so the next getInstance builds a fresh one.
 */
package cn.com.melrolix.qidian.manager;

import android.content.Context;

import cn.com.melrolix.chat.core.entity.ChatMessage;
import cn.com.melrolix.chat.core.service.ChatMessageService;
import cn.com.melrolix.qidian.manager.dto.ChatMessageDTO;
import cn.com.melrolix.qidian.model.ChatMessageItem;

import com.cysano.foxutils.data.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

public class ChatMessageManager {
	
	public static final String TAG = "Le-ChatMessageManager";
	
	/**
	 * Each item needs one tick to send and another for the index to move on, so a queue drains at
	 * about one message per two seconds.
	 */
	private static final int MESSAGE_INTERVAL = 1000;
	
	ChatMessageService chatMessageService;
	
	private Context context;
	
	private String userId;
	
	private OnChatMessageSendListener onChatMessageSendListener;
	
	private MessageSendThread messageSendThread;
	
	private static ChatMessageManager chatMessageManager;
	
	private List<ChatMessageItem> chatMessageItems = new ArrayList<ChatMessageItem>();
	
	private ChatMessageItem currentChatMessageItem;
	
	private int currentIndex = 0;
	
	private ChatMessageManager() {
		if (!CollectionUtils.isEmpty(chatMessageItems)){
			currentChatMessageItem = chatMessageItems.get(0);
		}
		messageSendThread = new MessageSendThread();
		messageSendThread.start();
	}
	
	public static ChatMessageManager getInstance(ChatMessageService chatMessageService, Context context){
		if (chatMessageManager == null){
			chatMessageManager = new ChatMessageManager();
			chatMessageManager.chatMessageService = chatMessageService;
			chatMessageManager.context = context;
		}
		return chatMessageManager;
	}
	
	public void sendChatMessage(String userId, ChatMessageItem chatMessageItem){
		// The userId is overwritten on each call, so every item still queued is sent with
		// whichever id was given last.
		this.userId = userId;
		chatMessageItems.add(chatMessageItem);
	}
	
	/**
	 * Send states: 1 is sent, -1 is failed. Only success marks the item complete; a failed item is
	 * passed over by the sender thread. The listener is told in both cases.
	 */
	private void sendChatMessage() {
		ChatMessage chatMessage = currentChatMessageItem.toChatMessage();
		try {
			ChatMessageDTO chatMesssageDTO = chatMessageService.sendChatMessage(userId, chatMessage, context);
			currentChatMessageItem.setId(chatMesssageDTO.getId());
			currentChatMessageItem.setSendState(1);
			currentChatMessageItem.setSendComplete(true);
		} catch (Exception e) {
			currentChatMessageItem.setSendState(-1);
			e.printStackTrace();
		} finally {
			// Both listener callbacks run on the sender thread, so listeners must hand any UI work
			// to the main thread.
			if (onChatMessageSendListener != null){
				onChatMessageSendListener.onChatMessageSendComplete(currentChatMessageItem);
			}
		}
	}
	
	private boolean hasNext() {
		// True when an item exists after the current one; with three items, index 1 gives 1 < 2
		// and can advance, while index 2 gives 2 < 2 and stays.
		return currentIndex < chatMessageItems.size() - 1;
	}

	public void setOnChatMessageSendListener(OnChatMessageSendListener onChatMessageSendListener){
		this.onChatMessageSendListener = onChatMessageSendListener;
	}
	
	class MessageSendThread extends Thread {
		
		@Override
		public void run() {
			try {
				while (true) {
					// With items A and B: tick 1 sends A, tick 2 sees A complete and moves to
					// index 1, tick 3 sends B, and later ticks stay on B until another item is
					// added.
					if (chatMessageItems.size() > 0){
						// The index moves on once the current item is complete, or has failed
						// (state -1): a failed item is not resent, and the later ones still go.
						currentChatMessageItem = chatMessageItems.get(currentIndex);
						if (!currentChatMessageItem.isSendComplete()){
							// only messages still waiting (state 0) are sent
							switch (currentChatMessageItem.getSendState()) {
							case 0:
								sendChatMessage();
								break;
							default:
								if (hasNext()){
									currentIndex += 1;
								}
								break;
							}
						} else {
							if (hasNext()){
								currentIndex += 1;
							}
						}
						// Called on every tick while the list is non-empty, even when the state
						// did not change.
						if (onChatMessageSendListener != null){
							onChatMessageSendListener.onChatMessageSendStateChange(currentChatMessageItem, currentChatMessageItem.getSendState());
						}
					}
					Thread.sleep(MESSAGE_INTERVAL);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	public interface OnChatMessageSendListener {
		
		public void onChatMessageSendStateChange(ChatMessageItem chatMessageItem, int sendState);
		
		public void onChatMessageSendComplete(ChatMessageItem chatMessageItem);
	}
	
	public void destroy() {
		if (messageSendThread.isAlive()){
			// Interrupting ends the loop through the InterruptedException thrown by sleep. That
			// also holds when the interrupt arrives during a send, since sleep then throws at
			// once.
			messageSendThread.interrupt();
			messageSendThread = null;
		}
		if (chatMessageManager != null){
			chatMessageManager = null;
		}
	}
}
