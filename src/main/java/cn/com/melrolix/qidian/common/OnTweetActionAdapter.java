/*
 * Tweet action listener whose callbacks all do nothing except the gallery click, which opens
 * GalleryView on the tapped picture. A subclass can override only the actions it handles.
 */
package cn.com.melrolix.qidian.common;

import android.content.Context;
import android.content.Intent;

import cn.com.melrolix.qidian.common.listener.OnTweetActionListener;
import cn.com.melrolix.qidian.model.TweetItem;
import cn.com.melrolix.qidian.view.GalleryView;
import cn.com.melrolix.tweet.entity.Attachment;

public class OnTweetActionAdapter implements OnTweetActionListener {

	private Context mContext;
	
	/**
	 * The context is kept for the adapter's lifetime and used only to build and start the gallery
	 * intent.
	 */
	public OnTweetActionAdapter(Context context) {
		mContext = context;
	}

	@Override
	public void onTweetClicked(TweetItem tweet, int index) {
		
	}

	@Override
	public void onStartPlayButtonClicked(TweetItem tweet, int index) {
		
	}

	@Override
	public void onPauseButtonClicked(TweetItem tweet, int index) {
		
	}

	@Override
	public void onPlayButtonClicked(TweetItem tweet, int index) {
		
	}

	@Override
	public void onLinkButtonClicked(Attachment link) {
		
	}

	@Override
	public void onFileButtonClicked(Attachment file) {
		
	}

	@Override
	public void onOperationsShow(TweetItem tweet, int index) {
		
	}

	@Override
	public void onVoteButtonClicked(String curSelectedVoteId, String voteId, TweetItem tweet, int index) {
		
	}

	@Override
	public void onGalleryItemClicked(int pictureIndex, TweetItem tweet) {
		Intent galleryIntent = new Intent(mContext, GalleryView.class);
		// Both picture JSON strings and the tapped index travel as extras; the index is passed as
		// received, with no range check against the pictures.
		galleryIntent.putExtra("key_picture", tweet.getPicturesJson());
		galleryIntent.putExtra("key_orgin_picture", tweet.getPictureOriginJson());
		galleryIntent.putExtra("key_picture_index", pictureIndex);
		mContext.startActivity(galleryIntent);
	}

}
