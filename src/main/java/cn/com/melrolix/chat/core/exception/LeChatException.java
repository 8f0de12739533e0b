/*
 * Unchecked exception for failed chat operations. Its constructors mirror RuntimeException's, and
 * the Context-and-id form turns a string resource into the detail message.
 */
package cn.com.melrolix.chat.core.exception;

import android.content.Context;

/**
 * Exception for Chat operation failure.
 * 
 */
public class LeChatException // NO_UCD
		extends RuntimeException {

	private static final long	serialVersionUID	= -4420454033495589837L;

	public LeChatException() {
		super();
	}

	public LeChatException(final String detailMessage, final Throwable throwable) {
		super(detailMessage, throwable);
	}

	public LeChatException(final String detailMessage) {
		super(detailMessage);
	}

	public LeChatException(final Throwable throwable) {
		super(throwable);
	}

	public LeChatException(final Context context, final int errorMsgId) {
		// The resource is looked up right away, so context must be non-null and errorMsgId must
		// name an existing string resource, or the lookup throws first.
		this(context.getString(errorMsgId));
	}

}
