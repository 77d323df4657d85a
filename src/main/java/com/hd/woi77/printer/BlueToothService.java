/*
 * Drives a Bluetooth serial printer through the default adapter. The constructor registers a
 * receiver for found devices, so ScanDevice results reach OnReceiveDataHandleEvent.
 * ConnectToDevice opens the RFCOMM socket on a worker thread and stores the socket, stream and
 * mState under the object's lock. Connection events go through a main-looper Handler to
 * OnBlueToothConnectionListener, while PrintCharacters writes on the caller's thread and needs a
 * completed connection.
 */
package com.hd.woi77.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.hd.woi77.utils.LogUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

/**
 * 蓝牙打印机服务 (SPP 串口)
 * 扫描设备、连接打印机, 按打印机的编码 (GBK) 发送文字
 */
public class BlueToothService {

	/** 串口服务 (SPP) 的 UUID */
	private static final UUID SPP_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");

	// 连接状态 (getState)
	private static final int STATE_NONE = 0;
	private static final int STATE_CONNECTING = 2;
	private static final int STATE_CONNECTED = 3;

	// 交给主线程的连接事件
	private static final int MSG_CONNECTING = 1;
	private static final int MSG_CONNECTED = 2;
	private static final int MSG_CONNECT_FAILED = 3;
	private static final int MSG_CONNECT_LOST = 4;

	/**
	 * Null on hardware without Bluetooth; only HasDevice, IsOpen and OpenDevice check for that.
	 */
	private BluetoothAdapter mAdapter;
	/**
	 * The connect thread and DisConnected write the socket, stream and state under this object's
	 * lock.
	 */
	private BluetoothSocket mSocket;
	private OutputStream mOutStream;
	private int mState = STATE_NONE;
	private OnBlueToothConnectionListener mConnListener;
	private OnReceiveDataHandleEvent mOnReceive;

	public BlueToothService(Context context) {
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		context.registerReceiver(mReceiver, new IntentFilter(
				BluetoothDevice.ACTION_FOUND));
	}

	/** 是否有蓝牙 */
	public boolean HasDevice() {
		return mAdapter != null;
	}

	/** 蓝牙是否已打开 */
	public boolean IsOpen() {
		return mAdapter != null && mAdapter.isEnabled();
	}

	/** 打开蓝牙 */
	public void OpenDevice() {
		if (mAdapter != null) {
			// enable asks the system to turn Bluetooth on and returns before it is on, so IsOpen
			// can still be false right after this call.
			mAdapter.enable();
		}
	}

	/** 已配对的设备 */
	public Set<BluetoothDevice> GetBondedDevice() {
		return mAdapter.getBondedDevices();
	}

	/**
	 * 扫描附近的设备, 每找到一个交给 OnReceiveDataHandleEvent
	 */
	public void ScanDevice() {
		// Cancelling first restarts a discovery that is already running instead of leaving the old
		// one going.
		if (mAdapter.isDiscovering()) {
			mAdapter.cancelDiscovery();
		}
		mAdapter.startDiscovery();
	}

	/** 扫描状态: 0 正在扫描, 1 可以扫描 */
	public int GetScanState() {
		return mAdapter.isDiscovering() ? 0 : 1;
	}

	/** 连接状态: 0 未连接, 2 正在连接, 3 已连接 */
	public synchronized int getState() {
		return mState;
	}

	/**
	 * 连接打印机, 结果交给 OnBlueToothConnectionListener
	 */
	public void ConnectToDevice(String mac) {
		// getRemoteDevice rejects a malformed address with IllegalArgumentException on the calling
		// thread.
		final BluetoothDevice device = mAdapter.getRemoteDevice(mac);
		// 扫描会拖慢连接
		mAdapter.cancelDiscovery();
		synchronized (this) {
			mState = STATE_CONNECTING;
		}
		// This is queued before the worker starts, so the listener sees onConnecting before
		// onConnected or onConnectFailed.
		mHandler.sendEmptyMessage(MSG_CONNECTING);
		new Thread() {
			@Override
			public void run() {
				BluetoothSocket socket = null;
				try {
					socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
					// connect blocks until the link is up or fails, which is why it runs off the
					// caller's thread.
					socket.connect();
					OutputStream out = socket.getOutputStream();
					synchronized (BlueToothService.this) {
						mSocket = socket;
						mOutStream = out;
						mState = STATE_CONNECTED;
					}
					mHandler.sendEmptyMessage(MSG_CONNECTED);
				} catch (IOException e) {
					LogUtil.e("蓝牙连接失败：" + e.getMessage());
					// The half-open socket is closed here because mSocket was never set to it, so
					// DisConnected could not close it.
					if (socket != null) {
						try {
							socket.close();
						} catch (IOException e1) {
						}
					}
					synchronized (BlueToothService.this) {
						mState = STATE_NONE;
					}
					mHandler.sendEmptyMessage(MSG_CONNECT_FAILED);
				}
			}
		}.start();
	}

	/**
	 * 打印文字, 按 GBK 编码发送
	 */
	public void PrintCharacters(String text) {
		try {
			// GBK uses one byte per ASCII character and two per common Chinese character; for
			// example, "打印" becomes 4 bytes.
			mOutStream.write(text.getBytes("GBK"));
			mOutStream.flush();
		} catch (IOException e) {
			LogUtil.e("打印失败：" + e.getMessage());
			// A write failure counts as a lost link: the socket is dropped and onConnectLost is
			// posted.
			DisConnected();
			mHandler.sendEmptyMessage(MSG_CONNECT_LOST);
		}
	}

	/** 断开连接 */
	public synchronized void DisConnected() {
		if (mSocket != null) {
			try {
				mSocket.close();
			} catch (IOException e) {
			}
			mSocket = null;
		}
		mOutStream = null;
		mState = STATE_NONE;
	}

	public void setBlueToothConnectionListener(
			OnBlueToothConnectionListener listener) {
		mConnListener = listener;
	}

	public void setOnReceive(OnReceiveDataHandleEvent onReceive) {
		mOnReceive = onReceive;
	}

	/** 扫描到设备 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			BluetoothDevice device = intent
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// Devices found before setOnReceive is called are dropped.
			if (mOnReceive != null) {
				mOnReceive.OnReceive(device);
			}
		}
	};

	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Events posted while no listener is set are discarded, not replayed later.
			if (mConnListener == null) {
				return;
			}
			switch (msg.what) {
			case MSG_CONNECTING:
				mConnListener.onConnecting();
				break;
			case MSG_CONNECTED:
				mConnListener.onConnected();
				break;
			case MSG_CONNECT_FAILED:
				mConnListener.onConnectFailed();
				break;
			case MSG_CONNECT_LOST:
				mConnListener.onConnectLost();
				break;
			}
		}
	};

	/** 连接事件, 在主线程回调 */
	public interface OnBlueToothConnectionListener {
		public void onConnecting();

		public void onConnected();

		public void onConnectSuccess();

		public void onConnectLost();

		public void onConnectFailed();
	}

	/** 扫描到一个设备 */
	public interface OnReceiveDataHandleEvent {
		public void OnReceive(BluetoothDevice device);
	}
}
