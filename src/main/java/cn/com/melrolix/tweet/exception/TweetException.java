package cn.com.melrolix.tweet.exception;

import android.content.Context;

/**
 * 动态、作业操作失败
 */
public class TweetException extends RuntimeException {

	private static final long serialVersionUID = -2716401548236307415L;

	public TweetException(final int errorMsgId, final Context context) {
		super(context.getString(errorMsgId));
	}
}
