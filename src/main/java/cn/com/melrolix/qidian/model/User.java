/*
 * Holds one address-book member, stored by xUtils, plus list-screen flags that are kept out of
 * storage. Equality and hash use userId only, so the same person in two groups counts once in a
 * set.
 */
package cn.com.melrolix.qidian.model;

import com.lidroid.xutils.db.annotation.Table;

/**
 * 通讯录分组中的一个联系人，本地保存在 tb_contact_user；uid 为所属账号的id，userId 为联系人的id。
 * groupTitle 的行只记下分组名，isNewF 为 "new" 的行是新朋友，不属于通讯录。
 */
@Table(name = "tb_contact_user")
public class User {

	private int id;
	private Long userId;
	private String uid;
	private String name;
	private String role;
	private String gname;
	private boolean groupTitle;
	private String isNewF;
	// 界面状态，不入库
	private transient boolean checked;
	private transient boolean has;

	public User() {
	}

	public User(NewFriend friend) {
		// Long.valueOf throws NumberFormatException when the friend's uid is null or not a number;
		// uid, gname and the flags stay unset.
		this.userId = Long.valueOf(friend.getUid());
		this.name = friend.getName();
		this.role = friend.getRole();
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public void setUid(String uid) {
		this.uid = uid;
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

	public String getGname() {
		return gname;
	}

	public void setGname(String gname) {
		this.gname = gname;
	}

	public boolean isGroupTitle() {
		return groupTitle;
	}

	public void setGroupTitle(boolean groupTitle) {
		this.groupTitle = groupTitle;
	}

	public void setIsNewF(String isNewF) {
		this.isNewF = isNewF;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public void setHas(boolean has) {
		this.has = has;
	}

	@Override
	public int hashCode() {
		return userId == null ? 0 : userId.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Ignores name, role and group; two users with a null userId are equal to each other.
		if (obj == null || getClass() != obj.getClass())
			return false;
		User other = (User) obj;
		return userId == null ? other.userId == null : userId.equals(other.userId);
	}
}
