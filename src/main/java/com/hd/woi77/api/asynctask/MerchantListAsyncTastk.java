/*
 * Requests the merchant list for the location held in DbLocation through the shared Volley queue,
 * and caches successful replies. Both constructors send the request at once. The response callback
 * parses the XML, stores the raw reply through DbHome when body/success is "0", and passes the raw
 * reply to the optional listener. Requests are tagged with the context so that cancel() can drop
 * them.
 */
package com.hd.woi77.api.asynctask;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.hd.woi77.MainApplication;
import com.hd.woi77.api.Api;
import com.hd.woi77.common.XmlUtil;
import com.hd.woi77.dao.DbHome;
import com.hd.woi77.dao.DbLocation;
import com.hd.woi77.utils.LogUtil;
import com.hd.woi77.utils.volley.MyStringRequest;

import java.util.HashMap;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class MerchantListAsyncTastk {

	private Context context;

	private RequestQueue mQueue;

	private MyAsynTask.OnAsynTaskDataListener<String> listener;

	public MerchantListAsyncTastk(Context context) {
		this.context = context;
		mQueue = MainApplication.getInstance().getRequestQueue();
		loadMerchantListData();
	}

	public MerchantListAsyncTastk(Context context,
			MyAsynTask.OnAsynTaskDataListener<String> listener) {
		this.context = context;
		this.listener = listener;
		mQueue = MainApplication.getInstance().getRequestQueue();
		loadMerchantListData();
	}

	private void loadMerchantListData() {
		HashMap<String, String> hm = new HashMap<String, String>();
		DbLocation dbLoc = new DbLocation(context);
		hm.put("longitude", dbLoc.getLongitude());
		hm.put("latitude", dbLoc.getLatitude());
		// Built with noDESpackagingXML, unlike the tasks in this package that post through
		// HttpConnectionUtils with packagingXML.
		String body = XmlUtil.getInstance().noDESpackagingXML(
				"GetMerchantInfoQuery", hm);

		MyStringRequest request = new MyStringRequest(Api.WEB_DATA, body,
				new Response.Listener<String>() {

					public void onResponse(String result) {
						LogUtil.d("Get Merchant Data : " + result);
						// A null or empty reply is dropped without notifying the listener.
						if (result == null || result.equals("")) {
							return;
						}
						DbHome dbHome = new DbHome(context);
						Document doc;
						try {
							doc = DocumentHelper.parseText(result);
							Element elem2 = doc.getRootElement()
									.element("body").element("success");
							// Only a success of "0" is cached. The listener below still receives
							// the raw reply for any other status, but a parse failure returns
							// before reaching it.
							if (elem2 != null && elem2.getText() != null
									&& "0".equals(elem2.getText())) {
								dbHome.updateMerchantList(result);
							}
						} catch (DocumentException e) {
							e.printStackTrace();
							return;
						}
						if (listener != null) {
							listener.onDataLoad(null, result);
						}
					}
				}, new Response.ErrorListener() {

					// Network errors are only logged, and the listener is never called for them.
					public void onErrorResponse(VolleyError arg0) {
						LogUtil.d("Get Merchant Data Error : "
								+ arg0.getMessage());
					}
				});
		request.setTag(context);
		mQueue.add(request);
	}

	public void cancel() {
		// Cancels every queued request tagged with this context, including requests from other
		// components that used the same tag.
		mQueue.cancelAll(context);
	}
}
