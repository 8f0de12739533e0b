/*
 * Signals a failure while the client logs in to the message server. Each constructor passes its
 * arguments unchanged to LeChatException, so it stays unchecked and can carry a message taken from
 * a string resource.
 */
package cn.com.melrolix.chat.core.exception;

import android.content.Context;

/**
 * 当客户端试图登录消息服务器是发生异常时抛出.
 * 
 */
public class ContactLoginException // NO_UCD
		extends LeChatException {

	private static final long	serialVersionUID	= 6448853882328065473L;

	public ContactLoginException() {
		super();
	}

	public ContactLoginException(final Context context, final int errorMsgId) {
		super(context, errorMsgId);
	}

	public ContactLoginException(final String detailMessage, final Throwable throwable) {
		super(detailMessage, throwable);
	}

	public ContactLoginException(final String detailMessage) {
		super(detailMessage);
	}

	public ContactLoginException(final Throwable throwable) {
		super(throwable);
	}

}
