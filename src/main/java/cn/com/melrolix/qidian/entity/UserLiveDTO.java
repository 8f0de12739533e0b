/*
 * Extends TweetDTO with a view count, held as a long that starts at zero.
 */
package cn.com.melrolix.qidian.entity;

import cn.com.melrolix.qidian.manager.dto.TweetDTO;

public class UserLiveDTO  extends TweetDTO{
	
	//浏览（围观）数量
	private long viewCount;
    
	public long getViewCount() {
		return viewCount;
	}

	public void setViewCount(long viewCount) {
		this.viewCount = viewCount;
	}
	
	 
}
