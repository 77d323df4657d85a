/*
 * Splash screen that animates a row of six progress dots, then either logs the saved member in or
 * hands over to MainActivity. onCreate starts MyThread, which posts dot indices 0-5 to handler
 * every 200 ms while flag is true. After 2 seconds onCreate also posts to asyhandler, which runs
 * doasyntask on the main thread. With no network or no stored member, doasyntask posts code 100,
 * which clears flag to stop the dot thread and starts MainActivity, and then finishes; otherwise
 * it runs LoginAsyncTask without a dialog. The screen also labels the build according to
 * Api.debug.
 */
package com.hd.woi77.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.hd.woi77.MainApplication;
import com.hd.woi77.R;
import com.hd.woi77.api.Api;
import com.hd.woi77.api.asynctask.LoginAsyncTask;
import com.hd.woi77.common.CheckNetState;
import com.hd.woi77.common.XmlUtil;
import com.hd.woi77.dao.DbHome;
import com.hd.woi77.dao.DbLocation;
import com.hd.woi77.model.Member;
import com.hd.woi77.utils.HttpConnectionUtils;
import com.hd.woi77.utils.LogUtil;
import com.hd.woi77.utils.volley.MyStringRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.apache.http.entity.StringEntity;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class WelcomeActivity extends Activity {
	private MyThread myThread;
	/**
	 * Loop guard for MyThread; it is set true in onCreate and cleared only when handler receives
	 * code 100.
	 */
	private boolean flag;
	/**
	 * The six dot views; handler indexes this array with values 0-5, so its length must match the
	 * wrap-around used in MyThread and handler.
	 */
	private int[] progress_dot_array = { R.id.dot1, R.id.dot2, R.id.dot3,
			R.id.dot4, R.id.dot5, R.id.dot6 };
	private ImageView dotBtn1, dotBtn2, dotBtn3;
	private int position1, position2, position3;
	/**
	 * Forwarded to MainActivity as the "isregister" extra; nothing in this class assigns it, so it
	 * stays false unless set from outside.
	 */
	public boolean isregister;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.welcome);
		flag = true;
		myThread = new MyThread(handler);
		myThread.start(); // 计数线程
		// Runs on the main looper after 2000 ms, by which time MyThread has stepped the dots about
		// ten times at 200 ms each.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				asyhandler.sendMessage(new Message());
			}
		}, 2000);

		tvVersionTips = (TextView) findViewById(R.id.tvVersionTips);
		// A value of 0 shows a development label, 1 a pre-production label and 2 hides the label;
		// any other value leaves the layout's own text.
		switch (Api.debug) {
		case 0:
			tvVersionTips.setText("DEVELOPMENT");
			break;
		case 1:
			tvVersionTips.setText("PRE-PRODUCTION");
			break;
		case 2:
			tvVersionTips.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	private void doasyntask() {
		// getAPNType returning -1 means no network and 1 means wifi; any other value falls to the
		// mobile-data branch. Both connected branches need a stored member before they can log in.
		if (CheckNetState.getAPNType(this) == -1) { // 无网络
			// Code 100 makes handler open MainActivity; finish() then closes the splash so Back
			// does not return to it.
			handler.sendEmptyMessage(100);
			finish();
		} else if (CheckNetState.getAPNType(this) == 1) {// wifi
			if (MainApplication.getInstance().getMember() != null) {
				Member m = MainApplication.getInstance().getMember();
				LoginAsyncTask task = new LoginAsyncTask(this, m.getUserName(),
						m.getPassword(), "" + m.getId());
				task.executeNodialog(this);
			} else {
				handler.sendEmptyMessage(100);
				finish();
			}
		} else { // 流量登录
			if (MainApplication.getInstance().getMember() == null) {
				handler.sendEmptyMessage(100);
				finish();
			} else {
				Member m = MainApplication.getInstance().getMember();
				LoginAsyncTask task = new LoginAsyncTask(this, m.getUserName(),
						m.getPassword(), "" + m.getId());
				task.executeNodialog(this);
			}
		}
	}

	class MyThread extends Thread {
		Handler handler;
		int i;

		public MyThread(Handler handler) {
			this.handler = handler;
			i = 0;
		}

		@Override
		public void run() {
			while (flag) {
				// Wraps before sending, so values stay within 0-5 and never reach code 100, which
				// handler reserves for leaving.
				if (i == 6)
					i = 0;
				handler.sendEmptyMessage(i); // 像消息队列发送消息
				// Interruptions are ignored; the loop ends only when flag is cleared.
				try {
					sleep(200);
				} catch (Exception e) {
				}
				i++;
			}
		}
	}

	/**
	 * Every message is handled the same way regardless of its what value; messages come from the
	 * delayed runnable in onCreate, from loadMerchantListData and from DataThread.
	 */
	public Handler asyhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 在这里调用异步线程。
			doasyntask();
		}
	};
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;// 获取消息码

			// Code 100 means leave the splash; any other value is a dot index from MyThread.
			if (what == 100) {
				flag = false;
				Intent intent = new Intent(WelcomeActivity.this,
						MainActivity.class);
				Bundle bundle = new Bundle();
				bundle.putBoolean("isregister", isregister);
				intent.putExtras(bundle);
				startActivity(intent);
				overridePendingTransition(R.anim.scale, R.anim.alpha);

			} else {

				// Highlights the dot at what together with one neighbour on each side, wrapping
				// around: what=0 gives 5,0,1 and what=5 gives 4,5,0.
				position1 = what - 1;
				position2 = what;
				position3 = what + 1;
				if (position1 == -1)
					position1 = 5;
				if (position3 == 6)
					position3 = 0;

				dotBtn1 = (ImageView) findViewById(progress_dot_array[position1]);
				dotBtn2 = (ImageView) findViewById(progress_dot_array[position2]);
				dotBtn3 = (ImageView) findViewById(progress_dot_array[position3]);

				dotBtn1.setImageResource(R.drawable.welcome_initdot1);
				dotBtn2.setImageResource(R.drawable.welcome_initdot2);
				dotBtn3.setImageResource(R.drawable.welcome_initdot3);
			}// 处理Handler收到的消息。

		}
	};

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Posts to asyhandler first, which starts the login check. It then queues a Volley request for
	 * merchant data using the coordinates from DbLocation, and stores the raw response through
	 * DbHome only when the XML body's success element reads "0".
	 */
	private void loadMerchantListData() {
		asyhandler.sendMessage(new Message()); // 在这里调用异步线程。
		RequestQueue mQueue = Volley.newRequestQueue(this);
		HashMap<String, String> hm = new HashMap<String, String>();
		DbLocation dbLoc = new DbLocation(getApplicationContext());
		hm.put("longitude", dbLoc.getLongitude());
		hm.put("latitude", dbLoc.getLatitude());
		String body = XmlUtil.getInstance().noDESpackagingXML(
				"GetMerchantInfoQuery", hm);
		MyStringRequest request = new MyStringRequest(Api.WEB_DATA, body,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String result) {
						LogUtil.d("Get Merchant Data : " + result);
						// An empty or null result, or one that fails to parse, leaves DbHome
						// unchanged; parse errors are only printed.
						if (result != null && !result.equals("")) {
							DbHome dbHome = new DbHome(getApplicationContext());
							Document doc;
							try {
								doc = DocumentHelper.parseText(result);
								Element root = doc.getRootElement();
								Element body = root.element("body");
								Element elem2 = body.element("success");
								if (elem2 != null) {
									String text = elem2.getText();
									if (text != null && "0".equals(text)) {
										dbHome.updateMerchantList(result);
									}
								}
							} catch (DocumentException e) {
								e.printStackTrace();
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						LogUtil.d("Get Merchant Data Error : "
								+ error.getMessage());
					}
				});
		request.setTag("AdvertisementQuery");
		mQueue.add(request);
	}

	public TextView tvVersionTips;

	/**
	 * Background variant of the merchant fetch. It waits 2 s and posts to asyhandler. If a network
	 * is available, it then posts the request with coordinates from the "nochange" preferences and
	 * writes the response to woi66 under getFilesDir() when success reads "0".
	 */
	class DataThread extends Thread {

		@Override
		public void run() {
			try {
				sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			asyhandler.sendMessage(new Message()); // 在这里调用异步线程。
			if (CheckNetState.getAPNType(WelcomeActivity.this) != -1) {
				String filepath = getFilesDir() + "//woi66";
				File file = new File(filepath);
				try {
					HashMap<String, String> hm = new HashMap<String, String>();
					hm.put("longitude",
							getSharedPreferences("nochange", MODE_PRIVATE)
									.getString("mlongitude", ""));
					hm.put("latitude",
							getSharedPreferences("nochange", MODE_PRIVATE)
									.getString("mlatitude", ""));
					String xml = XmlUtil.getInstance().noDESpackagingXML(
							"GetMerchantInfoQuery", hm);
					String sdata = HttpConnectionUtils.getInstance().post(
							Api.WEB_DATA, new StringEntity(xml), "utf-8");
					LogUtil.d("商家信息：" + sdata);
					if (sdata != null && !sdata.equals("")) {
						Document doc;
						doc = DocumentHelper.parseText(sdata);
						Element root = doc.getRootElement();
						Element body = root.element("body");
						Element elem2 = body.element("success");
						if (elem2 != null) {
							String text = elem2.getText();
							if (text != null && "0".equals(text)) {
								if (!file.exists()) {
									file.delete();
								}
								file.createNewFile();
								// getBytes uses the platform default charset, while the request
								// itself was posted as utf-8.
								byte[] data = sdata.getBytes();
								FileOutputStream os = new FileOutputStream(file);
								os.write(data);
								os.flush();
								os.close();
							}
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				} catch (DocumentException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
