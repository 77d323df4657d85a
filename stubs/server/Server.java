/*
 * stubs/server/Server.java: a small replacement of the woi77 app's backend (its servers can't be had),
 * JDK only. It speaks the app's protocol (common/XmlUtil, utils/XmlDocManager) and does the work on
 * its own store:
 *  - account service on 127.0.0.1:6201, POST /5i66as/<Service>: body = Base64 of DES/ECB/PKCS5Padding
 *    (key Api.keyData) of the GBK XML <input><head><serviceName/>..</head><body>..</body></input>;
 *    reply <output><body><success>0|1</success><msg/>..</body></output> in GBK.
 *  - order service on 127.0.0.1:6280 under /orderfood: POST /openInterface (plain XML envelope,
 *    XML or JSON replies in UTF-8), POST /userPicUpload (avatar), GET pictures, the app file, a page.
 * Customers, locations, carts and LB coin transfers live in <state folder>/backend.properties (kept over a
 * restart); merchants, goods, banners and the newest app version come from stubs/server/data.xml.
 * A new customer also gets an XMPP account on Prosody (prosodyctl register) and a vCard
 * (NICKNAME = nickname, N/FAMILY = avatar URL, N/GIVEN = user name) that the chat code and user search read.
 *
 * Run from the project root: java stubs/server/Server.java stubs/server/data.xml target/servers stubs/xmpp/prosody.cfg.lua
 * (the Prosody config's data_path must be <state folder>/xmpp).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Handles each request in serve, which is synchronized so the two HTTP servers never use the
 * shared Properties store at the same time. For the account path and for openInterface, it reads
 * the envelope into a field map and passes it to account or order, which branch on the service
 * name and answer with XML built by ok, fail and x, or with JSON text. Customer records are
 * Properties keys c.<custId>.<field>: ids are numbered from 10001 by the nextId counter, and find
 * looks them up with a linear scan over that range, while transfer requests use t.<reqId>.<field>
 * keys. Registration and password changes run prosodyctl first, and if it exits non-zero they
 * return a failure without storing anything. Account requests, uploads and ShopCartAdd finish with
 * save, which writes a temporary file and then moves it over the state file. An exception thrown
 * anywhere while handling a request becomes a 400 reply with a failure message.
 */
public class Server {
	static final String HOST = "www.app-server.example";
	static final String KEY = "CHANGEME"; // Api.keyData

