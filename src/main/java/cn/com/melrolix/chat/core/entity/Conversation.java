/*
 * Persistent conversation in t_conversation, either a private chat or a discussion group, linked
 * many-to-one to a Contact. It holds per-conversation summary fields and an unread counter, plus a
 * message list that is kept only at runtime.
 */
package cn.com.melrolix.chat.core.entity;

import com.cysano.foxdb.annotation.Column;
import com.cysano.foxdb.annotation.GeneratedType;
import com.cysano.foxdb.annotation.GeneratedValue;
import com.cysano.foxdb.annotation.Id;
import com.cysano.foxdb.annotation.ManyToOne;
import com.cysano.foxdb.annotation.Table;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * 会话 (t_conversation)
 * type 1 为讨论组会话：id 为 fieldId，contact 的 id 为讨论组 id；其余为与 contact 的私聊。
 * showType 0/1 文字，2 语音，3 图片；newMsgCount -1 显示为 "*"
 */
@Table(name = "t_conversation")
public class Conversation implements Serializable {

	private static final long serialVersionUID = -2409436542381658216L;

	/**
	 * UUID-generated key, except that for group conversations the class comment ties it to
	 * fieldId.
	 */
	@Id
	@GeneratedValue(strategy = GeneratedType.UUID)
	private String id;
	/**
	 * Non-null; 1 marks a discussion group, and any other value means a private chat with contact.
	 */
	@Column(nullable = false)
	private int type;
	@ManyToOne
	private Contact contact;
	@Column
	private String title;
	@Column
	private String content;
	@Column
	private Date createDate;
	/**
	 * Primitive, so a new conversation starts at 0; -1 is a marker, not a count.
	 */
	@Column(nullable = false)
	private int newMsgCount;
	@Column(nullable = false)
	private int showType;
	// 消息不随会话保存
	private transient List<ChatMessage> chatMessages;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public Contact getContact() {
		return contact;
	}

	public void setContact(Contact contact) {
		this.contact = contact;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public int getNewMsgCount() {
		return newMsgCount;
	}

	public void setNewMsgCount(int newMsgCount) {
		this.newMsgCount = newMsgCount;
	}

	public int getShowType() {
		return showType;
	}

	public void setShowType(int showType) {
		this.showType = showType;
	}

	/**
	 * Only a setter exists. transient keeps the list out of Java serialization, so it is dropped
	 * when a ConversationListModel is serialized.
	 */
	public void setChatMessages(List<ChatMessage> chatMessages) {
		this.chatMessages = chatMessages;
	}
}
