/*
 * Tests the chat list on the main screen's message tab, using the stub server and live XMPP peers.
 * Peers send chats, normal-type notices and subscribe requests. Each test waits until the list's
 * row count and the tab badge reach the expected values, then checks row texts, unread dots,
 * stored send times, request counting, receiver registration and long-press delete. The list's
 * first and last children are a header and a footer, so row counts subtract 2. In a row's texts,
 * index 0 is the name, 1 the time and 2 the latest message.
 */
package com.hd.woi77;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.hd.woi77.im.IMCacheProvider;
import com.hd.woi77.model.Member;
import com.hd.woi77.ui.ChatActivity;
import com.hd.woi77.ui.MainActivity;
import com.hd.woi77.ui.SearchActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

/** 消息列表 (ChatListFragment) 与主界面 "消息" 标签的未读数 */
public class ChatListTest extends ImTest {

	/**
	 * Set by openChats or directly by a test, and read by badge and the row checks.
	 */
	private MainActivity main;

	/** 打开主界面的 "消息" 标签 */
	private ListView openChats() {
		// Starts MainActivity directly with isregister set to false, skipping the welcome screen.
		main = (MainActivity) host.start(new Intent(host.app, MainActivity.class).putExtra("isregister", false));
		main.mTabHost.getTabWidget().getChildTabViewAt(1).performClick();
		host.run(300);
		return (ListView) main.findViewById(R.id.listview);
	}

	/** 列表中会话行 (去掉头和尾) 的文字 */
	private List<List<String>> rows(ListView lv) {
		List<List<String>> rows = new ArrayList<List<String>>();
		// Skips the first and last children, the header and footer; only rows currently laid out
		// are included.
		for (int i = 1; i < lv.getChildCount() - 1; i++) {
			rows.add(AppHost.texts(lv.getChildAt(i)));
		}
		return rows;
	}

	private String badge() {
		TextView tv = (TextView) main.mTabHost.getChildAt(1).findViewById(R.id.ivTips);
		// Reads the second tab's badge; a hidden badge counts as an empty string.
		return tv.getVisibility() == View.VISIBLE ? tv.getText().toString() : "";
	}

	private boolean until(final ListView lv, final int rows, final String badge) throws Exception {
		return until(5000, new Cond() {
			public boolean ok() {
				// Polled by until for up to 5 s; the row count excludes the header and footer.
				return lv.getChildCount() - 2 == rows && badge.equals(badge());
			}
		});
	}

	@Test
	public void receivedMessagesShowOneRowPerPeerWithTheLatestTextAndTheUnreadCountOnTheTab() throws Exception {
		Member me = Backend.register("小周", "secret1");
		XMPPConnection peer = friend("阿吴", me);
		XMPPConnection app = login(me);
		final ListView lv = openChats();
		send(peer, app.getUser(), Message.Type.chat, "你好");
		// Two chats from the same peer stay in one row while the badge goes from 1 to 2.
		assertTrue(until(lv, 1, "1"));
		send(peer, app.getUser(), Message.Type.chat, "在吗");
		assertTrue(until(lv, 1, "2"));
		Member admin = new Member();
		admin.setUserName("admin");
		admin.setPassword("admin");
		// A normal-type message from the admin account shows as a separate row and raises the
		// badge to 3.
		send(Backend.xmpp(admin, "sys"), app.getUser(), Message.Type.normal, "invite 好友得溜币");
		assertTrue(until(lv, 2, "3"));
		// 最新的会话在上 (行里的名字由后台任务填入), 今天的显示 HH:mm; 未读的行有红点
		assertTrue(until(5000, new Cond() {
			public boolean ok() {
				return rows(lv).get(0).get(0).equals("系统消息") && rows(lv).get(1).get(0).equals("阿吴");
			}
		}));
		List<List<String>> rows = rows(lv);
		assertEquals("invite 好友得溜币", rows.get(0).get(2));
		assertEquals("在吗", rows.get(1).get(2));
		// A chat received today shows only hours and minutes, for example 14:05.
		assertTrue(rows.get(1).get(1).matches("\\d\\d:\\d\\d"));
		for (int i = 1; i <= 2; i++) {
			assertEquals(View.VISIBLE, lv.getChildAt(i).findViewById(R.id.tvPointer).getVisibility());
		}
		// 点开会话即已读
		lv.performItemClick(lv.getChildAt(2), 2, lv.getItemIdAtPosition(2));
		ChatActivity chat = (ChatActivity) host.runUntil(ChatActivity.class, 3000);
		assertEquals("阿吴", ((TextView) chat.findViewById(R.id.tvTitle)).getText().toString());
		// The next pump inside until removes the chat screen and resumes main.
		chat.finish();
		assertTrue(until(lv, 2, "1"));
		assertEquals(View.GONE, lv.getChildAt(2).findViewById(R.id.tvPointer).getVisibility());
	}

