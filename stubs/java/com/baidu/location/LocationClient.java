// 百度定位 SDK 的替身 (stand-in): 定位是设备, 没有仓库提供, 不重建.
// 交给 Android 自己的 LocationManager (城市和地址交给 Geocoder), 没有固定的位置.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 定位客户端: start 后每隔 scanSpan 毫秒 (小于 1000 时只一次) 在主线程把最新位置交给监听器,
 * requestLocation 时也交一次; 设备还没有位置时不回调.
 */
public class LocationClient {
	private Context mContext;
	private LocationManager mManager;
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
	private LocationClientOption mOption = new LocationClientOption();
	private boolean mStarted = false;
	private Location mLast;
	private BDLocation mLastBD;

	private LocationListener mUpdates = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			mLast = location;
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	private Runnable mScan = new Runnable() {
		@Override
		public void run() {
			notifyListeners();
			if (mStarted && mOption.scanSpan >= 1000) {
				mHandler.postDelayed(this, mOption.scanSpan);
			}
		}
	};

	public LocationClient(Context context) {
		mContext = context;
		mManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void registerLocationListener(BDLocationListener listener) {
		mListeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		mOption = option;
	}

	public void start() {
		if (mStarted) {
			return;
		}
		mStarted = true;
		List<String> providers = new ArrayList<String>();
		providers.add(LocationManager.NETWORK_PROVIDER);
		if (mOption.openGps) {
			providers.add(LocationManager.GPS_PROVIDER);
		}
		for (String provider : providers) {
			try {
				Location l = mManager.getLastKnownLocation(provider);
				if (l != null && (mLast == null || l.getTime() > mLast.getTime())) {
					mLast = l;
				}
				mManager.requestLocationUpdates(provider, Math.max(mOption.scanSpan, 0), 0,
						mUpdates, Looper.getMainLooper());
			} catch (IllegalArgumentException e) {
				// 设备没有这个定位源
			} catch (SecurityException e) {
				// 没有定位权限
			}
		}
		mHandler.post(mScan);
	}

	public void stop() {
		mStarted = false;
		mHandler.removeCallbacks(mScan);
		mManager.removeUpdates(mUpdates);
	}

	/**
	 * 手动请求一次定位, 只在 start 之后有效
	 */
	public void requestLocation() {
		if (!mStarted) {
			return;
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				notifyListeners();
			}
		});
	}

	private void notifyListeners() {
		// With no fix yet, this stub makes no callback at all. Baidu's client still calls
		// onReceiveLocation, with a result whose type code reports the failure.
		if (mLast == null) {
			return;
		}
		if (mLastBD == null || mLastBD.location != mLast) {
			mLastBD = toBDLocation(mLast);
		}
		for (BDLocationListener listener : new ArrayList<BDLocationListener>(mListeners)) {
			listener.onReceiveLocation(mLastBD);
		}
	}

	/**
	 * 坐标不做 bd09ll 转换; 城市和地址由 Geocoder 反查, 没有 Geocoder 或查不到时为 null
	 */
	private BDLocation toBDLocation(Location location) {
		String city = null;
		String addr = null;
		if (Geocoder.isPresent()) {
			try {
				List<Address> list = new Geocoder(mContext, Locale.getDefault()).getFromLocation(
						location.getLatitude(), location.getLongitude(), 1);
				if (list != null && !list.isEmpty()) {
					city = list.get(0).getLocality();
					addr = list.get(0).getAddressLine(0);
				}
			} catch (IOException e) {
				// 网络不通时没有地址
			}
		}
		return new BDLocation(location, city, addr);
	}
}
