package cn.com.melrolix.qidian.manager.dto;

import java.io.Serializable;

public class TweetDTO implements Serializable {

	private static final long serialVersionUID = 1L;
}
