/*
 * Holds the id of one in-class test question, readable only through its getter.
 */
package cn.com.melrolix.qidian.manager.dto;

/**
 * 课堂测试题
 */
public class ExamCourseDTO {

	private String id;

	public String getId() { return id; }
}
