/*
 * Changes the login password on the server and updates the cached Member on success. The
 * constructor hashes both passwords to hex MD5 strings, so only the hashes go into the
 * CustomerChangePassword request. doInBackground posts the request and fills datas, and
 * onPostExecute reports the result with a toast and, on success, a broadcast.
 */
package com.hd.woi77.api.asynctask;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.hd.woi77.MainApplication;
import com.hd.woi77.api.Api;
import com.hd.woi77.common.XmlUtil;
import com.hd.woi77.model.Member;
import com.hd.woi77.utils.EncryptUtil;
import com.hd.woi77.utils.HttpConnectionUtils;
import com.hd.woi77.utils.MD5;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class CustomerChangePasswordAsyncTask extends MyAsynTask<String, String, String> {

	private Context context;
	private MD5 md5 = new MD5();
	private String oldPassword ; // 原密码
	private String newPassword ; // 新密码
	private String custId ;
	private String savepassword ; // 保存新密码
	
	/**
	 * Starts as an empty map so onPostExecute can read it without a null check. If the request
	 * fails, success is null and the failure toast is shown.
	 */
	private Map<String, String> datas = new HashMap<String, String>();
	
	public CustomerChangePasswordAsyncTask(Context context,String custId, String oldPassword, String newPassword) {
		this.context = context;
		this.custId = custId;
		this.savepassword = newPassword;

		// Takes the MD5 of getBytes() and converts it to hex text. getBytes() without a charset
		// uses the device's default encoding, so the hash depends on that default.
		this.newPassword = EncryptUtil.byte2HexStr(md5.getMD5ofBytes(newPassword
				.getBytes()));
		this.oldPassword = EncryptUtil.byte2HexStr(md5.getMD5ofBytes(oldPassword
				.getBytes())); 
	}

	@Override
	protected String doInBackground(String... params) {
		HashMap<String, String> hm = new HashMap<String, String>();
		hm.put("oldPassword", oldPassword);
		hm.put("newPassword", newPassword);
		hm.put("custId", this.custId);
		String s = XmlUtil.getInstance().packagingXML(
				"CustomerChangePassword", hm);
		try {
			String ss = HttpConnectionUtils.getInstance().post(
					Api.CHANGEPASSWORD, new StringEntity(s), "GBK");
			datas = XmlUtil.getInstance().getBody(ss);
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
		if ("0".equals(datas.get("success"))) {
			// getMember must not return null here, or setPassword throws NullPointerException.
			Member m = MainApplication.getInstance().getMember();
			// The cached member keeps the hashed new password, matching the value that was sent.
			m.setPassword(newPassword);
			MainApplication.getInstance().setMember(m);
			Toast.makeText(context, "修改成功", Toast.LENGTH_SHORT).show();
			
			Intent intent = new Intent();
			// Sent only on success, after the member is stored, so receivers of this action see
			// the updated credentials.
			intent.setAction("com.hd.woi66.broadcast.webviewlocation");
			context.sendBroadcast(intent);
		}else if ("1".equals(datas.get("success"))) {
			Toast.makeText(context, datas.get("msg"), Toast.LENGTH_SHORT).show();
		}else{
			Toast.makeText(context, "连接失败", Toast.LENGTH_SHORT).show();
		}
		super.onPostExecute(result);
	}

	public String getcustid(String xpath, String xml) throws Exception {
		Document doc = DocumentHelper.parseText(xml);

		Element elem1 = doc.getRootElement().element("body");

		Element elem2 = elem1.element(xpath);

		return elem2.getText();
	}

}
