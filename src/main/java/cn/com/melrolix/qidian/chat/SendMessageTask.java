/*
 * Sends queued chat messages one at a time: it blocks on the send queue, converts each item, sends
 * it through ChatMessageServiceImpl with the host's id, and records the outcome on the item before
 * telling observers. A thrown exception or null reply marks the item -1; success copies the server
 * id and time, marks it 1 and adds it to the completed list.
 */
package cn.com.melrolix.qidian.chat;

import android.content.Context;
import android.util.Log;

import cn.com.melrolix.chat.core.entity.ChatMessage;
import cn.com.melrolix.chat.core.service.ChatMessageService;
import cn.com.melrolix.qidian.AppContext;
import cn.com.melrolix.qidian.manager.chat.ChatMessageServiceImpl;
import cn.com.melrolix.qidian.manager.dto.ChatMessageDTO;
import cn.com.melrolix.qidian.model.ChatMessageItem;

import java.util.Date;
import java.util.concurrent.BlockingQueue;

/**
 * 
 * 发送消息任务
 *
 */
public class SendMessageTask implements Runnable{
	
	private final static String TAG = "SendMessageTask";
	
	private MessageManager manager;
	
	private BlockingQueue<ChatMessageItem> sendQueue;
	
	private Context cxt;
	
	private ChatMessageService service = new ChatMessageServiceImpl();

	public SendMessageTask(Context cxt, MessageManager manager) {
		this.cxt = cxt;
		this.manager = manager;
		this.sendQueue = manager.getSendMsgQueue();
	}

	@Override
	public void run() {
		try{
			while(!Thread.interrupted()){
				ChatMessageItem item = sendQueue.take();
				
				ChatMessage chatMessage = null;
				// 语音消息
				if(item.getMessageClassify() == 2) {
					chatMessage = item.toChatMessage();
				} else {
					chatMessage = item.toSendChatMessage();
				}
				ChatMessageDTO retDto = null;
				try {
					retDto = service.sendChatMessage(AppContext.getInstance().getHost().getId(), 
							chatMessage, cxt);
				} catch (Exception e) {
					// A failed item is not put back on the queue here; the loop moves on to the
					// next one.
					item.setSendState(-1);
					manager.notifyObservers(item);
					continue;
				}
				if(retDto == null) {
					item.setSendState(-1);
					manager.notifyObservers(item);
					continue;
				}
				// 设置id
				item.setObjId(retDto.getId());
				// Date takes milliseconds, so sendTime is divided by 1000 first: a sendTime of
				// 2,000,000 becomes 2,000 ms.
				item.setCreateDate(new Date(retDto.getSendTime() / 1000));
				item.setSendState(1);
				manager.getCompletedSendMsgs().add(item);
				
				// 更新status
				manager.notifyObservers(item);
			}
		}catch(InterruptedException e){
			Log.d(TAG, "SendMessageTask is interrupted");
		}
	}
}
