/*
 * Answer record for one question that can only be written, through setters. It holds an id, a list
 * of string maps for the answers, and a success flag.
 */
package cn.com.melrolix.qidian.manager.dto;

import java.util.List;
import java.util.Map;

/**
 * 一道题的作答：答案列表（value、text）与是否答对（1/0）
 */
public class QuestionAnswerBean {

	private String id;
	private List<Map<String, String>> answer;
	private Integer success;

	public void setId(String id) { this.id = id; }
	public void setAnswer(List<Map<String, String>> answer) { this.answer = answer; }
	public void setSuccess(Integer success) { this.success = success; }
}
