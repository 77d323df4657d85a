/*
 * Sends the customer's latitude and longitude to Api.CHANGELOCATION in the background and reports
 * the outcome on the UI thread. doInBackground builds the request with packagingXML and keeps the
 * parsed body in datas, which onPostExecute then reads.
 */
package com.hd.woi77.api.asynctask;

import android.content.Context;
import android.widget.Toast;

import com.hd.woi77.api.Api;
import com.hd.woi77.common.XmlUtil;
import com.hd.woi77.utils.HttpConnectionUtils;
import com.hd.woi77.utils.LogUtil;
import com.hd.woi77.utils.MD5;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class CustomerChangeLocationAsyncTask extends MyAsynTask<String, String, String> {

	private Context context;
	private MD5 md5 = new MD5();
	/**
	 * Stays null if posting or parsing throws; onPostExecute checks for that.
	 */
	private Map<String, String> datas;
	private String custId;
	private String latitude;
	private String longitude;
	
	public CustomerChangeLocationAsyncTask( Context context,String custId,String latitude, String longitude) {
		this.context = context;
		this.custId = custId;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	protected String doInBackground(String... params) {
		HashMap<String, String> hm = new HashMap<String, String>();
		hm.put("latitude", this.latitude);
		hm.put("longitude", this.longitude);
		hm.put("custId", this.custId);
		String s = XmlUtil.getInstance().packagingXML("CustomerChangeLocation", hm);
		try {
			String ss = HttpConnectionUtils.getInstance().post(Api.CHANGELOCATION, new StringEntity(s), "GBK");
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
		// With no parsed data, nothing is shown and super.onPostExecute is not called.
		if (datas != null && datas.size() != 0) {
			// "0" only writes a log entry, "1" shows the server's msg text, and any other value
			// shows a generic failure toast.
			if ("0".equals(datas.get("success"))) {
				LogUtil.v("修改成功");
			}else if ("1".equals(datas.get("success"))) {
				Toast.makeText(context, datas.get("msg"), Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(context, "连接失败", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Parses xml, takes the root's body child and returns the text of that child's element named
	 * by xpath. A missing body or named element gives a NullPointerException, and malformed XML
	 * gives a DocumentException.
	 */
	public String getcustid(String xpath, String xml) throws Exception {
		Document doc = DocumentHelper.parseText(xml);

		Element elem1 = doc.getRootElement().element("body");

		Element elem2 = elem1.element(xpath);

		return elem2.getText();
	}
}
