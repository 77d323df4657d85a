/*
 * Logs the customer out on the server and, on success, sends the app back to the login flow.
 * doInBackground posts custId and password under CustomerLogout to Api.LOGOUT and stores the
 * parsed body. onPostExecute acts on its success flag through the hosting fragment's activity.
 */
package com.hd.woi77.api.asynctask;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.hd.woi77.MainApplication;
import com.hd.woi77.R;
import com.hd.woi77.api.Api;
import com.hd.woi77.common.XmlUtil;
import com.hd.woi77.im.service.IMChatService;
import com.hd.woi77.ui.IdLoginActivity;
import com.hd.woi77.ui.MainActivity;
import com.hd.woi77.utils.HttpConnectionUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class CustomerLogoutAsyncTask extends MyAsynTask<String, Integer, String> {

	private Fragment context;
	/**
	 * Empty until a response is parsed, so a failed request reaches the generic failure toast.
	 */
	private Map<String, String> datas = new HashMap<String, String>();
	private String custId;
	private String password;
	public CustomerLogoutAsyncTask(Fragment context,String custId, String password) { 
		this.context = context;
		this.custId = custId;
		this.password = password;
	} 

	@Override
	protected String doInBackground(String... params) {
		HashMap<String, String> hm = new HashMap<String, String>();
		hm.put("password", password);
		hm.put("custId", custId);
		String s = XmlUtil.getInstance().packagingXML("CustomerLogout", hm);
		try {
			String ss = HttpConnectionUtils.getInstance().post(Api.LOGOUT, new StringEntity(s), "GBK");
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
			// The cached member is cleared first, so screens opened afterwards see no signed-in
			// user.
			MainApplication.getInstance().setMember(null);
			context.startActivity(new Intent(context.getActivity(),IdLoginActivity.class));
			context.getActivity().overridePendingTransition(R.anim.anim_activity_bottom_open_enter,R.anim.anim_activity_bottom_open_exit);
			((MainActivity) context.getActivity()).mTabHost.setCurrentTab(0);
			// The IM chat service is stopped along with the session, since no member remains
			// signed in.
			context.getActivity().stopService(new Intent(context.getActivity(),IMChatService.class));
		}else if ("1".equals(datas.get("success"))) {
			Toast.makeText(context.getActivity(), datas.get("msg"), Toast.LENGTH_SHORT).show();
		}else {
			Toast.makeText(context.getActivity(), "连接失败", Toast.LENGTH_SHORT).show();
		}
		super.onPostExecute(result);
	} 

	/**
	 * Returns the text of the named child of the root's body element. A missing element causes a
	 * NullPointerException.
	 */
	public String getcustid(String xpath, String xml) throws Exception {
		Document doc = DocumentHelper.parseText(xml);
 
		Element elem1 = doc.getRootElement().element("body");

		Element elem2 = elem1.element(xpath);

		return elem2.getText();
	}
}
