/*
 * Tests searching for users, sending friend requests with an optional coin gift, and handling
 * incoming requests on the notice list, using real server accounts and chat connections. Static
 * helpers here are imported by other test classes. HOST completes chat addresses, signIn launches
 * the app as a member and waits for chat login, and contacts reads friends from the local contact
 * table. switchTo swaps the signed-in member by restarting the chat service, which lets one device
 * act as both sender and receiver of a request. account reads balances straight from the order
 * service, apart from any screen.
 */
package com.hd.woi77;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.hd.woi77.api.Api;
import com.hd.woi77.common.XmlUtil;
import com.hd.woi77.im.IMCacheProvider;
import com.hd.woi77.im.XmppManager;
import com.hd.woi77.im.service.IMChatService;
import com.hd.woi77.model.Member;
import com.hd.woi77.ui.MainActivity;
import com.hd.woi77.ui.NoticeListActivity;
import com.hd.woi77.ui.ProfileActivity;
import com.hd.woi77.ui.SelectAddFriendActivity;
import com.hd.woi77.utils.HttpConnectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** 查找并添加好友 (SelectAddFriendActivity → ProfileActivity), 好友请求 (NoticeListActivity) */
public class FriendRequestTest extends AppTest {

	/**
	 * Appended to a user name to form the chat address used for messages and roster entries.
	 */
	static final String HOST = "@www.app-server.example";

	/** 对方收到的订阅类出席 (subscribe, unsubscribed ...) */
	static PacketCollector subscriptions(XMPPConnection x) {
		// Matches on the presence type's name, so subscribe, subscribed, unsubscribe and
		// unsubscribed all pass.
		return x.createPacketCollector(new PacketFilter() {
			public boolean accept(Packet p) {
				return p instanceof Presence && ((Presence) p).getType().name().contains("subscribe");
			}
		});
	}

	/** 应用以 m 启动 (欢迎页自动登录), 等到聊天服务器登录完成 */
	static void signIn(AppHost host, Member m) {
		// The member must be set before the launch so the welcome screen logs in as them.
		MainApplication.getInstance().setMember(m);
		assertTrue(AppLauncher.run(host, System.out) instanceof MainActivity);
		// Waits up to 50 × 100 ms. The assertion after the loop fails if login never completed.
		for (int i = 0; i < 50 && !XmppManager.getInstance().getConn().isAuthenticated(); i++) {
			host.run(100);
		}
		assertTrue(XmppManager.getInstance().getConn().isAuthenticated());
	}

	/** 在这台设备上换 m 登录 (如退出后另一人登录): 聊天服务停了再起, 连上后登录 */
	void switchTo(Member m) {
		// The service is stopped and given 200 ms before the member changes, so the old session
		// ends first.
		host.app.stopService(new Intent(host.app, IMChatService.class));
		host.run(200);
		MainApplication.getInstance().setMember(m);
		host.app.startService(new Intent(host.app, IMChatService.class));
		// getConn can still be null while the restarted service connects, so it is checked before
		// isAuthenticated. The wait lasts at most 3 s.
		for (int i = 0; i < 30 && !(XmppManager.getInstance().getConn() != null && XmppManager.getInstance().getConn().isAuthenticated()); i++) {
			host.run(100);
		}
		// login is called whether or not the wait ended with an authenticated connection.
		XmppManager.getInstance().login(m.getUserName(), m.getPassword(), host.app);
		assertTrue(XmppManager.getInstance().getConn().isAuthenticated());
	}

	/** 订单服务上的会员数据 (溜币余额与冻结) */
	static Map<String, String> account(Member m) throws Exception {
		HashMap<String, String> hm = new HashMap<String, String>();
		// The request is built without encryption and posted to the web data endpoint. The parsed
		// body comes back as a field map whose keys include lbBalance and lbFreezeBalance.
		hm.put("custId", "" + m.getId());
		String s = new XmlUtil().noDESpackagingXML("BaseMessageByCurrorUser", hm);
		return new XmlUtil().getBody(new HttpConnectionUtils().post(Api.WEB_DATA, new StringEntity(s), "utf-8"));
	}

	/** im_contact 中 owner 的好友 (等到有 n 个, 至多 5 秒) */
	static List<String> contacts(AppHost host, Member owner, int n) {
		// Stops early once exactly n friends are present. After 5 s it returns whatever is there,
		// so callers assert on the list itself.
		for (int i = 0; i < 50 && contacts(owner).size() != n; i++) {
			host.run(100);
		}
		return contacts(owner);
	}

