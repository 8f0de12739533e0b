/*
 * Serializable record of one class file, shared by the upload and download flows. A downloaded
 * entry carries id, name, uploader uid and name, and dateline. An upload is assembled through the
 * setters for classId, local path, action and uid. The action string tells the two flows apart.
 */
package cn.com.melrolix.qidian.manager.dto;

import java.io.Serializable;

/**
 * 班级文件：下载时有id和文件名，上传时有本地路径；action为upload或download
 */
public class ClassFileDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String classId;
	private String path; // 本地文件
	private String action;
	private String uid;
	private String userName; // 上传者
	private long dateline;

	public String getId() { return id; }
	public String getName() { return name; }
	public String getClassId() { return classId; }
	public String getPath() { return path; }
	public String getAction() { return action; }
	public String getUid() { return uid; }
	public void setUid(String uid) { this.uid = uid; }
	public String getUserName() { return userName; }
	public long getDateline() { return dateline; }
	public void setClassId(String classId) { this.classId = classId; }
	public void setPath(String path) { this.path = path; }
	public void setAction(String action) { this.action = action; }
}
