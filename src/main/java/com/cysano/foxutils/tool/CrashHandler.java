/*
 * Process-wide singleton installed as the default uncaught exception handler. It writes each crash
 * to the error log, then hands it to the handler that was installed before it, so the usual crash
 * behavior still runs.
 */
package com.cysano.foxutils.tool;

import android.content.Context;

/**
 * @description 未捕获异常处理: 记录错误日志后交给系统默认处理
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static final CrashHandler instance = new CrashHandler();
	private Thread.UncaughtExceptionHandler defaultHandler;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return instance;
	}

	public void start(Context context) {
		// Guards against installing twice, which would store this handler as its own previous
		// handler and make forwarding call itself without end.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		new ExceptionUtils().saveErrorLog(ex);
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}

}
