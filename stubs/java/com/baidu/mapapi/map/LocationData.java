// 百度地图 SDK 2.x 的替身 (stand-in): 地图是渲染器, 没有仓库提供, 不重建.
package com.baidu.mapapi.map;

/**
 * 定位图层的数据
 */
public class LocationData {
	public double latitude;
	public double longitude;
	/** 精度, 米 */
	public float accuracy;
	/** 方向, 度 */
	public float direction;
}
