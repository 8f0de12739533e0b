/*
 * Serializable tweet that adds content text and a dateline to the fields it inherits from
 * TweetInfoDTO.
 */
package cn.com.melrolix.qidian.manager.dto;

import cn.com.melrolix.qidian.entity.TweetInfoDTO;

import java.io.Serializable;

public class TweetDTO extends TweetInfoDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String content;
	private long dateline;

	public String getContent() {
		return content;
	}

	public long getDateline() {
		return dateline;
	}
}
