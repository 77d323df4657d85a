// 百度地图 SDK 2.x 的替身 (stand-in): 地图是渲染器, 没有仓库提供, 不重建.
// 只保存弹出的 View 和位置, 不画.
package com.baidu.mapapi.map;

import android.view.View;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class PopupOverlay {
	private View mView;
	private GeoPoint mPoint;

	public PopupOverlay(MapView mapView, PopupClickListener listener) {
	}

	public void showPopup(View view, GeoPoint point, int yOffset) {
		mView = view;
		mPoint = point;
	}

	public void hidePop() {
		mView = null;
		mPoint = null;
	}
}
