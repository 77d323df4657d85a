/*
 * Drives the chat screen end to end against a live chat server. Each test registers a member,
 * makes friends through peer connections, logs the app in and opens a chat. It then works the real
 * input box and send button, and checks three things: what the peer connection receives, what the
 * message list shows, and what the message cache stores. The helper type returns the peer's next
 * chat message, and shows polls the list for a text. Both helpers depend on host.run giving queued
 * app work time to finish.
 */
package com.hd.woi77;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.hd.woi77.im.IMCacheProvider;
import com.hd.woi77.model.Member;
import com.hd.woi77.ui.ChatActivity;
import com.rockerhieu.emojicon.emoji.Emojicon;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

/** 聊天 (ChatActivity): 发送与接收文字, 表情, 向上翻页 */
public class ChatTest extends ImTest {

	/** 在输入框输入并点发送, 返回对方收到的消息 */
	private Message type(ChatActivity chat, XMPPConnection peer, String text) {
		// The collector is created before the click so that a quick message is still caught. It
		// accepts only chat-type messages and is cancelled after one result so it stops
		// collecting.
		PacketCollector in = peer.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
		((EditText) chat.findViewById(R.id.et_commentitem)).append(text);
		chat.findViewById(R.id.bt_comment).performClick();
		host.run(300);
		// nextResult gives null if no message arrives within 5000 ms, so a caller reading the body
		// then fails.
		Message m = (Message) in.nextResult(5000);
		in.cancel();
		return m;
	}

	/**
	 * Polls for up to 5000 ms until the list's visible texts include text, and returns false if
	 * the text never appears.
	 */
	private boolean shows(final ListView lv, final String text) throws Exception {
		return until(5000, new Cond() {
			public boolean ok() {
				return AppHost.texts(lv).contains(text);
			}
		});
	}

	@Test
	public void sentTextReachesThePeerWithAReceiptRequestAndTheReplyShowsByItself() throws Exception {
		Member me = Backend.register("小褚", "secret1");
		XMPPConnection peer = friend("阿卫", me);
		XMPPConnection app = login(me);
		ChatActivity chat = openChat(peer);
		assertEquals("阿卫", ((TextView) chat.findViewById(R.id.tvTitle)).getText().toString());
		Message m = type(chat, peer, "晚上一起吃饭");
		assertEquals("晚上一起吃饭", m.getBody());
		// Only bare addresses are compared, because the resource part of the sender depends on the
		// app's own connection.
		assertEquals(Backend.bare(app.getUser()), Backend.bare(m.getFrom()));
		// The extension is looked up by element name and the delivery-receipts namespace.
		assertNotNull(m.getExtension("request", "urn:xmpp:receipts"));
		// The input box must be empty once the message has been sent.
		assertEquals("", ((EditText) chat.findViewById(R.id.et_commentitem)).getText().toString());

		send(peer, app.getUser(), Message.Type.chat, "好的");
		ListView lv = (ListView) chat.findViewById(R.id.listview);
		// The reply must appear with no action in the activity, and the text sent earlier must
		// stay listed.
		assertTrue(shows(lv, "好的"));
		assertTrue(AppHost.texts(lv).contains("晚上一起吃饭"));
		// Cached messages come back in order: the sent one with prefix 1, then the received one
		// with prefix 0.
		assertEquals(Arrays.asList("1:晚上一起吃饭", "0:好的"), stored(peer));
	}

