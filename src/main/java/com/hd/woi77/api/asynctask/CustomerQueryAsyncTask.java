/*
 * Looks up a customer by a condition string and uses the match as a referrer. doInBackground posts
 * the condition under CustomerQuery to Api.MEMBER_QUERY and parses the reply into a list of maps,
 * passing the custInfo, custId, username and nickname names. On a match, onPostExecute either
 * marks the referrer field on RegisteredActivity or starts CustomerChangeRegisterInfoAsyncTask to
 * save the found custId as the signed-in member's referrer.
 */
package com.hd.woi77.api.asynctask;

import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.hd.woi77.MainApplication;
import com.hd.woi77.R;
import com.hd.woi77.api.Api;
import com.hd.woi77.common.MyHashMap;
import com.hd.woi77.common.XmlUtil;
import com.hd.woi77.model.Member;
import com.hd.woi77.ui.RegisteredActivity;
import com.hd.woi77.utils.HttpConnectionUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.dom4j.DocumentException;

public class CustomerQueryAsyncTask extends MyAsynTask<String, Integer, String> {
 
	
	/**
	 * Entry 0 is read for the success flag and entry 1 for the matched custId. The list is null if
	 * posting or parsing threw.
	 */
	private List<MyHashMap<String, String>> lists;

	private String condition;
	private TextView text;
	private Context context;
	public CustomerQueryAsyncTask(Context context,String condition) {
		this.condition = condition;
		this.context=context;
	}

	@Override
	protected String doInBackground(String... params) {
		HashMap<String, String> hm = new HashMap<String, String>();
		hm.put("condition", condition);

		String s = XmlUtil.getInstance().packagingXML("CustomerQuery", hm);

		try {
			String ss = HttpConnectionUtils.getInstance().post(Api.MEMBER_QUERY, new StringEntity(s), "GBK");
			List<String> list=new ArrayList<String>();
			list.add("custInfo");
			list.add("custId");
			list.add("username");
			list.add("nickname");
			lists = XmlUtil.getInstance().getBody(ss,list);
			System.out.println(lists);  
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
		// A non-null list needs at least one entry, and two when success is "0", or get throws
		// IndexOutOfBoundsException.
		if (lists != null && "0".equals(lists.get(0).get("success"))) {
			// On the registration screen, the found custId is stored as the referrer field's tag
			// and the status icon is set to yes, with the hint text hidden.
			if(context instanceof RegisteredActivity){
				((RegisteredActivity) context).et_referrerCustId.setTag(lists.get(1).get("custId"));
				((RegisteredActivity) context).iv_referrerCustId.setImageResource(R.drawable.yes);
				((RegisteredActivity) context).tv_referrerCustId.setVisibility(View.GONE);
			}else{
				Member m=MainApplication.getInstance().getMember();
				if(m!=null){
					// Only referrerId is filled in. The id and password come from the cached
					// member, and every other field is an empty string.
					new CustomerChangeRegisterInfoAsyncTask(context, Long.toString(m.getId()), m.getPassword()+"", "", "", "", "", lists.get(1).get("custId"), "").execute(context);
				}else{
					Toast.makeText(context, "未登入", Toast.LENGTH_SHORT).show();
				}
				
			}
		}else if (lists != null && "1".equals(lists.get(0).get("success"))) {
			// On the registration screen, a no-match shows the no icon and the hint text again;
			// anywhere else it shows a not-found toast.
			if(context instanceof RegisteredActivity){
				((RegisteredActivity) context).iv_referrerCustId.setImageResource(R.drawable.no);
				((RegisteredActivity) context).tv_referrerCustId.setVisibility(View.VISIBLE);
			}else{
				Toast.makeText(context, "查无此人", Toast.LENGTH_SHORT).show();
			}
			
		} else {
			// A null list or any other success value is handled the same way as no match.
			if(context instanceof RegisteredActivity){
				((RegisteredActivity) context).iv_referrerCustId.setImageResource(R.drawable.no);
				((RegisteredActivity) context).tv_referrerCustId.setVisibility(View.VISIBLE);
			}else{
				Toast.makeText(context, "查无此人", Toast.LENGTH_SHORT).show();
			}
		}
		super.onPostExecute(result);
	}

}
