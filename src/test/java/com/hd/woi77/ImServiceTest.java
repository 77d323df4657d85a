/*
 * Tests drive the app's chat service, IMChatService, against the chat server reached through
 * Backend. The scenarios are: a saved member is logged in, and logged in again after the socket is
 * closed; the app answers pings and receipt requests and joins a room it is invited to; a second
 * session for the same member clears it; switching accounts brings the service back for the next
 * member; and the boot broadcast starts the service. Each test builds on ImTest: friend() creates
 * a peer logged in with Smack, and login() waits for the app's connection. until() polls while the
 * app runs, and stored() reads the saved messages.
 */
package com.hd.woi77;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.hd.woi77.dao.DbMember;
import com.hd.woi77.im.XmppManager;
import com.hd.woi77.im.service.IMChatService;
import com.hd.woi77.model.Member;
import com.hd.woi77.ui.IdLoginActivity;
import com.hd.woi77.ui.MainActivity;
import com.hd.woi77.ui.fragment.ProfileFragment;

import java.lang.reflect.Field;
import java.net.Socket;
import java.util.Iterator;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.ping.packet.Ping;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** 聊天服务 IMChatService 与 BootReceiver */
public class ImServiceTest extends ImTest {

	/**
	 * The drop is simulated by closing the socket under Smack, so the service must detect the
	 * failure itself and log the same user in again.
	 */
	@Test
	public void savedMemberIsLoggedInAndAgainAfterTheConnectionDrops() throws Exception {
		final Member me = Backend.register("小张", "secret1");
		final XMPPConnection peer = friend("阿李", me);
		final XMPPConnection c = login(me);
		assertTrue(c.getUser().startsWith(me.getUserName() + "@"));
		// 网络断开: 连接的 socket 出错
		Field f = XMPPConnection.class.getDeclaredField("socket");
		f.setAccessible(true);
		((Socket) f.get(c)).close();
		assertTrue(until(5000, new Cond() {
			public boolean ok() {
				return !c.isConnected();
			}
		}));
		// The current connection is read from XmppManager on each poll, because after the drop it
		// may be a new object rather than c.
		assertTrue(until(30000, new Cond() {
			public boolean ok() {
				XMPPConnection now = XmppManager.getInstance().getConn();
				return now != null && now.isAuthenticated() && now.getUser().startsWith(me.getUserName() + "@");
			}
		}));
		// 重连后仍在线, 收得到消息
		send(peer, c.getUser(), Message.Type.chat, "重连了吗");
		assertTrue(until(5000, new Cond() {
			public boolean ok() {
				// "0:" is the msg_type expected for text received from the peer; finding it in
				// storage proves the new session receives chat.
				return stored(peer).contains("0:重连了吗");
			}
		}));
	}

	/**
	 * All three checks share one app login: a Ping IQ must come back as RESULT, a chat message
	 * that requests a receipt must draw a "received" urn:xmpp:receipts reply from the app's JID,
	 * and an invitation must make the app an occupant.
	 */
	@Test
	public void answersPingSendsReceiptsAndJoinsTheRoomItIsInvitedTo() throws Exception {
		XMPPConnection app = login(Backend.register("小赵", "secret1"));
		XMPPConnection peer = Backend.xmpp(Backend.register("小钱", "secret1"), "peer");
		Ping ping = new Ping();
		ping.setTo(app.getUser());
		// The collector is created before sending, so a fast reply matching the ping's packet ID
		// cannot be missed.
		PacketCollector pong = peer.createPacketCollector(new PacketIDFilter(ping.getPacketID()));
		peer.sendPacket(ping);
		assertEquals(IQ.Type.RESULT, ((IQ) pong.nextResult(5000)).getType());

		PacketCollector receipts = peer.createPacketCollector(new PacketExtensionFilter("received", "urn:xmpp:receipts"));
		Message m = new Message(app.getUser(), Message.Type.chat);
		m.setBody("收到请回执");
		DeliveryReceiptManager.addDeliveryReceiptRequest(m);
		peer.sendPacket(m);
		assertEquals(app.getUser(), receipts.nextResult(5000).getFrom());

		// nanoTime makes the room name unique per run, so a room left by an earlier run is not
		// reused.
		final MultiUserChat room = new MultiUserChat(peer, "room" + System.nanoTime() + "@conference." + Backend.XMPP_HOST);
		room.join("小钱");
		// Submitting an empty form accepts the default configuration, which unlocks a newly
		// created room so that others can join.
		room.sendConfigurationForm(new Form(Form.TYPE_SUBMIT));
		room.invite(app.getUser(), "一起聊");
		// The test expects the app to join using its full JID as nickname, so its occupant address
		// is room JID + "/" + full JID.
		final String nick = room.getRoom() + "/" + app.getUser();
		assertTrue(until(5000, new Cond() {
			public boolean ok() {
				// The occupant list is walked afresh on each poll, since it changes as presence
				// arrives.
				for (Iterator<String> i = room.getOccupants(); i.hasNext();) {
					if (i.next().equals(nick)) {
						return true;
					}
				}
				return false;
			}
		}));
	}

