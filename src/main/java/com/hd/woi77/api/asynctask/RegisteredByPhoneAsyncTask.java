/*
 * Registers an account from only a phone number and password, for WelcomeActivity. The constructor
 * hashes the password to a hex MD5 string. doInBackground sends that hash as both the login and
 * pay password in a CustomerRegisterByPhoneNo request. On success onPostExecute logs in and sets
 * the activity's isregister flag. Otherwise it finishes the activity and posts message 100 to the
 * activity's handler.
 */
package com.hd.woi77.api.asynctask;

import android.widget.Toast;

import com.hd.woi77.api.Api;
import com.hd.woi77.common.XmlUtil;
import com.hd.woi77.ui.WelcomeActivity;
import com.hd.woi77.utils.CommonUtils;
import com.hd.woi77.utils.EncryptUtil;
import com.hd.woi77.utils.HttpConnectionUtils;
import com.hd.woi77.utils.MD5;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.dom4j.DocumentException;

/**
 * 注册异步请求
 * 
 * @ClassName: RegisteredByPhoneAsyncTask
 *
 */
public class RegisteredByPhoneAsyncTask extends MyAsynTask<String, Integer, String> {
	private String phoneNo = "";
	private String password = "";
	private MD5 m = new MD5();
	private WelcomeActivity context;
	/**
	 * Starts empty, so a request that threw reaches onPostExecute with no "success" key and takes
	 * the failure branch.
	 */
	public Map<String, String> datas = new HashMap<String, String>();

	public RegisteredByPhoneAsyncTask(String phoneNo,String password,
			WelcomeActivity context) {
		this.password = EncryptUtil.byte2HexStr(m.getMD5ofBytes(password
				.getBytes()));
		this.phoneNo = phoneNo;
		this.context = context;
	}

	@Override
	protected String doInBackground(String... arg0) {
		HashMap<String, String> hm = new HashMap<String, String>();
		hm.put("password", password);
		// The same hash serves as the pay password, since this flow asks for only one password.
		hm.put("payPassword", password);
		hm.put("phoneNo", phoneNo);
		hm.put("sex", "男");
		hm.put("channel", CommonUtils.getChannelMetaValue(context));
		String s = XmlUtil.getInstance().packagingXML("CustomerRegisterByPhoneNo", hm);
		try {
			String ss = HttpConnectionUtils.getInstance().post(
					Api.REGISTER_BY_PHONENO, new StringEntity(s), "GBK");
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
			if ("0".equals(datas.get("success"))) {
				Toast.makeText(context, "注册成功", Toast.LENGTH_SHORT).show();
				// This reply's id is read from "userId" and passed to LoginAsyncTask together with
				// the hashed password.
				String userId = datas.get("userId");
				String userName = datas.get("username");
				new LoginAsyncTask(context, userName, password,
						userId).execute(context);
				context.isregister=true;
			} else {
				// Status "1" is a server refusal and shows no toast. Only a missing or unknown
				// status shows the connection failure. Both paths close the activity and notify
				// its handler.
				if (!"1".equals(datas.get("success"))) {
					Toast.makeText(context, "连接失败", Toast.LENGTH_SHORT).show();
				}
				context.finish();
				context.handler.sendEmptyMessage(100);
			}
		super.onPostExecute(result);
	}

 
}
