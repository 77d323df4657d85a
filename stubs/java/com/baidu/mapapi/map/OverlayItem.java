// 百度地图 SDK 2.x 的替身 (stand-in): 地图是渲染器, 没有仓库提供, 不重建.
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class OverlayItem {
	private GeoPoint point;
	private String title;
	private String snippet;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
		this.title = title;
		this.snippet = snippet;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}
}