	static List<String> contacts(Member owner) {
		List<String> out = new ArrayList<String>();
		// Selects the contact rows owned by owner's user name and collects their m_username
		// values.
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(IMCacheProvider.URI_CONTACT, null,
				"m_owns=?", new String[] { owner.getUserName() }, null);
		while (c.moveToNext()) {
			out.add(c.getString(c.getColumnIndex("m_username")));
		}
		c.close();
		return out;
	}

	/** 搜索 term, 等结果出来 */
	ListView search(String term) {
		SelectAddFriendActivity s = (SelectAddFriendActivity) host.start(new Intent(host.app, SelectAddFriendActivity.class));
		((EditText) s.findViewById(R.id.et_select)).setText(term);
		s.findViewById(R.id.bt_select).performClick();
		ListView lv = (ListView) s.findViewById(R.id.lv_friend_select);
		// Waits up to 5 s for at least one row. If nothing is found the list is returned empty.
		for (int i = 0; i < 50 && lv.getChildCount() == 0; i++) {
			host.run(100);
		}
		return lv;
	}

	/** 会员资料界面, 等余额查到 */
	ProfileActivity profile(String balance) {
		ProfileActivity p = (ProfileActivity) host.runUntil(ProfileActivity.class, 3000);
		TextView tv = (TextView) p.findViewById(R.id.tvBalance);
		// Polls until the balance label contains the expected amount. The exact full label is then
		// asserted.
		for (int i = 0; i < 50 && !tv.getText().toString().contains(balance); i++) {
			host.run(100);
		}
		assertEquals("当前余额" + balance + "溜币", tv.getText().toString());
		return p;
	}

	void add(ProfileActivity p, String fee, String message) {
		((EditText) p.findViewById(R.id.edtLB)).setText(fee);
		((EditText) p.findViewById(R.id.edtMessage)).setText(message);
		// The bottom button sends the request. The 500 ms lets the send and any toast happen
		// before the caller checks.
		p.findViewById(R.id.btnBottom).performClick();
		host.run(500);
	}

	/** 好友请求界面的第一行, 等到它含 text (昵称从名片来, 最晚) */
	View notice(NoticeListActivity n, String text) {
		ListView lv = (ListView) n.findViewById(R.id.listview);
		// Waits up to 5 s for the first row to contain text. On failure, the assertion message
		// prints every list text.
		for (int i = 0; i < 50 && !(lv.getChildCount() > 0 && AppHost.texts(lv.getChildAt(0)).contains(text)); i++) {
			host.run(100);
		}
		assertTrue(AppHost.texts(lv).toString(), AppHost.texts(lv.getChildAt(0)).contains(text));
		return lv.getChildAt(0);
	}

	@Test
	public void searchFindsUserAndAddWithGiftSendsRequest() throws Exception {
		Member a = Backend.register("阿明", "pw1");
		// The nickname gets a suffix from a new phone number so the search matches only this
		// account.
		String nick = "Bob" + Backend.newPhone().substring(5);
		Member b = Backend.register(nick, "pw2");
		XMPPConnection bx = Backend.xmpp(b, "test");
		PacketCollector got = subscriptions(bx);
		signIn(host, a);

		// Searching in lower case checks that matching ignores case.
		ListView lv = search(nick.toLowerCase());
		assertEquals(1, lv.getCount());
		assertEquals(Arrays.asList(nick, "加为好友"), AppHost.texts(lv.getChildAt(0)));
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		ProfileActivity p = profile("100");
		add(p, "10", "你好");
		assertTrue(host.runUntil(MainActivity.class, 3000) instanceof MainActivity);
		assertEquals("发送成功", ShadowToast.getTextOfLatestToast());

		// The subscribe presence carries the requester, the gift value, the message and a request
		// id as properties.
		Presence req = (Presence) got.nextResult(5000);
		assertEquals(Presence.Type.subscribe, req.getType());
		assertEquals(a.getUserName(), req.getProperty("requestUser"));
		assertEquals("10", req.getProperty("requestValue"));
		assertEquals("你好", req.getProperty("requestMessage"));
		assertNotNull(req.getProperty("requestId"));
		// Sending the 10-coin gift freezes that amount on the sender's account.
		assertEquals("10", account(a).get("lbFreezeBalance"));
		bx.disconnect();
	}

