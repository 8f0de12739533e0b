/*
 * One homework list entry, readable only through getters. It holds the teacher uid and name,
 * content, class name and dateline, plus how many receivers were assigned and how many answered.
 */
package cn.com.melrolix.qidian.manager.homeworkdto;

/**
 * 作业列表的一项
 */
public class HomeWorkDTO {

	private String id;
	private String uid; // 布置作业的老师
	private String name;
	private String content;
	private long dateline;
	private String className;
	private int receiverCount;
	private int answerCount;

	public String getId() { return id; }
	public String getUid() { return uid; }
	public String getName() { return name; }
	public String getContent() { return content; }
	public long getDateline() { return dateline; }
	public String getClassName() { return className; }
	public int getReceiverCount() { return receiverCount; }
	public int getAnswerCount() { return answerCount; }
}
