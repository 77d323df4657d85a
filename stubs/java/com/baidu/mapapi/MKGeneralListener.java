// 百度地图 SDK 2.x 的替身 (stand-in): 地图是渲染器, 没有仓库提供, 不重建.
package com.baidu.mapapi;

public interface MKGeneralListener {

	public void onGetNetworkState(int iError);

	public void onGetPermissionState(int iError);
}
