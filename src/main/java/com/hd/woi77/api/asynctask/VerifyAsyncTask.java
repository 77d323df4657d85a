/*
 * Asks the server to send a verification code by phone or email, and keeps the code it returns.
 * The type string is both the XML request name and the suffix of the endpoint URL. The value in
 * phoneNo is sent as "email" when type is VerifyByEmail and as "phoneNo" otherwise. Callers read
 * the returned code from the public verifyCode field after the task completes.
 */
package com.hd.woi77.api.asynctask;

import android.content.Context;
import android.widget.Toast;

import com.hd.woi77.api.Api;
import com.hd.woi77.common.XmlUtil;
import com.hd.woi77.utils.HttpConnectionUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.dom4j.DocumentException;

/**
 * 提交异步请求
 *
 *
 */
public class VerifyAsyncTask extends MyAsynTask<String, Integer, String> {
	public String phoneNo = "";
	private Context context;
	private String type;
	public boolean ischange;
	public Map<String, String> datas = new HashMap<String, String>();
	/**
	 * Holds the literal "verifyCode" until a success reply replaces it. After a success without
	 * that element it becomes null, so it is a real code only after status "0".
	 */
	public String verifyCode = "verifyCode";

	public VerifyAsyncTask(Context context, String phoneNo, String type,boolean ischange) {
		this.phoneNo = phoneNo;
		this.context = context;
		this.type = type;
		this.ischange = ischange;
	}

	@Override
	protected String doInBackground(String... arg0) {
		HashMap<String, String> hm = new HashMap<String, String>();
		if("VerifyByEmail".equals(type)){
			hm.put("email", phoneNo);
		}else{
			hm.put("phoneNo", phoneNo);
		}
		String s = XmlUtil.getInstance().packagingXML(type, hm);
		try {
			// For example, type "VerifyByEmail" posts to Api.VERIFY followed by "VerifyByEmail".
			String ss = HttpConnectionUtils.getInstance().post(
					Api.VERIFY+type, new StringEntity(s), "GBK");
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
			verifyCode = datas.get("verifyCode");
		} else if ("1".equals(datas.get("success"))) {
			// Status "1" shows the server's msg, and any other status shows a connection failure.
			// In both cases verifyCode keeps its previous value.
			Toast.makeText(context, datas.get("msg"), Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(context, "连接失败", Toast.LENGTH_SHORT).show();
		}
		super.onPostExecute(result);
	}


}
