/*
 * Creates the three collections once and returns the same live instances on every call, so the put
 * and send workers and the manager all act on shared state.
 */
package cn.com.melrolix.qidian.chat;

import cn.com.melrolix.qidian.model.ChatMessageItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class MessageProviderImpl implements MessageProvider {

	private BlockingQueue<ChatMessageItem> mQueue;
	
	private List<ChatMessageItem> completeList;
	
	private List<ChatMessageItem> sendList;

	public MessageProviderImpl() {
		// Created without a capacity, so put only blocks past Integer.MAX_VALUE items.
		mQueue = new LinkedBlockingQueue<ChatMessageItem>();
		completeList = new ArrayList<ChatMessageItem>();
		sendList = new ArrayList<ChatMessageItem>();
	}
	
	public BlockingQueue<ChatMessageItem> getSendMsgQueue(){
		return mQueue;
	}

	public List<ChatMessageItem> getCompletedSendMsgs() {
		return completeList;
	}

	@Override
	public List<ChatMessageItem> getSendMsgList() {
		return sendList;
	}

}
