// 百度定位 SDK 的替身 (stand-in): 定位是设备, 没有仓库提供, 不重建.
package com.baidu.location;

import android.location.Location;

/**
 * 一次定位结果, 来自 Android 的 Location
 */
public class BDLocation {
	Location location;
	private String city;
	private String addrStr;

	BDLocation(Location location, String city, String addrStr) {
		this.location = location;
		this.city = city;
		this.addrStr = addrStr;
	}

	public double getLatitude() {
		return location.getLatitude();
	}

	public double getLongitude() {
		return location.getLongitude();
	}

	/** 精度半径, 米 */
	public float getRadius() {
		return location.getAccuracy();
	}

	/** 方向, 度 */
	public float getDerect() {
		return location.getBearing();
	}

	/** 城市, 没有时为 null */
	public String getCity() {
		return city;
	}

	/** 详细地址, 没有时为 null */
	public String getAddrStr() {
		return addrStr;
	}
}
