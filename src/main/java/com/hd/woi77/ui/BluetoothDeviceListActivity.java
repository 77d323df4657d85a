/*
 * Lets the user pick a bluetooth printer and connect to it, using the app-wide BlueToothService
 * from MainApplication. init registers the connection listener, shows a toast and finishes when
 * HasDevice is false, and otherwise either asks the service to switch bluetooth on or starts a
 * scan. scanDevice lists bonded devices, runs ScanDevice on a background thread, and appends each
 * found device through the receive callback. Tapping a row cuts the address from the row text and
 * connects to it. The listener shows toasts and closes the screen once connected. onDestroy clears
 * both callbacks from the shared service.
 */
package com.hd.woi77.ui;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.hd.woi77.MainApplication;
import com.hd.woi77.R;
import com.hd.woi77.printer.BlueToothService;

import java.util.Set;

/**
 * 蓝牙打印机设备选择
 */
public class BluetoothDeviceListActivity extends BaseTitleActivity {

	private BlueToothService mBlueToothService;
	private Set<BluetoothDevice> devices;
	private ArrayAdapter<String> mNewDevicesArrayAdapter;
	private ListView mListView;
	private SwipeRefreshLayout swipeLayout;
	private Button btnScanDevice;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bt_scan_layout);
		findView();
		init();

	}

	private void findView() {
		mListView = (ListView) findViewById(R.id.lvNearby);
		swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
		btnScanDevice = (Button) findViewById(R.id.btnScanDevice);
		btnScanDevice.setOnClickListener(mClickListener);
	}

	private void init() {
		setTitle("扫描蓝牙设备");
		mNewDevicesArrayAdapter = new ArrayAdapter<String>(this,
				R.layout.bt_device_item, R.id.tvDevice);
		mListView.setAdapter(mNewDevicesArrayAdapter);
		mListView.setOnItemClickListener(mItemClickListener);
		// 设置进度条
		swipeLayout.setColorScheme(R.color.holo_gray_bright,
				R.color.holo_gray_light, R.color.holo_gray_bright,
				R.color.base_background);
		swipeLayout.setOnRefreshListener(mRefreshListener);
		// The spinner shows at once; in this class only onRefresh turns it off, when the user
		// pulls the list.
		swipeLayout.setRefreshing(true);

		mBlueToothService = MainApplication.getInstance().getBlueToothService();
		mBlueToothService.setBlueToothConnectionListener(btConnListener);
		if (!mBlueToothService.HasDevice()) {
			Toast.makeText(this, "您的设备不支持蓝牙", Toast.LENGTH_SHORT).show();
			finish();
		}
		// When bluetooth is off, OpenDevice is called and no scan starts here; a scan then waits
		// for the scan button.
		if (!mBlueToothService.IsOpen()) {
			mBlueToothService.OpenDevice();
		} else {
			scanDevice();
		}
	}

	View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnScanDevice:
				if (!mBlueToothService.IsOpen()) {
					mBlueToothService.OpenDevice();
				} else {
					scanDevice();
				}
				break;
			default:
				break;
			}
		}
	};
	/** 连接打印机事件处理 */
	BlueToothService.OnBlueToothConnectionListener btConnListener = new BlueToothService.OnBlueToothConnectionListener() {
		@Override
		public void onConnecting() {
			Toast.makeText(BluetoothDeviceListActivity.this, "正在连接请稍后",
					Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onConnected() {
			Toast.makeText(BluetoothDeviceListActivity.this, "连接成功",
					Toast.LENGTH_SHORT).show();
			// onConnected and onConnectSuccess behave the same: each shows a toast and closes the
			// picker.
			finish();
		}

		@Override
		public void onConnectSuccess() {
			Toast.makeText(BluetoothDeviceListActivity.this, "连接成功",
					Toast.LENGTH_SHORT).show();
			finish();
		}

		@Override
		public void onConnectLost() {
			Toast.makeText(BluetoothDeviceListActivity.this, "断开连接",
					Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onConnectFailed() {
			Toast.makeText(BluetoothDeviceListActivity.this, "连接失败请重试",
					Toast.LENGTH_SHORT).show();
		}
	};

	private void scanDevice() {
		// Scans only when GetScanState returns non-zero; otherwise the call does nothing.
		if (mBlueToothService.GetScanState() != 0) {
			swipeLayout.setRefreshing(true);
			mNewDevicesArrayAdapter.clear();
			devices = mBlueToothService.GetBondedDevice();
			if (devices.size() > 0) {
				for (BluetoothDevice device : devices) {
					// Each row is the name, a newline, then the address; the item click relies on
					// this layout to cut the address from the end.
					mNewDevicesArrayAdapter.add(device.getName() + "\n"
							+ device.getAddress());
				}
			}
			mListView.setAdapter(mNewDevicesArrayAdapter);
			// ScanDevice runs on its own thread. Devices it finds come back through the OnReceive
			// callback set just below.
			new Thread() {
				@Override
				public void run() {
					mBlueToothService.ScanDevice();
				}
			}.start();

			mBlueToothService
					.setOnReceive(new BlueToothService.OnReceiveDataHandleEvent() {
						@Override
						public void OnReceive(BluetoothDevice device) {
							if (device != null) {
								mNewDevicesArrayAdapter.add(device.getName()
										+ "\n" + device.getAddress());
							}
						}
					});
		}
	}

	AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos,
				long id) {
			if (!mBlueToothService.IsOpen()) {
				mBlueToothService.OpenDevice();
			} else {
				// Connects only when getState() is not 2; otherwise the tap is ignored.
				if (mBlueToothService.getState() != 2) {
					// 条目末尾17个字符为蓝牙地址
					String info = ((TextView) view.findViewById(R.id.tvDevice))
							.getText().toString();
					// A bluetooth address in text form is six two-digit hex pairs joined by five
					// colons, 6 * 2 + 5 = 17 characters, so the last 17 characters of the row are
					// the address.
					String address = info.substring(info.length() - 17);
					// Drops any current connection before connecting to the chosen address.
					mBlueToothService.DisConnected();
					mBlueToothService.ConnectToDevice(address);
				}
			}
		}
	};

	SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
		@Override
		public void onRefresh() {
			swipeLayout.setRefreshing(false);
		}
	};

	@Override
	protected void onDestroy() {
		// The service outlives this screen, so both callbacks are cleared to stop it from calling
		// back into a destroyed activity.
		mBlueToothService.setBlueToothConnectionListener(null);
		mBlueToothService.setOnReceive(null);
		super.onDestroy();
	}
}
