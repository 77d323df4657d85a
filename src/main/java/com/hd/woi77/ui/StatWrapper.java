/*
 * Forwards activity resume and pause to Baidu page statistics; call both from the matching
 * lifecycle methods.
 */
package com.hd.woi77.ui;

import android.app.Activity;

import com.baidu.mobstat.StatService;

/**
 * 百度统计：页面的开始和结束
 */
public class StatWrapper {

	public static void onResume(Activity activity) {
		StatService.onResume(activity);
	}

	public static void onPause(Activity activity) {
		StatService.onPause(activity);
	}
}
