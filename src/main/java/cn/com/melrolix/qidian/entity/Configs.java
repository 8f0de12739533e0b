/*
 * Carries three boolean feature flags with plain getters and setters. Each flag is false until
 * set, and the class is Serializable so an instance can be written with Java serialization.
 */
package cn.com.melrolix.qidian.entity;

import java.io.Serializable;

public class Configs implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private boolean createForum; //是否允许创建论坛
	private boolean newStructCourse; //是否是新结构课堂
	private boolean publishEssay; //是否允许发布作文
	
	public boolean isCreateForum() {
		return createForum;
	}
	public void setCreateForum(boolean createForum) {
		this.createForum = createForum;
	}
	public boolean isNewStructCourse() {
		return newStructCourse;
	}
	public void setNewStructCourse(boolean newStructCourse) {
		this.newStructCourse = newStructCourse;
	}
	public boolean isPublishEssay() {
		return publishEssay;
	}
	public void setPublishEssay(boolean publishEssay) {
		this.publishEssay = publishEssay;
	}
}