	/**
	 * A second Smack session opened with the app's own resource (the part after "/") conflicts
	 * with the app's session. The service is expected to clear the member, open a new connection
	 * without logging in, and take the chat screen back to MainActivity.
	 */
	@Test
	public void secondLoginElsewhereClearsTheMember() throws Exception {
		Member me = Backend.register("小孙", "secret1");
		XMPPConnection peer = friend("阿郑", me);
		final XMPPConnection app = login(me);
		launchMain();
		openChat(peer);
		Backend.xmpp(me, app.getUser().split("/")[1]);
		// 会员被清除, 服务重建连接而不再登录; 聊天界面在前时回到主界面, 不崩溃
		assertTrue(until(5000, new Cond() {
			public boolean ok() {
				XMPPConnection c = XmppManager.getInstance().getConn();
				// c != app requires a new connection object, not the old one reconnected.
				return MainApplication.getInstance().getMember() == null && c != null && c != app && c.isConnected();
			}
		}));
		// The extra run lets the return to the main screen and the database clearing finish before
		// they are checked.
		host.run(500);
		assertNull(new DbMember(host.app).getMember());
		assertFalse(XmppManager.getInstance().getConn().isAuthenticated());
		assertTrue(host.top() instanceof MainActivity);
		// Any log line containing the crash text fails the test, and the line itself is the
		// failure message.
		for (ShadowLog.LogItem l : ShadowLog.getLogs()) {
			assertFalse(l.msg, l.msg.contains("程序崩溃"));
		}
	}

	/**
	 * Logging out from the profile screen and logging in as another member must restart
	 * IMChatService. The service's own conn field must be the same object as XmppManager's
	 * connection and be authenticated as the new member.
	 */
	@Test
	public void afterSwitchingAccountTheAlarmBringsTheServiceBackForTheNextMember() throws Exception {
		Member next = Backend.register("小吕", "secret1");
		final XMPPConnection peer = friend("阿施", next);
		ProfileFragment p = ProfileTest.open(host, Backend.register("小冯", "secret1"));
		p.contentview.findViewById(R.id.bt_logout).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnNegative).performClick();
		// The test clicks btnNegative in the logout dialog and then waits for IdLoginActivity.
		Activity a = host.runUntil(IdLoginActivity.class, 5000);
		submitLogin(a, next.getPhone(), "secret1");
		final String user = next.getUserName() + "@";
		// 聊天服务回来了, 用它自己的连接登录新会员
		assertTrue(until(15000, new Cond() {
			public boolean ok() {
				IMChatService s = host.service(IMChatService.class);
				XMPPConnection c = XmppManager.getInstance().getConn();
				// ReflectionHelpers reads the service's private conn field; the identity check
				// ties the login to that service instance.
				return s != null && c != null && c == ReflectionHelpers.getField(s, "conn") && c.isAuthenticated()
						&& c.getUser().startsWith(user);
			}
		}));
		// user ends with "@", so appending the host gives the new member's bare JID.
		send(peer, user + Backend.XMPP_HOST, Message.Type.chat, "换了账号");
		assertTrue(until(5000, new Cond() {
			public boolean ok() {
				return stored(peer).contains("0:换了账号");
			}
		}));
	}

	@Test
	public void bootCompletedStartsTheService() {
		// Clearing first makes sure the intent found below was started by the boot broadcast and
		// not earlier; the broadcast is delivered only when the main looper idles.
		shadowOf(host.app).clearStartedServices();
		host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent i = shadowOf(host.app).getNextStartedService();
		assertNotNull(i);
		assertEquals(IMChatService.class.getName(), i.getComponent().getClassName());
	}
}