	@Test
	public void messagesThatWaitedOnTheServerAreStoredAtLoginWithTheirSendingTime() throws Exception {
		Member me = Backend.register("小林", "secret1");
		XMPPConnection peer = friend("阿何", me);
		// Rounded down to a whole second; each stored time must fall between this value and sent.
		long before = System.currentTimeMillis() / 1000 * 1000;
		// Sent to the bare jid before the app logs in, with the two messages about 1.1 s apart.
		send(peer, me.getUserName() + "@" + Backend.XMPP_HOST, Message.Type.chat, "第一条");
		host.run(1100);
		send(peer, me.getUserName() + "@" + Backend.XMPP_HOST, Message.Type.chat, "第二条");
		host.run(500);
		long sent = System.currentTimeMillis();
		main = launchMain();
		login(main, me.getPhone(), "secret1");
		main.mTabHost.getTabWidget().getChildTabViewAt(1).performClick();
		host.run(300);
		final ListView lv = (ListView) main.findViewById(R.id.listview);
		assertTrue(until(lv, 1, "2"));
		// Both messages are stored, in sending order.
		assertEquals(Arrays.asList("0:第一条", "0:第二条"), stored(peer));
		// 保存的是发送时间 (服务器的时间戳), 不是登录后收到的时间
		Cursor c = host.app.getContentResolver().query(IMCacheProvider.URI_PUSH_MSG_CONTENT, null,
				"chat_user_jid=?", new String[] { userName(peer) }, "_id");
		Date t = null;
		while (c.moveToNext()) {
			// Rows are read in _id order, so the last t parsed belongs to the second message,
			// which is the time the row must show.
			t = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS zzz").parse(c.getString(c.getColumnIndex("time")));
			assertTrue(t.getTime() >= before && t.getTime() <= sent);
		}
		c.close();
		assertTrue(until(5000, new Cond() {
			public boolean ok() {
				return rows(lv).get(0).get(0).equals("阿何");
			}
		}));
		// subList(1, 3) holds the first row's time and latest text.
		assertEquals(Arrays.asList(new SimpleDateFormat("HH:mm").format(t), "第二条"), rows(lv).get(0).subList(1, 3));
	}

	@Test
	public void requestsCountOnTheTabAndChatsFromStrangersAreDropped() throws Exception {
		Member me = Backend.register("小郑", "secret1");
		XMPPConnection app = login(me);
		final ListView lv = openChats();
		XMPPConnection stranger = Backend.xmpp(Backend.register("阿王", "secret1"), "peer");
		Presence p = new Presence(Presence.Type.subscribe);
		p.setTo(Backend.bare(app.getUser()));
		p.setProperty("requestMessage", "加个好友");
		p.setProperty("requestId", "7"); // 有请求号, 没有金额
		stranger.sendPacket(p);
		// The stranger's chat is dropped, since no row appears; only the request counts on the
		// badge.
		send(stranger, app.getUser(), Message.Type.chat, "陌生人的消息");
		assertTrue(until(lv, 0, "1"));
		// 页签与列表头的提示各由一个加载器更新
		assertTrue(until(5000, new Cond() {
			public boolean ok() {
				return lv.getChildAt(0).findViewById(R.id.ivTips).getVisibility() == View.VISIBLE;
			}
		}));
		// The extra wait confirms the stranger's message does not produce a row later.
		host.run(500);
		assertEquals(0, lv.getChildCount() - 2);
	}

	@Test
	public void tabBadgeListensOnceHoweverOftenMainResumes() throws Exception {
		main = launchMain();
		for (int i = 0; i < 3; i++) {
			// Each start stops main and each finish lets pump restart and resume it, three times
			// in all.
			host.start(new Intent(host.app, SearchActivity.class)).finish();
			host.run(300);
		}
		int listening = 0;
		for (ShadowApplication.Wrapper w : shadowOf(host.app).getRegisteredReceivers()) {
			// Counts receivers whose class is nested inside MainActivity; exactly one means
			// resuming does not register the badge receiver again.
			if (w.broadcastReceiver.getClass().getName().startsWith(MainActivity.class.getName() + "$")) {
				listening++;
			}
		}
		assertEquals(1, listening);
	}

	@Test
	public void longPressDeletesTheChat() throws Exception {
		Member me = Backend.register("小冯", "secret1");
		XMPPConnection peer = friend("阿陈", me);
		XMPPConnection app = login(me);
		ListView lv = openChats();
		send(peer, app.getUser(), Message.Type.chat, "删掉我");
		assertTrue(until(lv, 1, "1"));
		// Calls the long-click listener directly for position 1, the only row.
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(1), 1, lv.getAdapter().getItemId(1));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("删除该聊天", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The row and the badge are gone, and so are the stored messages for that peer.
		assertTrue(until(lv, 0, ""));
		assertTrue(stored(peer).isEmpty());
	}
}
