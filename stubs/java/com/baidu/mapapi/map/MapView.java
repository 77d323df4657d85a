// 百度地图 SDK 2.x 的替身 (stand-in): 地图是渲染器, 没有仓库提供, 不重建.
// MapView 是普通 View, 什么都不画, 只保存图层、中心点和缩放级别.
package com.baidu.mapapi.map;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
	private List<Overlay> mOverlays = new ArrayList<Overlay>();
	private MapController mController = new MapController(this);
	GeoPoint mCenter = new GeoPoint(0, 0);
	float mZoom = 12;

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MapController getController() {
		return mController;
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	/**
	 * 屏幕坐标与经纬度的换算 (墨卡托投影, 每级 256 * 2^zoom 像素一周)
	 */
	public Projection getProjection() {
		return new Projection() {
			@Override
			public GeoPoint fromPixels(int x, int y) {
				double world = 256 * Math.pow(2, mZoom);
				double lon = mCenter.getLongitudeE6() / 1E6 + (x - getWidth() / 2.0) * 360 / world;
				double lat = Math.toRadians(mCenter.getLatitudeE6() / 1E6);
				double my = Math.log(Math.tan(Math.PI / 4 + lat / 2))
						- (y - getHeight() / 2.0) * 2 * Math.PI / world;
				lat = Math.toDegrees(2 * Math.atan(Math.exp(my)) - Math.PI / 2);
				return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
			}
		};
	}

	public void refresh() {
		invalidate();
	}

	/**
	 * These are empty here, while Baidu's MapView pauses and resumes its map rendering in them.
	 */
	public void onPause() {
	}

	public void onResume() {
	}

	public void destroy() {
		mOverlays.clear();
	}

	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("map_lat", mCenter.getLatitudeE6());
		outState.putInt("map_lon", mCenter.getLongitudeE6());
		outState.putFloat("map_zoom", mZoom);
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState.containsKey("map_lat")) {
			mCenter = new GeoPoint(savedInstanceState.getInt("map_lat"),
					savedInstanceState.getInt("map_lon"));
			mZoom = savedInstanceState.getFloat("map_zoom");
		}
	}
}
