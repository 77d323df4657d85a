/*
 * Test-side client for the stub server. Requests are packed with the app's own XmlUtil, posted
 * with HttpConnectionUtils, and the reply body is parsed into a map, so register and login use the
 * same packet format as the app. It also opens peer XMPP connections and records each one in
 * opened, so that closeXmpp can disconnect them all after every test. befriend drives the two-way
 * subscription handshake that makes two accounts friends.
 */
package com.hd.woi77;

import com.hd.woi77.api.Api;
import com.hd.woi77.common.XmlUtil;
import com.hd.woi77.model.Member;
import com.hd.woi77.utils.EncryptUtil;
import com.hd.woi77.utils.HttpConnectionUtils;
import com.hd.woi77.utils.MD5;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.http.entity.StringEntity;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;

/** 测试里直接向 stubs/server 的账户服务发请求 (用应用自己的报文与连接类) */
public class Backend {

	public static String md5(String s) {
		// Hex string of the MD5 of the platform-default bytes; passwords are sent and stored in
		// this form.
		return EncryptUtil.byte2HexStr(new MD5().getMD5ofBytes(s.getBytes()));
	}

	public static String newPhone() {
		// Builds "139" followed by eight zero-padded random digits, 11 digits in all; for example,
		// a random value of 42 gives 13900000042. Numbers are random, so two calls can collide.
		return "139" + String.format("%08d", new Random().nextInt(100000000));
	}

	public static Map<String, String> call(String url, String service, HashMap<String, String> hm) throws Exception {
		String s = new XmlUtil().packagingXML(service, hm);
		// The request is sent as a StringEntity, which encodes as ISO-8859-1 by default, and the
		// reply is decoded as GBK.
		return new XmlUtil().getBody(new HttpConnectionUtils().post(url, new StringEntity(s), "GBK"));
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
		// "0" in success means the account was registered; any other reply throws with the whole
		// reply map in the message.
		if (!"0".equals(r.get("success"))) {
			throw new IllegalStateException("register: " + r);
		}
		Member m = new Member();
		m.setId(Long.valueOf(r.get("custId")));
		m.setUserName(r.get("username"));
		m.setPhone(hm.get("phoneNo"));
		m.setNickName(nickname);
		// Stores the MD5 hex rather than the plain password; xmpp later logs in with this same
		// value.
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

	/** 聊天服务器的域名 (Prosody 的 VirtualHost) */
	public static final String XMPP_HOST = "www.app-server.example";
	private static final List<XMPPConnection> opened = new ArrayList<XMPPConnection>();

	/** 对方的客户端: 用 Smack 3.2.1 直接登录 (用户名与 MD5 密码); AppTest 在测试结束时断开 */
	public static XMPPConnection xmpp(Member m, String resource) throws Exception {
		// Manual mode leaves incoming subscribe requests unanswered, so befriend has to send
		// subscribed itself. This is a static setting and applies to every later connection in the
		// JVM.
		Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.manual); // 好友请求由人处理, 与应用相同
		ConnectionConfiguration c = new ConnectionConfiguration(XMPP_HOST, 6222);
		// Security mode is disabled, so the connection is made without TLS.
		c.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection x = new XMPPConnection(c);
		// Recorded before connect, so closeXmpp disconnects it even if connect or login throws.
		opened.add(x);
		x.connect();
		x.login(m.getUserName(), m.getPassword(), resource);
		return x;
	}

	public static void closeXmpp() {
		for (XMPPConnection x : opened) {
			x.disconnect();
		}
		opened.clear();
	}

	/** 两人互为好友 (双方花名册都是 both): 像应用的同意那样, 各自 subscribe 对方, 收到后回 subscribed */
	public static void befriend(XMPPConnection peer, Member me) throws Exception {
		XMPPConnection mine = xmpp(me, "befriend");
		XMPPConnection[] both = { mine, peer };
		PacketCollector[] in = new PacketCollector[2];
		for (int i = 0; i < 2; i++) {
			// Each collector keeps only presence packets. The loop below discards other presence
			// types until a subscribe arrives, waiting up to 5 s for each packet.
			in[i] = both[i].createPacketCollector(new PacketTypeFilter(Presence.class));
			presence(both[i], Presence.Type.subscribe, both[1 - i].getUser());
		}
		for (int i = 0; i < 2; i++) {
			Presence p;
			do {
				p = (Presence) in[i].nextResult(5000);
			} while (p.getType() != Presence.Type.subscribe);
			in[i].cancel();
			// Answering each side's subscribe with subscribed completes both directions, so each
			// roster entry can become both.
			presence(both[i], Presence.Type.subscribed, p.getFrom());
		}
		for (int i = 0; i < 2; i++) {
			RosterEntry e;
			// Waits up to 5 s per side for the other side's bare jid to reach both in the roster;
			// it carries on without failing if that never happens.
			long end = System.currentTimeMillis() + 5000;
			while (((e = both[i].getRoster().getEntry(bare(both[1 - i].getUser()))) == null
					|| e.getType() != RosterPacket.ItemType.both) && System.currentTimeMillis() < end) {
				Thread.sleep(50);
			}
		}
		// Only the helper connection for me is closed here; peer stays open until closeXmpp.
		mine.disconnect();
	}

	public static void presence(XMPPConnection x, Presence.Type type, String to) {
		Presence p = new Presence(type);
		// Presence is sent to the bare jid, so any resource in to is dropped.
		p.setTo(bare(to));
		x.sendPacket(p);
	}

	public static String bare(String jid) {
		// Returns everything before the first slash, so a jid with no resource comes back
		// unchanged.
		return jid.split("/")[0];
	}
}
