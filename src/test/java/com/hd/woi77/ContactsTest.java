/*
 * Tests the friend list and a friend's profile against real backend and chat accounts. Friendships
 * are made on separate connections, and those connections are then closed. signIn starts the app,
 * and contacts waits until the local contact table holds the expected friends, so the screens are
 * checked on synced data. rows gathers the texts of visible list rows, messages counts cached chat
 * rows between two members, and menu picks an item from the profile's popup menu and returns the
 * dialog it opens.
 */
package com.hd.woi77;

import static com.hd.woi77.FriendRequestTest.HOST;
import static com.hd.woi77.FriendRequestTest.contacts;
import static com.hd.woi77.FriendRequestTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.hd.woi77.common.BaseDialog;
import com.hd.woi77.im.IMCacheProvider;
import com.hd.woi77.im.IMContactDataHelper;
import com.hd.woi77.model.Member;
import com.hd.woi77.ui.ChatActivity;
import com.hd.woi77.ui.ContactsActivity;
import com.hd.woi77.ui.MainActivity;
import com.hd.woi77.ui.ProfileActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** 好友列表 (ContactsActivity / ContactsFragment), 好友资料 (ProfileActivity: 备注, 删除好友) */
public class ContactsTest extends AppTest {

	List<String> rows(ListView lv) {
		// Runs the host for 200 ms first so a filter change reaches the list. Only attached child
		// views are read, so rows off screen are left out.
		host.run(200);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < lv.getChildCount(); i++) {
			out.addAll(AppHost.texts(lv.getChildAt(i)));
		}
		return out;
	}

	@Test
	public void friendsListedFilteredByNameOrPinyinAndTapOpensChat() throws Exception {
		Member a = Backend.register("阿明", "pw1");
		Member b = Backend.register("小红", "pw2");
		Member c = Backend.register("Tom", "pw3");
		XMPPConnection ax = Backend.xmpp(a, "test"), bx = Backend.xmpp(b, "test"), cx = Backend.xmpp(c, "test");
		Backend.befriend(bx, a);
		Backend.befriend(cx, a);
		// These connections only set up the friendships, and they are closed before the app signs
		// in.
		ax.disconnect();
		bx.disconnect();
		cx.disconnect();
		signIn(host, a);
		contacts(host, a, 2);

		ContactsActivity ca = (ContactsActivity) host.start(new Intent(host.app, ContactsActivity.class));
		ListView lv = (ListView) ca.findViewById(R.id.lv_friend);
		EditText et = (EditText) ca.findViewById(R.id.et_select);
		// Each row shows a section letter and then a name. The Chinese name is filed under its
		// pinyin letter, which is why searching "xiao" matches it.
		assertEquals(Arrays.asList("T", "Tom", "x", "小红"), rows(lv));
		et.setText("xiao");
		assertEquals(Arrays.asList("x", "小红"), rows(lv));
		et.setText("to");
		assertEquals(Arrays.asList("T", "Tom"), rows(lv));
		et.setText("红");
		assertEquals(Arrays.asList("x", "小红"), rows(lv));
		et.setText("zz");
		// A term that matches nothing leaves the list empty.
		assertEquals(Arrays.asList(), rows(lv));
		et.setText("");
		assertEquals(4, rows(lv).size());

		// Child 1 is the second row, the pinyin-filed friend, so the chat must open for the second
		// registered member.
		lv.performItemClick(lv.getChildAt(1), 1, 0);
		ChatActivity chat = (ChatActivity) host.runUntil(ChatActivity.class, 3000);
		assertEquals(b.getUserName(), ((Member) chat.getIntent().getSerializableExtra("user")).getUserName());
		assertTrue(AppHost.texts(chat.getWindow().getDecorView()).contains("小红"));
	}

	int messages(Member owner, Member peer) {
		// Selects the cached messages owned by owner in the chat with peer. Only the row count is
		// used.
		Cursor c = host.app.getContentResolver().query(IMCacheProvider.URI_PUSH_MSG_CONTENT, null,
				"user_jid=? AND chat_user_jid=?", new String[] { owner.getUserName(), peer.getUserName() }, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	BaseDialog menu(ProfileActivity p, int item) {
		p.findViewById(R.id.btnRight).performClick();
		// Opens the right-hand button's popup and clicks the item with the given id. The dialog
		// that item raises is the latest one.
		shadowOf(host.app).getLatestPopupWindow().getContentView().findViewById(item).performClick();
		host.run(100);
		return (BaseDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void friendProfileSetsRemarkAndDeleteRemovesFriend() throws Exception {
		Member a = Backend.register("阿明", "pw1");
		Member b = Backend.register("小红", "pw2");
		XMPPConnection ax = Backend.xmpp(a, "test"), bx = Backend.xmpp(b, "test");
		Backend.befriend(bx, a);
		signIn(host, a);
		contacts(host, a, 1);
		Message m = new Message(a.getUserName() + HOST, Message.Type.chat);
		m.setBody("在吗");
		bx.sendPacket(m);
		// Polls up to 30 × 100 ms until the incoming message is cached, so the later deletion has
		// a message to remove.
		for (int i = 0; i < 30 && messages(a, b) == 0; i++) {
			host.run(100);
		}
		assertEquals(1, messages(a, b));

		// 聊天界面的资料按钮打开的是好友表里的这一行
		Member friend = new IMContactDataHelper(host.app).getMember(b.getUserName());
		// The profile gets the contact-table member, so its remark and friend state come from
		// local data.
		ProfileActivity p = (ProfileActivity) host.start(new Intent(host.app, ProfileActivity.class).putExtra("user", friend));
		assertEquals("发送消息", ((TextView) p.findViewById(R.id.btnBottom)).getText().toString());
		// A friend's profile offers sending a message and hides the add-friend section.
		assertEquals(View.GONE, p.findViewById(R.id.rlAddFriendContent).getVisibility());

		BaseDialog d = menu(p, R.id.btnModify);
		d.getDefaultEditText().setText("红红");
		d.findViewById(R.id.btnPositive).performClick();
		TextView name = (TextView) p.findViewById(R.id.tvName);
		for (int i = 0; i < 30 && !name.getText().toString().equals("红红"); i++) {
			host.run(100);
		}
		assertEquals("红红", name.getText().toString());
		// The nickname stays as registered, while the remark replaces the shown name.
		assertEquals("昵称:小红", ((TextView) p.findViewById(R.id.tvNickName)).getText().toString());
		assertEquals("红红", new IMContactDataHelper(host.app).getMember(b.getUserName()).getRemarks());
		// The remark must also reach the server roster as the entry's name. The loop polls because
		// the roster update arrives asynchronously.
		for (int i = 0; i < 30 && !"红红".equals(ax.getRoster().getEntry(b.getUserName() + HOST).getName()); i++) {
			host.run(100);
		}
		assertEquals("红红", ax.getRoster().getEntry(b.getUserName() + HOST).getName());

		d = menu(p, R.id.btnDelete);
		// On the delete dialog, clicking the negative button carries out the deletion, after which
		// the app returns to the main screen.
		d.findViewById(R.id.btnNegative).performClick();
		assertTrue(host.runUntil(MainActivity.class, 3000) instanceof MainActivity);
		// Deletion removes the roster entry, every local contact row for the owner and the cached
		// messages with that friend.
		assertNull(ax.getRoster().getEntry(b.getUserName() + HOST));
		assertEquals(0, contacts(a).size());
		assertEquals(0, messages(a, b));
		ax.disconnect();
		bx.disconnect();
	}
}
