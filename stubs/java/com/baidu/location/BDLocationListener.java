// 百度定位 SDK 的替身 (stand-in): 定位是设备, 没有仓库提供, 不重建.
package com.baidu.location;

public interface BDLocationListener {

	/** 定位结果, 在主线程回调 */
	public void onReceiveLocation(BDLocation location);

	/** 周边信息; 替身不查, 从不回调 */
	public void onReceivePoi(BDLocation poiLocation);
}
