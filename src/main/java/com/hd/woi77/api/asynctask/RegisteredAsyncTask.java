/*
 * Registers a new account through the server's XML-over-HTTP API, first resolving a referrer when
 * one is typed. On the background thread it reads the RegisteredActivity's referrer field and that
 * field's tag. An empty field or an already-resolved tag leads to a CustomerRegister post; a typed
 * referrer with no tag leads to a CustomerQuery lookup. onPostExecute reads the same field and tag
 * again to choose the matching result handler. A successful lookup stores the found id in the tag
 * and starts a fresh instance of this task, which then takes the register branch. A successful
 * registration starts LoginAsyncTask with the hashed password.
 */
package com.hd.woi77.api.asynctask;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.hd.woi77.MainApplication;
import com.hd.woi77.R;
import com.hd.woi77.api.Api;
import com.hd.woi77.common.MyHashMap;
import com.hd.woi77.common.XmlUtil;
import com.hd.woi77.model.Member;
import com.hd.woi77.ui.RegisteredActivity;
import com.hd.woi77.utils.CommonUtils;
import com.hd.woi77.utils.EncryptUtil;
import com.hd.woi77.utils.HttpConnectionUtils;
import com.hd.woi77.utils.MD5;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.dom4j.DocumentException;

/**
 * 注册异步请求
 * 
 * @ClassName: RegisteredAsyncTask
 *
 */
public class RegisteredAsyncTask extends MyAsynTask<String, Integer, String> {
	private String nickname = "";
	private String phoneNo = "";
	private String password = "";
	private String referrerCustId = "";
	private String payPassword = "";
	// 输入的密码 (未加密), 查到推荐人后重建任务用
	private String typedPassword = "";
	private String typedPayPassword = "";
	/**
	 * Hashing helper used only in the constructor to turn both passwords into hex MD5 strings
	 * before they are sent.
	 */
	private MD5 m = new MD5();
	/**
	 * Rows parsed from the CustomerQuery reply: the handler reads the status from row 0 and the
	 * customer fields such as custId from row 1. The list stays null if the lookup request threw.
	 */
	private List<MyHashMap<String, String>> lists;
	private Context context;
	/**
	 * Key/value body of the register reply. It starts empty, so if the request throws, "success"
	 * reads null and the user sees the connection-failure toast.
	 */
	public Map<String, String> datas = new HashMap<String, String>();

	/**
	 * Keeps the plain passwords for a possible follow-up task and sends only their hex MD5 hashes.
	 * The email argument is not kept.
	 */
	public RegisteredAsyncTask(String nickname, String password, String phoneNo,
			String email, String referrerCustId, String payPassword,
			Context context) {
		this.nickname = nickname;
		this.typedPassword = password;
		this.typedPayPassword = payPassword;
		this.password = EncryptUtil.byte2HexStr(m.getMD5ofBytes(password
				.getBytes()));
		this.phoneNo = phoneNo;
		this.payPassword = EncryptUtil.byte2HexStr(m.getMD5ofBytes(payPassword
				.getBytes()));
		this.referrerCustId = referrerCustId;
		this.context = context;
	}

	@Override
	protected String doInBackground(String... arg0) {
		// The context must be a RegisteredActivity, or this cast throws ClassCastException. The
		// tag on the referrer field records whether the typed referrer has already been resolved
		// to a customer id.
		String tvReferrer = ((RegisteredActivity) context).et_referrerCustId
				.getText().toString().trim();
		String tag = (String) ((RegisteredActivity) context).et_referrerCustId
				.getTag();
		// Three cases: no referrer means register now; a typed referrer with an empty tag means
		// look it up first; a typed referrer with a non-empty tag means register with the resolved
		// id.
		if (tvReferrer == null || tvReferrer.equals("")) {
			doRigister();
		} else if (tvReferrer != null && !tvReferrer.equals("")
				&& (tag == null || tag.equals(""))) {
			doCustomQuery(tvReferrer);
		} else if (tvReferrer != null && !tvReferrer.equals("") && tag != null
				&& !tag.equals("")) {
			doRigister();
			
		}
		// The request result is kept in the datas and lists fields, so the returned string is
		// always empty.
		super.doInBackground(arg0);
		return "";
	}

