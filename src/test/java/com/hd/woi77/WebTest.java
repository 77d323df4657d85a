/*
 * Drives WebViewActivity's order page in Robolectric and calls its JavaScript object "android" as
 * the page would. open fixes a position through host.locate and waits until the "nochange"
 * preferences hold a latitude. It then starts the activity with the page url, a type and an
 * optional goodsid, and keeps the WebView in wv. js finds a bridge method by name through
 * reflection and invokes it; jsOnBridgeThread makes the same call from a separate thread. Every
 * test calls open before js, because js reads the web and wv fields that open sets.
 */
package com.hd.woi77;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.hd.woi77.api.Api;
import com.hd.woi77.common.LoadDialog;
import com.hd.woi77.model.Member;
import com.hd.woi77.model.Merchant;
import com.hd.woi77.printer.BlueToothService;
import com.hd.woi77.ui.BluetoothDeviceListActivity;
import com.hd.woi77.ui.IdLoginActivity;
import com.hd.woi77.ui.MapActivity;
import com.hd.woi77.ui.MyMapActivity;
import com.hd.woi77.ui.WebViewActivity;
import com.hd.woi77.ui.fragment.BaseWebViewFragment;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;

/** 订单网页: 加载, 无网络的 404 页, 页面的 JS 对象 android */
public class WebTest extends AppTest {

	/**
	 * PAGE is both the url put in the start intent and the url the WebView must report as last
	 * loaded after a normal open or a reload.
	 */
	private static final String PAGE = Api.ORDER_URL + "?native=1";

	private Activity web;
	private WebView wv;

