/*
 * Serializable holder for a personal space's name, view count and essay count. It has no setters,
 * so values arrive only through deserialization.
 */
package cn.com.melrolix.qidian.entity;

import java.io.Serializable;

/**
 * 个人空间信息：名字，浏览数，文章数
 */
public class SpaceInfoDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private long viewCount;
	private long essayCount;

	public String getName() {
		return name;
	}

	public long getViewCount() {
		return viewCount;
	}

	public long getEssayCount() {
		return essayCount;
	}
}
