/*
 * Serializable wrapper around a list of Conversation objects; because chatMessages is transient in
 * Conversation, serializing it drops the messages.
 */
package cn.com.melrolix.chat.core.model;

import cn.com.melrolix.chat.core.entity.Conversation;

import java.io.Serializable;
import java.util.List;

/**
 * 会话列表缓存
 */
public class ConversationListModel implements Serializable {

	private static final long serialVersionUID = -6817307624018524913L;

	private List<Conversation> conversations;

	/**
	 * Keeps the caller's list reference; this code makes no copy.
	 */
	public ConversationListModel(List<Conversation> conversations) {
		this.conversations = conversations;
	}

	public List<Conversation> getConversations() {
		return conversations;
	}
}
