/*
 * Logs an uncaught exception with its thread name, then passes it to the default handler captured
 * when this object was built, so the normal crash still happens.
 */
package com.tornevel.cloud;

import android.content.Context;
import android.util.Log;

/**
 * 记录未捕获的异常，再交给原来的默认处理器，崩溃照常出现。
 */
public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {
	private final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();

	public DefaultExceptionHandler(Context context) {
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e("DefaultExceptionHandler", "uncaught exception in " + thread.getName(), ex);
		// With no earlier default handler, the exception is only logged.
		if (previous != null) {
			previous.uncaughtException(thread, ex);
		}
	}
}
