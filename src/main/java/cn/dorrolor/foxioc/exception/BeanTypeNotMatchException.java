/*
 * Unchecked exception for a bean whose type cannot be converted to the one wanted; each
 * constructor hands its arguments to BeansException unchanged.
 */
package cn.dorrolor.foxioc.exception;

import android.content.Context;

/**
 * @description bean的类型没有找到合适的进行转换
 */
public class BeanTypeNotMatchException extends BeansException {

	private static final long serialVersionUID = -1677885528640364840L;
	
	public BeanTypeNotMatchException() {
		super();
	}
	
	/**
	 * The message is built from the resource text and formatArgs, resolved through ctx.
	 */
	public BeanTypeNotMatchException(int resId, Object[] formatArgs, Context ctx) {
		super(resId, formatArgs, ctx);
	}
	
	public BeanTypeNotMatchException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public BeanTypeNotMatchException(String detailMessage) {
		super(detailMessage);
	}

	public BeanTypeNotMatchException(Throwable throwable) {
		super(throwable);
	}

}
