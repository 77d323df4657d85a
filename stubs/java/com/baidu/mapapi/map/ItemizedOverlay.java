// 百度地图 SDK 2.x 的替身 (stand-in): 地图是渲染器, 没有仓库提供, 不重建.
// 只保存标注; 标注图片由渲染器画, 这里不用.
package com.baidu.mapapi.map;

import android.graphics.drawable.Drawable;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private List<Item> mItems = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker, MapView mapView) {
	}

	public void addItem(Item item) {
		mItems.add(item);
	}

	public boolean removeAll() {
		mItems.clear();
		return true;
	}

	public Item getItem(int index) {
		return mItems.get(index);
	}

	/**
	 * 点击第 index 个标注
	 */
	protected boolean onTap(int index) {
		return false;
	}

	/**
	 * 点击地图上的点
	 */
	public boolean onTap(GeoPoint pt, MapView mapView) {
		return false;
	}
}
