/*
 * Map screen that shows the device position and can also serve as a point picker. Before the map
 * view is inflated, an app-wide BMapManager is created once if absent. A LocationClient polling
 * every 5000 ms feeds MyLocationListenner, which copies each fix into the single LocationData that
 * the overlay displays. The map recenters only on the first fix or after requestLocClick. When
 * started with extra type "getCoordinateValues", a touch that reaches the activity converts its
 * point through the map projection and returns the coordinate as a JSON result.
 */
package com.hd.woi77.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.hd.woi77.MainApplication;
import com.hd.woi77.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 调用百度地图进行定位，同时在地图上选择地点
 * 
 *
 */
public class MapActivity extends Activity {
    private MapView mMapView = null;
    private MapController mMapController = null;
    // 定位相关
    private LocationClient mLocClient;
    /**
     * Both flags decide whether an incoming fix recenters the map.
     */
    private boolean isFirstLoc = true; // 是否首次定位
    private MyLocationOverlay myLocationOverlay = null;
    private boolean isRequest = false;//是否手动触发请求定位

    private LocationData locData = null;
    public MyLocationListenner myListener = new MyLocationListenner();
    private String json_date;
    private MainApplication app;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
     // 初始化引擎
     		app = (MainApplication) this.getApplication();
     		// The manager is stored on the application, so it is created and initialized only once
     		// and shared. It must exist before setContentView inflates the MapView.
     		if (app.mBMapManager == null) {
     			app.mBMapManager = new BMapManager(getApplicationContext());
     			app.mBMapManager.init(new MainApplication.MyGeneralListener());
     		}

     		setContentView(R.layout.map_main);
             mMapView = (MapView) findViewById(R.id.bmapView);
             mMapController = mMapView.getController();
             mMapController.setZoom(20);
            
            //定位初始化
            mLocClient = new LocationClient(this);
            // This one LocationData instance is handed to the overlay and mutated in place by the
            // listener.
            locData = new LocationData();
            // The listener is registered and options set before start, so the first fix is
            // delivered with bd09ll coordinates.
            mLocClient.registerLocationListener(myListener);
            LocationClientOption option = new LocationClientOption();
            option.setOpenGps(true);// 打开gps
            option.setCoorType("bd09ll"); // 设置坐标类型
            option.setScanSpan(5000);// 设置发起定位请求的间隔时间
            mLocClient.setLocOption(option);
            mLocClient.start();
         // 定位图层初始化
            myLocationOverlay = new locationOverlay(mMapView);
            myLocationOverlay.setLocationMode(MyLocationOverlay.LocationMode.NORMAL);
            //设置定位数据  
            myLocationOverlay.setData(locData);
            //添加定位图层  
            mMapView.getOverlays().add(myLocationOverlay);
            myLocationOverlay.enableCompass();
            //修改定位数据后刷新图层生效  
            mMapView.refresh();  
        
    }
    
    @Override
    protected void onPause() {
        // Lifecycle events are forwarded to the map view, which needs them to pause and resume
        // rendering.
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
        //退出时销毁定位
        if (mLocClient != null)
            mLocClient.stop();
        mMapView.destroy();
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
     * 手动触发一次定位请求
     */
    public void requestLocClick(){
        // The flag is set before requesting, so the next delivered fix recenters the map.
        isRequest = true;
        mLocClient.requestLocation();
        
    }
	
    /**
     * 监听函数，更新定位
     * 
     *
     */
	public class MyLocationListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// A null fix is ignored without clearing isFirstLoc, so the next real fix still
			// recenters.
			if (location == null)
				return;
			locData.latitude = location.getLatitude();
			locData.longitude = location.getLongitude();
			locData.accuracy = location.getRadius();
			locData.direction = location.getDerect();
			// 更新定位数据
			myLocationOverlay.setData(locData);

			// 更新图层数据执行刷新后生效
			if (isRequest || isFirstLoc) {
				if(findViewById(R.id.bmapView) != null) {
	                 mMapView.refresh();
				}
				// 移动地图到定位点
				Log.d("LocationOverlay", "receive location, animate to it");
				// GeoPoint takes microdegrees as ints: latitude 31.2304 becomes 31230400, and the
				// cast truncates any fraction.
				mMapController.animateTo(new GeoPoint(
						(int) (locData.latitude * 1e6),
						(int) (locData.longitude * 1e6)));
				// isRequest is cleared after each recentering; isFirstLoc below is cleared after
				// every non-null fix.
				isRequest = false;
				// 设置定位模式
				myLocationOverlay.setLocationMode(MyLocationOverlay.LocationMode.NORMAL);
			}
			// 首次定位完成
			isFirstLoc = false;
		}

		public void onReceivePoi(BDLocation poiLocation) {
		}
	}
    
    
	/**
	 * 继承MyLocationOverlay重写dispatchTap实现点击处理
	 * 
	 */
	public class locationOverlay extends MyLocationOverlay {

		public locationOverlay(MapView mapView) {
			super(mapView);
		}

		/**
		 * Returning true consumes the tap with no further action.
		 */
		@Override
		protected boolean dispatchTap() {
			// 单击地图方法
			return true;
		}

	}
    
    
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Activity.onTouchEvent receives only touches not consumed by a view; in picking mode such
		// a touch ends the screen.
		if (getIntent().getExtras() != null) {
			if ("getCoordinateValues".equals(getIntent().getExtras()
					.getString("type"))) {
				int x = (int) event.getX();
				int y = (int) event.getY();
				GeoPoint pt = mMapView.getProjection().fromPixels(x, y);
				JSONObject map = new JSONObject();
				try {
					// Values are microdegree ints, so 31.2304 degrees is stored as 31230400.
					map.put("latitude", pt.getLatitudeE6());
					map.put("longitude", pt.getLongitudeE6());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				json_date = map.toString();
				Intent intent = new Intent();
				intent.putExtra("json_date", json_date);
				// The caller gets RESULT_OK and a "json_date" extra holding a JSON string with
				// latitude and longitude keys.
				setResult(RESULT_OK, intent);
				finish();
			}
		}
		return super.onTouchEvent(event);
	}
}
