/*
 * Unchecked exception for a bean that cannot be found; every constructor passes straight to
 * BeansException.
 */
package cn.dorrolor.foxioc.exception;

import android.content.Context;

/**
 * @description 找不到所对应的Bean对象
 */
public class BeanNotFoundException extends BeansException {

	private static final long serialVersionUID = -6101854620648116287L;

	/**
	 * The message comes from the string resource resId formatted with formatArgs.
	 */
	public BeanNotFoundException(int resId, Object[] formatArgs, Context ctx) {
		super(resId, formatArgs, ctx);
	}

	public BeanNotFoundException() {
		super();
	}

	public BeanNotFoundException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public BeanNotFoundException(String detailMessage) {
		super(detailMessage);
	}

	public BeanNotFoundException(Throwable throwable) {
		super(throwable);
	}
	
}