	/** 已是好友的显示"已添加"; 赠送超过余额不发请求; 不赠送时请求不带转账 */
	@Test
	public void searchMarksFriendsAndGiftNeedsBalance() throws Exception {
		Member a = Backend.register("阿明", "pw1");
		String nick = "Cat" + Backend.newPhone().substring(5);
		Member b = Backend.register(nick + "1", "pw2");
		// Both nicknames share a prefix so that one search returns both accounts.
		Member c = Backend.register(nick + "2", "pw3");
		XMPPConnection ax = Backend.xmpp(a, "test"), bx = Backend.xmpp(b, "test");
		Backend.befriend(bx, a);
		ax.disconnect();
		bx.disconnect();
		signIn(host, a);

		ListView lv = search(nick);
		assertEquals(2, lv.getCount());
		List<String> rows = new ArrayList<String>(AppHost.texts(lv.getChildAt(0)));
		rows.addAll(AppHost.texts(lv.getChildAt(1)));
		assertTrue(rows.toString(), rows.containsAll(Arrays.asList(nick + "1", "已添加", nick + "2", "加为好友")));
		// Each row gives its name and then its status, so "已添加" must come right after the existing
		// friend's name.
		assertEquals(rows.indexOf(nick + "1") + 1, rows.indexOf("已添加"));

		XMPPConnection cx = Backend.xmpp(c, "test");
		PacketCollector got = subscriptions(cx);
		// Each row contributes two texts, so halving the name's index gives its row; for example,
		// index 2 gives row 1.
		int i = rows.indexOf(nick + "2") / 2;
		lv.performItemClick(lv.getChildAt(i), i, 0);
		ProfileActivity p = profile("100");
		// A 101 gift exceeds the 100 balance. A toast reports it, and the profile stays open.
		add(p, "101", "");
		assertEquals("余额不足无法完成操作", ShadowToast.getTextOfLatestToast());
		assertTrue(host.top() instanceof ProfileActivity);
		// A 20-digit amount is rejected as an invalid number, not as a lack of balance.
		add(p, "99999999999999999999", "");
		assertEquals("请输入正确的溜币数", ShadowToast.getTextOfLatestToast());
		// 余额已在别处冻结 (显示的还是 100): 服务器拒绝转账, 不发请求
		assertEquals("0", ProfileTest.call(Api.TRANSFER_REQUEST, "QbBalanceTransferReq", "custId", a.getId() + "", "password",
				a.getPassword(), "payPassword", a.getPassword(), "destUsername", b.getUserName(), "fee", "95").get("success"));
		// With 95 frozen on the server through the direct transfer, a 10 gift is refused even
		// though the screen still shows 100.
		add(p, "10", "");
		for (int w = 0; w < 30 && !"余额不足".equals(ShadowToast.getTextOfLatestToast()); w++) {
			host.run(100);
		}
		assertEquals("余额不足", ShadowToast.getTextOfLatestToast());
		assertTrue(host.top() instanceof ProfileActivity);
		// An empty gift sends the request with no transfer, so it has no requestId or requestValue
		// and the freeze stays at 95.
		add(p, "", "在吗");
		assertTrue(host.runUntil(MainActivity.class, 3000) instanceof MainActivity);
		Presence req = (Presence) got.nextResult(5000);
		assertEquals(Presence.Type.subscribe, req.getType());
		assertEquals("在吗", req.getProperty("requestMessage"));
		assertNull(req.getProperty("requestId"));
		assertNull(req.getProperty("requestValue"));
		assertEquals("95", account(a).get("lbFreezeBalance"));
		cx.disconnect();
	}

