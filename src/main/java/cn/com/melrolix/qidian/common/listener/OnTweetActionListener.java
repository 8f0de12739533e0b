/*
 * Callbacks for taps on one tweet item in a list: the item itself, its playback buttons, links,
 * files, votes, the operations menu and gallery pictures. Most of them carry the item and its
 * position in the list.
 */
package cn.com.melrolix.qidian.common.listener;

import cn.com.melrolix.qidian.model.TweetItem;
import cn.com.melrolix.tweet.entity.Attachment;

/**
 * 动态条目上的操作监听
 */
public interface OnTweetActionListener {

	void onTweetClicked(TweetItem tweet, int index);

	void onStartPlayButtonClicked(TweetItem tweet, int index);

	void onPauseButtonClicked(TweetItem tweet, int index);

	void onPlayButtonClicked(TweetItem tweet, int index);

	void onLinkButtonClicked(Attachment link);

	void onFileButtonClicked(Attachment file);

	void onOperationsShow(TweetItem tweet, int index);

	/**
	 * Receives both the currently selected vote id and the id of the vote that was tapped.
	 */
	void onVoteButtonClicked(String curSelectedVoteId, String voteId, TweetItem tweet, int index);

	void onGalleryItemClicked(int pictureIndex, TweetItem tweet);
}
