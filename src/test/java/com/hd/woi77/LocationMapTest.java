/*
 * Tests check that a device position reaches the stored location and the "nochange" preferences
 * and is announced by one refresh broadcast. They also cover a map screen that centres on the
 * position and returns a tapped point, and a merchant map that shows cached merchants or a single
 * given one. DeviceGeocoder replaces Geocoder so reverse lookup yields the address the test sets,
 * and host.locate feeds positions. runUntilLongitude waits for the stored longitude and
 * refreshes() counts refresh broadcasts. Map checks read the geo point under the view's centre,
 * and merchant checks find the merchant overlay and count its items.
 */
package com.hd.woi77;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Overlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.hd.woi77.api.Api;
import com.hd.woi77.dao.DbHome;
import com.hd.woi77.dao.DbLocation;
import com.hd.woi77.model.Merchant;
import com.hd.woi77.ui.MapActivity;
import com.hd.woi77.ui.MyMapActivity;
import com.hd.woi77.ui.SearchActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** 定位 (BaiduMapService 写 "nochange") 与地图 (MapActivity 取点, MyMapActivity 商家地图) */
@Config(shadows = LocationMapTest.DeviceGeocoder.class)
public class LocationMapTest extends AppTest {

	/** 设备的地址反查: 返回测试给的地址 */
	@Implements(Geocoder.class)
	public static class DeviceGeocoder {
		/**
		 * Static so a test can set it before the app asks; left null, lookups return an empty
		 * list, meaning no address found.
		 */
		static Address address;

		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) {
			List<Address> l = new ArrayList<Address>();
			if (address != null) {
				l.add(address);
			}
			return l;
		}
	}

	private void runUntilLongitude(String lng) {
		// Waits at most 8 s and returns quietly on timeout, leaving the assertions that follow to
		// report the failure.
		long end = System.currentTimeMillis() + 8000;
		// The comparison is on strings, so "118.079" must match the stored text exactly.
		while (!lng.equals(new DbLocation(host.app).getLongitude()) && System.currentTimeMillis() < end) {
			host.run(100);
		}
	}

	private int refreshes() {
		int n = 0;
		// Counts every refresh broadcast since the last clearBroadcastIntents, or since the test
		// began.
		for (Intent i : shadowOf(host.app).getBroadcastIntents()) {
			if (Api.LOCATION_REFRESH_BROADCAST.equals(i.getAction())) {
				n++;
			}
		}
		return n;
	}

	private static GeoPoint centre(MapView map) {
		// fromPixels at half width and height gives the point under the view's centre.
		return map.getProjection().fromPixels(map.getWidth() / 2, map.getHeight() / 2);
	}

	@Test
	public void positionReachesNochangePrefsAndLocationRequestIsAnsweredWithRefresh() {
		DeviceGeocoder.address = new Address(Locale.CHINA);
		DeviceGeocoder.address.setLocality("厦门市");
		DeviceGeocoder.address.setAddressLine(0, "思明区中山路12号");
		host.locate(24.456, 118.079);
		runUntilLongitude("118.079");
		DbLocation loc = new DbLocation(host.app);
		assertEquals("厦门市", loc.getCity());
		assertEquals("思明区中山路12号", loc.getAddress());
		assertEquals("24.456", loc.getLatitude());
		SharedPreferences sp = host.app.getSharedPreferences("nochange", 0);
		assertEquals("118.079", sp.getString("longitude", null));
		assertEquals("24.456", sp.getString("latitude", null));
		// Exactly one refresh broadcast is expected for the first fix.
		assertEquals(1, refreshes());

		// 页面请求定位: 新位置写入并回 webviewrefresh
		shadowOf(host.app).clearBroadcastIntents();
		host.locate(24.488, 118.182);
		host.app.sendBroadcast(new Intent(Api.WEBVIEW_LOCATION_BROADCAST));
		host.run(300);
		assertEquals("118.182", loc.getLongitude());
		assertEquals("24.488", sp.getString("latitude", null));
		assertEquals(1, refreshes());
	}

	@Test
	public void mapCentresOnPositionAndTapReturnsPointToPage() throws Exception {
		host.locate(24.456, 118.079);
		Intent i = new Intent(host.app, MapActivity.class).putExtra("type", "getCoordinateValues");
		Activity a = host.start(i);
		host.run(300);
		MapView map = (MapView) a.findViewById(R.id.bmapView);
		// GeoPoint uses microdegrees: 24.456 becomes 24456000; the delta of 2 allows for rounding
		// in the pixel-to-point conversion.
		assertEquals(24456000, centre(map).getLatitudeE6(), 2);
		assertEquals(118079000, centre(map).getLongitudeE6(), 2);

		// In getCoordinateValues mode a single ACTION_DOWN at the centre is expected to finish the
		// screen with the point as its result.
		a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, map.getWidth() / 2, map.getHeight() / 2, 0));
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// The result JSON in the "json_date" extra carries latitude and longitude in microdegrees,
		// like GeoPoint.
		JSONObject p = new JSONObject(shadowOf(a).getResultIntent().getStringExtra("json_date"));
		assertEquals(24456000, p.getInt("latitude"), 2);
		assertEquals(118079000, p.getInt("longitude"), 2);
	}

	private static MyMapActivity.MyOverlay merchants(Activity a) {
		// Returns the first MyOverlay on the map, or null if there is none.
		for (Overlay o : ((MapView) a.findViewById(R.id.bmapView)).getOverlays()) {
			if (o instanceof MyMapActivity.MyOverlay) {
				return (MyMapActivity.MyOverlay) o;
			}
		}
		return null;
	}

	/**
	 * Counts items by probing getItem from 0 up until it returns null or throws
	 * IndexOutOfBoundsException. With 3 items, indices 0 to 2 succeed and 3 stops the count at 3.
	 */
	private static int count(MyMapActivity.MyOverlay o) {
		int n = 0;
		try {
			while (o.getItem(n) != null) {
				n++;
			}
		} catch (IndexOutOfBoundsException e) {
		}
		return n;
	}

	@Test
	public void merchantsMapShowsEachCachedMerchantOnceAndTapOpensItsGoods() {
		host.locate(24.456, 118.079);
		runUntilLongitude("118.079");
		// Waits up to about 10 s for the merchant list that the first fix causes to be cached.
		for (int i = 0; i < 100 && new DbHome(host.app).getMerchantList().isEmpty(); i++) {
			host.run(100);
		}
		List<Merchant> cached = new DbHome(host.app).getMerchantList();
		// At least two are needed because the test taps the item at index 1.
		assertTrue(cached.size() > 1);
		shadowOf(host.app).clearBroadcastIntents();
		Activity a = host.start(new Intent(host.app, MyMapActivity.class));
		// 地图请求定位, 定位服务回 webviewrefresh, 地图重新取商家
		for (int i = 0; i < 100 && refreshes() == 0; i++) {
			host.run(100);
		}
		host.run(1000);
		MyMapActivity.MyOverlay items = merchants(a);
		// Equal counts mean each cached merchant appears once; a refetch appended to the old items
		// would raise the count.
		assertEquals(cached.size(), count(items));

		Merchant m = cached.get(1);
		View panel = a.findViewById(R.id.ll_info);
		// Tapping index 1 is expected to show cached.get(1), so overlay order follows the cache
		// order.
		items.onTap(1);
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals("商家:" + m.getMerchantname() + "\n电话:" + m.getTelephone() + "\n溜溜号:" + m.getUserName()
				+ "\n地址:" + m.getAddress(), ((TextView) a.findViewById(R.id.tv_info)).getText().toString());
		// A tap at geo point (0, 0), away from every item, hides the info panel.
		items.onTap(new GeoPoint(0, 0), (MapView) a.findViewById(R.id.bmapView));
		assertEquals(View.GONE, panel.getVisibility());

		items.onTap(1);
		// Clicking the panel must open SearchActivity with the merchant id as a string extra and
		// finish the map.
		panel.performClick();
		Activity s = host.runUntil(SearchActivity.class, 5000);
		assertTrue(s instanceof SearchActivity);
		assertEquals("" + m.getMerchantid(), s.getIntent().getStringExtra("merchantId"));
		assertTrue(a.isFinishing());
	}

	@Test
	public void merchantsMapStartedWithMerchantShowsOnlyThatOne() {
		Merchant m = new Merchant();
		m.setMerchantid(2L);
		m.setMerchantname("海边烧烤");
		m.setLatgitude(24.439);
		m.setLongitude(118.114);
		Activity a = host.start(new Intent(host.app, MyMapActivity.class).putExtra("merchant", m));
		host.run(300);
		assertEquals(1, count(merchants(a)));
		MapView map = (MapView) a.findViewById(R.id.bmapView);
		assertEquals(24439000, centre(map).getLatitudeE6(), 2);
		assertEquals(118114000, centre(map).getLongitudeE6(), 2);
		assertEquals(View.VISIBLE, a.findViewById(R.id.ll_info).getVisibility());
		assertTrue(((TextView) a.findViewById(R.id.tv_info)).getText().toString().startsWith("商家:海边烧烤\n"));
	}
}
