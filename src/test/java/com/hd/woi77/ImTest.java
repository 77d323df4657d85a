/*
 * Gives chat tests a polling wait that keeps the app running, a login that saves a member and
 * waits for the chat service to authenticate and cache the contact table, and a way to make a peer
 * who is registered and befriended. Tests call friend() before login(), so the friendship exists
 * when the service caches contacts, and openChat() can then find the peer there. send(),
 * userName() and stored() work in user names and bare JIDs.
 */
package com.hd.woi77;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;

import com.hd.woi77.im.IMCacheProvider;
import com.hd.woi77.im.IMContactDataHelper;
import com.hd.woi77.im.XmppManager;
import com.hd.woi77.model.Member;
import com.hd.woi77.ui.ChatActivity;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;

/** 聊天测试的共同部分: 应用保存的会员由 IMChatService 登录聊天服务器, 对方用 Smack 直接登录 (Backend.xmpp) */
public abstract class ImTest extends AppTest {

	/**
	 * Condition polled by until(); an exception thrown from ok() ends the wait and fails the test.
	 */
	protected interface Cond {
		boolean ok() throws Exception;
	}

	/** 运行应用直到条件成立, 至多 ms 毫秒; 返回是否成立 */
	protected boolean until(long ms, Cond c) throws Exception {
		// The condition is tested before any run, so one already true returns at once. Otherwise
		// the app runs in 100 ms steps: with ms = 5000, about 50 rounds before giving up.
		long end = System.currentTimeMillis() + ms;
		while (!c.ok()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			host.run(100);
		}
		return true;
	}

	/** 保存会员, 运行到聊天服务把他登录上并存好好友表 (登录的最后一步); 返回应用的连接 */
	protected XMPPConnection login(Member m) throws Exception {
		// A one-element array lets the anonymous observer set a flag that the final local cannot.
		final boolean[] cached = { false };
		// The observer is registered before setMember so the contact-table change made during
		// login is not missed; with a null Handler, onChange runs on the notifying thread.
		host.app.getContentResolver().registerContentObserver(IMCacheProvider.URI_CONTACT, false, new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				cached[0] = true;
			}
		});
		// Saving the member is what prompts the chat service to log in.
		MainApplication.getInstance().setMember(m);
		assertTrue(until(10000, new Cond() {
			public boolean ok() {
				XMPPConnection c = XmppManager.getInstance().getConn();
				return cached[0] && c != null && c.isAuthenticated();
			}
		}));
		// After authentication and the contact write, 300 ms more lets the last login steps
		// settle; the connection is read again because it may differ from earlier ones.
		host.run(300);
		return XmppManager.getInstance().getConn();
	}

	/** 注册对方, 用 Smack 登录, 与 me 互为好友 (在 me 登录应用之前) */
	protected XMPPConnection friend(String nickname, Member me) throws Exception {
		XMPPConnection peer = Backend.xmpp(Backend.register(nickname, "secret1"), "peer");
		Backend.befriend(peer, me);
		return peer;
	}

	protected static void send(XMPPConnection from, String to, Message.Type type, String body) {
		Message m = new Message(Backend.bare(to), type);
		m.setBody(body);
		from.sendPacket(m);
	}

	protected static String userName(XMPPConnection c) {
		// The part before "@" is the user name, used both as the contact key and as chat_user_jid
		// in stored messages.
		return c.getUser().split("@")[0];
	}

	/** 像消息列表那样打开与对方的聊天 (对方的会员取自好友表) */
	protected ChatActivity openChat(XMPPConnection peer) {
		// The member comes from the cached contact table, so the peer must already be a friend and
		// login() must have finished.
		Member m = new IMContactDataHelper(host.app).getMember(userName(peer));
		ChatActivity chat = (ChatActivity) host.start(new Intent(host.app, ChatActivity.class).putExtra("user", m));
		host.run(300);
		return chat;
	}

	/** im_msg 中与对方的消息, 每条为 "msg_type:msg_content" */
	protected List<String> stored(XMPPConnection peer) {
		List<String> out = new ArrayList<String>();
		// Ordering by _id returns the peer's messages in insertion order.
		Cursor c = host.app.getContentResolver().query(IMCacheProvider.URI_PUSH_MSG_CONTENT, null,
				"chat_user_jid=?", new String[] { userName(peer) }, "_id");
		while (c.moveToNext()) {
			out.add(c.getInt(c.getColumnIndex("msg_type")) + ":" + c.getString(c.getColumnIndex("msg_content")));
		}
		c.close();
		return out;
	}
}
