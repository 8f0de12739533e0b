/*
 * One interaction-list entry whose type marks it as a private chat, discussion group, class notice
 * or class message. toConversation and toUser both branch on isForum. Group entries are keyed by
 * forumId and fieldId, and every other type by uid and id. setUnreadCount and setHasNew let
 * callers change list state after parsing.
 */
package cn.com.melrolix.qidian.manager.dto;

import cn.com.melrolix.chat.core.entity.Contact;
import cn.com.melrolix.chat.core.entity.Conversation;
import cn.com.melrolix.qidian.enums.ExamMessageEnum;
import cn.com.melrolix.qidian.model.User;
import cn.com.melrolix.tweet.entity.Attachment;

import java.util.Date;

/**
 * 互动列表的一项：person 私聊，forum 讨论组，notice 班级通知，message 课堂消息
 */
public class PmClassifyDTO {

	private long id;
	private String type;
	private String uid;
	private String name;
	private String role;
	private String msg;
	private Attachment.Type attachmentType;
	private ExamMessageEnum ntype;
	private String sysflag;
	private long sendTime; // 毫秒
	private int unreadCount;
	private boolean hasNew;
	private long forumId;
	private long fieldId;
	private String classId;

	public long getId() { return id; }
	public String getType() { return type; }
	public String getUid() { return uid; }
	public String getName() { return name; }
	public String getRole() { return role; }
	public String getMsg() { return msg; }
	public Attachment.Type getAttachmentType() { return attachmentType; }
	public ExamMessageEnum getNtype() { return ntype; }
	public String getSysflag() { return sysflag; }
	public long getSendTime() { return sendTime; }
	public int getUnreadCount() { return unreadCount; }
	public void setUnreadCount(int unreadCount) { this.unreadCount = unreadCount; }
	public boolean isHasNew() { return hasNew; }
	public void setHasNew(boolean hasNew) { this.hasNew = hasNew; }
	public long getForumId() { return forumId; }
	public long getFieldId() { return fieldId; }
	public String getClassId() { return classId; }

	private boolean isForum() {
		return "forum".equals(type);
	}

	/**
	 * 讨论组：联系人id为讨论组id，会话id为fieldId，类型1；私聊：联系人为对方
	 */
	public Conversation toConversation(String host) {
		Conversation conversation = new Conversation();
		// Groups use forumId as the contact id. All other types use the sender uid, and that
		// choice also sets the avatar URL.
		Contact contact = ContactDTO.newContact(host, isForum() ? String.valueOf(forumId) : uid, name, role);
		if (isForum()) {
			contact.setForumId(String.valueOf(forumId));
			contact.setFieldId(String.valueOf(fieldId));
			conversation.setId(String.valueOf(fieldId));
			conversation.setType(1);
		} else {
			// Non-group entries take the entry id and the type that newContact derived from the
			// role. A notice or class message with an unrecognized role therefore gets type 0.
			conversation.setId(String.valueOf(id));
			conversation.setType(contact.getType());
		}
		conversation.setContact(contact);
		conversation.setTitle(name);
		conversation.setContent(msg);
		// sendTime here is already in milliseconds, unlike ChatMessageDTO's microseconds.
		conversation.setCreateDate(new Date(sendTime));
		conversation.setNewMsgCount(unreadCount);
		// VIDEO maps to show type 2 and PNG to 3. Any other or null attachment type maps to 0.
		conversation.setShowType(attachmentType == Attachment.Type.VIDEO ? 2 : attachmentType == Attachment.Type.PNG ? 3 : 0);
		return conversation;
	}

	public User toUser() {
		User user = new User();
		// Non-group entries need a numeric uid. A null or non-numeric uid makes Long.valueOf throw
		// NumberFormatException.
		user.setUserId(isForum() ? forumId : Long.valueOf(uid));
		user.setName(name);
		user.setRole(role);
		return user;
	}
}
