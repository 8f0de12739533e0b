package cn.com.melrolix.tweet.model;

import cn.com.melrolix.tweet.entity.Tweet;

import java.io.Serializable;
import java.util.List;

/**
 * 动态列表缓存
 */
public class TweetListModel implements Serializable {

	private static final long serialVersionUID = 2893176004857264379L;

	private List<Tweet> tweets;

	public TweetListModel(List<Tweet> tweets) {
		this.tweets = tweets;
	}
}
