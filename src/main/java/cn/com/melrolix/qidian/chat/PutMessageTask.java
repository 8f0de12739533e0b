/*
 * Moves messages from the shared pending list into the send queue. The add methods append under
 * this task's monitor and wake run; run waits while the list is empty, then puts every item in
 * order and clears the list inside the same monitor, so no item added meanwhile is lost. An
 * interrupt ends the loop.
 */
package cn.com.melrolix.qidian.chat;

import android.util.Log;

import cn.com.melrolix.qidian.model.ChatMessageItem;

import java.util.List;

/**
 * 
 * 发送消息任务
 *
 */
public class PutMessageTask implements Runnable{
	
	private final static String TAG = "PutMessageTask";
	
	private MessageManager manager;
	
	private List<ChatMessageItem> sendList;

	public PutMessageTask(MessageManager manager) {
		this.manager = manager;
		this.sendList = manager.getSendMsgList();
	}
	
	public synchronized void addMessageItem(ChatMessageItem item) {
		sendList.add(item);
		notifyAll();
	}
	
	public synchronized void addMessageItems(List<ChatMessageItem> list) {
		sendList.addAll(list);
		notifyAll();
	}

	@Override
	public void run() {
		try{
			while(!Thread.interrupted()){
				synchronized(this){
					if(sendList.size() == 0){
						wait();
					}
					for(ChatMessageItem item : sendList) {
						manager.getSendMsgQueue().put(item);
					}
					sendList.clear();
				}
			}
		}catch(InterruptedException e){
			Log.d(TAG, "PutMessageTask is interrupted");
		}
	}
}
