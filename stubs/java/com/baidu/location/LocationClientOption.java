// 百度定位 SDK 的替身 (stand-in): 定位是设备, 没有仓库提供, 不重建.
package com.baidu.location;

public class LocationClientOption {
	boolean openGps = false;
	int scanSpan = 0;

	/** 是否也用 GPS 定位 */
	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	/** 坐标类型; 替身不转换, 照样返回设备的坐标 */
	public void setCoorType(String coorType) {
	}

	/** 回调间隔, 毫秒; 小于 1000 时只定位一次 */
	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}
}
