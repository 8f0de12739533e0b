/*
 * Holds one remembered login account as a row of tb_account, mapped through the xutils table
 * annotation. It has only getters and setters with no checks, so any value, including null or
 * empty, is stored and returned as given. The fields carry no column annotations, so the mapping
 * follows the field names, and renaming a field changes the column that is read and written.
 */
package cn.com.melrolix.qidian.entity;

import com.lidroid.xutils.db.annotation.Table;

/**
 * 本机记住的登录账号 (tb_account)；owenerId 为记下它的账号，role 为联系人类型码，director/ecampus 为 0/1
 */
@Table(name = "tb_account")
public class Account {

	private int id;
	private String userId;
	private String owenerId;
	private String username;
	private String password;
	private String name;
	/**
	 * The photo is kept as JSON text, not as a parsed object; readers parse it themselves.
	 */
	private String photoJson;
	/**
	 * An integer code rather than a name, so comparisons use numbers.
	 */
	private int role;
	private int director;
	private int ecampus;
	private String schoolId;
	private String status;
	private String classId;
	/**
	 * Kept as one plain string; this class imposes no format on it.
	 */
	private String apps;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getOwenerId() {
		return owenerId;
	}

	public void setOwenerId(String owenerId) {
		this.owenerId = owenerId;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhotoJson() {
		return photoJson;
	}

	public void setPhotoJson(String photoJson) {
		this.photoJson = photoJson;
	}

	public int getRole() {
		return role;
	}

	public void setRole(int role) {
		this.role = role;
	}

	public int getDirector() {
		return director;
	}

	public void setDirector(int director) {
		this.director = director;
	}

	public int getEcampus() {
		return ecampus;
	}

	public void setEcampus(int ecampus) {
		this.ecampus = ecampus;
	}

	public String getSchoolId() {
		return schoolId;
	}

	public void setSchoolId(String schoolId) {
		this.schoolId = schoolId;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getClassId() {
		return classId;
	}

	public void setClassId(String classId) {
		this.classId = classId;
	}

	public String getApps() {
		return apps;
	}

	public void setApps(String apps) {
		this.apps = apps;
	}
}