	@Test
	public void pageLoadsAndBridgeAnswersMemberAndPosition() throws Exception {
		Member m = Backend.register("小王", "secret1");
		MainApplication.getInstance().setMember(m);
		open("12", "201");
		assertEquals(PAGE, shadowOf(wv).getLastLoadedUrl());
		// getcustId returns a JSON string. Here it carries the member fields, the position from
		// open as "24.439" and "118.114", the intent's type "12" and goodsid "201", and an empty
		// business.
		JSONObject j = new JSONObject((String) js("getcustId"));
		assertEquals(m.getId() + "", j.getString("custId"));
		assertEquals(m.getUserName(), j.getString("username"));
		assertEquals("小王", j.getString("nickname"));
		assertEquals(m.getPhone(), j.getString("phone"));
		assertEquals(m.getPassword(), j.getString("password"));
		assertEquals("24.439", j.getString("latitude"));
		assertEquals("118.114", j.getString("longitude"));
		assertEquals("12", j.getString("type"));
		assertEquals("201", j.getString("goodsid"));
		assertEquals("", j.getString("business"));
		// 页面类型只交一次; 未登录时会员字段为空, 位置仍在
		MainApplication.getInstance().setMember(null);
		j = new JSONObject((String) js("getcustId"));
		assertEquals("0", j.getString("type"));
		assertEquals("", j.getString("custId"));
		assertEquals("", j.getString("username"));
		assertEquals("24.439", j.getString("latitude"));
		// 页面里的链接打开了别的网站: 它拿不到会员资料
		MainApplication.getInstance().setMember(m);
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "http://www.other.example/");
		host.run(100);
		// After navigating to a foreign url, the answer is the bare "{}", so even the position
		// keys are gone.
		assertEquals("{}", js("getcustId"));
	}

	@Test
	public void withoutNetworkShows404AndReconnectLoadsOrderPage() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The original network info is kept so it can be restored later. Setting null makes the
		// app see no active network when the page opens.
		NetworkInfo net = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		open("10", null);
		assertEquals(Api.NO_WIFI, shadowOf(wv).getLastLoadedUrl());
		// 加载的页面在应用包的 assets 里
		InputStream page = web.getAssets().open(Api.NO_WIFI.substring("file:///android_asset/".length()));
		assertTrue(new String(page.readAllBytes(), "UTF-8").contains("网络不可用"));
		shadowOf(cm).setActiveNetworkInfo(net);
		// After reconnecting, the broadcast alone causes the reload. The expected url is
		// Api.ORDER_URL without the "?native=1" that PAGE carries.
		host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		host.run(300);
		assertEquals(Api.ORDER_URL, shadowOf(wv).getLastLoadedUrl());
	}

	@Test
	public void bridgeOpensMapsDateAndLoginAndHandsResultsToPage() throws Throwable {
		open("9", null);
		// 地图上点一下, 地图页结束, 坐标回到页面
		js("getMap");
		Activity map = host.runUntil(MapActivity.class, 3000);
		assertTrue(map instanceof MapActivity);
		// A single ACTION_DOWN at (100, 100) is enough to pick a point and finish the map. The
		// same WebViewActivity instance must then come back to the front.
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		assertSame(web, host.runUntil(WebViewActivity.class, 3000));
		Intent result = shadowOf(map).getResultIntent();
		assertTrue(result.getStringExtra("json_date").contains("latitude"));
		// The "json_date" extra is inserted verbatim, in single quotes, into a javascript: url
		// calling getCoordinateValues. That call is the last url the WebView loaded.
		assertEquals("javascript:getCoordinateValues('" + result.getStringExtra("json_date") + "')", shadowOf(wv).getLastLoadedUrl());
		// 定位更新后的 webviewrefresh: 重新加载
		host.app.sendBroadcast(new Intent(Api.LOCATION_REFRESH_BROADCAST));
		host.run(300);
		assertEquals(PAGE, shadowOf(wv).getLastLoadedUrl());

		// The key "latgitude" is sent exactly as written. The merchant name must arrive in the
		// Merchant extra of the MyMapActivity intent.
		js("showMerchantLocation", "{\"merchantid\":2,\"merchantname\":\"海边烧烤\",\"latgitude\":24.439,\"longitude\":118.114}");
		Intent it = shadowOf(host.app).getNextStartedActivity();
		assertEquals(MyMapActivity.class.getName(), it.getComponent().getClassName());
		assertEquals("海边烧烤", ((Merchant) it.getSerializableExtra("merchant")).getMerchantname());

		js("login");
		assertEquals(IdLoginActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());

		// 选日期: 2014年4月7日
		js("getDateTime");
		host.run(200);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from zero, so (2014, 3, 7) is 7 April. The page receives
		// "2014-4-7", with the month shifted back to 4 and no zero padding.
		picker.updateDate(2014, 3, 7);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run(100);
		assertEquals("javascript:setDateTime({\"date\":\"2014-4-7\"})", shadowOf(wv).getLastLoadedUrl());

		// 加载层: 页面在 JS 线程上打开、关闭
		jsOnBridgeThread("LoadingStart");
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading instanceof LoadDialog && loading.isShowing());
		jsOnBridgeThread("LoadingStop");
		assertFalse(loading.isShowing());

		// 页面选图片: 拍照没有带回照片, 页面得到 null, 再选时还会问
		final List<Uri> chosen = new ArrayList<Uri>();
		ValueCallback<Uri> page = new ValueCallback<Uri>() {
			public void onReceiveValue(Uri value) {
				chosen.add(value);
			}
		};
		BaseWebViewFragment.MyWebChromeClient chrome = (BaseWebViewFragment.MyWebChromeClient) shadowOf(wv).getWebChromeClient();
		chrome.openFileChooser(page, "image/*");
		Dialog ask = ShadowDialog.getLatestDialog();
		ask.findViewById(R.id.btnPositive).performClick();
		IntentForResult camera = shadowOf(web).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// A RESULT_OK with an empty Intent is a capture that brought back no photo. The page's
		// callback must receive exactly one value, and that value is null.
		shadowOf(web).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
		assertEquals(1, chosen.size());
		assertNull(chosen.get(0));
		chrome.openFileChooser(page, "image/*");
		// A second file request must raise a new dialog rather than reuse the first one, which
		// shows that the chooser state was reset after the null answer.
		assertNotSame(ask, ShadowDialog.getLatestDialog());
	}

	@Test
	public void printOrderPrintsOnConnectedPrinterElseOpensDeviceList() throws Exception {
		// These permissions are granted so the Bluetooth service may scan and connect on API
		// levels that demand them.
		shadowOf(host.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		open("11", null);
		// With no printer connected, printOrder must open BluetoothDeviceListActivity instead of
		// printing.
		js("printOrder", "订单 1");
		assertEquals(BluetoothDeviceListActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());

		BlueToothService bt = MainApplication.getInstance().getBlueToothService();
		bt.ConnectToDevice("00:11:22:33:44:55");
		// The loop waits by wall clock, up to 3000 ms, for getState() to return 3, running the
		// host in 50 ms steps.
		long end = System.currentTimeMillis() + 3000;
		while (bt.getState() != 3 && System.currentTimeMillis() < end) {
			host.run(50);
		}
		js("printOrder", "订单 2 牛肉面 x2");
		// Once connected, printOrder must start no activity.
		assertEquals(null, shadowOf(host.app).getNextStartedActivity());
		Field f = BlueToothService.class.getDeclaredField("mSocket");
		f.setAccessible(true);
		// mSocket is private and read by reflection. Robolectric's socket shadow exposes
		// everything written to the output stream as this input stream. All available bytes,
		// decoded as GBK, must be the order text followed by "\r\n".
		InputStream in = ((ShadowBluetoothSocket) Shadow.extract((BluetoothSocket) f.get(bt))).getOutputStreamSink();
		byte[] b = new byte[in.available()];
		in.read(b);
		assertEquals("订单 2 牛肉面 x2\r\n", new String(b, "GBK"));
	}

	/** 位置已定, 像首页那样打开网页 */
	private void open(String type, String goodsid) {
		host.locate(24.4390, 118.1140);
		long end = System.currentTimeMillis() + 5000;
		// The loop polls until the "nochange" latitude is non-empty or 5 seconds pass. Without a
		// stored position, getcustId would lack the expected coordinates.
		while (host.app.getSharedPreferences("nochange", 0).getString("latitude", "").equals("") && System.currentTimeMillis() < end) {
			host.run(100);
		}
		Intent intent = new Intent(host.app, WebViewActivity.class).putExtra("url", PAGE).putExtra("type", type);
		// goodsid is added only when given, so the other tests start the activity without that
		// extra.
		web = host.start(goodsid == null ? intent : intent.putExtra("goodsid", goodsid));
		host.run(200);
		wv = (WebView) web.findViewById(R.id.webview);
	}

	/** 页面在 JS 线程上调用 android.name(), 然后主线程走一会 */
	private void jsOnBridgeThread(final String name) throws Throwable {
		// failed carries any throwable out of the bridge thread. join waits for the thread, and
		// the throwable is rethrown on the test thread, so a failure inside the call still fails
		// the test.
		final Throwable[] failed = new Throwable[1];
		Thread bridge = new Thread() {
			public void run() {
				try {
					js(name);
				} catch (Throwable e) {
					failed[0] = e;
				}
			}
		};
		bridge.start();
		bridge.join();
		if (failed[0] != null) {
			throw failed[0];
		}
		host.run(100);
	}

	/** 页面调用 android.name(args) */
	private Object js(String name, Object... args) throws Exception {
		// Only public methods annotated @JavascriptInterface on the object registered as "android"
		// qualify. The first one with a matching name is invoked, whatever its parameter count. A
		// name with no such method fails with AssertionError.
		Object bridge = shadowOf(wv).getJavascriptInterface("android");
		for (Method mt : bridge.getClass().getMethods()) {
			if (mt.getName().equals(name) && mt.isAnnotationPresent(JavascriptInterface.class)) {
				mt.setAccessible(true);
				return mt.invoke(bridge, args);
			}
		}
		throw new AssertionError("no " + name);
	}
}
