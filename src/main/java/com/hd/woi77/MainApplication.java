/*
 * Process-wide application object that, at startup, loads the stored member, initialises the Baidu
 * map manager, starts the IM service when a network is available, starts the map location service
 * from a background thread and launches the merchant list task. It also holds state shared across
 * the app: the current member, the XMPP manager, the Bluetooth service and one Volley request
 * queue, the last two created lazily on first request. Member changes go through two setters: both
 * save to or delete from DbMember, but only setMember also sends the member and money change
 * broadcasts. getMember discards an invalid member through the silent setter.
 */
package com.hd.woi77;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;
import com.hd.woi77.api.Api;
import com.hd.woi77.api.asynctask.MerchantListAsyncTastk;
import com.hd.woi77.dao.DbMember;
import com.hd.woi77.im.XmppManager;
import com.hd.woi77.im.service.IMChatService;
import com.hd.woi77.model.Member;
import com.hd.woi77.printer.BlueToothService;
import com.hd.woi77.receiver.UnCeHandler;
import com.hd.woi77.service.BaiduMapService;
import com.hd.woi77.utils.NetCheck;

public class MainApplication extends Application {

	/**
	 * Assigned in onCreate so that getInstance, used by MyGeneralListener and initEngineManager,
	 * returns the running application.
	 */
	private static MainApplication mInstance = null;

	private Member member;

	private XmppManager mConnManager;

	private BlueToothService mBlueToothService;

	private RequestQueue mRequestQueue;

	public boolean m_bKeyRight = true;
	public BMapManager mBMapManager = null;

	public static MainApplication getInstance() {
		if (mInstance == null) {
			mInstance = new MainApplication();
		}
		return mInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		new UnCeHandler(this);
		// Must be set before initEngineManager runs, since its failure toast and the listener
		// callbacks reach the context through getInstance().
		mInstance = this;
		
		// 取得用户的信息
		member = new DbMember(getApplicationContext()).getMember();

		// 初始化百度组件
		initEngineManager(this);
		// Checked once at launch; if there is no network then, the IM service is not started from
		// here.
		if (NetCheck.isNetworkAvailable(getApplicationContext())) {
			// 启动IM服务
			Intent im = new Intent(getApplicationContext(), IMChatService.class);
			startService(im);
		}

		//启动百度地图定位service;
		new Thread(new Runnable() {			
			@Override
			public void run() {
				Intent intent = new Intent(getApplicationContext(),BaiduMapService.class);
				startService(intent);				
			}
		}).start();
		
		new MerchantListAsyncTastk(this);
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	// / 用户相关 ------------------------------------------------

	public Member getMember() {
		// Example: a stored member with id 0 or user name "" is cleared through
		// setMemberNoCallback(null), which also deletes the stored record, so null is returned and
		// no broadcast is sent.
		if (member != null) {
			if (member.getUserName() == null || member.getId() == null
					|| member.getId() == 0
					|| member.getUserName().equals("")) {
				setMemberNoCallback(null);
			}
		}
		return member;
	}

	public XmppManager getXmppManager() {
		return mConnManager;
	}

	public void setXmppManager(XmppManager conn) {
		mConnManager = conn;
	}

	public BlueToothService getBlueToothService() {
		// Created on first call with the application as context and reused afterwards.
		if (mBlueToothService == null) {
			mBlueToothService = new BlueToothService(this);
		}
		return mBlueToothService;
	}

	/** 全应用共用一个请求队列 (每个队列有自己的工作线程) */
	public RequestQueue getRequestQueue() {
		// Built on first call; every later caller gets the same queue.
		if (mRequestQueue == null) {
			mRequestQueue = Volley.newRequestQueue(this);
		}
		return mRequestQueue;
	}

	public interface OnMemberChangeListener {
		public void onMemberChange(Member member);
	}

	/**
	 * Only stored and returned here; callers set and read it.
	 */
	private boolean isContactActivityOnLunching = false;
	public boolean isContactActivityOnLunching() {
		return isContactActivityOnLunching;
	}

	public void setContactActivityOnLunching(boolean lunch) {
		this.isContactActivityOnLunching = lunch;
	}

	/**
	 * A non-null member is saved, then MEMBER_CHANGE and MONEY_CHANGE broadcasts go out in that
	 * order; null deletes the stored record and sends nothing.
	 */
	public void setMember(Member member) {
		this.member = member;
		if (member != null) {
			new DbMember(getApplicationContext()).update(member);
			//发送广播通知相应的活动
			Intent intennt = new Intent();
			intennt.setAction(Api.MEMBER_CHANGE_BROADCAST);
			sendBroadcast(intennt);
			Intent i = new Intent();
			i.setAction(Api.MONEY_CHANGE_BROADCAST);
			sendBroadcast(i);
			
		} else {
			new DbMember(getApplicationContext()).delete();
		}
	}

	/**
	 * Same persistence as setMember but without broadcasts; getMember uses it to drop an invalid
	 * member quietly.
	 */
	public void setMemberNoCallback(Member member) {
		this.member = member;
		if (member != null) {
			new DbMember(getApplicationContext()).update(member);
		} else {
			new DbMember(getApplicationContext()).delete();
		}
	}

	/**
	 * The manager is created once, but init runs on every call; a false result only shows a long
	 * toast, and MyGeneralListener then receives network and permission callbacks.
	 */
	public void initEngineManager(Context context) {
		if (mBMapManager == null) {
			mBMapManager = new BMapManager(context);
		}
		if (!mBMapManager.init(new MyGeneralListener())) {
			
			Toast.makeText(MainApplication.getInstance().getApplicationContext(),
					"BMapManager  初始化错误!", Toast.LENGTH_LONG).show();
		}

	}

	// 常用事件监听，用来处理通常的网络错误，授权验证错误等
	public static class MyGeneralListener implements MKGeneralListener {

		@Override
		public void onGetNetworkState(int iError) {
			// Code 2 shows a network error toast, code 3 asks for correct search criteria, and any
			// other code is ignored.
			if (iError == 2) {
				Toast.makeText(MainApplication.getInstance().getApplicationContext(),
						"您的网络出错啦！", Toast.LENGTH_LONG).show();
			} else if (iError == 3) {
				Toast.makeText(MainApplication.getInstance().getApplicationContext(),
						"输入正确的检索条件！", Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onGetPermissionState(int iError) {
			// Any nonzero code clears m_bKeyRight, which starts as true; zero sets it back.
			if (iError != 0) {
				MainApplication.getInstance().m_bKeyRight = false;
			} else {
				MainApplication.getInstance().m_bKeyRight = true;
			}
		}
	}

}
