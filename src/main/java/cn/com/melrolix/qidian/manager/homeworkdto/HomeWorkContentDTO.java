/*
 * Homework text together with the assigning teacher's name, readable only through getters.
 */
package cn.com.melrolix.qidian.manager.homeworkdto;

public class HomeWorkContentDTO {

	private String name; // 布置作业的老师
	private String content;

	public String getName() { return name; }
	public String getContent() { return content; }
}
