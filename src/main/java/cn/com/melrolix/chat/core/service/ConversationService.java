package cn.com.melrolix.chat.core.service;

import android.content.Context;

import cn.com.melrolix.chat.core.entity.Conversation;
import cn.com.melrolix.chat.core.exception.LeChatException;

import com.cysano.foxdb.engine.Pager;
import com.cysano.foxutils.exception.HttpException;

import java.util.List;

/**
 * 聊天会话的业务
 * 
 */
public interface ConversationService {

	/**
	 * 从服务器端取会话
	 * 
	 * @param userId
	 * @return
	 */
	public List<Conversation> loadConversations(String userId, Context context) throws HttpException;

	/**
	 * 从服务器端取会话
	 * 
	 * @param userId
	 * @throws HttpException
	 */
	public void loadConversations(String userId, Pager<Conversation> pager, Context context) throws HttpException;

	/**
	 * 添加会话
	 * 
	 * @param userId
	 * @param conversation
	 * @param context
	 * @throws HttpException
	 */
	public void addConversation(String userId, Conversation conversation, Context context) throws HttpException;

	/**
	 * 批量添加会话
	 * 
	 * @param userId
	 * @param conversations
	 * @param context
	 * @throws HttpException
	 */
	public void addConversations(String userId, List<Conversation> conversations, Context context) throws HttpException;

	/**
	 * 更新会话信息
	 * 
	 * @param userId
	 * @param conversation
	 * @param context
	 * @throws HttpException
	 */
	public void updateConversation(String userId, Conversation conversation, Context context) throws HttpException;

	/**
	 * 设置来自联系人的消息已读
	 * 
	 * @param userId
	 * @param contactId
	 * @param context
	 * @throws HttpException
	 * @throws LeChatException
	 */
	public void setMessagesRead(String userId, String contactId, Context context) throws HttpException,
			LeChatException;

	/**
	 * 删除会话
	 * 
	 * @param userId
	 * @param chatUserId
	 * @param context
	 * @throws HttpException
	 * @throws LeChatException
	 */
	public void deleteConversation(String userId, String chatUserId, Context context) throws HttpException,
			LeChatException;

	/**
	 * 删除会话
	 * 
	 * @param forumId
	 * @param fieldId
	 * @param userId
	 * @param context
	 * @throws HttpException
	 * @throws LeChatException
	 */
	public void deleteConversation(String forumId, String fieldId, String userId, Context context)
			throws HttpException, LeChatException;

	/**
	 * 获取当前聊天用户未读消息数
	 * 
	 * @param userId
	 * @param context
	 * @throws HttpException
	 * @throws LeChatException
	 */
	public String flushMessageCount(String userId, Context context) throws HttpException, LeChatException;

	/**
	 * 获取当前聊天用户未读消息数
	 * 
	 * @param userId
	 * @param latestTweetId
	 * @param latestChatMessageId
	 * @param context
	 * @throws HttpException
	 * @throws LeChatException
	 */
	public String flushMessageCount(String userId, String latestTweetId, String latestChatMessageId, Context context)
			throws HttpException, LeChatException;
}
