/*
 * Sends a pay-password change in the background and reports the outcome with a toast. The request
 * carries custId, the login password, the identity card number and the old and new pay passwords
 * exactly as given, with no hashing. It goes to Api.CHANGEPASSWORD under the
 * CustomerChangePassword operation. doInBackground fills datas, and onPostExecute turns its
 * success flag into one of three toasts.
 */
package com.hd.woi77.api.asynctask;

import android.content.Context;
import android.widget.Toast;

import com.hd.woi77.api.Api;
import com.hd.woi77.common.XmlUtil;
import com.hd.woi77.utils.HttpConnectionUtils;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class CustomerChangePayPasswordAsyncTask extends MyAsynTask<String, Integer, String> {

	private Context context;
	private HttpURLConnection conn;
	private String result = null;
	private String oldPayPassword ; // 原密码
	private String newPayPassword ; // 新密码
	private String custId ;
	private String password ;
	private String identityCardNo ;

	/**
	 * Empty by default, so a failed post leaves success null and the generic failure toast
	 * appears.
	 */
	private Map<String, String> datas = new HashMap<String, String>();
	
	public CustomerChangePayPasswordAsyncTask(Context context,String custId, String password, String identityCardNo,String oldPayPassword, String newPayPassword) {
		this.context = context;
		this.custId = custId;
		this.newPayPassword = newPayPassword;
		this.oldPayPassword = oldPayPassword;
		this.identityCardNo = identityCardNo;
		this.password = password;
	}

	@Override
	protected String doInBackground(String... params) {
		HashMap<String, String> hm = new HashMap<String, String>();
		hm.put("custId", this.custId);
		hm.put("oldPayPassword", this.oldPayPassword);
		hm.put("identityCardNo", this.identityCardNo);
		hm.put("newPayPassword", this.newPayPassword);
		hm.put("password", this.password);
		String s = XmlUtil.getInstance().packagingXML("CustomerChangePassword", hm);
		try {
			String ss = HttpConnectionUtils.getInstance().post(Api.CHANGEPASSWORD, new StringEntity(s), "GBK");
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
		// Only a toast is shown here; the superclass's onPostExecute is not invoked.
		if ("0".equals(datas.get("success"))) {
			Toast.makeText(context, "修改成功", Toast.LENGTH_SHORT).show();
		}else if ("1".equals(datas.get("success"))) {
			Toast.makeText(context, datas.get("msg"), Toast.LENGTH_SHORT).show();
		}else{
			Toast.makeText(context, "连接失败", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Returns the text of the named element under the root's body element. A missing element
	 * throws NullPointerException, and unparsable text throws DocumentException.
	 */
	public String getcustid(String xpath, String xml) throws Exception {
		Document doc = DocumentHelper.parseText(xml);

		Element elem1 = doc.getRootElement().element("body");

		Element elem2 = elem1.element(xpath);

		return elem2.getText();
	}

}