	/**
	 * Packs the hashed passwords, phone, nickname, referrer id, a fixed sex value and the install
	 * channel into a CustomerRegister XML body. It posts the body to Api.REGISTER using GBK and
	 * parses the reply into datas. Parse or encoding errors are only printed, which leaves datas
	 * as it was.
	 */
	private void doRigister() {
		HashMap<String, String> hm = new HashMap<String, String>();
		hm.put("password", password);
		hm.put("payPassword", payPassword);
		hm.put("phoneNo", phoneNo);
		hm.put("nickname", nickname);
		hm.put("referrerCustId", referrerCustId);
		hm.put("sex", "男");
		hm.put("channel", CommonUtils.getChannelMetaValue(context));
		String s = XmlUtil.getInstance().packagingXML("CustomerRegister", hm);
		try {
			String ss = HttpConnectionUtils.getInstance().post(
					Api.REGISTER, new StringEntity(s), "GBK");
			datas = XmlUtil.getInstance().getBody(ss);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DocumentException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the typed referrer text as the search "condition". The reply is parsed into rows using
	 * the custInfo, custId, username and nickname element names.
	 */
	private void doCustomQuery(String condition) {
		HashMap<String, String> hm = new HashMap<String, String>();
		hm.put("condition", condition);
		String s = XmlUtil.getInstance().packagingXML("CustomerQuery", hm);
		try {
			String ss = HttpConnectionUtils.getInstance().post(
					Api.MEMBER_QUERY, new StringEntity(s), "GBK");
			List<String> list = new ArrayList<String>();
			list.add("custInfo");
			list.add("custId");
			list.add("username");
			list.add("nickname");
			lists = XmlUtil.getInstance().getBody(ss, list);
			System.out.println(lists);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (DocumentException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPostExecute(String result) {
		// This branching must match doInBackground, so that a lookup result reaches the lookup
		// handler and a register result reaches the register handler.
		String tvReferrer = ((RegisteredActivity) context).et_referrerCustId
				.getText().toString().trim();
		String tag = (String) ((RegisteredActivity) context).et_referrerCustId
				.getTag();
		if (tvReferrer == null || tvReferrer.equals("")) {
			onRigisterPostExecute();
		} else if (tvReferrer != null && !tvReferrer.equals("")
				&& (tag == null || tag.equals(""))) {
			onCustomQueryPostExecute();
		} else if (tvReferrer != null && !tvReferrer.equals("") && tag != null
				&& !tag.equals("")) {
			onRigisterPostExecute();
		}
		super.onPostExecute(result);
	}

	/**
	 * A "success" of "0" logs in with the reply's username and custId and the hashed password. "1"
	 * shows the server's msg, and any other value shows a connection failure. In every case the
	 * referrer tag is cleared afterwards, so the next submit looks the referrer up again.
	 */
	private void onRigisterPostExecute() {
		if ("0".equals(datas.get("success"))) {
			Toast.makeText(context, "注册成功", Toast.LENGTH_SHORT).show();
			new LoginAsyncTask(context, datas.get("username"), password,
					datas.get("custId")).execute(context);
		} else if ("1".equals(datas.get("success"))) {
			Toast.makeText(context, datas.get("msg"), Toast.LENGTH_SHORT)
					.show();
		} else {
			Toast.makeText(context, "连接失败", Toast.LENGTH_SHORT).show();
		}
		((RegisteredActivity) context).et_referrerCustId.setTag(null);
	}

	private void onCustomQueryPostExecute() {
		// Row 0 carries the status and row 1 the match, so a success reply must contain at least
		// two rows.
		if (lists != null && "0".equals(lists.get(0).get("success"))) {
			// success
			if (context instanceof RegisteredActivity) {
				// 注册
				((RegisteredActivity) context).et_referrerCustId
						.setTag(lists.get(1).get("custId") == null ? ""
								: lists.get(1).get("custId"));
				((RegisteredActivity) context).iv_referrerCustId
						.setImageResource(R.drawable.yes);
				((RegisteredActivity) context).tv_referrerCustId
						.setVisibility(View.GONE);
				// Registration restarts only when a non-empty custId came back. A missing id
				// leaves the tag as "", so the next submit repeats the lookup.
				if (lists.get(1).get("custId") != null
						&& !lists.get(1).get("custId").equals("")) {
					referrerCustId = lists.get(1).get("custId");
					// A new instance is needed because an AsyncTask can run only once. The typed,
					// unhashed passwords are passed because the constructor hashes them again.
					new RegisteredAsyncTask(nickname, typedPassword, phoneNo, null,
							referrerCustId, typedPayPassword, context)
							.execute(context);
				}
			} else {
				// 修改
				Member m = MainApplication.getInstance().getMember();
				// Outside the registration screen, the found id is saved as the referrer of the
				// logged-in member. Without a member, the user is told they are not logged in.
				if (m != null) {
					new CustomerChangeRegisterInfoAsyncTask(context,
							Long.toString(m.getId()),
							m.getPassword() + "", "", "", "", "",
							lists.get(1).get("custId"), "").execute(context);
				} else {
					Toast.makeText(context, "未登入", Toast.LENGTH_SHORT).show();
				}
			}
		} else {
			// error
			if (context instanceof RegisteredActivity) {
				((RegisteredActivity) context).iv_referrerCustId
						.setImageResource(R.drawable.no);
				((RegisteredActivity) context).tv_referrerCustId
						.setVisibility(View.VISIBLE);
			} else {
				// On other screens a failed lookup only shows a "no such person" toast.
				Toast.makeText(context, "查无此人", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
