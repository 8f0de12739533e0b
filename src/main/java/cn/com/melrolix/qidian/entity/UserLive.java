/*
 * Groups a feed-error flag, a list of UserLiveDTO entries and the space information for one
 * result. Java serialization of an instance only succeeds when the list and the SpaceInfoDTO it
 * holds are serializable as well.
 */
package cn.com.melrolix.qidian.entity;

import java.io.Serializable;
import java.util.List;

public class UserLive implements Serializable{
	private static final long serialVersionUID = 1L;
	
	private boolean feedError; //错误
	private List<UserLiveDTO> list;//评论
	private SpaceInfoDTO spaceInfo;//我的空间信息
	
	
	public boolean isFeedError() {
		return feedError;
	}

	public void setFeedError(boolean feedError) {
		this.feedError = feedError;
	}

	public List<UserLiveDTO> getList() {
		return list;
	}

	public void setList(List<UserLiveDTO> list) {
		this.list = list;
	}

	public SpaceInfoDTO getSpaceInfo() {
		return spaceInfo;
	}

	public void setSpaceInfo(SpaceInfoDTO spaceInfo) {
		this.spaceInfo = spaceInfo;
	}


	
}
