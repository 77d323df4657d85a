/*
 * Logs in with a third-party token and, when the server does not know the token, hands off to
 * third-party registration. doInBackground posts a ThirdPartyLogin request and keeps the parsed
 * reply in datas, and onPostExecute branches on its success code. On success, LoginSuccess fills
 * the application's Member, pushes the stored location, broadcasts a refresh and finishes the
 * activity. It then opens the database and logs into the chat server on another background task.
 * The context must be an Activity, because several paths cast it in order to call finish.
 */
package com.hd.woi77.api.asynctask;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import com.hd.woi77.MainApplication;
import com.hd.woi77.api.Api;
import com.hd.woi77.common.XmlUtil;
import com.hd.woi77.dao.DbConfig;
import com.hd.woi77.im.XmppManager;
import com.hd.woi77.model.Member;
import com.hd.woi77.ui.RegisteredThirdActivity;
import com.hd.woi77.utils.AsynctaskUtils;
import com.hd.woi77.utils.HttpConnectionUtils;
import com.hd.woi77.utils.LogUtil;
import com.hd.woi77.utils.MD5;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.dom4j.DocumentException;

public class ThirdPartyLoginAsynctask extends MyAsynTask<String, String, String> {
	private Context context;
	private MD5 m = new MD5();
	private EditText et_password;
	private EditText dialoget;
	public Map<String, String> datas = new HashMap<String, String>();
	private String custId;
	private String token;
	private String nickname;
	private String icon;
	private String username;
	/**
	 * The username, icon and nickname may be empty. ThirdPartyRegistrationAsynctask passes "" for
	 * all three and relies on LoginSuccess to fill the username from the reply.
	 */
	public ThirdPartyLoginAsynctask(Context context,String token,String username,String icon,String nickname) {
		this.context = context;
		this.token = token;
		this.nickname = nickname;
		this.icon = icon;
		this.username = username;
	}

	@Override
	protected String doInBackground(String... arg0) {
		HashMap<String, String> hm = new HashMap<String, String>();
		hm.put("token", token);
		String s = XmlUtil.getInstance().packagingXML("ThirdPartyLogin", hm);
		try {
			String ss = HttpConnectionUtils.getInstance().post(
					Api.LOGIN_THIRD, new StringEntity(s), "GBK");
			datas = XmlUtil.getInstance().getBody(ss);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DocumentException e) {
			e.printStackTrace();
		}
		super.doInBackground(arg0);
		return "";
	}

	@Override
	protected void onPostExecute(String result) {
		// Status "0" means logged in, "1" means refused with a msg, and anything else, including a
		// missing key after a failed request, means a connection failure.
		if ("0".equals(datas.get("success"))) {
			// 成功
			LoginSuccess();
		} else if ("1".equals(datas.get("success"))) {
			// 失败
			if("查无此人".equals(datas.get("msg"))){
				LogUtil.v("查无此人——————————注册");
				et_password = new EditText(context);
				et_password.setHint("密码");
				dialoget = new EditText(context);
				dialoget.setHint("手机号");
				
				// Only the nickname, icon and token are forwarded to the registration screen, and
				// this activity closes.
				Intent intent = new Intent(context,RegisteredThirdActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("nickname", nickname);
				bundle.putString("icon", icon);
				bundle.putString("token", token);
				intent.putExtras(bundle);
				context.startActivity(intent);
				((Activity)context).finish();
			}else{
				Toast.makeText(context, datas.get("msg"), Toast.LENGTH_SHORT)
				.show();
				// On any other refusal the cached member is dropped and the location broadcast is
				// still sent.
				MainApplication.getInstance().setMember(null);
				Intent intent = new Intent();
				intent.setAction("com.hd.woi66.broadcast.webviewlocation");
				context.sendBroadcast(intent);
			}
		} else {
			Toast.makeText(context, "连接失败", Toast.LENGTH_SHORT).show();
		}
		super.onPostExecute(result);
	}

	/**
	 * Reuses the member already held by the application, or creates one. The username falls back
	 * to the reply's "userName", and the server's "value" becomes the stored password. custId must
	 * be numeric, or Long.parseLong throws NumberFormatException.
	 */
	private void LoginSuccess() {
		Toast.makeText(context, "登录成功!", Toast.LENGTH_SHORT).show();
		Member m = MainApplication.getInstance().getMember();
		if (m == null) {
			m = new Member();
		}
		if (username == null || username.equals("")) {
			username = datas.get("userName");
		}
		m.setUserName(username);
		m.setPassword(datas.get("value"));
		m.setId(Long.parseLong(datas.get("custId")));
		MainApplication.getInstance().setMember(m);
		MainApplication.getInstance().setMember(m);
		// 更新位置
		String latitude = context.getSharedPreferences("nochange",
				Activity.MODE_PRIVATE).getString("mlatitude", "");
		String longitude = context.getSharedPreferences("nochange",
				Activity.MODE_PRIVATE).getString("mlongitude", "");
		new CustomerChangeLocationAsyncTask(context,
				datas.get("custId"), latitude, longitude)
				.executeNodialog(context);
		Intent intent = new Intent();
		intent.setAction("com.hd.woi66.broadcast.webviewlocation");
		context.sendBroadcast(intent);

		((Activity) context).finish();

		// This runs after the activity is finished, so the database wake-up and chat login happen
		// off the UI thread. Any exception from either step is printed and does not undo the
		// login.
		AsynctaskUtils.executeAsyncTask(new AsyncTask<Object, Object,Object>(){
			@Override
			protected Object doInBackground(Object... arg0) {
				try {
					// 唤醒数据库
					new DbConfig(context).openAPP();
					// 登入聊天服务器
					XmppManager.getInstance().login(username,
							datas.get("value"),
							MainApplication.getInstance().getApplicationContext());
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
