package com.hd.woi77;

import com.hd.woi77.api.Api;
import com.hd.woi77.common.XmlUtil;
import com.hd.woi77.model.Member;
import com.hd.woi77.utils.EncryptUtil;
import com.hd.woi77.utils.HttpConnectionUtils;
import com.hd.woi77.utils.MD5;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.apache.http.entity.StringEntity;

/** 测试里直接向 stubs/server 的账户服务发请求 (用应用自己的报文与连接类) */
public class Backend {

	public static String md5(String s) {
		return EncryptUtil.byte2HexStr(new MD5().getMD5ofBytes(s.getBytes()));
	}

	public static String newPhone() {
		return "139" + String.format("%08d", new Random().nextInt(100000000));
	}

	public static Map<String, String> call(String url, String service, HashMap<String, String> hm) throws Exception {
		String s = XmlUtil.getInstance().packagingXML(service, hm);
		return XmlUtil.getInstance().getBody(HttpConnectionUtils.getInstance().post(url, new StringEntity(s), "GBK"));
	}

	/** 注册一个新会员, 返回应用会保存的 Member (密码为 MD5) */
	public static Member register(String nickname, String password) throws Exception {
		HashMap<String, String> hm = new HashMap<String, String>();
		hm.put("phoneNo", newPhone());
		hm.put("password", md5(password));
		hm.put("payPassword", md5(password));
		hm.put("nickname", nickname);
		hm.put("referrerCustId", "");
		hm.put("sex", "男");
		Map<String, String> r = call(Api.REGISTER, "CustomerRegister", hm);
		if (!"0".equals(r.get("success"))) {
			throw new IllegalStateException("register: " + r);
		}
		Member m = new Member();
		m.setId(Long.valueOf(r.get("custId")));
		m.setUserName(r.get("username"));
		m.setPhone(hm.get("phoneNo"));
		m.setNickName(nickname);
		m.setPassword(hm.get("password"));
		return m;
	}

	/** 按手机号登录账户服务 (CustomerLogin), 返回回复 */
	public static Map<String, String> login(String phoneNo, String password) throws Exception {
		HashMap<String, String> hm = new HashMap<String, String>();
		hm.put("username", "");
		hm.put("password", md5(password));
		hm.put("phoneNo", phoneNo);
		hm.put("email", "");
		hm.put("custId", "");
		return call(Api.LOGIN, "CustomerLogin", hm);
	}
}
