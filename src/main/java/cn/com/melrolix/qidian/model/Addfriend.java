/*
 * Holds one add-friend search result: the user's id, name, role and class name, with a three-state
 * friend status that the screen can change through its only setter.
 */
package cn.com.melrolix.qidian.model;

/**
 * 加好友搜索的结果；friend_status 为null是陌生人，true 已是好友，false 等待验证
 */
public class Addfriend {

	private long uid;
	private String name;
	private String role;
	private String className;
	private Boolean friend_status;

	public long getUid() {
		return uid;
	}

	public String getName() {
		return name;
	}

	public String getRole() {
		return role;
	}

	public String getClassName() {
		return className;
	}

	public Boolean isFriend_status() {
		return friend_status;
	}

	public void setFriend_status(Boolean friend_status) {
		this.friend_status = friend_status;
	}
}
