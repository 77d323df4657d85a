/*
 * Uploads a local image as the user's avatar on a background thread and reports the result on the
 * UI thread. doInBackground builds the whole multipart/form-data body in memory (custId, password,
 * then the file bytes), posts it to Api.SENDICON and parses the XML reply into datas. Because
 * doInBackground always returns an empty string, datas is what carries the reply over to
 * onPostExecute.
 */
package com.hd.woi77.api.asynctask;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.hd.woi77.api.Api;
import com.hd.woi77.common.XmlUtil;
import com.hd.woi77.utils.HttpConnectionUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.ByteArrayEntity;
import org.dom4j.DocumentException;

/**
 * 上传头像：multipart/form-data，字段custId、password和头像文件
 */
public class SendIconAsyncTask extends MyAsynTask<String, Integer, String> {

	private Context context;
	/**
	 * Starts as an empty map, so when getBody throws DocumentException, onPostExecute finds no
	 * success key and shows the connection-failure toast.
	 */
	private Map<String, String> datas = new HashMap<String, String>();
	private String path;
	private String custId;
	private String password;

	public SendIconAsyncTask(Activity context, String path, String custId, String password) {
		this.context = context;
		this.path = path;
		this.custId = custId;
		this.password = password;
	}

	@Override
	protected String doInBackground(String... params) {
		// The current time in milliseconds goes into the boundary to make it unlikely to appear
		// inside the image bytes.
		String boundary = "----woi77" + System.currentTimeMillis();
		String ss = null;
		try {
			File file = new File(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Each part opens with "--" plus the boundary and ends with CRLF; the file part
			// declares image/jpeg whatever the file's real type is.
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"custId\"\r\n\r\n"
					+ custId + "\r\n--" + boundary
					+ "\r\nContent-Disposition: form-data; name=\"password\"\r\n\r\n"
					+ password + "\r\n--" + boundary
					+ "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
					+ file.getName() + "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
			FileInputStream in = new FileInputStream(file);
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			in.close();
			// The trailing "--" after the boundary marks the end of the multipart body, as the
			// format requires.
			out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
			ByteArrayEntity entity = new ByteArrayEntity(out.toByteArray());
			entity.setContentType("multipart/form-data; boundary=" + boundary);
			ss = HttpConnectionUtils.getInstance().post(Api.SENDICON, entity, "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			datas = XmlUtil.getInstance().getBody(ss);
		} catch (DocumentException e) {
			e.printStackTrace();
		}
		super.doInBackground(params);
		return "";
	}

	@Override
	protected void onPostExecute(String result) {
		// When success is "0", the member-change broadcast is sent and msg is shown, or a default
		// text when msg is null or empty. When success is "1", the server's msg is shown. Any
		// other value, including a missing key, gives the connection-failure text.
		if ("0".equals(datas.get("success"))) {
			Intent intent = new Intent();
			intent.setAction("com.hd.woi66.broadcast.memberchange");
			context.sendBroadcast(intent);
			String msg = datas.get("msg");
			Toast.makeText(context, msg == null || msg.equals("") ? "修改成功" : msg, Toast.LENGTH_SHORT).show();
		} else if ("1".equals(datas.get("success"))) {
			Toast.makeText(context, datas.get("msg"), Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(context, "连接失败", Toast.LENGTH_SHORT).show();
		}
		super.onPostExecute(result);
	}
}
