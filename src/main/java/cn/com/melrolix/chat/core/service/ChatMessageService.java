package cn.com.melrolix.chat.core.service;

import android.content.Context;

import cn.com.melrolix.chat.core.entity.ChatMessage;
import cn.com.melrolix.chat.core.entity.Contact;
import cn.com.melrolix.chat.core.entity.Conversation;
import cn.com.melrolix.qidian.manager.dto.ChatMessageDTO;

import com.cysano.foxdb.engine.Pager;
import com.cysano.foxutils.exception.HttpException;

import java.io.FileNotFoundException;
import java.util.List;

/**
 * 聊天消息的业务
 * 
 */

public interface ChatMessageService {

	/**
	 * 从服务器端取消息
	 * 
	 * @param user
	 * @param conversation
	 * @param pager
	 */
	public void loadChatMessages(Contact user, Conversation conversation, Pager<ChatMessage> pager, Context context)
			throws HttpException;

	/**
	 * 从服务器端取聊天室消息
	 * 
	 * @param user
	 * @param conversation
	 * @param pager
	 */
	public void loadChatForumMessages(Contact user, String schoolId, Conversation conversation,
			Pager<ChatMessage> pager, Context context) throws HttpException;

	/**
	 * 从服务器端取最新消息
	 * 
	 * @param user
	 * @param conversation
	 * @param lastMessageId
	 * @return
	 */
	public List<ChatMessage> receiveChatMessages(Contact user, Conversation conversation, String lastMessageId,
			Context context) throws HttpException;

	/**
	 * 发送消息给服务器
	 * 
	 * @param userID
	 * @param message
	 */
	public ChatMessageDTO sendChatMessage(String userID, ChatMessage message, Context context) throws HttpException,
			FileNotFoundException;

	/**
	 * 从数据库重新取得消息
	 * 
	 * @param context
	 * @param conversationId
	 * @return
	 */
	public List<ChatMessage> loadChatMessages(Context context, String conversationId);

	/**
	 * 从数据库删除消息
	 * 
	 * @param userId
	 * @param conversationId
	 * @param context
	 */
	public void removeChatMessages(String userId, String conversationId, Context context);

	/**
	 * 添加一条消息到数据库
	 * 
	 * @param chatMessage
	 */
	public void addChatMessage(ChatMessage chatMessage, Context context);

	/**
	 * 将消息一次性的存入数据库
	 * 
	 * @param chatMessages
	 */
	public void addChatMessages(List<ChatMessage> chatMessages, Context context);
}
