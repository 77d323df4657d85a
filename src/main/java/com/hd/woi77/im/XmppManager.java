/*
 * Owns the app's single Smack XMPP connection and wraps the friend, profile, search and file
 * operations built on it. getConnection creates or reconnects the shared conn from Api's host and
 * port. The friend, profile, search and file methods go through getConnection and do nothing, or
 * return null or an empty list, unless the connection is also authenticated. login must run first:
 * it stores the Context that cacheContacts uses and turns presence on only after the friend list
 * is cached. closeConnection drops conn, so the next getConnection builds a fresh one.
 */
package com.hd.woi77.im;

import android.content.Context;

import com.hd.woi77.api.Api;
import com.hd.woi77.model.Member;
import com.hd.woi77.utils.LogUtil;
import com.hd.woi77.utils.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.ReportedData;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;
import org.jivesoftware.smackx.packet.VCard;
import org.jivesoftware.smackx.search.UserSearchManager;

/**
 * 聊天服务器连接管理（单例）
 * 
 */
public class XmppManager {

	static {
		// 好友请求不自动通过，交给用户处理（IMChatService 存为通知）；须在创建 Roster 之前设置
		Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.manual);
	}

	private static XmppManager mInstance;

	/**
	 * Shared by every method; null until the first successful connect, and null again after
	 * closeConnection.
	 */
	private XMPPConnection conn;
	/**
	 * Kept because login and closeConnection change its presence and reconnection flags after the
	 * connection has been built.
	 */
	private ConnectionConfiguration config;
	/**
	 * Set only by login; cacheContacts hands it to IMContactDataHelper.
	 */
	private Context context;

	private XmppManager() {
	}

	public static synchronized XmppManager getInstance() {
		if (mInstance == null) {
			mInstance = new XmppManager();
		}
		return mInstance;
	}

	/**
	 * 取得连接，没有或已断开时连接服务器（不登录）；连接失败返回 null
	 */
	public synchronized XMPPConnection getConnection() {
		// If a new connection fails to connect, the method returns null and leaves conn null, so
		// the next call starts again from scratch.
		if (conn == null) {
			config = new ConnectionConfiguration(Api.DOMAIN_NAME,
					Api.IM_SERVER_PORT, Api.DOMAIN_NAME);
			config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
			config.setReconnectionAllowed(true);
			XMPPConnection connection = new XMPPConnection(config);
			try {
				connection.connect();
			} catch (XMPPException e) {
				LogUtil.e("连接聊天服务器失败：" + e.getMessage());
				return null;
			}
			conn = connection;
		} else if (!conn.isConnected()) {
			try {
				conn.connect();
			} catch (XMPPException e) {
				LogUtil.e("重连聊天服务器失败：" + e.getMessage());
			}
		}
		return conn;
	}

	public XMPPConnection getConn() {
		return conn;
	}

	public void closeConnection() {
		closeConnection(null);
	}

	/**
	 * 断开并丢弃连接，旧连接不再自动重连
	 */
	public synchronized void closeConnection(ConnectionListener listener) {
		if (conn != null) {
			if (listener != null) {
				conn.removeConnectionListener(listener);
			}
			// Turning reconnection off on the shared config stops Smack from reconnecting the
			// discarded connection after disconnect.
			config.setReconnectionAllowed(false);
			conn.disconnect();
			conn = null;
		}
	}

	/**
	 * 登录聊天服务器，并缓存好友列表（不在好友表中的人发来的消息会被丢弃）；
	 * 好友表存好后才上线，服务器在上线时送来的离线消息才不会被丢弃
	 */
	public synchronized void login(String userName, String password, Context context) {
		this.context = context;
		XMPPConnection connection = getConnection();
		if (connection == null) {
			return;
		}
		try {
			// If the connection is already authenticated, the login and the presence send are
			// skipped, but the contacts are still cached again.
			boolean online = connection.isAuthenticated();
			if (!online) {
				// Without this, login would send an available presence at once, before
				// cacheContacts has filled the friend table.
				config.setSendPresence(false);
				connection.login(userName, password);
			}
			LogUtil.e("登录聊天服务器：" + connection.getUser());
			cacheContacts();
			if (!online) {
				// 之后 Smack 自动重连时登录即上线
				config.setSendPresence(true);
				connection.sendPacket(new Presence(Presence.Type.available));
			}
		} catch (XMPPException e) {
			LogUtil.e("登录聊天服务器失败：" + e.getMessage());
		}
	}

	/**
	 * 好友（花名册中已订阅的）及其名片存入好友表
	 */
	public void cacheContacts() {
		XMPPConnection connection = getConnection();
		if (connection == null || !connection.isAuthenticated()) {
			return;
		}
		Roster roster = connection.getRoster();
		List<Member> buddies = new ArrayList<Member>();
		for (RosterEntry e : roster.getEntries()) {
			// getEntries 里未分组的条目可能是更新前的旧对象，按 jid 重新取
			RosterEntry entry = roster.getEntry(e.getUser());
			// 只发出了请求，或对方同意了而我还未同意对方的请求（to），都还不是好友
			if (entry.getType() == RosterPacket.ItemType.none || entry.getType() == RosterPacket.ItemType.to) {
				continue;
			}
			// Entries of any other type, such as both, are kept; the username comes from the jid
			// and the remarks from the roster name.
			Member m = new Member();
			m.setUserName(StringUtil.getUserNameByJid(entry.getUser()));
			m.setRemarks(entry.getName());
			m.setAvailable(roster.getPresence(entry.getUser()).isAvailable());
			// Each contact costs one vCard request on the calling thread, so a roster of n entries
			// means n round trips.
			VCard vCard = getUserVCard(entry.getUser());
			if (vCard != null) {
				m.setNickName(vCard.getNickName());
				// 头像地址存在 N/FAMILY
				m.setAvatar(vCard.getLastName());
			}
			buddies.add(m);
		}
		// Uses the Context stored by login, so this step depends on login having run.
		new IMContactDataHelper(context).insert(buddies);
	}

	/**
	 * 用户名片，取不到时返回 null
	 */
	public VCard getUserVCard(String jid) {
		XMPPConnection connection = getConnection();
		if (connection == null || !connection.isAuthenticated()) {
			return null;
		}
		// A full jid such as "user@host/res" is cut to "user@host" below; if load throws
		// XMPPException, the method returns null.
		VCard vCard = new VCard();
		try {
			// 名片在服务器上，去掉资源名
			vCard.load(connection, jid.split("/")[0]);
		} catch (XMPPException e) {
			LogUtil.e("取名片失败：" + jid + " " + e.getMessage());
			return null;
		}
		return vCard;
	}

	/**
	 * 修改自己名片上的昵称；为空时不改（修改其他资料时昵称为空，与服务器相同）
	 */
	public void changeNickName(String nickName) {
		if (nickName == null || nickName.length() == 0) {
			return;
		}
		XMPPConnection connection = getConnection();
		if (connection == null || !connection.isAuthenticated()) {
			return;
		}
		// Loading the whole card first keeps its other fields, so save changes only the nickname.
		VCard vCard = new VCard();
		try {
			vCard.load(connection);
			vCard.setNickName(nickName);
			vCard.save(connection);
		} catch (XMPPException e) {
			LogUtil.e("修改昵称失败：" + e.getMessage());
		}
	}

	/**
	 * 按用户名或昵称搜索用户（服务器的 search 服务，jabber:iq:search）
	 */
	public List<Member> searchUsers(String userName) {
		List<Member> list = new ArrayList<Member>();
		XMPPConnection connection = getConnection();
		if (connection == null || !connection.isAuthenticated()) {
			return list;
		}
		// For a service name "host", the search component is "search.host".
		String searchService = "search." + connection.getServiceName();
		try {
			UserSearchManager search = new UserSearchManager(connection);
			Form answerForm = search.getSearchForm(searchService).createAnswerForm();
			// The same text fills the first, nick and email fields of the server's form.
			answerForm.setAnswer("first", userName);
			answerForm.setAnswer("nick", userName);
			answerForm.setAnswer("email", userName);
			ReportedData data = search.getSearchResults(answerForm, searchService);
			Iterator<ReportedData.Row> rows = data.getRows();
			while (rows.hasNext()) {
				ReportedData.Row row = rows.next();
				Member m = new Member();
				// A column missing from a row comes back as "" through getValue.
				m.setUserName(StringUtil.getUserNameByJid(getValue(row, "jid")));
				m.setNickName(getValue(row, "nick"));
				// 搜索结果中没有电话
				m.setPhone("");
				list.add(m);
			}
		} catch (XMPPException e) {
			LogUtil.e("搜索用户失败：" + e.getMessage());
		}
		return list;
	}

	private String getValue(ReportedData.Row row, String name) {
		Iterator<?> values = row.getValues(name);
		if (values == null || !values.hasNext()) {
			return "";
		}
		return (String) values.next();
	}

	/**
	 * 添加好友：发订阅请求，另发一条消息（对方离线时由此得到请求）；
	 * 都带上留言，赠送溜币时带上转账请求号、赠送人和金额
	 */
	public void addUserWithLB(String userName, String fee, String reqId, String message) {
		XMPPConnection connection = getConnection();
		if (connection == null || !connection.isAuthenticated()) {
			return;
		}
		// userName is a bare name; the server's service name is appended to form the jid.
		String jid = userName + "@" + connection.getServiceName();
		String me = StringUtil.getUserNameByJid(connection.getUser());
		Presence presence = new Presence(Presence.Type.subscribe);
		presence.setTo(jid);
		setRequestProperties(presence, me, fee, reqId, message);
		// A normal-type message carries the same properties and is sent right after the subscribe
		// presence.
		Message msg = new Message(jid, Message.Type.normal);
		setRequestProperties(msg, me, fee, reqId, message);
		connection.sendPacket(presence);
		connection.sendPacket(msg);
	}

	/**
	 * requestUser is always set to the sender's bare name; the other three properties are added
	 * only when their argument is not null.
	 */
	private void setRequestProperties(Packet packet, String me, String fee, String reqId, String message) {
		packet.setProperty("requestUser", me);
		if (message != null) {
			packet.setProperty("requestMessage", message);
		}
		if (reqId != null) {
			packet.setProperty("requestId", reqId);
		}
		if (fee != null) {
			packet.setProperty("requestValue", fee);
		}
	}

	/**
	 * 删除好友
	 */
	public void removeUser(String userName) {
		XMPPConnection connection = getConnection();
		if (connection == null || !connection.isAuthenticated()) {
			return;
		}
		Roster roster = connection.getRoster();
		// A name with no roster entry is ignored without any log.
		RosterEntry entry = roster.getEntry(userName + "@" + connection.getServiceName());
		if (entry != null) {
			try {
				roster.removeEntry(entry);
			} catch (XMPPException e) {
				LogUtil.e("删除好友失败：" + e.getMessage());
			}
		}
	}

	/**
	 * 好友备注（花名册中的名字）
	 */
	public void setFriendRemarks(String userName, String remarks) {
		XMPPConnection connection = getConnection();
		if (connection == null || !connection.isAuthenticated()) {
			return;
		}
		RosterEntry entry = connection.getRoster().getEntry(
				userName + "@" + connection.getServiceName());
		if (entry != null) {
			entry.setName(remarks);
		}
	}

	/**
	 * 发送文件给在线的好友（发到其带资源名的 jid）
	 */
	public void sendFile(String userName, String path) {
		XMPPConnection connection = getConnection();
		if (connection == null || !connection.isAuthenticated()) {
			return;
		}
		// The presence returned for the bare jid has a from address that includes the resource,
		// and the transfer is addressed to that full jid.
		Presence presence = connection.getRoster().getPresence(
				userName + "@" + connection.getServiceName());
		if (!presence.isAvailable()) {
			LogUtil.e("对方不在线，无法发送文件：" + userName);
			return;
		}
		File file = new File(path);
		OutgoingFileTransfer transfer = new FileTransferManager(connection)
				.createOutgoingFileTransfer(presence.getFrom());
		try {
			transfer.sendFile(file, file.getName());
		} catch (XMPPException e) {
			LogUtil.e("发送文件失败：" + e.getMessage());
		}
	}
}
