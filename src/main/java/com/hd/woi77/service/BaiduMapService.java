/*
 * Keeps the Baidu location client running for as long as the service lives and stores every fix in
 * the local location table. The client reports every five seconds, and a webview location
 * broadcast asks it for an immediate fix. A refresh broadcast follows only the first fix after
 * creation and the first fix after each request, so listeners are not woken every five seconds.
 * The receiver registered in onCreate is unregistered in onDestroy before the client is stopped.
 */
package com.hd.woi77.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.hd.woi77.api.Api;
import com.hd.woi77.dao.DbLocation;
import com.hd.woi77.utils.LogUtil;

/**
 * 百度定位服务
 * 定位结果写入 "nochange" (DbLocation); 收到 webviewlocation 广播时重新定位,
 * 首次定位和每次请求的定位写入后发 webviewrefresh 广播
 */
public class BaiduMapService extends Service {

	private LocationClient mLocClient;
	private DbLocation mDbLocation;
	// 首次定位, 或有人请求了定位
	private boolean isFirstLoc = true;
	/**
	 * The receiver sets this and the listener clears it once it has broadcast. Several requests
	 * that arrive before one fix therefore produce a single refresh broadcast.
	 */
	private boolean isRequest = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mDbLocation = new DbLocation(this);
		// 定位初始化
		mLocClient = new LocationClient(this);
		mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		option.setScanSpan(5000);// 设置发起定位请求的间隔时间
		mLocClient.setLocOption(option);
		mLocClient.start();
		registerReceiver(mReceiver, new IntentFilter(
				Api.WEBVIEW_LOCATION_BROADCAST));
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mReceiver);
		// 退出时销毁定位
		mLocClient.stop();
		super.onDestroy();
	}

	/** 有人要新的位置 */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			isRequest = true;
			mLocClient.requestLocation();
		}
	};

	/**
	 * 监听函数，保存定位
	 */
	BDLocationListener myListener = new BDLocationListener() {
		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location == null)
				return;
			String lng = String.valueOf(location.getLongitude());
			String lat = String.valueOf(location.getLatitude());
			LogUtil.d("定位：" + location.getCity() + " " + lng + "," + lat);
			// 接口用 mlongitude/mlatitude, 网页用 longitude/latitude, 同一坐标
			mDbLocation.update(location.getCity(), location.getAddrStr(), lng,
					lat, lng, lat);
			if (isFirstLoc || isRequest) {
				isFirstLoc = false;
				isRequest = false;
				sendBroadcast(new Intent(Api.LOCATION_REFRESH_BROADCAST));
			}
		}

		@Override
		public void onReceivePoi(BDLocation poiLocation) {
		}
	};
}
