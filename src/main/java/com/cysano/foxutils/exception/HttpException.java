/*
 * Checked exception whose message is looked up from a string resource id; with a null Context the
 * message is null.
 */
package com.cysano.foxutils.exception;

import android.content.Context;

/**
 * @description 网络请求异常, 信息取自字符串资源
 */
public class HttpException extends Exception {

	private static final long serialVersionUID = 4129836158310842137L;

	public HttpException(int resId, Context ctx) {
		super(ctx == null ? null : ctx.getString(resId));
	}

}
