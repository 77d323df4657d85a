/*
 * Installs itself as the process-wide uncaught exception handler when constructed. It then logs
 * the crashing thread's name and stack trace and passes the exception on to whatever handler was
 * installed before it.
 */
package com.hd.woi77.receiver;

import android.content.Context;
import android.util.Log;

import com.hd.woi77.utils.LogUtil;

/**
 * 未捕获异常处理：记录崩溃，再交给原来的处理器
 */
public class UnCeHandler implements Thread.UncaughtExceptionHandler {

	private Thread.UncaughtExceptionHandler mDefaultHandler;

	public UnCeHandler(Context context) {
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		LogUtil.e("程序崩溃 " + thread.getName() + ": " + Log.getStackTraceString(ex));
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}
}
