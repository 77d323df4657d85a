/*
 * Classifies the active network reported by ConnectivityManager as none, Wi-Fi or anything else.
 */
package com.hd.woi77.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 当前网络类型
 */
public class CheckNetState {

	/**
	 * @return -1:没有网络 1:WIFI 2:移动网络
	 */
	public static int getAPNType(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		if (info == null || !info.isAvailable()) {
			return -1;
		}
		// Any available type other than Wi-Fi, such as mobile data or Ethernet, falls through to
		// 2.
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return 1;
		}
		return 2;
	}
}
