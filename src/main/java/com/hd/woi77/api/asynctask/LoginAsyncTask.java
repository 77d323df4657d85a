/*
 * Logs a customer in by phone number, email or username, then starts the work a new session needs.
 * The constructor routes the identifier into exactly one of three request fields. doInBackground
 * posts a CustomerLogin XML request and parses the reply, and onPostExecute branches on its
 * success flag. On success, LoginSuccess stores the member, pushes the saved location and closes
 * the calling screen. It also starts a second background task that opens the app database and logs
 * into the XMPP manager with the same credentials.
 */
package com.hd.woi77.api.asynctask;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.hd.woi77.MainApplication;
import com.hd.woi77.R;
import com.hd.woi77.api.Api;
import com.hd.woi77.common.Verification;
import com.hd.woi77.common.XmlUtil;
import com.hd.woi77.dao.DbConfig;
import com.hd.woi77.model.Member;
import com.hd.woi77.ui.WelcomeActivity;
import com.hd.woi77.utils.AsynctaskUtils;
import com.hd.woi77.utils.HttpConnectionUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.dom4j.DocumentException;

public class LoginAsyncTask extends MyAsynTask<String, Integer, String> {

	private String username = "";
	private String password = "";
	private String phoneNo = "";
	private String custId = "";
	private String email = "";
	/**
	 * Starts as an empty map, so onPostExecute has a map to read even if the request threw before
	 * this was assigned.
	 */
	public Map<String, String> datas = new HashMap<String, String>();

	private Context context;

	public LoginAsyncTask(Context context, String username, String password,
			String custId) {
		this.context = context;
		// The identifier fills exactly one of phoneNo, email or username. The other two stay empty
		// strings and are still sent in the request.
		if (Verification.isMobileNO(username)) {
			this.phoneNo = username;
		} else if (Verification.isEmail(username)) {
			this.email = username;
		} else {
			this.username = username;
		}
		this.custId = custId;
		this.password = password;
	}

	@Override
	protected String doInBackground(String... params) {

		HashMap<String, String> hm = new HashMap<String, String>();
		hm.put("username", username);
		hm.put("password", password);
		hm.put("phoneNo", phoneNo);
		hm.put("email", email);
		hm.put("custId", custId);

		String s = XmlUtil.getInstance().packagingXML("CustomerLogin", hm);
		try {

			String streamData = HttpConnectionUtils.getInstance().post(
					Api.LOGIN, new StringEntity(s), "GBK");

			datas = XmlUtil.getInstance().getBody(streamData);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DocumentException e) {
			e.printStackTrace();
		}
		super.doInBackground(params);
		return "";
	}

	@Override
	protected void onPostExecute(String result) {
		// "1" is treated as wrong credentials and clears the stored member. Any other value shows
		// a connection-failure toast and leaves the member unchanged.
		if ("0".equals(datas.get("success"))) {
			LoginSuccess();
		} else if ("1".equals(datas.get("success"))) {
			Toast.makeText(context, "账号或密码错误", Toast.LENGTH_SHORT).show();
			MainApplication.getInstance().setMember(null);
		} else {
			Toast.makeText(context, "登入连接失败", Toast.LENGTH_SHORT).show();
		}
		// Runs after every outcome. The welcome screen gets message 100 and is closed, while any
		// other caller gets a broadcast. Non-welcome contexts must be Activities, because
		// LoginSuccess casts them.
		if (context instanceof WelcomeActivity) {
			((WelcomeActivity) context).handler.sendEmptyMessage(100);
			((Activity) context).finish();
		} else {
			// 发送广播...
			 Intent intent = new Intent();
			 intent.setAction("com.hd.woi66.broadcast.webviewlocation"); 
			 context.sendBroadcast(intent);
		}
		super.onPostExecute(result);
	}

	private void LoginSuccess() {

		Member m = MainApplication.getInstance().getMember();
		if (m == null) {
			m = new Member();
		}
		// After a phone or email login username is empty, so the server's userName is used both
		// for the member and for the XMPP login below.
		if (username == null || username.equals("")) {
			username = datas.get("userName");
		}
		m.setUserName(username);
		m.setPassword(password);
		// Long.parseLong throws NumberFormatException if the reply lacks a numeric custId, and it
		// does so before the member is stored.
		m.setId(Long.parseLong(datas.get("custId")));
		MainApplication.getInstance().setMember(m);

		String latitude = context.getSharedPreferences("nochange", Context.MODE_PRIVATE)
				.getString("mlatitude", "");
		String longitude = context.getSharedPreferences("nochange", Context.MODE_PRIVATE)
				.getString("mlongitude", "");

		// Sends the coordinates saved in the "nochange" preferences, or empty strings if none
		// exist, without showing a loading dialog.
		CustomerChangeLocationAsyncTask customerChangeLocationAsyncTask = new CustomerChangeLocationAsyncTask(
				context, datas.get("custId"), latitude, longitude);
		customerChangeLocationAsyncTask.executeNodialog(context);

		// 关闭Activity
		if (!(context instanceof WelcomeActivity)) {
			((Activity) context).finish();
			((Activity) context).overridePendingTransition(
					R.anim.anim_activity_bottom_close_enter,
					R.anim.anim_activity_bottom_close_exit);
		}

		// Database opening and XMPP login run off the UI thread. Any exception is only printed, so
		// a failed chat login does not undo the account login already stored.
		AsynctaskUtils.executeAsyncTask(new AsyncTask<Object, Object, Object>() {
			@Override
			protected Object doInBackground(Object... arg0) {
				try {
					new DbConfig(context).openAPP();
					MainApplication
							.getInstance()
							.getXmppManager()
							.login(username,
									password,
									MainApplication.getInstance()
											.getApplicationContext());

				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
			}
		});
	}
}
