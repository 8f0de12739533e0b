/*
 * Wraps a chat-core Conversation for the list view, adding a local conversationType and a
 * transient message list. init and flush both refresh the summary through setLatest, which copies
 * a message's words, classify and date into content, show type and create date. toConversation
 * copies the stored fields back and leaves out conversationType and the messages.
 */
package cn.com.melrolix.qidian.model;

import cn.com.melrolix.chat.core.entity.Conversation;
import cn.com.melrolix.qidian.AppContext;
import cn.com.melrolix.qidian.view.ChatView;

import java.util.List;

/**
 * 会话列表项。conversationType 0 普通会话，1 @我，2 评论，3 赞
 */
public class ConversationItem extends Conversation {

	private static final long serialVersionUID = 6286170433937218245L;

	private int conversationType;
	// 消息不随会话缓存
	private transient List<ChatMessageItem> chatMessageItems;

	/**
	 * conversation 可为null
	 */
	public ConversationItem(Conversation conversation, int conversationType) {
		super();
		if (conversation != null) {
			this.setId(conversation.getId());
			this.setType(conversation.getType());
			this.setContact(conversation.getContact());
			this.setTitle(conversation.getTitle());
			this.setContent(conversation.getContent());
			this.setCreateDate(conversation.getCreateDate());
			this.setNewMsgCount(conversation.getNewMsgCount());
			this.setShowType(conversation.getShowType());
		}
		this.conversationType = conversationType;
	}

	public int getConversationType() {
		return conversationType;
	}

	public List<ChatMessageItem> getChatMessageItems() {
		return chatMessageItems;
	}

	public void setChatMessageItems(List<ChatMessageItem> chatMessageItems) {
		this.chatMessageItems = chatMessageItems;
	}

	/**
	 * 以最新的一条消息更新会话的内容、类型和时间
	 */
	public void init() {
		ChatMessageItem latest = null;
		if (chatMessageItems != null) {
			for (ChatMessageItem item : chatMessageItems) {
				// Keeps the newest dated message. Undated messages are skipped, and ties keep the
				// earlier one because after is strict: dates 10:00, 10:05, 10:05 pick the first
				// 10:05 message.
				if (item.getCreateDate() != null && (latest == null || item.getCreateDate().after(latest.getCreateDate()))) {
					latest = item;
				}
			}
		}
		// With no messages, or none with a date, the conversation keeps its current content and
		// date.
		if (latest != null) {
			setLatest(latest);
		}
	}

	/**
	 * 消息发出后更新会话，并登记到应用的会话中
	 */
	public void flush(ChatMessageItem item, ChatView view) {
		// Updates the summary first and then registers this item; view.getApplication must return
		// the AppContext or the cast fails.
		setLatest(item);
		((AppContext) view.getApplication()).addConversationItem(this);
	}

	private void setLatest(ChatMessageItem item) {
		this.setContent(item.getWords());
		this.setShowType(item.getMessageClassify());
		// A message without a date leaves the old create date in place, while content and show
		// type still change.
		if (item.getCreateDate() != null) {
			this.setCreateDate(item.getCreateDate());
		}
	}

	public void clearNewMessageCount() {
		this.setNewMsgCount(0);
	}

	public Conversation toConversation() {
		Conversation conversation = new Conversation();
		conversation.setId(getId());
		conversation.setType(getType());
		conversation.setContact(getContact());
		conversation.setTitle(getTitle());
		conversation.setContent(getContent());
		conversation.setCreateDate(getCreateDate());
		conversation.setNewMsgCount(getNewMsgCount());
		conversation.setShowType(getShowType());
		return conversation;
	}
}
