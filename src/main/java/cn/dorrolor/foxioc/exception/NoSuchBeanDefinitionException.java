/*
 * Extends FoxIocException directly rather than BeansException, so the BeansException catch in
 * FoxIocContext's injection loop does not catch it.
 */
package cn.dorrolor.foxioc.exception;

import android.content.Context;

/**
 * @description 要注入的[Name]所对应的bean的[file]类定义不存在
 */
public class NoSuchBeanDefinitionException extends FoxIocException {

	private static final long serialVersionUID = 8564074136243602574L;

	public NoSuchBeanDefinitionException(int resId, Object[] formatArgs,
			Context ctx) {
		// The message is the formatted string resource resId.
		super(resId, formatArgs, ctx);
	}

	public NoSuchBeanDefinitionException() {
		super();
	}

	public NoSuchBeanDefinitionException(String detailMessage,
			Throwable throwable) {
		super(detailMessage, throwable);
	}

	public NoSuchBeanDefinitionException(String detailMessage) {
		super(detailMessage);
	}

	public NoSuchBeanDefinitionException(Throwable throwable) {
		super(throwable);
	}

}
