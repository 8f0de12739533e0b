/*
 * Holds a received friend request. The three-argument constructor fills only uid, name and role,
 * so friend_id and post_script stay null.
 */
package cn.com.melrolix.qidian.model;

import java.io.Serializable;

/**
 * 收到的好友申请；friend_id 为申请的id，post_script 为附言
 */
public class NewFriend implements Serializable {

	private static final long serialVersionUID = -7520613834402151276L;

	private String uid;
	private String friend_id;
	private String name;
	private String post_script;
	private String role;

	public NewFriend() {
	}

	public NewFriend(String uid, String name, String role) {
		this.uid = uid;
		this.name = name;
		this.role = role;
	}

	/**
	 * The uid is kept as a string; User(NewFriend) parses it with Long.valueOf, so it must be
	 * numeric there.
	 */
	public String getUid() {
		return uid;
	}

	public String getFriend_id() {
		return friend_id;
	}

	public String getName() {
		return name;
	}

	public String getPost_script() {
		return post_script;
	}

	public String getRole() {
		return role;
	}
}
