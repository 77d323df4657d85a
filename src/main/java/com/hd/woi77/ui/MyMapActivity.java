/*
 * Shows a Baidu map with merchant markers and a detail panel for the tapped one. Started without
 * extras, it starts location updates, centers on a fixed default point, fills the marker overlay
 * from merchants in the local database and sends a broadcast. Each refresh broadcast after that
 * makes a merchant list task, whose callback rebuilds the markers from the database. Started with
 * a serialized merchant in the extras, it centers on that merchant alone and opens its popup at
 * once. Each marker carries its merchant as JSON in the item snippet, and showMerchantOnMap parses
 * that back to fill the popup and panel and to open SearchActivity.
 */
package com.hd.woi77.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.PopupClickListener;
import com.baidu.mapapi.map.PopupOverlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.google.gson.Gson;
import com.hd.woi77.MainApplication;
import com.hd.woi77.R;
import com.hd.woi77.api.asynctask.MerchantListAsyncTastk;
import com.hd.woi77.api.asynctask.MyAsynTask;
import com.hd.woi77.common.MyHashMap;
import com.hd.woi77.common.XmlUtil;
import com.hd.woi77.dao.DbHome;
import com.hd.woi77.model.Merchant;
import com.hd.woi77.utils.image.ImageLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.DocumentException;

