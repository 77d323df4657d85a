// 百度地图 SDK 2.x 的替身 (stand-in): 地图是渲染器, 没有仓库提供, 不重建.
// 只保存定位数据和模式.
package com.baidu.mapapi.map;

public class MyLocationOverlay extends Overlay {

	public enum LocationMode {
		NORMAL
	}

	private LocationData mData;
	private LocationMode mMode = LocationMode.NORMAL;

	public MyLocationOverlay(MapView mapView) {
	}

	public void setLocationMode(LocationMode mode) {
		mMode = mode;
	}

	public void setData(LocationData data) {
		mData = data;
	}

	/**
	 * 替身没有罗盘
	 */
	public void enableCompass() {
	}

	/**
	 * 点击定位点
	 */
	protected boolean dispatchTap() {
		return false;
	}
}