	static File stateDir, stateFile, uploadDir, xmppData;
	static String prosodyCfg, orderUrl, newest;
	static Properties st = new Properties(); // c.<custId>.<field>, t.<reqId>.<field>, nextId, nextReqId
	static Map<String, String> data = new HashMap<String, String>(); // attributes of <data>
	static List<Map<String, String>> merchants = new ArrayList<Map<String, String>>();
	static List<Map<String, String>> goods = new ArrayList<Map<String, String>>();
	static List<Map<String, String>> banners = new ArrayList<Map<String, String>>();

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		Element root = parse(new String(Files.readAllBytes(new File(args[0]).toPath()), "UTF-8")).getDocumentElement();
		data = attrs(root);
		orderUrl = data.get("orderUrl");
		newest = data.get("version");
		NodeList nl = root.getElementsByTagName("*");
		for (int i = 0; i < nl.getLength(); i++) {
			Element e = (Element) nl.item(i);
			List<Map<String, String>> to = e.getTagName().equals("merchant") ? merchants
					: e.getTagName().equals("goods") ? goods : banners;
			to.add(attrs(e));
		}
		stateDir = new File(args[1]);
		stateFile = new File(stateDir, "backend.properties");
		uploadDir = new File(stateDir, "upload");
		xmppData = new File(stateDir, "xmpp");
		prosodyCfg = args[2];
		uploadDir.mkdirs();
		if (stateFile.exists()) {
			FileInputStream in = new FileInputStream(stateFile);
			st.load(in);
			in.close();
		}
		HttpServer account = HttpServer.create(new InetSocketAddress("127.0.0.1", 6201), 0);
		account.createContext("/5i66as/", new HttpHandler() {
			public void handle(HttpExchange ex) {
				serve(ex, true);
			}
		});
		HttpServer order = HttpServer.create(new InetSocketAddress("127.0.0.1", 6280), 0);
		order.createContext("/orderfood", new HttpHandler() {
			public void handle(HttpExchange ex) {
				serve(ex, false);
			}
		});
		account.start();
		order.start();
		System.out.println("woi77 backend on 127.0.0.1:6201 and 127.0.0.1:6280, state in " + stateFile);
	}

	/** One request at a time: both services share the store. */
	static synchronized void serve(HttpExchange ex, boolean isAccount) {
		try {
			byte[] in = ex.getRequestBody().readAllBytes();
			String path = ex.getRequestURI().getPath();
			if (isAccount) {
				// DES text (Base64, whitespace ignored) of GBK XML
				Cipher c = Cipher.getInstance("DES/ECB/PKCS5Padding");
				c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes(), "DES"));
				String xml = new String(c.doFinal(Base64.getMimeDecoder().decode(in)), "GBK");
				Map<String, String> b = new HashMap<String, String>();
				String service = envelope(xml, b);
				send(ex, 200, "text/xml; charset=GBK", reply(account(service, b), "GBK").getBytes("GBK"));
				save();
			} else if (path.endsWith("/openInterface")) {
				String xml = new String(in, "UTF-8");
				if (xml.contains("\uFFFD")) {
					xml = new String(in, "ISO-8859-1"); // StringEntity(String) sends Latin-1
				}
				Map<String, String> b = new HashMap<String, String>();
				String out = order(envelope(xml, b), b);
				send(ex, 200, (out.startsWith("<") ? "text/xml" : "application/json") + "; charset=UTF-8", out.getBytes("UTF-8"));
			} else if (path.endsWith("/userPicUpload")) {
				send(ex, 200, "text/xml; charset=UTF-8", reply(upload(ex, in), "UTF-8").getBytes("UTF-8"));
				save();
			} else if (path.startsWith("/orderfood/pic/")) {
				send(ex, 200, "image/png", picture(path));
			} else if (path.startsWith("/orderfood/upload/") && new File(uploadDir, new File(path).getName()).isFile()) {
				File f = new File(uploadDir, new File(path).getName());
				send(ex, 200, f.getName().endsWith(".png") ? "image/png" : "image/jpeg", Files.readAllBytes(f.toPath()));
			} else if (path.equals("/orderfood/download/woi77-" + newest + ".apk")) {
				// the newest app file: any small file will do
				send(ex, 200, "application/vnd.android.package-archive", ("woi77 " + newest + "\n").getBytes("UTF-8"));
			} else if (path.equals("/orderfood") || path.equals("/orderfood/")) {
				StringBuilder sb = new StringBuilder("<html><head><meta charset=\"UTF-8\"><title>溜溜外卖</title></head><body><h1>溜溜外卖</h1><ul>");
				for (Map<String, String> g : goods) {
					sb.append("<li>").append(esc(g.get("goodsName"))).append(" ￥").append(esc(g.get("goodsCost"))).append("</li>");
				}
				send(ex, 200, "text/html; charset=UTF-8", sb.append("</ul></body></html>").toString().getBytes("UTF-8"));
			} else {
				send(ex, 404, "text/plain", "not found".getBytes());
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				send(ex, 400, "text/xml; charset=UTF-8", reply(fail("报文错误"), "UTF-8").getBytes("UTF-8"));
			} catch (Exception e2) {
				ex.close();
			}
		}
	}

	// ---------------------------------------------------------------- account service

	static StringBuilder account(String service, Map<String, String> b) throws Exception {
		String id = b.get("custId");
		boolean known = id != null && st.containsKey("c." + id + ".username");
		boolean pwdOk = known && get(id, "password").equals(b.get("password"));
		if (service.equals("CustomerLogin")) {
			// one of username, phoneNo, email is set
			String by = !b.get("username").equals("") ? "username" : !b.get("phoneNo").equals("") ? "phoneNo" : "email";
			id = find(by, b.get(by));
			if (id == null || !get(id, "password").equals(b.get("password"))) {
				return fail("账号或密码错误");
			}
			return x(x(ok("登录成功"), "custId", id), "userName", get(id, "username"));
		} else if (service.equals("ThirdPartyLogin")) {
			id = find("token", b.get("token"));
			if (id == null) {
				return fail("查无此人");
			}
			return x(x(x(ok("登录成功"), "custId", id), "userName", get(id, "username")), "value", get(id, "password"));
		} else if (service.equals("CustomerRegister") || service.equals("CustomerRegisterByPhoneNo")
				|| service.equals("ThirdPartyRegistration")) {
			boolean third = service.equals("ThirdPartyRegistration");
			String phone = third ? b.get("phone") : b.get("phoneNo");
			String referrer = service.equals("CustomerRegister") ? b.get("referrerCustId") : "";
			if (!third && phone.equals("")) {
				return fail("请输入手机号");
			} else if (b.get("password").equals("")) {
				return fail("请输入密码");
			} else if (!phone.equals("") && find("phoneNo", phone) != null) {
				return fail("该手机号已注册");
			} else if (third && (b.get("token").equals("") || find("token", b.get("token")) != null)) {
				return fail("该账号已注册");
			} else if (!referrer.equals("") && !st.containsKey("c." + referrer + ".username")) {
				return fail("推荐人不存在");
			}
			id = st.getProperty("nextId", "10001");
			// user name: the phone number, or "u" + custId when there is none or it is taken
			String user = !phone.equals("") && find("username", phone) == null ? phone : "u" + id;
			if (!xmppAccount(user, b.get("password"))) {
				return fail("聊天账号创建失败");
			}
			next("nextId", 10001);
			set(id, "username", user);
			set(id, "password", b.get("password"));
			set(id, "phoneNo", phone);
			set(id, "nickname", third ? b.get("nickName") : b.get("nickname"));
			set(id, "sex", b.get("sex"));
			set(id, "referrerId", referrer);
			set(id, "token", third ? b.get("token") : "");
			set(id, "iconPath", third ? b.get("iconPath") : "");
			set(id, "lbBalance", data.get("newCustomerLb"));
			vcard(id);
			return x(x(ok("注册成功"), "username", user), service.equals("CustomerRegisterByPhoneNo") ? "userId" : "custId", id);
		} else if (service.equals("VerifyByPhone") || service.equals("VerifyByEmail")) {
			if ((b.get("phoneNo") + b.get("email")).equals("")) {
				return fail("请输入手机号或邮箱");
			}
			// the app compares the code itself
			return x(ok("验证码已发送"), "verifyCode", String.format("%06d", new Random().nextInt(1000000)));
		} else if (service.equals("PasswordReset")) {
			id = find("phoneNo", b.get("phoneNo"));
			if (id == null) {
				return fail("该手机号未注册");
			}
			return password(id, b.get("password"));
		} else if (service.equals("CustomerChangePassword")) {
			if (!known || !get(id, "password").equals(b.get("oldPassword"))) {
				return fail("原密码错误");
			}
			return password(id, b.get("newPassword"));
		} else if (service.equals("VersionQuery")) {
			// success 1: already the newest; else state 1 and the url of the newest app file
			if (newest.equals(b.get("version"))) {
				return x(x(fail("已是最新版本"), "version", newest), "state", "0");
			}
			return x(x(x(ok("发现新版本" + newest), "version", newest), "state", "1"), "url",
					orderUrl + "/download/woi77-" + newest + ".apk");
		} else if (service.equals("CustomerQuery")) {
			// by user name or phone number
			String c = b.get("condition");
			StringBuilder r = ok("");
			for (String i : ids()) {
				if (!c.equals("") && (c.equals(get(i, "username")) || c.equals(get(i, "phoneNo")))) {
					r.append("<custInfo>");
					x(x(x(r, "custId", i), "username", get(i, "username")), "nickname", get(i, "nickname"));
					r.append("</custInfo>");
				}
			}
			return r.indexOf("<custInfo>") < 0 ? fail("查无此人") : r;
		} else if (!known) {
			return fail("查无此人");
		} else if (service.equals("CustomerChangeLocation")) {
			String lat = b.get("latitude"), lng = b.get("longitude");
			if (lat.equals("") && lng.equals("")) {
				return ok("位置未变");
			} else if (num(lat) == null || num(lng) == null) {
				return fail("位置错误");
			}
			set(id, "latitude", lat);
			set(id, "longitude", lng);
			return ok("修改成功");
		} else if (service.equals("CustomerQueryLocation")) {
			return nearby(id, b);
		} else if (service.equals("QbBalanceTransfer") || service.equals("QbBalanceTransferReq")) {
			// the app's pay password is its login password
			if (!pwdOk || !get(id, "password").equals(b.get("payPassword"))) {
				return fail("密码错误");
			}
			return transfer(service, id, b);
		} else if (!pwdOk) {
			return fail("密码错误");
		} else if (service.equals("CustomerChangeRegisterInfo")) {
			// "" = unchanged
			String phone = b.get("phoneNo"), ref = b.get("referrerId");
			if (!phone.equals("") && find("phoneNo", phone) != null && !phone.equals(get(id, "phoneNo"))) {
				return fail("该手机号已被使用");
			} else if (!ref.equals("") && (ref.equals(id) || !st.containsKey("c." + ref + ".username"))) {
				return fail("推荐人不存在");
			}
			for (String f : new String[] { "nickname", "phoneNo", "email", "identityCardNo", "referrerId", "sex" }) {
				if (!b.get(f).equals("")) {
					set(id, f, b.get(f));
				}
			}
			vcard(id);
			return ok("修改成功");
		} else if (service.equals("CustomerLogout")) {
			return ok("已退出");
		} else if (service.equals("CustomerQueryRegisterInfo")) {
			StringBuilder r = ok("");
			for (String f : new String[] { "nickname", "username", "phoneNo", "email", "referrerId", "sex", "iconPath" }) {
				x(r, f, get(id, f));
			}
			return x(r, "referrerUsername", get(get(id, "referrerId"), "username"));
		}
		return fail("未知服务" + service);
	}

	static StringBuilder password(String id, String pwd) throws Exception {
		if (pwd.equals("")) {
			return fail("请输入密码");
		}
		if (!xmppAccount(get(id, "username"), pwd)) { // the app logs in to XMPP with the same hash
			return fail("聊天账号修改失败");
		}
		set(id, "password", pwd);
		return ok("修改成功");
	}

	/** Other customers with a known location, nearest first, distance in metres, paged by pageNO/pageMAX. */
	static StringBuilder nearby(final String id, Map<String, String> b) {
		Double lat = num(b.get("latitude")), lng = num(b.get("longitude"));
		if (lat == null || lng == null) {
			lat = num(get(id, "latitude"));
			lng = num(get(id, "longitude"));
		}
		if (lat == null || lng == null) {
			return fail("位置未知");
		}
		final Map<String, Long> dist = new HashMap<String, Long>();
		for (String i : ids()) {
			if (!i.equals(id) && num(get(i, "latitude")) != null && num(get(i, "longitude")) != null) {
				dist.put(i, Math.round(metres(lat, lng, num(get(i, "latitude")), num(get(i, "longitude")))));
			}
		}
		List<String> list = new ArrayList<String>(dist.keySet());
		Collections.sort(list, new Comparator<String>() {
			public int compare(String a, String c) {
				return dist.get(a).compareTo(dist.get(c));
			}
		});
		StringBuilder r = ok("");
		for (String i : page(list, b.get("pageNO"), b.get("pageMAX"))) {
			r.append("<custInfo>");
			x(x(x(x(x(r, "custId", i), "username", get(i, "username")), "nickname", get(i, "nickname")),
					"distance", dist.get(i) + ""), "iconPath", get(i, "iconPath"));
			r.append("</custInfo>");
		}
		return r;
	}

	/** LB coins: the request holds fee coins of the payer (lbFreezeBalance), the transfer moves them on accept. */
	static StringBuilder transfer(String service, String id, Map<String, String> b) {
		long lb = lng(get(id, "lbBalance")), frozen = lng(get(id, "lbFreezeBalance"));
		if (service.equals("QbBalanceTransferReq")) {
			String dest = find("username", b.get("destUsername"));
			long fee = num(b.get("fee")) == null ? 0 : (long) num(b.get("fee")).doubleValue();
			if (dest == null || dest.equals(id)) {
				return fail("对方账号不存在");
			} else if (fee <= 0 || fee != num(b.get("fee"))) {
				return fail("金额错误");
			} else if (lb - frozen < fee) {
				return fail("余额不足");
			}
			String req = next("nextReqId", 1);
			set(id, "lbFreezeBalance", (frozen + fee) + "");
			st.setProperty("t." + req + ".payer", id);
			st.setProperty("t." + req + ".dest", dest);
			st.setProperty("t." + req + ".fee", fee + "");
			return x(ok("转账申请成功"), "reqId", req);
		}
		String req = b.get("reqId");
		if (!id.equals(st.getProperty("t." + req + ".payer")) || st.containsKey("t." + req + ".done")) {
			return fail("无效的转账请求");
		}
		long fee = lng(st.getProperty("t." + req + ".fee"));
		String dest = st.getProperty("t." + req + ".dest");
		set(id, "lbBalance", (lb - fee) + "");
		set(id, "lbFreezeBalance", (frozen - fee) + "");
		set(dest, "lbBalance", (lng(get(dest, "lbBalance")) + fee) + "");
		st.setProperty("t." + req + ".done", "1");
		return ok("转账成功");
	}

	// ---------------------------------------------------------------- order service

	static String order(String service, Map<String, String> b) throws Exception {
		String id = b.get("custId");
		if (service.equals("BaseMessageByCurrorUser")) {
			if (id == null || !st.containsKey("c." + id + ".username")) {
				return reply(fail("查无此人"), "UTF-8");
			}
			// a customer whose user name is a merchant's userName (溜溜号) has a shop
			int shops = 0;
			for (Map<String, String> m : merchants) {
				shops += m.get("userName").equals(get(id, "username")) ? 1 : 0;
			}
			StringBuilder r = ok("");
			for (String f : new String[] { "myOrderSum", "cashRecord", "balance", "freezeBalance", "lbBalance", "lbFreezeBalance" }) {
				x(r, f, lng(get(id, f)) + "");
			}
			return reply(x(x(r, "isMerchant", shops > 0 ? "2" : "0"), "isAddMerchant", shops > 1 ? "1" : "0"), "UTF-8");
		} else if (service.equals("GetMerchantInfoQuery")) {
			StringBuilder r = ok("");
			for (Map<String, String> m : near(merchants, b)) {
				r.append("<baseMerchantInfo>");
				for (String k : m.keySet()) {
					x(r, k, m.get(k));
				}
				r.append("</baseMerchantInfo>");
			}
			return reply(r, "UTF-8");
		} else if (service.equals("HomePageData") || service.equals("SearchByName") || service.equals("SearchMerchantById")) {
			String name = service.equals("SearchByName") ? b.get("searchName").toLowerCase() : "";
			List<Map<String, String>> found = new ArrayList<Map<String, String>>();
			for (Map<String, String> g : goods) {
				Map<String, String> m = merchant(g.get("merchantid"));
				Map<String, String> o = new LinkedHashMap<String, String>(g);
				o.put("merchantName", m.get("merchantname"));
				o.put("merchantId", m.get("merchantid"));
				o.put("address", m.get("address"));
				o.put("latitude", m.get("latitude"));
				o.put("longitude", m.get("longitude"));
				if ((g.get("goodsName") + " " + m.get("merchantname")).toLowerCase().contains(name)
						&& (!service.equals("SearchMerchantById") || m.get("merchantid").equals(b.get("merchantId")))) {
					found.add(o);
				}
			}
			StringBuilder r = new StringBuilder("[");
			for (Map<String, String> g : page(near(found, b), b.get("curPageNo"), b.get("maxResult"))) {
				r.append(r.length() > 1 ? "," : "").append("{");
				for (String k : new String[] { "goodsId", "goodsName", "goodsPic", "goodsCost", "isCanSend", "merchantName",
						"merchantId", "address", "distance", "hadorder" }) {
					String v = g.get(k) == null ? "" : g.get(k);
					r.append(k.equals("goodsId") ? "" : ",").append(json(k)).append(":")
							.append(k.equals("isCanSend") || k.equals("hadorder") ? lng(v) + "" : json(v));
				}
				r.append("}");
			}
			return r.append("]").toString();
		} else if (service.equals("AdvertisementQuery")) {
			StringBuilder r = new StringBuilder("[");
			for (Map<String, String> a : banners) {
				r.append(r.length() > 1 ? "," : "").append("{");
				for (String k : a.keySet()) {
					String v = a.get(k);
					if ((k.equals("imageDir") || k.equals("url")) && !v.equals("") && !v.startsWith("http")) {
						v = orderUrl + "/" + v;
					}
					r.append(r.charAt(r.length() - 1) == '{' ? "" : ",").append(json(k)).append(":").append(json(v));
				}
				r.append("}");
			}
			return r.append("]").toString();
		} else if (service.equals("ShopCartAdd")) {
			// the order web pages' "add to cart": goodsNum pieces of goodsId
			if (id == null || !st.containsKey("c." + id + ".username")) {
				return reply(fail("查无此人"), "UTF-8");
			}
			set(id, "shopcartCount", lng(get(id, "shopcartCount")) + lng(b.get("goodsNum")) + "");
			save();
			return reply(ok("已加入购物车"), "UTF-8");
		} else if (service.equals("ShopCartCount")) {
			// pieces the web pages (ShopCartAdd) put in the cart
			return "{\"shopcartCount\":" + lng(get(id, "shopcartCount")) + "}";
		}
		return reply(fail("未知服务" + service), "UTF-8");
	}

	/** Sorts by distance (km text in "distance") when latitude/longitude are sent; kept in data order otherwise. */
	static List<Map<String, String>> near(List<Map<String, String>> list, Map<String, String> b) {
		final Double lat = num(b.get("latitude")), lng = num(b.get("longitude"));
		List<Map<String, String>> out = new ArrayList<Map<String, String>>();
		for (Map<String, String> m : list) {
			m = new LinkedHashMap<String, String>(m);
			if (lat != null && lng != null) {
				m.put("distance", String.format(java.util.Locale.ROOT, "%.2f", metres(lat, lng, num(m.get("latitude")), num(m.get("longitude"))) / 1000));
			}
			out.add(m);
		}
		if (lat != null && lng != null) {
			Collections.sort(out, new Comparator<Map<String, String>>() {
				public int compare(Map<String, String> a, Map<String, String> c) {
					return num(a.get("distance")).compareTo(num(c.get("distance")));
				}
			});
		}
		return out;
	}

	/** Avatar of SendIconAsyncTask: raw image body with ?custId=&password=, or multipart/form-data with those fields and a file. */
	static StringBuilder upload(HttpExchange ex, byte[] in) throws Exception {
		Map<String, String> p = new HashMap<String, String>();
		String q = ex.getRequestURI().getRawQuery();
		for (String kv : q == null ? new String[0] : q.split("&")) {
			String[] s = kv.split("=", 2);
			p.put(URLDecoder.decode(s[0], "UTF-8"), s.length > 1 ? URLDecoder.decode(s[1], "UTF-8") : "");
		}
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data")) {
			String all = new String(in, "ISO-8859-1"), boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
			in = new byte[0];
			for (String part : all.split(java.util.regex.Pattern.quote(boundary))) {
				int h = part.indexOf("\r\n\r\n");
				if (h < 0) {
					continue;
				}
				String head = part.substring(0, h), body = part.substring(h + 4).replaceAll("\r\n$", "");
				if (head.contains("filename=")) {
					in = body.getBytes("ISO-8859-1");
				} else {
					p.put(head.replaceAll("(?s).*name=\"([^\"]*)\".*", "$1"), body);
				}
			}
		}
		String id = p.get("custId");
		if (id == null || !st.containsKey("c." + id + ".username") || !get(id, "password").equals(p.get("password"))) {
			return fail("密码错误");
		} else if (in.length == 0) {
			return fail("没有图片");
		}
		String name = id + "-" + System.currentTimeMillis() + (in[0] == (byte) 0x89 ? ".png" : ".jpg");
		Files.write(new File(uploadDir, name).toPath(), in);
		set(id, "iconPath", orderUrl + "/upload/" + name);
		vcard(id);
		return x(ok("上传成功"), "iconPath", get(id, "iconPath"));
	}

	/** A plain placeholder picture, one colour per name. */
	static byte[] picture(String path) throws Exception {
		BufferedImage img = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
		Color c = Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.5f, 0.85f);
		for (int y = 0; y < 90; y++) {
			for (int x = 0; x < 120; x++) {
				img.setRGB(x, y, c.getRGB());
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	// ---------------------------------------------------------------- XMPP (Prosody)

	/** Creates the XMPP account, or sets its password when it exists. */
	static boolean xmppAccount(String user, String pwd) throws Exception {
		Process p = new ProcessBuilder("prosodyctl", "--config", prosodyCfg, "register", user, HOST, pwd)
				.redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
		if (p.waitFor() != 0) {
			System.err.println("prosodyctl register " + user + ": " + out);
			return false;
		}
		return true;
	}

	/** The customer's vCard in Prosody's store (mod_vcard, searched by mod_vjud): NICKNAME, N/FAMILY = avatar URL, N/GIVEN = user name. */
	static void vcard(String id) throws Exception {
		String nick = get(id, "nickname").equals("") ? get(id, "username") : get(id, "nickname");
		File f = new File(xmppData, enc(HOST) + "/vcard/" + enc(get(id, "username")) + ".dat");
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), ("return {\n\tname = \"vCard\"; attr = { xmlns = \"vcard-temp\" };\n"
				+ "\t{ name = \"NICKNAME\"; attr = {}; " + lua(nick) + " };\n"
				+ "\t{ name = \"N\"; attr = {}; { name = \"FAMILY\"; attr = {}; " + lua(get(id, "iconPath"))
				+ " }; { name = \"GIVEN\"; attr = {}; " + lua(get(id, "username")) + " } };\n};\n").getBytes("UTF-8"));
	}

	/** Prosody's file name encoding (util.datamanager). */
	static String enc(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte c : s.getBytes("UTF-8")) {
			sb.append(Character.isLetterOrDigit(c) && c > 0 ? "" + (char) c : String.format("%%%02x", c & 0xff));
		}
		return sb.toString();
	}

	static String lua(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + "\"";
	}

	// ---------------------------------------------------------------- helpers

	/** Reads the envelope: fills body fields (the text "null" of a Java null counts as empty), returns the serviceName. */
	static String envelope(String xml, final Map<String, String> b) throws Exception {
		Element root = parse(xml).getDocumentElement();
		String service = "";
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element)) {
				continue;
			}
			if (n.getNodeName().equals("head")) {
				service = ((Element) n).getElementsByTagName("serviceName").item(0).getTextContent().trim();
			} else { // <body>, or the XStream element in its place
				for (Node f = n.getFirstChild(); f != null; f = f.getNextSibling()) {
					if (f instanceof Element) {
						String v = f.getTextContent().trim();
						b.put(f.getNodeName(), v.equals("null") ? "" : v);
					}
				}
			}
		}
		for (String k : new String[] { "username", "phoneNo", "email", "password", "token", "phone", "nickname", "nickName", "sex",
				"iconPath", "referrerCustId", "referrerId", "identityCardNo", "latitude", "longitude", "searchName", "condition", "fee",
				"destUsername", "payPassword", "oldPassword", "newPassword" }) {
			if (b.get(k) == null) {
				b.put(k, "");
			}
		}
		return service;
	}

	static Document parse(String xml) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	static Map<String, String> attrs(Element e) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		NamedNodeMap a = e.getAttributes();
		for (int i = 0; i < a.getLength(); i++) {
			m.put(a.item(i).getNodeName(), a.item(i).getNodeValue());
		}
		return m;
	}

	static StringBuilder ok(String msg) {
		return x(x(new StringBuilder(), "success", "0"), "msg", msg);
	}

	static StringBuilder fail(String msg) {
		return x(x(new StringBuilder(), "success", "1"), "msg", msg);
	}

	static StringBuilder x(StringBuilder sb, String name, String value) {
		return sb.append('<').append(name).append('>').append(esc(value)).append("</").append(name).append('>');
	}

	static String reply(StringBuilder body, String charset) {
		return "<?xml version=\"1.0\" encoding=\"" + charset + "\"?><output><body>" + body + "</body></output>";
	}

	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static String json(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws Exception {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	static String get(String id, String field) {
		return st.getProperty("c." + id + "." + field, "");
	}

	static void set(String id, String field, String value) {
		st.setProperty("c." + id + "." + field, value == null ? "" : value);
	}

	static List<String> ids() {
		List<String> list = new ArrayList<String>();
		for (int i = 10001; i < lng(st.getProperty("nextId", "10001")); i++) {
			list.add(i + "");
		}
		return list;
	}

	static String find(String field, String value) {
		for (String i : ids()) {
			if (value != null && !value.equals("") && value.equals(get(i, field))) {
				return i;
			}
		}
		return null;
	}

	static String next(String counter, long first) {
		long n = lng(st.getProperty(counter, first + ""));
		st.setProperty(counter, (n + 1) + "");
		return n + "";
	}

	static Map<String, String> merchant(String id) {
		for (Map<String, String> m : merchants) {
			if (m.get("merchantid").equals(id)) {
				return m;
			}
		}
		throw new IllegalStateException("data.xml: no merchant " + id);
	}

	/** Page no (from 0) of max items. */
	static <T> List<T> page(List<T> list, String no, String max) {
		int n = (int) lng(no), m = max == null || lng(max) <= 0 ? 10 : (int) lng(max);
		return list.subList(Math.min(list.size(), n * m), Math.min(list.size(), n * m + m));
	}

	static Double num(String s) {
		try {
			return Double.valueOf(s);
		} catch (Exception e) {
			return null;
		}
	}

	static long lng(String s) {
		Double d = num(s);
		return d == null ? 0 : d.longValue();
	}

	static double metres(double lat1, double lng1, double lat2, double lng2) {
		double r = Math.PI / 180, a = Math.pow(Math.sin((lat2 - lat1) * r / 2), 2)
				+ Math.cos(lat1 * r) * Math.cos(lat2 * r) * Math.pow(Math.sin((lng2 - lng1) * r / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(a));
	}

	static void save() throws Exception {
		File tmp = new File(stateDir, "backend.properties.tmp");
		FileOutputStream out = new FileOutputStream(tmp);
		st.store(out, "woi77 backend replacement state");
		out.close();
		Files.move(tmp.toPath(), stateFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}
}