public class MyMapActivity extends Activity {
	private MainApplication app;
	private Bundle extras;
	private ImageLoader mImageLoader;
	private TextView tv_info;
	private ImageView iv_info;
	private LinearLayout ll;
	private List<MyHashMap<String, String>> lists;
	/**
	 * Cancels any merchant list task still held, then keeps the new one, whose result goes to
	 * mMerchantCacheListener. The field holds only the latest task, which is the one onDestroy can
	 * cancel.
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			if (mMerchantListAsyncTastk != null) {
				mMerchantListAsyncTastk.cancel();
			}
			mMerchantListAsyncTastk = new MerchantListAsyncTastk(
					MyMapActivity.this, mMerchantCacheListener);
		}
	};
	/**
	 * Stays null until the first refresh broadcast, so both places that cancel it check for null
	 * first.
	 */
	private MerchantListAsyncTastk mMerchantListAsyncTastk;
	/**
	 * Reloads the cache whether or not err is set; each reload replaces the overlay items with one per
	 * cached merchant.
	 */
	MyAsynTask.OnAsynTaskDataListener<String> mMerchantCacheListener = new MyAsynTask.OnAsynTaskDataListener<String>() {
		@Override
		public void onDataLoad(String err, String data) {
			loadMerchantCache();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/**
		 * 使用地图sdk前需先初始化BMapManager. BMapManager是全局的，可为多个MapView共用，它需要地图模块创建前创建，
		 * 并在地图地图模块销毁后销毁，只要还有地图模块在使用，BMapManager就不应该销毁
		 */
		app = MainApplication.getInstance();
		// The manager is shared through the application object, so only the first activity that
		// finds it null creates and initialises it.
		if (app.mBMapManager == null) {
			app.mBMapManager = new BMapManager(getApplicationContext());
			/**
			 * 如果BMapManager没有初始化则初始化BMapManager
			 */
			app.mBMapManager.init(new MainApplication.MyGeneralListener());
		}
		setContentView(R.layout.map_main);
		extras = getIntent().getExtras();
		// init looks up views and branches on extras, so it must run after the content view and
		// extras are set.
		init();
	}

	private void init() {
		mImageLoader = new ImageLoader(MyMapActivity.this);
		mImageLoader.setFailBackgroup(R.drawable.ic_launcher);
		mImageLoader.setDefaultBackgroup(R.drawable.ic_launcher);
		mImageLoader.setDisplay(0);
		tv_info = (TextView) findViewById(R.id.tv_info);
		iv_info = (ImageView) findViewById(R.id.iv_info);
		ll = (LinearLayout) findViewById(R.id.ll_info);
		mMapView = (MapView) findViewById(R.id.bmapView);
		// One popup view is inflated once and reused by every showMerchantOnMap call, which
		// refills its fields each time.
		item_map = this.getLayoutInflater().inflate(R.layout.item_map, null,
				false);
		mMapController = mMapView.getController();
		mMapController.enableClick(true);
		mMapController.setZoom(15);
		mOverlay = new MyOverlay(getResources().getDrawable(
				R.drawable.icon_gcoding), mMapView);
		mMapView.getOverlays().add(mOverlay);
		PopupClickListener popListener = new PopupClickListener() {
			@Override
			public void onClickedPopup(int index) {
			}
		};
		pop = new PopupOverlay(mMapView, popListener);
		// Without extras this is the browse-all mode. Location updates start only here, so
		// mLocClient stays null in the single-merchant mode, and onDestroy checks for that.
		if (extras == null) {
			initLocation();
			GeoPoint p = new GeoPoint(26033859, 119280191);
			mMapController.setCenter(p);
			loadMerchantCache();
			Intent intent = new Intent();
			intent.setAction("com.hd.woi66.broadcast.webviewlocation");
			sendBroadcast(intent);
		} else {
			Merchant merchant = (Merchant) extras.getSerializable("merchant");
			if (merchant != null) {
				// Coordinates are stored in degrees, and the map wants integer millionths. A
				// latitude of 26.5 becomes 26500000, and the cast cuts off any fraction beyond
				// that.
				GeoPoint p = new GeoPoint((int) (merchant.getLatgitude() * 1e6),
						(int) (merchant.getLongitude() * 1e6));
				mMapController.setCenter(p);
				OverlayItem item = new OverlayItem(p,
						merchant.getMerchantname(), new Gson().toJson(merchant));
				mOverlay.addItem(item);
				mMapView.refresh();
				// The only item was just added, so index 0 is this merchant.
				showMerchantOnMap(0);
			}
		}
		// Registered in both modes, matching the unconditional unregister in onDestroy.
		registerReceiver(mReceiver, new IntentFilter(
				"com.hd.woi66.broadcast.webviewrefresh"));
	}

	private void initLocation() {
		// 定位初始化
		mLocClient = new LocationClient(this);
		locData = new LocationData();
		mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		// Asks for a fix every 5000 ms, so onReceiveLocation runs again and again while the client
		// is started.
		option.setScanSpan(5000);
		mLocClient.setLocOption(option);
		mLocClient.start();
		// The overlay and the listener share locData; the listener updates its fields and sets it
		// again on each fix.
		myLocationOverlay = new locationOverlay(mMapView);
		myLocationOverlay
				.setLocationMode(MyLocationOverlay.LocationMode.NORMAL);
		myLocationOverlay.setData(locData);
		mMapView.getOverlays().add(myLocationOverlay);
		myLocationOverlay.enableCompass();
		mMapView.refresh();
	}

	/**
	 * 加载缓存中的商户信息
	 */
	private synchronized void loadMerchantCache() {
		// Replaces the previous list, and markers are added in this list's order.
		lstMerchant = new DbHome(this).getMerchantList();
		// Markers are cleared first so repeated reloads do not stack duplicates.
		mOverlay.removeAll();
		Merchant merchant;
		for (int i = 0; i < lstMerchant.size(); i++) {
			merchant = lstMerchant.get(i);
			GeoPoint geoPoint = new GeoPoint((int) (merchant.getLatgitude() * 1E6),
					(int) (merchant.getLongitude() * 1E6));
			OverlayItem item = new OverlayItem(geoPoint,
					merchant.getMerchantname(), new Gson().toJson(merchant));
			mOverlay.addItem(item);
		}
		// The refresh is posted to the calling thread's looper rather than run at once; new
		// Handler() needs a looper on that thread.
		Handler handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run() {
				mMapView.refresh();
			}
		});
	}

	// 更新数据
	private void updataBusiness() {
		String filepath = MyMapActivity.this.getFilesDir() + "//woi66";
		File file = new File(filepath);
		if (file.exists()) {
			try {
				FileInputStream is = new FileInputStream(file);
				int length = is.available();
				byte[] bytes = new byte[length];
				is.read(bytes);
				is.close();
				String data = new String(bytes);
				List<String> list = new ArrayList<String>();
				list.add("baseMerchantInfo");
				list.add("merchantid");
				list.add("merchantname");
				list.add("address");
				list.add("latitude");
				list.add("longitude");
				list.add("picture");
				list.add("telephone");
				list.add("userName");
				lists = XmlUtil.getInstance().getBody(data, list);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (DocumentException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPause() {
		mMapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		mMapView.onResume();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// 退出时销毁定位
		if (mLocClient != null) {
			mLocClient.stop();
		}
		mMapView.destroy();
		unregisterReceiver(mReceiver);
		if (mMerchantListAsyncTastk != null) {
			mMerchantListAsyncTastk.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mMapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mMapView.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * 定位SDK监听函数
	 */
	public class MyLocationListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// A null fix is dropped without clearing isFirstLoc, so the first real fix still
			// recenters the map.
			if (location == null)
				return;
			locData.latitude = location.getLatitude();
			locData.longitude = location.getLongitude();
			// 如果不显示定位精度圈，将accuracy赋值为0即可
			locData.accuracy = location.getRadius();
			// 此处可以设置 locData的方向信息, 如果定位 SDK 未返回方向信息，用户可以自己实现罗盘功能添加方向信息。
			locData.direction = location.getDerect();
			// 更新定位数据
			myLocationOverlay.setData(locData);
			// 是否首次点击定位按钮，是否首次定位
			if (isRequest || isFirstLoc) {
				// 更新图层数据执行刷新后生效
				if (findViewById(R.id.bmapView) != null) {
					mMapView.refresh();
				}
				Log.d("LocationOverlay", "receive location, animate to it");
				// The map moves only on the first fix or after requestLocClick. Later periodic
				// fixes just update the location marker.
				mMapController
						.animateTo(new GeoPoint(
								(int) (locData.latitude * 1e6),
								(int) (locData.longitude * 1e6)));
				// Clearing the flag means one requestLocClick recenters the map only once.
				isRequest = false;
				myLocationOverlay
						.setLocationMode(MyLocationOverlay.LocationMode.NORMAL);
			}
			// Cleared after every non-null fix, so only the very first fix recenters on its own.
			isFirstLoc = false;
		}

		@Override
		public void onReceivePoi(BDLocation poiLocation) {
		}
	}

	public class MyOverlay extends ItemizedOverlay {
		public MyOverlay(Drawable defaultMarker, MapView mapView) {
			super(defaultMarker, mapView);
		}

		@Override
		public boolean onTap(int i) {
			// i indexes mOverlay items, whose order follows the merchants as they were added.
			showMerchantOnMap(i);
			return true;
		}

		@Override
		public boolean onTap(GeoPoint pt, MapView mMapView) {
			// A tap on empty map hides the panel and popup. Returning false leaves the tap to
			// other handlers.
			ll.setVisibility(View.GONE);
			if (pop != null) {
				pop.hidePop();
			}
			return false;
		}
	}

	public class locationOverlay extends MyLocationOverlay {
		public locationOverlay(MapView mapView) {
			super(mapView);
		}

		@Override
		protected boolean dispatchTap() {
			// Every tap on the location marker counts as handled and does nothing else.
			return true;
		}
	}

	// 定位相关
	private LocationClient mLocClient;
	private MyLocationOverlay myLocationOverlay = null;
	private LocationData locData = null;
	public MyLocationListenner myListener = new MyLocationListenner();
	private MapController mMapController = null;
	private MapView mMapView = null;
	/**
	 * isFirstLoc and isRequest together decide, in onReceiveLocation, whether a fix moves the map.
	 */
	private boolean isFirstLoc = true;// 是否首次定位
	private boolean isRequest = false;
	private View item_map;
	private MyOverlay mOverlay;
	private PopupOverlay pop = null;
	private ArrayList<Merchant> lstMerchant;

	/**
	 * Needs initLocation to have run first, which happens only when the activity was started
	 * without extras.
	 */
	public void requestLocClick() {
		isRequest = true;
		mLocClient.requestLocation();
	}

	private void showMerchantOnMap(int i) {
		// item_map is shared, so each call overwrites the text, tag and listeners left by the
		// previous marker.
		final OverlayItem item = mOverlay.getItem(i);
		final LinearLayout overlay = (LinearLayout) item_map
				.findViewById(R.id.overlay);
		TextView tvMerchantName = (TextView) item_map
				.findViewById(R.id.tvMerchantName);
		// The snippet holds the merchant as written by Gson.toJson, so it parses back into a
		// Merchant.
		final Merchant merchant = new Gson().fromJson(item.getSnippet(),
				Merchant.class);
		// The tag lets the click listener read the merchant from the view it is given.
		overlay.setTag(merchant);
		tvMerchantName.setText(merchant.getMerchantname());
		ll.setVisibility(View.VISIBLE);
		tv_info.setText("商家:" + item.getTitle() + "\n电话:"
				+ merchant.getTelephone() + "\n溜溜号:" + merchant.getUserName() + "\n地址:"
				+ merchant.getAddress());
		mImageLoader.setBackgroup(merchant.getPicture(), iv_info);
		// Taps on the info panel are forwarded to the popup's handler, so both open the same
		// screen.
		ll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				overlay.performClick();
			}
		});
		overlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Merchant merchant = (Merchant) v.getTag();
				Intent intent = new Intent(MyMapActivity.this,
						SearchActivity.class);
				Bundle bundles = new Bundle();
				// The id is passed as a string; concatenating with the empty string converts it.
				bundles.putString("merchantId", "" + merchant.getMerchantid());
				intent.putExtras(bundles);
				startActivity(intent);
				// The map screen closes after handing over to the search screen.
				MyMapActivity.this.finish();
			}
		});
		pop.showPopup(item_map, item.getPoint(), 32);
	}
}
