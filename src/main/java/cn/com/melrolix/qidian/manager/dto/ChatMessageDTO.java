/*
 * Converts one server chat message into a ChatMessage that is linked to the given conversation and
 * that conversation's contact, and recorded as already sent.
 */
package cn.com.melrolix.qidian.manager.dto;

import cn.com.melrolix.chat.core.entity.ChatMessage;
import cn.com.melrolix.chat.core.entity.Contact;
import cn.com.melrolix.chat.core.entity.Conversation;

import com.cysano.foxutils.data.StringUtils;

import java.util.Date;

/**
 * 服务器上的一条私聊/群聊消息
 */
public class ChatMessageDTO {

	private String id;
	private String uid; // 发送者
	private String name;
	private String role;
	private String sysflag; // 如 friend-first-pm
	private String words;
	private int messageClassify; // 0/1 文字，2 语音，3 图片
	private String attachmentJson; // 语音: FoxAudio，图片: FoxBitmap列表
	private boolean isRead;
	private long sendTime; // 微秒

	public String getId() { return id; }
	public long getSendTime() { return sendTime; }

	public ChatMessage toChatMessage(String host, Conversation conversation, Contact hostContact) {
		ChatMessage chatMessage = new ChatMessage();
		chatMessage.setId(id);
		chatMessage.setContact(conversation.getContact());
		chatMessage.setConversation(conversation);
		chatMessage.setUid(uid);
		// 系统消息的标记放在name里，ChatView据此显示
		chatMessage.setName(StringUtils.isEmpty(sysflag) ? name : sysflag);
		chatMessage.setRole(role);
		chatMessage.setWords(words);
		chatMessage.setMessageClassify(messageClassify);
		chatMessage.setAttachmentJson(attachmentJson);
		chatMessage.setIsRead(isRead);
		// sendTime is in microseconds but Date takes milliseconds. For example,
		// 1,500,000,000,000,000 becomes 1,500,000,000,000 ms.
		chatMessage.setCreateDate(new Date(sendTime / 1000));
		// Gives 1 when the host user is the sender, otherwise 0. hostContact must have a non-null
		// id.
		chatMessage.setInOrOut(hostContact.getId().equals(uid) ? 1 : 0);
		// Messages from the server always get send state 1.
		chatMessage.setSendState(1);
		return chatMessage;
	}
}
