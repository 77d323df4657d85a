/*
 * Drives the Bluetooth device list screen and the app's print service against Robolectric's
 * Bluetooth shadows, with no real hardware. The first test grants permissions, seeds one bonded
 * device, starts a scan and injects a found device, then taps that row twice: once with the shared
 * shadow socket closed so the connect fails, and once after a shadow reset so it succeeds. It then
 * checks that printed text reaches the socket's output sink as GBK bytes, and that a write after
 * the sink closes drops the service back to state 0. The second test covers a device without
 * Bluetooth.
 */
package com.hd.woi77;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.widget.ListView;

import com.hd.woi77.printer.BlueToothService;
import com.hd.woi77.ui.BluetoothDeviceListActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

/** 蓝牙打印机: 设备列表、连接、打印 (Robolectric 的蓝牙 shadow 充当设备) */
public class PrinterTest extends AppTest {

	/**
	 * Creates a shadow device for the address and gives it the name that the list shows above the
	 * address (see the expected rows "name\naddress").
	 */
	private static BluetoothDevice device(String address, String name) {
		BluetoothDevice d = ShadowBluetoothDevice.newInstance(address);
		shadowOf(d).setName(name);
		return d;
	}

	/** 打印机那一端的 socket (shadow 里所有 RFCOMM 连接共用一个) */
	private static BluetoothSocket socket() throws IOException {
		// The address and the random UUID don't matter here; the call only reaches the shared
		// socket, so closing or reading it affects the app's own connection too.
		return ShadowBluetoothDevice.newInstance("00:00:00:00:00:00").createRfcommSocketToServiceRecord(UUID.randomUUID());
	}

	/**
	 * Collects the adapter's items in order; each item is cast to String, so an adapter holding
	 * other types would throw ClassCastException.
	 */
	private static List<String> rows(ListView list) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			out.add((String) list.getAdapter().getItem(i));
		}
		return out;
	}

	private void tap(ListView list, int pos) {
		// Lets pending UI work run first, so the row views are laid out before getChildAt(pos)
		// picks the one passed to performItemClick.
		host.run(100);
		list.performItemClick(list.getChildAt(pos), pos, list.getItemIdAtPosition(pos));
	}

	@Test
	public void tappedPrinterConnectsAndOrderTextReachesSocketInGbk() throws Exception {
		// Both permissions are granted before the activity starts, so its scan and connect calls
		// are allowed from the start.
		shadowOf(host.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setBondedDevices(Collections.singleton(device("00:11:22:33:44:55", "Printer-58")));
		// 蓝牙关着: 页面打开它, 用户再点扫描
		Activity a = host.start(new Intent(host.app, BluetoothDeviceListActivity.class));
		assertTrue(adapter.isEnabled());
		a.findViewById(R.id.btnScanDevice).performClick();
		host.run(300);
		assertTrue(adapter.isDiscovering());
		// Delivers the device the way a real scan would, as an ACTION_FOUND broadcast with the
		// device in EXTRA_DEVICE; it is added after the bonded device, so it ends up at position
		// 1.
		host.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE,
				device("AA:BB:CC:DD:EE:FF", "BT-Printer")));
		host.run(200);
		ListView list = (ListView) a.findViewById(R.id.lvNearby);
		// Bonded devices come first and discovered ones after them, and each row is
		// "name\naddress".
		assertEquals(Arrays.asList("Printer-58\n00:11:22:33:44:55", "BT-Printer\nAA:BB:CC:DD:EE:FF"), rows(list));

		// 打印机不应答: 提示, 留在列表
		socket().close();
		// Position 1 is BT-Printer; because the shared socket was closed above, the connect fails,
		// a failure toast appears and the list stays open.
		tap(list, 1);
		host.run(500);
		assertEquals("连接失败请重试", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		BlueToothService bt = MainApplication.getInstance().getBlueToothService();
		// 0 is the state the service reports after the failed attempt; 3, checked below, is the
		// connected state.
		assertEquals(0, bt.getState());

		// Without the reset, the next connect would get the socket that was already closed and
		// would fail again.
		ShadowBluetoothDevice.reset(); // 下一次连接是新的 socket
		tap(list, 1);
		host.run(500);
		assertEquals("连接成功", ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());

		// 网页的 printOrder: 已连接 (3) 时打印
		assertEquals(3, bt.getState());
		String order = "订单 20140407001\n牛肉面 x2  36.00元";
		bt.PrintCharacters(order + "\r\n");
		// Reads everything written so far in one go; the whole CRLF-terminated order is expected
		// to be there as soon as PrintCharacters returns, encoded as GBK rather than UTF-8.
		InputStream sink = shadowOf(socket()).getOutputStreamSink();
		byte[] got = new byte[sink.available()];
		sink.read(got);
		assertArrayEquals((order + "\r\n").getBytes("GBK"), got);

		// 打印机断开: 写失败后回到未连接, printOrder 会重新打开设备列表
		sink.close();
		bt.PrintCharacters(order + "\r\n");
		assertEquals(0, bt.getState());
	}

	@Test
	public void withoutBluetoothTheListSaysSoAndCloses() {
		// Bluetooth is marked unsupported before the activity starts, so the activity shows its
		// toast and finishes while it is being created.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		Activity a = host.start(new Intent(host.app, BluetoothDeviceListActivity.class));
		assertEquals("您的设备不支持蓝牙", ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
	}
}
