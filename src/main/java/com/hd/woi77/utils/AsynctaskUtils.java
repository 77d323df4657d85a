/*
 * Runs an AsyncTask on the shared thread pool, so tasks run in parallel rather than one after
 * another.
 */
package com.hd.woi77.utils;

import android.os.AsyncTask;

/**
 * 并行执行 AsyncTask
 */
public class AsynctaskUtils {

	public static <T> void executeAsyncTask(AsyncTask<T, ?, ?> task, T... params) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}
}