	@Test
	public void aMessageInTheOpenChatRaisesNoNotificationOneFromAnotherFriendDoes() throws Exception {
		Member me = Backend.register("小朱", "secret1");
		final XMPPConnection peer = friend("阿秦", me);
		final XMPPConnection other = friend("阿许", me);
		final XMPPConnection third = friend("阿孙", me);
		XMPPConnection app = login(me);
		openChat(peer);
		// The shadow records every notification posted, so its size counts them.
		final ShadowNotificationManager notes = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE));
		send(peer, app.getUser(), Message.Type.chat, "看得见");
		assertTrue(until(5000, new Cond() {
			public boolean ok() {
				return stored(peer).size() == 1;
			}
		}));
		// The extra 500 ms after the message is stored gives a late notification time to be
		// counted before asserting there are none.
		host.run(500);
		assertEquals(0, notes.size());
		send(other, app.getUser(), Message.Type.chat, "看不见");
		assertTrue(until(5000, new Cond() {
			public boolean ok() {
				// A message from a friend whose chat is not open must be stored and must raise
				// exactly one notification.
				return stored(other).size() == 1 && notes.size() == 1;
			}
		}));
		// 又一位好友的消息: 点通知打开的是他
		send(third, app.getUser(), Message.Type.chat, "也看不见");
		assertTrue(until(5000, new Cond() {
			public boolean ok() {
				return stored(third).size() == 1;
			}
		}));
		host.run(300);
		// The first notification's content intent must carry the third friend's bare address under
		// "to", so tapping it opens the latest sender.
		assertEquals(Backend.bare(third.getUser()),
				shadowOf(notes.getAllNotifications().get(0).contentIntent).getSavedIntent().getStringExtra("to"));
	}

	@Test
	public void emojiPickedFromThePanelGoIntoTheTextAndOutAsUnicode() throws Exception {
		Member me = Backend.register("小蒋", "secret1");
		XMPPConnection peer = friend("阿沈", me);
		login(me);
		ChatActivity chat = openChat(peer);
		View panel = chat.findViewById(R.id.emojiContent);
		// The emoji panel stays hidden until the face button is pressed.
		assertEquals(View.GONE, panel.getVisibility());
		chat.findViewById(R.id.iv_face).performClick();
		host.run(300);
		assertEquals(View.VISIBLE, panel.getVisibility());
		GridView grid = grid(panel);
		Emojicon e = (Emojicon) grid.getAdapter().getItem(0);
		// Clicking the first cell puts that emoji's text into the input box. type then appends
		// after it, so the body is the emoji followed by the typed text.
		grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
		assertEquals(e.getEmoji(), ((EditText) chat.findViewById(R.id.et_commentitem)).getText().toString());
		Message m = type(chat, peer, "好");
		assertEquals(e.getEmoji() + "好", m.getBody());
	}

	/** 表情面板中显示着的表情格子 */
	private GridView grid(View v) {
		// Depth-first search. A GridView with no children is skipped, so a page that was never
		// laid out is not returned. Returns null when no grid is found.
		if (v instanceof GridView && ((GridView) v).getChildCount() > 0) {
			return (GridView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				GridView g = grid(((ViewGroup) v).getChildAt(i));
				if (g != null) {
					return g;
				}
			}
		}
		return null;
	}

	@Test
	public void scrollingToTheTopLoadsOlderMessages() throws Exception {
		Member me = Backend.register("小韩", "secret1");
		final XMPPConnection peer = friend("阿杨", me);
		XMPPConnection app = login(me);
		// Fifteen messages arrive before the chat opens, which is more than the first page holds.
		for (int i = 1; i <= 15; i++) {
			send(peer, app.getUser(), Message.Type.chat, "消息" + i);
		}
		assertTrue(until(5000, new Cond() {
			public boolean ok() {
				return stored(peer).size() == 15;
			}
		}));
		ChatActivity chat = openChat(peer);
		final ListView lv = (ListView) chat.findViewById(R.id.listview);
		// 打开时全部标为已读, 列表随之重新加载, 停在最新一条
		assertTrue(until(5000, new Cond() {
			public boolean ok() {
				// Counts this peer's rows still at msg_status 1. The condition holds once opening
				// the chat has changed them all.
				Cursor c = host.app.getContentResolver().query(IMCacheProvider.URI_PUSH_MSG_CONTENT, null,
						"msg_status=1 AND chat_user_jid=?", new String[] { userName(peer) }, null);
				int unread = c.getCount();
				c.close();
				return unread == 0;
			}
		}));
		host.run(500);
		// The adapter holds one item beyond the messages, so a count of 11 means 10 of the 15
		// messages are loaded.
		assertEquals(10, lv.getAdapter().getCount() - 1);
		lv.setSelection(0);
		assertTrue(until(2000, new Cond() {
			public boolean ok() {
				return lv.getFirstVisiblePosition() == 0;
			}
		}));
		// The list's scroll listener is read from AbsListView's private field. It is called with
		// IDLE directly so that the idle event arrives while the list is at the top.
		Field f = AbsListView.class.getDeclaredField("mOnScrollListener");
		f.setAccessible(true);
		((AbsListView.OnScrollListener) f.get(lv)).onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertTrue(until(3000, new Cond() {
			public boolean ok() {
				// Reaching the top loads the older page, so all 15 messages are now in the
				// adapter.
				return lv.getAdapter().getCount() - 1 == 15;
			}
		}));
	}
}
