/*
 * Resets the password for a phone number and, on success, returns the user to MainActivity. The
 * constructor MD5-hashes the new password and hex-encodes it, so only the hash is kept and sent.
 * doInBackground posts a PasswordReset XML request and parses the reply into a map, and
 * onPostExecute shows the outcome.
 */
package com.hd.woi77.api.asynctask;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.hd.woi77.api.Api;
import com.hd.woi77.common.XmlUtil;
import com.hd.woi77.ui.MainActivity;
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

/**
 * 密码重置
 * 
 */
public class PasswordResetAsyncTask extends
		MyAsynTask<String, Integer, String> {

	private String phoneNo;
	private Context context;
	private Map<String, String> datas;
	private MD5 m = new MD5();
	private String password;

	public PasswordResetAsyncTask(Context context, String phoneNo,
			String password) {

		this.phoneNo = phoneNo;
		this.context = context;
		// Hashing happens once, at construction, using the platform default charset for getBytes;
		// a null password throws here.
		this.password = EncryptUtil.byte2HexStr(m.getMD5ofBytes(password
				.getBytes()));
	}

	@Override
	protected String doInBackground(String... params) {
		HashMap<String, String> hm = new HashMap<String, String>();
		hm.put("phoneNo", phoneNo);
		hm.put("password", password);
		String s = XmlUtil.getInstance().packagingXML("PasswordReset", hm);
		try {

			String streamData = HttpConnectionUtils.getInstance().post(
					Api.RESET, new StringEntity(s), "GBK");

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

		// a failed request leaves no data; treat it as a connection failure
		if (datas == null) {
			datas = new HashMap<String, String>();
		}
		// "0" means the reset succeeded and "1" carries a server message in msg. Anything else
		// shows the generic connection toast.
		if ("0".equals(datas.get("success"))) {
			Toast.makeText(context, "修改成功", Toast.LENGTH_SHORT).show();
			Intent intent = new Intent(context, MainActivity.class);
			// CLEAR_TOP removes the screens above an existing MainActivity in the task, so the
			// reset flow is not left on the back stack.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent);
		} else if ("1".equals(datas.get("success"))) {
			Toast.makeText(context, datas.get("msg"), Toast.LENGTH_SHORT)
					.show();
		} else {
			Toast.makeText(context, "连接失败", Toast.LENGTH_SHORT).show();
		}
		super.onPostExecute(result);
	}
	
	/**
	 * Returns the text of the body child named by the argument. The xpath value is matched as a
	 * plain child element name, not evaluated as an XPath expression, and a missing body or child
	 * ends in a NullPointerException.
	 */
	public String getcustid(String xpath, String xml) throws Exception {

		Document doc = DocumentHelper.parseText(xml);
		Element elem1 = doc.getRootElement().element("body");
		Element elem2 = elem1.element(xpath);

		return elem2.getText();
	}
}
