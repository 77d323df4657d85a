// 百度地图 SDK 2.x 的替身 (stand-in): 地图是渲染器, 没有仓库提供, 不重建.
package com.baidu.mapapi.map;

/**
 * 图层, MapView.getOverlays() 保存的元素
 */
public class Overlay {
}
