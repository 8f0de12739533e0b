/*
 * Persistent chat message mapped to t_chat_message by the ORM annotations, with each row tied
 * many-to-one to a Contact and a Conversation. The text sits in words, while attachments are
 * stored as JSON strings: received ones in one column and the sent one in another. The int codes
 * follow the class comment.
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

/**
 * 聊天消息 (t_chat_message)
 * messageClassify 0/1 文字，2 语音，3 图片；inOrOut 0 收到，1 发出；sendState 0 发送中，1 已发送，-1 失败
 */
@Table(name = "t_chat_message")
public class ChatMessage implements Serializable {

	/**
	 * Keep unchanged so that instances serialized earlier still deserialize.
	 */
	private static final long serialVersionUID = 3524188907265461721L;

	/**
	 * Primary key filled by the UUID generation strategy; setId can still assign one explicitly.
	 */
	@Id
	@GeneratedValue(strategy = GeneratedType.UUID)
	private String id;
	@ManyToOne
	private Contact contact;
	@ManyToOne
	private Conversation conversation;
	@Column
	private String words;
	@Column
	private String attachmentJson; // 收到的附件：语音FoxAudio，图片FoxBitmap列表
	@Column
	private String _attachmentJson; // 发送的附件：单张图片FoxBitmap
	/**
	 * Of the nullable = false columns only createDate can actually be missing, since the others
	 * are primitives and always hold a value.
	 */
	@Column(nullable = false)
	private Date createDate;
	/**
	 * Primitives start at 0/false, so an unset message reads as received, unread, classify 0
	 * (text) and sendState 0 (sending).
	 */
	@Column(nullable = false)
	private int inOrOut;
	@Column(nullable = false)
	private boolean isRead;
	@Column(nullable = false)
	private int messageClassify;
	@Column(nullable = false)
	private int sendState;
	@Column
	private String name; // 发送者姓名，系统消息时为标记如friend-first-pm
	@Column
	private String role;
	@Column
	private String uid; // 发送者id

	/**
	 * Accessors store and return values as given, with no range checks on the codes.
	 */
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Contact getContact() {
		return contact;
	}

	public void setContact(Contact contact) {
		this.contact = contact;
	}

	public Conversation getConversation() {
		return conversation;
	}

	public void setConversation(Conversation conversation) {
		this.conversation = conversation;
	}

	public String getWords() {
		return words;
	}

	public void setWords(String words) {
		this.words = words;
	}

	public String getAttachmentJson() {
		return attachmentJson;
	}

	public void setAttachmentJson(String attachmentJson) {
		this.attachmentJson = attachmentJson;
	}

	/**
	 * Accessors for the sent-attachment column, kept apart from getAttachmentJson's received
	 * attachments.
	 */
	public String get_attachmentJson() {
		return _attachmentJson;
	}

	public void set_attachmentJson(String _attachmentJson) {
		this._attachmentJson = _attachmentJson;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public int getInOrOut() {
		return inOrOut;
	}

	public void setInOrOut(int inOrOut) {
		this.inOrOut = inOrOut;
	}

	public boolean getIsRead() {
		return isRead;
	}

	public void setIsRead(boolean isRead) {
		this.isRead = isRead;
	}

	public int getMessageClassify() {
		return messageClassify;
	}

	public void setMessageClassify(int messageClassify) {
		this.messageClassify = messageClassify;
	}

	public int getSendState() {
		return sendState;
	}

	public void setSendState(int sendState) {
		this.sendState = sendState;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}
}
