package cn.com.melrolix.qidian.manager.homeworkdto;

/**
 * 作业内容
 */
public class HomeWorkContentDTO {

	private String name; // 布置作业的老师
	private String content;

	public String getName() { return name; }
	public String getContent() { return content; }
}
