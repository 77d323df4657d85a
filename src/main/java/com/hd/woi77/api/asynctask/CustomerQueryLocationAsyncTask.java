/*
 * Fetches one page of nearby users around the location saved in the "nochange" preferences and
 * passes them to the task's listener as NearbyUser objects. The constructor captures the
 * coordinates and the current member id. doInBackground posts a CustomerQueryLocation XML request
 * and parses the reply into a list of maps. onPostExecute then turns every row after the first
 * into a NearbyUser on the UI thread, marking each one by whether it is in the local IM contact
 * store.
 */
package com.hd.woi77.api.asynctask;

import android.content.Context;
import android.widget.TextView;

import com.hd.woi77.MainApplication;
import com.hd.woi77.api.Api;
import com.hd.woi77.common.MyHashMap;
import com.hd.woi77.common.XmlUtil;
import com.hd.woi77.im.IMContactDataHelper;
import com.hd.woi77.model.Member;
import com.hd.woi77.model.NearbyUser;
import com.hd.woi77.utils.HttpConnectionUtils;
import com.hd.woi77.utils.LogUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.dom4j.DocumentException;

public class CustomerQueryLocationAsyncTask extends MyAsynTask<String, String, String> {

	private Context context;

	private List<MyHashMap<String, String>> lists;

	private ArrayList<NearbyUser> lstNearbyUser;

	private String latitude;
	private String longitude;

	private String custId;

	/**
	 * Page size, sent to the server as pageMAX alongside the caller's pageNO.
	 */
	private static final int MAX = 15;

	private int pageNO;

	private TextView text;

	public CustomerQueryLocationAsyncTask(Context context, int pageNO) {
		// Coordinates default to an empty string when no location has been saved. They are read
		// once here, so a later location change does not affect this task.
		this.latitude = context.getSharedPreferences("nochange", Context.MODE_PRIVATE)
				.getString("mlatitude", "");
		this.longitude = context.getSharedPreferences("nochange", Context.MODE_PRIVATE)
				.getString("mlongitude", "");
		this.context = context;
		this.pageNO = pageNO;
		// MainApplication must already hold a member; if it holds none, construction fails here.
		custId = "" + MainApplication.getInstance().getMember().getId();
	}

	@Override
	protected String doInBackground(String... params) {
		HashMap<String, String> hm = new HashMap<String, String>();
		hm.put("latitude", latitude);
		hm.put("longitude", longitude);
		hm.put("pageMAX", MAX + "");
		hm.put("pageNO", pageNO + "");
		hm.put("custId", custId);

		String s = XmlUtil.getInstance().packagingXML("CustomerQueryLocation",
				hm);
		try {

			String streamData = HttpConnectionUtils.getInstance().post(
					Api.SELECT_FRIENDS, new StringEntity(s), "GBK");
			// Field names to pull from the reply. onPostExecute treats the first resulting map as
			// a status row holding success and every later map as one user.
			List<String> list = new ArrayList<String>();
			list.add("custInfo");
			list.add("username");
			list.add("nickname");
			list.add("distance");
			list.add("custId");
			list.add("iconPath");
			lists = XmlUtil.getInstance().getBody(streamData, list);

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
		// A failed request or parse leaves lists null, so the task returns here without notifying
		// the listener.
		if (lists == null || lists.size() == 0) {
			return;
		}
		if ("0".equals(lists.get(0).get("success"))) {
			lstNearbyUser = new ArrayList<NearbyUser>();
			// Starts at 1 because index 0 is the status row.
			for (int i = 1; i < lists.size(); i++) {
				NearbyUser item = new NearbyUser();

				Member m = new Member();
				m.setUserName(lists.get(i).get("username"));
				// Long.valueOf throws NumberFormatException on a missing or non-numeric custId,
				// and likewise on distance below, which aborts the whole page.
				m.setId(Long.valueOf(lists.get(i).get("custId")));
				m.setNickName(lists.get(i).get("nickname"));
				m.setAvatar(lists.get(i).get("iconPath"));

				// A new contact helper is built for every row; the lookup is by username, not by
				// id.
				IMContactDataHelper dataHelper = new IMContactDataHelper(
						context);
				Member temp = dataHelper.getMember(m.getUserName());
				// isFriend becomes 1 when the username has no local contact entry and 0 when it
				// has one.
				if (temp == null) {
					m.setIsFriend(1);
				} else {
					m.setIsFriend(0);
				}
				item.setDistance(Long.valueOf(lists.get(i).get("distance")));
				item.setUser(m);

				lstNearbyUser.add(item);
				LogUtil.v("distance:" + lists.get(i).get("distance") + "米\n"
						+ " username:" + lists.get(i).get("username") + "\n"
						+ " nickname:" + lists.get(i).get("nickname") + "\n"
						+ " custId:" + lists.get(i).get("custId"));
			}
		}
		// When success is not "0", lstNearbyUser is still null, so the listener receives null
		// rather than an empty list.
		if (getListener() != null) {
			getListener().onDataLoad(null, lstNearbyUser);
		}
		super.onPostExecute(result);
	}

}
