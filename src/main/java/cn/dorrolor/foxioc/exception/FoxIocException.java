/*
 * Root unchecked exception of the FoxIoc hierarchy; callers need not declare it.
 */
package cn.dorrolor.foxioc.exception;

import android.content.Context;

/**
 * @description FoxIoc基础异常类
 */
public class FoxIocException extends RuntimeException {

	private static final long serialVersionUID = -4293605818517963758L;

	public FoxIocException(int resId, Object[] formatArgs, Context ctx) {
		// ctx must be non-null. For example, resource text "Bean %s" with {"user"} gives the
		// message "Bean user".
		super(String.format(ctx.getString(resId), formatArgs));
	}

	public FoxIocException() {
		super();
	}

	public FoxIocException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public FoxIocException(String detailMessage) {
		super(detailMessage);
	}

	public FoxIocException(Throwable throwable) {
		super(throwable);
	}

}
