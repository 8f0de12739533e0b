/*
 * Serializable holder for a class or course tag that exposes only its id.
 */
package cn.com.melrolix.qidian.manager.dto;

import java.io.Serializable;

/**
 * 班级/课程标签
 */
public class CCTagDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;

	public String getId() { return id; }
}
