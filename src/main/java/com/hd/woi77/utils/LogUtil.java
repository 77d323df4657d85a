/*
 * Writes debug, error and verbose messages under one tag, only in debug builds. Appending "" turns
 * a null message into the text "null".
 */
package com.hd.woi77.utils;

import android.util.Log;

import com.hd.woi77.BuildConfig;

/**
 * 日志，只在调试版输出
 */
public class LogUtil {

	private static final String TAG = "woi77";

	public static void d(String msg) {
		if (BuildConfig.DEBUG) {
			Log.d(TAG, msg + "");
		}
	}

	public static void e(String msg) {
		if (BuildConfig.DEBUG) {
			Log.e(TAG, msg + "");
		}
	}

	public static void v(String msg) {
		if (BuildConfig.DEBUG) {
			Log.v(TAG, msg + "");
		}
	}
}
