/*
 * Creates an account bound to a third-party token, then logs in with that token. The constructor
 * hashes the chosen password to a hex MD5 string. doInBackground sends the nickname, token, icon
 * path, the hash as both password and pay password, the phone and the install channel in a
 * ThirdPartyRegistration request. onPostExecute reports the outcome and, on success, starts
 * ThirdPartyLoginAsynctask.
 */
package com.hd.woi77.api.asynctask;

import android.content.Context;
import android.widget.Toast;

import com.hd.woi77.api.Api;
import com.hd.woi77.common.XmlUtil;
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
 * @ClassName: ThirdPartyRegistrationAsynctask
 *
 */
public class ThirdPartyRegistrationAsynctask extends MyAsynTask<String, String, String> {
	private String nickName = "";
	private String token = "";
	private String iconPath = "";
	private String password = "";
	private String phone = "";
	private MD5 m = new MD5();
	private Context context;
	/**
	 * Parsed reply body. It stays empty if the request threw, which onPostExecute reports as a
	 * connection failure.
	 */
	public Map<String, String> datas = new HashMap<String, String>();

	public ThirdPartyRegistrationAsynctask(Context context,String nickName,String iconPath,String password,String token,String phone) {
		this.nickName = nickName;
		this.context = context;
		this.password = EncryptUtil.byte2HexStr(m.getMD5ofBytes(password
				.getBytes()));
		this.iconPath = iconPath;
		this.token = token;
		this.phone = phone;
	}

	@Override
	protected String doInBackground(String... arg0) {
		HashMap<String, String> hm = new HashMap<String, String>();
		hm.put("nickName", nickName);
		hm.put("token", token);
		hm.put("iconPath", iconPath);
		hm.put("password", password);
		// One password serves as both the login and the pay password.
		hm.put("payPassword", password);
		hm.put("phone", phone);
		hm.put("channel", CommonUtils.getChannelMetaValue(context));
		String s = XmlUtil.getInstance().packagingXML("ThirdPartyRegistration", hm);
		try {
			String ss = HttpConnectionUtils.getInstance().post(
					Api.REGISTER_THIRD, new StringEntity(s), "GBK");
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
				// Empty username, icon and nickname make the login task take the username from the
				// server's reply. The token alone identifies the new account.
				new ThirdPartyLoginAsynctask(context,token,"","","")
				.execute(context);
			} else if ("1".equals(datas.get("success"))) {
				Toast.makeText(context, datas.get("msg"), Toast.LENGTH_SHORT)
						.show();
			} else {
				Toast.makeText(context, "连接失败", Toast.LENGTH_SHORT).show();
			}
		super.onPostExecute(result);
	}

}
