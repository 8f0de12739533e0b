package cn.com.melrolix.tweet.exception;

import android.content.Context;

public class SettingException extends RuntimeException {

	private static final long serialVersionUID = 7419263305125806493L;

	public SettingException(final String detailMessage) {
		super(detailMessage);
	}

	public SettingException(final int errorMsgId, final Context context) {
		this(context.getString(errorMsgId));
	}
}
