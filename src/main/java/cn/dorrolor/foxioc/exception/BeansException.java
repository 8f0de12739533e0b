/*
 * Common parent for bean lookup and bean conversion failures. FoxIocContext catches this type
 * around getBean.
 */
package cn.dorrolor.foxioc.exception;

import android.content.Context;

/**
 * @description 与Beans相关的异常,包括找不到对应的Bean对象和bean转换错误
 */
public class BeansException extends FoxIocException{

	private static final long serialVersionUID = -2325123597125865272L;

	/**
	 * Builds its message from a formatted string resource, as FoxIocException does.
	 */
	public BeansException(int resId, Object[] formatArgs, Context ctx) {
		super(resId, formatArgs, ctx);
	}

	public BeansException() {
		super();
	}

	public BeansException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public BeansException(String detailMessage) {
		super(detailMessage);
	}

	public BeansException(Throwable throwable) {
		super(throwable);
	}

}
