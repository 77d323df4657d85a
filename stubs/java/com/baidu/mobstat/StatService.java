// 百度统计 SDK 的替身 (stand-in): 统计服务没有仓库提供, 不重建; 调用什么都不做.
package com.baidu.mobstat;

import android.app.Activity;
import android.support.v4.app.Fragment;

/**
 * Every method is empty here, unlike Baidu's StatService, which records page visits.
 */
public class StatService {

	public static void onResume(Fragment fragment) {
	}

	public static void onPause(Fragment fragment) {
	}

	public static void onResume(Activity activity) {
	}

	public static void onPause(Activity activity) {
	}
}
