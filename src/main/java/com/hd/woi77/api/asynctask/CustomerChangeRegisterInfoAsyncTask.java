/*
 * Updates the customer's registration details on the server and, on success, the IM nickname and
 * any listeners. doInBackground posts every field under CustomerChangeRegisterInfo to
 * Api.CHANGEINFO. Still off the UI thread, it then calls XmppManager.changeNickName when success
 * is "0". onPostExecute broadcasts a member-change action on success and shows a toast with the
 * result.
 */
package com.hd.woi77.api.asynctask;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.hd.woi77.api.Api;
import com.hd.woi77.common.XmlUtil;
import com.hd.woi77.im.XmppManager;
import com.hd.woi77.utils.HttpConnectionUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.dom4j.DocumentException;

public class CustomerChangeRegisterInfoAsyncTask extends MyAsynTask<String, Integer, String> {

	private Context context;
	private Map<String, String> datas = new HashMap<String, String>();
	private String custId;
	private String password;
	private String nickname;
	private String phoneNo;
	private String email;
	private String identityCardNo;
	private String referrerId;
	private String sex;
	
	/**
	 * Values are sent as given; CustomerQueryAsyncTask passes empty strings for the fields it does
	 * not change.
	 */
	public CustomerChangeRegisterInfoAsyncTask(Context context,String custId, String password, String nickname,String phoneNo, String email, String identityCardNo,String referrerId,String sex) {
		this.context = context;
		this.custId=custId;
		this.password=password;
		this.nickname=nickname;
		this.phoneNo=phoneNo;
		this.email=email;
		this.identityCardNo=identityCardNo;
		this.referrerId=referrerId;
		this.sex=sex;
	}

	@Override
	protected String doInBackground(String... params) {
		HashMap<String, String> hm = new HashMap<String, String>();
		hm.put("custId", this.custId);
		hm.put("password", this.password);
		hm.put("nickname", this.nickname);
		hm.put("phoneNo", this.phoneNo);
		hm.put("email", this.email);
		hm.put("identityCardNo", this.identityCardNo);
		hm.put("referrerId", this.referrerId);
		hm.put("sex", this.sex);
		hm.put("custId", this.custId);
		
		
		String s = XmlUtil.getInstance().packagingXML("CustomerChangeRegisterInfo", hm);
		try {
			String ss = HttpConnectionUtils.getInstance().post(Api.CHANGEINFO, new StringEntity(s), "GBK");
			datas = XmlUtil.getInstance().getBody(ss);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DocumentException e) {
			e.printStackTrace();
		}
		// This runs here rather than in onPostExecute, so the nickname change happens on the
		// background thread. If posting failed, datas is still the empty map and this step is
		// skipped.
		if ("0".equals(datas.get("success"))) {
			XmppManager.getInstance().changeNickName(nickname);
		}
		super.doInBackground(params);
		return "";
	}

	@Override
	protected void onPostExecute(String result) {
		if ("0".equals(datas.get("success"))) {
			Intent intent = new Intent();
			// Broadcast only on success, before the toast, so receivers of this action can reload
			// member data.
			intent.setAction("com.hd.woi66.broadcast.memberchange");
			context.sendBroadcast(intent);
			Toast.makeText(context, "修改成功", Toast.LENGTH_SHORT).show();
		}else if ("1".equals(datas.get("success"))) { 
			Toast.makeText(context, datas.get("msg"), Toast.LENGTH_SHORT).show();
		}else {
			Toast.makeText(context, "连接失败", Toast.LENGTH_SHORT).show();
		}
		super.onPostExecute(result);
	}


}
