/*
 * Parsed new-message counters, copied field by field into a MessageCount by toMessageCount. A
 * field added here must also be set there, or it is dropped. Fields that were never filled keep
 * Java defaults (0, false or null) and are copied as they are.
 */
package cn.com.melrolix.qidian.manager.dto;

import cn.com.melrolix.chat.core.entity.MessageCount;

import java.util.List;

/**
 * 新消息计数，字段与MessageCount相同
 */
public class MessageCountDTO {

	private int tweetCount;
	private int chatMessageCount;
	private boolean hasNewHomeWork;
	private boolean hasNewNotice;
	private int newCommentCount;
	private boolean newApply;
	private boolean newExam;
	private boolean newMicro;
	private long feedid;
	private List<Long> users;
	private int count;
	private long pmid;

	public MessageCount toMessageCount() {
		MessageCount messageCount = new MessageCount();
		messageCount.setTweetCount(tweetCount);
		messageCount.setChatMessageCount(chatMessageCount);
		messageCount.setHasNewHomeWork(hasNewHomeWork);
		messageCount.setHasNewNotice(hasNewNotice);
		messageCount.setNewCommentCount(newCommentCount);
		messageCount.setNewApply(newApply);
		messageCount.setNewExam(newExam);
		messageCount.setNewMicro(newMicro);
		messageCount.setFeedid(feedid);
		messageCount.setUsers(users);
		messageCount.setCount(count);
		messageCount.setPmid(pmid);
		return messageCount;
	}
}
