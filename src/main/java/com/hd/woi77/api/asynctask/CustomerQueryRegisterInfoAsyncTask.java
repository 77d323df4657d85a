/*
 * Loads the customer's registration details and shows them in a ProfileFragment. doInBackground
 * posts a CustomerQueryRegisterInfo XML request with the id and password and parses the reply into
 * a flat map. onPostExecute fills the fragment's text views and copies the same fields into the
 * application's Member. It enables the referrer row only when the server reports an empty
 * referrerId.
 */
package com.hd.woi77.api.asynctask;

import android.widget.Toast;

import com.hd.woi77.MainApplication;
import com.hd.woi77.R;
import com.hd.woi77.api.Api;
import com.hd.woi77.common.XmlUtil;
import com.hd.woi77.model.Member;
import com.hd.woi77.ui.fragment.ProfileFragment;
import com.hd.woi77.utils.HttpConnectionUtils;
import com.hd.woi77.utils.image.ImageLoader;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.dom4j.DocumentException;

public class CustomerQueryRegisterInfoAsyncTask extends
		MyAsynTask<String, Integer, String> {

	/**
	 * Reply fields keyed by element name. This is null until doInBackground has parsed a response.
	 */
	public Map<String, String> datas;
	private String custId;
	private String password;
	private ProfileFragment context;
	private  ImageLoader mImageLoader;

	public CustomerQueryRegisterInfoAsyncTask(ProfileFragment context,
			String custId, String password) {
		this.context = context;
		this.custId = custId;
		this.password = password;
		// Avatars fall back to default_user both while loading and on failure, and setDisplay is
		// given 0.
		if (mImageLoader == null) {
			mImageLoader = new ImageLoader(context.getActivity());
		}
		mImageLoader.setFailBackgroup(R.drawable.default_user);
		mImageLoader.setDefaultBackgroup(R.drawable.default_user);
		mImageLoader.setDisplay(0);
	}

	@Override
	protected String doInBackground(String... params) {
		HashMap<String, String> hm = new HashMap<String, String>();
		hm.put("custId", custId);
		hm.put("password", password);
		String s = XmlUtil.getInstance().packagingXML(
				"CustomerQueryRegisterInfo", hm);
		try {

			String streamData = HttpConnectionUtils.getInstance().post(
					Api.MEMBER_DETAIL, new StringEntity(s), "GBK");
			datas = XmlUtil.getInstance().getBody(streamData);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DocumentException e) {
			e.printStackTrace();
		}
		return "";
	}

	@Override
	protected void onPostExecute(String result) {
		// a failed request leaves no data; treat it as a connection failure
		if (datas == null) {
			datas = new HashMap<String, String>();
		}
		// "0" carries profile data and "1" carries a server message in msg. Any other value,
		// including a missing key, shows the generic connection toast.
		if ("0".equals(datas.get("success"))) {
			context.tv_nickname.setText(datas.get("nickname"));
			context.tv_name.setText(datas.get("username"));
			context.tv_phoneNo.setText(datas.get("phoneNo"));
			context.tv_email.setText(datas.get("email"));
			context.tv_referrer.setText(datas.get("referrerUsername"));
			context.tv_sex.setText(datas.get("sex"));

			Member m = MainApplication.getInstance().getMember();
			// The fragment's views are filled even without a member, but the head image and the
			// member fields are only touched when one is held.
			if (m != null) {
				m.setNickName(datas.get("nickname"));
				m.setUserName(datas.get("username"));
				m.setPhone(datas.get("phoneNo"));
				m.setEmail(datas.get("email"));
				m.setReferrerId(datas.get("referrerId"));
				// With no iconPath the head view gets the default image and the member keeps its
				// previous avatar.
				if (datas.get("iconPath") != null && !datas.get("iconPath").equals("")) {
					mImageLoader.setBackgroup(datas.get("iconPath"), context.iv_head);
					m.setAvatar(datas.get("iconPath"));
				} else {
					context.iv_head.setImageResource(R.drawable.default_user);
				}

				// Writes the edited member back through MainApplication.
				MainApplication.getInstance().setMemberNoCallback(m);
			}

			// Appending "" turns a missing key into "null", so only an explicitly empty referrerId
			// enables the row. For example, an absent referrerId gives "null" and disables it.
			if ("".equals(datas.get("referrerId") + "")) {
				context.ll_referrer.setEnabled(true);
			} else {
				context.ll_referrer.setEnabled(false);
			}

		} else if ("1".equals(datas.get("success"))) {
			Toast.makeText(context.getActivity(), datas.get("msg"),
					Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(context.getActivity(), "连接失败",
					Toast.LENGTH_SHORT).show();
		}
	}
}
