/*
 * Lets a ViewPager page endlessly through a fixed list of views: the count is effectively
 * unlimited, and page n shows view n modulo the list size. The page number itself is the key
 * handed to the pager. Two maps record which view each page holds and the page each view last went
 * to.
 */
package com.hd.woi77.ui.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 首页广告图的循环翻页：页数不限，第position页显示第position % size张。
 * 每页的key是页码；图片少于3张时同一个View会轮到几页上，显示在它最后所在的页。
 */
public class ViewPagerAdapter extends PagerAdapter {

	private ArrayList<View> mPageViews;
	/** notifyDataSetChanged时的页面，列表清空后刷新失败时仍显示原来的图 */
	private ArrayList<View> mViews;
	/** 各页上的View */
	private HashMap<Integer, View> mShown = new HashMap<Integer, View>();
	/** 每个View当前所在的页 */
	private HashMap<View, Integer> mPosition = new HashMap<View, Integer>();

	public ViewPagerAdapter(ArrayList<View> pageViews) {
		this.mPageViews = pageViews;
		this.mViews = new ArrayList<View>(pageViews);
	}

	@Override
	public void notifyDataSetChanged() {
		mViews = new ArrayList<View>(mPageViews);
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return Integer.MAX_VALUE;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// A view spread over several pages matches only its recorded page. For example, with two
		// views, pages 3 and 5 both hold view 1, and whichever of instantiateItem or
		// setPrimaryItem ran last for them decides.
		return object.equals(mPosition.get(view));
	}

	/** 刷新后重新生成所有页 */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = mViews.get(position % mViews.size());
		// 已在别的页上时移出再加入，ViewPager才会重新排它的位置
		container.removeView(view);
		container.addView(view);
		mShown.put(position, view);
		mPosition.put(view, position);
		return position;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		View view = mShown.remove(position);
		// 不再显示在其他页上时才移除
		if (view != null && !mShown.containsValue(view)) {
			container.removeView(view);
			mPosition.remove(view);
		}
	}

	/** 当前页的View显示在当前页 */
	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		View view = mShown.get(position);
		if (view != null) {
			mPosition.put(view, position);
		}
	}
}