	@Test
	public void giftRequestReachesReceiverAfterLoginAndAcceptOnBothSidesMovesGift() throws Exception {
		Member a = Backend.register("阿明", "pw1");
		Member b = Backend.register("小红", "pw2");
		signIn(host, a);
		// Only the user name and the friend flag are set on the member passed to the profile.
		Member friend = new Member();
		friend.setUserName(b.getUserName());
		friend.setIsFriend(1);
		host.start(new Intent(host.app, ProfileActivity.class).putExtra("user", friend));
		add(profile("100"), "10", "你好");
		host.runUntil(MainActivity.class, 3000);

		// 小红后来在这台设备上登录: 等着的请求成为一条通知, 同意时把赠送回给对方 (阿明不在线)
		switchTo(b);
		NoticeListActivity n = (NoticeListActivity) host.start(new Intent(host.app, NoticeListActivity.class));
		View row = notice(n, "阿明");
		assertEquals(Arrays.asList("阿明", "留言: 你好", "对方赠送您10溜币", "同意", "忽略"), AppHost.texts(row));
		// The extra second would let a duplicate notice appear. One list row and one status-1
		// notice row confirm the request was recorded once.
		host.run(1000);
		assertEquals(1, ((ListView) n.findViewById(R.id.listview)).getCount());
		Cursor c = host.app.getContentResolver().query(IMCacheProvider.URI_NOTICE, null, "notice_to=? AND notice_status=?",
				new String[] { b.getUserName(), "1" }, null);
		assertEquals(1, c.getCount());
		c.close();
		row.findViewById(R.id.btnAccept).performClick();
		notice(n, "已添加");
		host.run(1000);
		n.finish();
		// The accepting side's contact table now lists the requester.
		assertEquals(Arrays.asList(a.getUserName()), contacts(host, b, 1));

		// 阿明再登录: 小红等着的请求带着赠送成为一条通知, 阿明同意时提交转账
		switchTo(a);
		n = (NoticeListActivity) host.start(new Intent(host.app, NoticeListActivity.class));
		row = notice(n, "小红");
		assertTrue(AppHost.texts(row).contains("您赠送对方10溜币"));
		host.run(1000);
		assertEquals(1, ((ListView) n.findViewById(R.id.listview)).getCount());
		row.findViewById(R.id.btnAccept).performClick();
		notice(n, "已添加");
		// Accepting on the sender's side settles the gift: 100 − 10 = 90 for the giver, 100 + 10 =
		// 110 for the receiver, and the freeze falls to 0.
		for (int i = 0; i < 30 && !"90".equals(account(a).get("lbBalance")); i++) {
			host.run(100);
		}
		assertEquals("90", account(a).get("lbBalance"));
		assertEquals("110", account(b).get("lbBalance"));
		assertEquals("0", account(a).get("lbFreezeBalance"));
		n.finish();
		assertEquals(Arrays.asList(b.getUserName()), contacts(host, a, 1));
		// Both members now list each other as their only friend.
		assertEquals(Arrays.asList(a.getUserName()), contacts(b));
	}

	@Test
	public void requestMessageThatWaitedWithIdButNoValueBecomesNotice() throws Exception {
		Member a = Backend.register("阿明", "pw1");
		Member b = Backend.register("小红", "pw2");
		// 小红离线时来的请求消息: 有请求号, 没有金额
		XMPPConnection ax = Backend.xmpp(a, "test");
		// A normal-type message, not a subscribe presence, carrying a request id and message but
		// no value.
		Message m = new Message(b.getUserName() + HOST, Message.Type.normal);
		m.setProperty("requestUser", a.getUserName());
		m.setProperty("requestMessage", "我是阿明");
		m.setProperty("requestId", "8");
		ax.sendPacket(m);
		host.run(300);
		ax.disconnect();
		signIn(host, b);
		NoticeListActivity n = (NoticeListActivity) host.start(new Intent(host.app, NoticeListActivity.class));
		// Without a value the notice has no gift line, only the name, the message and the two
		// buttons.
		assertEquals(Arrays.asList("阿明", "留言: 我是阿明", "同意", "忽略"), AppHost.texts(notice(n, "阿明")));
	}

	@Test
	public void onlineRequestBecomesNoticeAndRejectIgnoresIt() throws Exception {
		Member a = Backend.register("阿明", "pw1");
		Member b = Backend.register("小红", "pw2");
		signIn(host, b);
		NoticeListActivity n = (NoticeListActivity) host.start(new Intent(host.app, NoticeListActivity.class));
		XMPPConnection ax = Backend.xmpp(a, "test");
		PacketCollector got = subscriptions(ax);
		// A subscribe presence sent while the receiver is online, with requester and message
		// properties but no gift.
		Presence req = new Presence(Presence.Type.subscribe);
		req.setTo(b.getUserName() + HOST);
		req.setProperty("requestUser", a.getUserName());
		req.setProperty("requestMessage", "我是阿明");
		ax.sendPacket(req);
		notice(n, "阿明");
		// 屏幕旋转: 新的界面接着用加载器的数据
		host.stack.get(host.stack.size() - 1).recreate();
		// After recreate the new instance is taken from the top of the stack and must show the
		// same row.
		n = (NoticeListActivity) host.top();
		View row = notice(n, "阿明");
		assertEquals(Arrays.asList("阿明", "留言: 我是阿明", "同意", "忽略"), AppHost.texts(row));
		row.findViewById(R.id.btnReject).performClick();
		notice(n, "已忽略");
		// Rejecting answers the requester with an unsubscribed presence.
		assertEquals(Presence.Type.unsubscribed, ((Presence) got.nextResult(5000)).getType());
		ax.disconnect();
	}
}
