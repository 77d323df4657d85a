/*
 * Background service that keeps an XMPP connection alive and turns incoming packets into stored
 * messages, friend-request notices and status-bar notifications. A repeating alarm keeps starting
 * the service, and a connectivity receiver triggers initChatManager, which tears down any old
 * connection, gets a fresh one, registers the packet, roster, file-transfer, ping and connection
 * listeners, and logs in the saved member. Those listeners write through the contact, message and
 * notice helpers and call setNotiType. The fields conn, fastReconnect and reconnectingIn are
 * shared by the network receiver, the reconnection listener and the background threads that run
 * initChatManager.
 */
package com.hd.woi77.im.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.IBinder;
import android.os.SystemClock;

import com.hd.woi77.MainApplication;
import com.hd.woi77.R;
import com.hd.woi77.common.CheckNetState;
import com.hd.woi77.dao.DbConfig;
import com.hd.woi77.dao.DbMember;
import com.hd.woi77.im.IMContactDataHelper;
import com.hd.woi77.im.IMMsgDataHelper;
import com.hd.woi77.im.IMNoticeDataHelper;
import com.hd.woi77.im.XmppManager;
import com.hd.woi77.model.Member;
import com.hd.woi77.model.Notice;
import com.hd.woi77.ui.MainActivity;
import com.hd.woi77.utils.CommonUtils;
import com.hd.woi77.utils.LogUtil;
import com.hd.woi77.utils.StringUtil;
import com.hd.woi77.utils.image.FileCache;

import java.io.File;
import java.util.Collection;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.filetransfer.FileTransferListener;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;
import org.jivesoftware.smackx.filetransfer.IncomingFileTransfer;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.DelayInformation;
import org.jivesoftware.smackx.packet.MUCUser;
import org.jivesoftware.smackx.ping.packet.Ping;
import org.jivesoftware.smackx.ping.packet.Pong;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;

/**
 * Chat service running on background.<br/>
 * keep the client's connection not be killed by the system,and receive
 * notifications
 * 
 */
public class IMChatService extends Service {

	/**
	 * Assigned only in initChatManager, so setNotiType relies on a connection setup having run
	 * first.
	 */
	private NotificationManager notificationManager;
	private Context  context;
	/**
	 * Current connection, null until initChatManager obtains one; the network receiver treats null
	 * as no setup yet.
	 */
	private XMPPConnection conn;

	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
		setAlarm();
		try{
			// Unregisters before registering; the IllegalArgumentException thrown when the
			// receiver is not registered is ignored.
			this.getBaseContext().unregisterReceiver(networkReceiver);
		}catch(IllegalArgumentException ill){
			
		}
		this.getBaseContext().registerReceiver(networkReceiver, new IntentFilter(
				android.net.ConnectivityManager.CONNECTIVITY_ACTION));
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed; each alarm
		// start arrives here and does nothing more.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Not bindable; the service is only started.
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try{
			this.getBaseContext().unregisterReceiver(networkReceiver);
			}catch(IllegalArgumentException ill){
				
			}
		// Closes the shared connection along with the listener registered on it in
		// initChatManager.
		XmppManager.getInstance().closeConnection(connectionListener);
	
	}

	private void setAlarm() {
		LogUtil.e("聊天服务 onCreate callded");
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		// The PendingIntent targets this same service, so every alarm tick starts it again, and
		// after stopService the next tick recreates it and runs onCreate.
		Intent intent = new Intent(this, getClass());
		PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		long firstTime = SystemClock.elapsedRealtime();
		// ELAPSED_REALTIME counts from boot and does not wake the device; the interval is 3 * 1000
		// = 3000 ms, starting now.
		alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME,
				firstTime, 3 * 1000, pendingIntent);

	}
	/**
	 * 重连倒计时秒数
	 */
	private long reconnectingIn=0;
	/**
	 * 是否是快速重连
	 */
	private boolean fastReconnect=false;
	/**
	 * IM连接监听
	 */
	private IMReconnectionListener connectionListener;

	/**
	 * Rebuilds the connection from scratch. It is called on background threads by the network
	 * receiver, the conflict and countdown callbacks, and timetask. The old connection is closed
	 * and disconnected before a new one is fetched, so only the newest connection carries these
	 * listeners.
	 */
	private void initChatManager() {

		LogUtil.e("initChatManager is running");
		// Cleared first so an earlier fast-reconnect request cannot trigger another rebuild of the
		// connection made here.
		fastReconnect=false;
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		/** 重建连接 */
		XmppManager mXmppManager = XmppManager.getInstance();
		XmppManager.getInstance().closeConnection(connectionListener);
		if (conn != null && conn.isConnected()) {
			conn.disconnect();
		}
		conn = null;
		conn = XmppManager.getInstance().getConnection();

		if (conn != null) {

			if (mXmppManager != null)
				MainApplication.getInstance().setXmppManager(mXmppManager);

			// Passes only presence packets of type subscribe, which go to
			// subscriptionPacketListener.
			PacketFilter filter = new PacketFilter() {
				@Override
				public boolean accept(Packet packet) {
					if (packet instanceof Presence) {
						Presence presence = (Presence) packet;
						if (presence.getType().equals(Presence.Type.subscribe)) {
							return true;
						}
					}
					return false;
				}
			};

			FileTransferManager fileTransferManager = new FileTransferManager(
					conn);
			fileTransferManager.addFileTransferListener(fileTransferListener);
			// Each message type gets its own listener: normal to mListener, chat to pListener, and
			// groupchat to mGroupChatListener.
			conn.addPacketListener(mListener, new MessageTypeFilter(
					Message.Type.normal));
			conn.addPacketListener(pListener, new MessageTypeFilter(
					Message.Type.chat));
			conn.addPacketListener(mGroupChatListener, new MessageTypeFilter(
					Message.Type.groupchat));
			conn.addPacketListener(subscriptionPacketListener, filter);

			LogUtil.e("isExit() return "+(new DbConfig(getApplicationContext())).isExit());
			// Sends delivery receipts automatically for incoming messages that request them.
			DeliveryReceiptManager.getInstanceFor(conn)
					.enableAutoReceipts();
			// Auto-login runs only when the saved exit flag is off and the stored member has a
			// non-empty user name and a non-null, non-zero id; for example, an id of 0 skips
			// login.
			if (!(new DbConfig(getApplicationContext())).isExit()) {
				LogUtil.e("聊天服务--自动登录中");
				DbMember db = new DbMember(getBaseContext());
				Member m = db.getMember();
				if (m != null
						&& !(m.getUserName() == null || m.getId() == null
								|| m.getId() == 0 || m.getUserName().equals(""))) {
					XmppManager.getInstance().login(m.getUserName(),
							m.getPassword(), getBaseContext());
				}
			}

			// Removing before adding keeps the same roster listener from being registered twice on
			// the roster.
			conn.getRoster().removeRosterListener(rosterListener);
			conn.getRoster().addRosterListener(rosterListener);

			// A new listener is created for each connection, and the field keeps it so the next
			// teardown can pass it to closeConnection.
			connectionListener = new IMReconnectionListener();			

			conn.addConnectionListener(connectionListener);

			// 回应服务器的 ping
			conn.addPacketListener(
					new PacketListener() {
						@Override
						public void processPacket(Packet packet) {
							LogUtil.d("OnProcessPacket " + packet.toXML());
							// Answers each server Ping with a Pong built from that Ping.
							conn.sendPacket(new Pong((Ping) packet));
						}

					},
					new PacketFilter() {

						@Override
						public boolean accept(Packet packet) {
							LogUtil.d("OnAccept " + packet.toXML());
							return (packet instanceof Ping);
						}
					});
			// Clears any countdown value left over from the previous connection.
			reconnectingIn = 0;
		}
	}

	RosterListener rosterListener = new RosterListener() {

		@Override
		public void presenceChanged(Presence presence) {
			// Records each contact's availability from the presence type, keyed by the sender JID.
			IMContactDataHelper db = new IMContactDataHelper(getBaseContext());
			db.setUserAvailable(presence.getFrom(),
					presence.getType());
			LogUtil.d("rosterListener-presenceChanged" + "   user:"
					+ presence.getFrom() + " type:" + presence.getType());
		}

		@Override
		public void entriesUpdated(Collection<String> entries) {
			LogUtil.d("rosterListener-entriesUpdated" + "  : "
					+ entries.toString());
		}

		@Override
		public void entriesDeleted(Collection<String> entries) {
			LogUtil.d("rosterListener-entriesDeleted" + " : "
					+ entries.toString());
		}

		@Override
		public void entriesAdded(Collection<String> entries) {
			LogUtil.d("rosterListener-entriesAdded" + " : "
					+ entries.toString());
		}
	};

	/**
	 * Shows at most one notification. It stays silent while MainActivity is in front, or while
	 * ChatActivity is in front and the sender is the last user chatted with.
	 */
	private void setNotiType(int iconId, String contentTitle,
			String contentText, Class activity, String from) {

		if (!CommonUtils.isActivityOnForeground(context, "MainActivity")) {
			if (CommonUtils.isActivityOnForeground(context, "ChatActivity")) {
				DbConfig db=new DbConfig(getBaseContext());
				String to = db.getLastChattingUsername();
				// Compares the sender's user name taken from the JID with the last chat partner;
				// an empty stored name never suppresses.
				if (!to.equals("") && to.equals(StringUtil.getUserNameByJid(from)))
					return;
			}

			Intent resultIntent = new Intent(this, activity);
			// The sender JID travels to the opened activity as the extra "to".
			resultIntent.putExtra("to", from);

			resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so its extras are
			// replaced by the newest sender.
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			Notification myNoti = new Notification();
			// 点击自动消失
			myNoti.flags = Notification.FLAG_AUTO_CANCEL;
			// 设置statusbar显示的icon
			myNoti.icon = iconId;
			// 设置statusbar显示的文字信息
			myNoti.tickerText = contentTitle;
			// 设置notification的提示音,震动,灯光
			myNoti.defaults = Notification.DEFAULT_SOUND
					| Notification.DEFAULT_VIBRATE
					| Notification.DEFAULT_LIGHTS;
			// Pattern in milliseconds: wait 0, vibrate 100, pause 200, vibrate 300.
			myNoti.vibrate = new long[] { 0, 100, 200, 300 };

			// 添加LED设置
			myNoti.ledARGB = 0xff00ff00;
			// The LED colour is opaque green, blinking 300 ms on and 1000 ms off.
			myNoti.ledOffMS = 1000;
			myNoti.ledOnMS = 300;
			// contentIntent是点击后激发的Intent
			myNoti.setLatestEventInfo(this, contentTitle, contentText,
					contentIntent);

			// Notification id 0 is shared, so each new notification replaces the one shown before.
			notificationManager.notify(0, myNoti);
		}
	}

	/**
	 * Connection callbacks for the connection built in initChatManager. They track the reconnect
	 * countdown and rebuild the connection after a login conflict, or when a fast reconnect is
	 * pending.
	 */
	public class IMReconnectionListener implements ConnectionListener {
		
		private Timer tExit;
		/**
		 * 超时重连的时间
		 */
		private int  logintime = 2*1000;
		@Override
		public void connectionClosed() {
			LogUtil.e("connectionClosed 连接关闭");
		}
		@Override
		public void connectionClosedOnError(Exception arg0) {
			LogUtil.e("连接关闭异常" + arg0.getMessage());
			// Only the exact conflict message text counts; any other error is only logged here.
			boolean isConflict="stream:error (conflict)".equals(arg0.getMessage());
			if(isConflict){
				LogUtil.e("账号被登录");
				// Clears the in-memory member before the connection is rebuilt.
				MainApplication.getInstance().setMember(null);
				new Thread(new Runnable() {
					@Override
					public void run() {
						LogUtil.e("stream:error (conflict) ：initChatManager running");
						// The rebuild runs on a new thread, not inside the connection callback.
						initChatManager();
					}
				}).start();				
				// MainActivity is started only while the app is in front; FLAG_ACTIVITY_NEW_TASK
				// is required to start an activity from a non-activity context.
				if(CommonUtils.isAppOnForeground(context)){
					Intent intent = new Intent(getApplicationContext(),
							com.hd.woi77.ui.MainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getApplicationContext().startActivity(intent);
				}
			}

		}

		@Override
		public void reconnectingIn(int arg0) {
			reconnectingIn = arg0;
			LogUtil.e("重连倒计时：" + arg0);
			// Example: after the network receiver sets fastReconnect, a countdown of 20 s triggers
			// an immediate rebuild, while a countdown of 15 or less is left to run.
			if (fastReconnect && reconnectingIn>15) {
				/** 取消重连，重新连接 */
				fastReconnect=false;
				new Thread(new Runnable() {
					@Override
					public void run() {
						LogUtil.e("reconnectingIn：initChatManager running");
						initChatManager();
					}
				}).start();
			}
		}

		@Override
		public void reconnectionFailed(Exception arg0) {
			LogUtil.e("重新连接失败" + arg0.toString());
			reconnectingIn = 0;
			// With the flag reset, a later countdown rebuilds only if the network receiver sets it
			// again.
			fastReconnect = false;
		}

		@Override
		public void reconnectionSuccessful() {
			LogUtil.e("重新连接成功");
			reconnectingIn = 0;
			fastReconnect = false;
		}

		/**
		 * With no network it stops without rescheduling. Otherwise it rebuilds while the
		 * connection is down and schedules itself again two seconds later on a new Timer.
		 */
		class timetask extends TimerTask {
			@Override
			public void run() {
				LogUtil.e("reconnection timetask is running");				
				//判断网络是否可用
				if(CheckNetState.getAPNType(context)==-1){
					LogUtil.e("timetask：网络不可用，退出 timetask running");
					return;
				}
				//判断是否有链接，没有重连（重新连接）
				if (conn == null || !conn.isConnected()) {
					initChatManager();
					LogUtil.e("timetask：running initChatManager");
					tExit = new Timer();
					tExit.schedule(new timetask(), logintime);					
				}
				LogUtil.e("reconnection success");
			}
		}
	}

	/**
	 * Handles normal-type messages in order. A multi-user-chat invitation joins the room; a
	 * message with friend-request fields becomes a notice; any other message with a body is saved
	 * and shown as a system message.
	 */
	PacketListener mListener = new PacketListener() {

		@Override
		public void processPacket(Packet packet) {
			LogUtil.d("new os message:" + packet.toXML());

			Message message = (Message) packet;
			// 聊天室的邀请 (muc#user 的 invite), 不是正文里有 invite 的消息
			MUCUser mucUser = (MUCUser) message.getExtension("x", "http://jabber.org/protocol/muc#user");
			if (mucUser != null && mucUser.getInvite() != null) {
				MultiUserChat multiChat = new MultiUserChat(conn,
						message.getFrom());
				try {
					// Joins with this connection's full JID as the nickname; a failed join is only
					// printed.
					multiChat.join(conn.getUser());
				} catch (XMPPException e) {
					e.printStackTrace();
				}
			} else if (packet.toXML().contains("requestMessage")|| packet.toXML().contains("requestId")) {
				String requestString = (String) packet
						.getProperty("requestMessage");
				LogUtil.d("离线添加好友，留言："+requestString);
				DelayInformation inf = (DelayInformation) message.getExtension("x","jabber:x:delay");
				IMContactDataHelper mContactHlp = new IMContactDataHelper(getApplicationContext());
				Member m = mContactHlp.getMember(StringUtil.getUserNameByJid(message.getFrom()));
				// Only a request carrying delay information, which marks offline delivery, from a
				// sender not yet among the contacts becomes a notice.
				if(inf!=null && m==null){
					Notice n = new Notice();
					n.setFrom(StringUtil.getUserNameByJid(message.getFrom()));
					n.setTo(StringUtil.getUserNameByJid(message.getTo()));
					String value=(String)message.getProperty("requestValue");
					String requestId=(String)message.getProperty("requestId");
					String requestUser=(String)message.getProperty("requestUser");
					String requestMessage=(String)message.getProperty("requestMessage");
					LogUtil.e("value："+value+" requestId:"+requestId+" requestUser:"+requestUser+" requestMessage:"+requestMessage);
					// Request id, user and value are stored only when an id and a non-empty value
					// both exist; the message text is stored in every case.
					if(requestId != null && value != null && !value.equals("")){
						n.setRequestId(requestId);
						n.setRequestUser(requestUser);
						n.setRequestValue(value);
					}
					n.setContent(requestMessage);
					IMNoticeDataHelper db = new IMNoticeDataHelper(getApplicationContext());
					db.insert(n);
					
					final int icon = R.drawable.ic_launcher;
					// The notification title is the sender's vCard nickname.
					final String contentTitle = XmppManager.getInstance().getUserVCard(message.getFrom()).getNickName();
					final String contentText = "申请加您为好友";
					@SuppressWarnings("rawtypes")
					final Class activity = MainActivity.class;
					final String from = message.getFrom();
					setNotiType(icon, contentTitle, contentText, activity,from);
				}
					
			} else if (message != null && message.getBody() != null
					&& !message.getBody().equals("null")) {
				// Reached only with a non-null body that is not the literal text "null"; the
				// message is stored as incoming.
				IMMsgDataHelper db = new IMMsgDataHelper(getApplicationContext());
				
				db.insert(message,
						IMMsgDataHelper.TYPE_FROM,1);

				final int icon = R.drawable.ic_launcher;
				final String contentTitle = "系统消息";
				final String contentText = message.getBody();
				@SuppressWarnings("rawtypes")
				final Class activity = MainActivity.class;
				// Drops the resource part, e.g. user@host/phone becomes user@host.
				final String from = message.getFrom().split("/")[0];
				setNotiType(icon, contentTitle, contentText, activity,from);
			}
		}
	};

	PacketListener mGroupChatListener = new PacketListener() {
		@Override
		public void processPacket(Packet packet) {
			Message message = (Message) packet;
			// Group chat messages are only logged.
			LogUtil.d("new GroupChat message:" + message.toXML());
		}
	};

	PacketListener subscriptionPacketListener = new PacketListener() {

		@Override
		public void processPacket(Packet packet) {
			LogUtil.d("new subscription:" + packet.toXML());
			// Subscription packets without an id are ignored.
			if (packet.getPacketID() == null)
				return;
			
			String userName = StringUtil.getUserNameByJid(packet
					.getFrom());
			IMNoticeDataHelper mNoticeHelper = new IMNoticeDataHelper(
					getApplicationContext());
			Cursor cur = mNoticeHelper.queryByUserName(userName);
			// An existing notice for this user stops a duplicate request from being stored or
			// shown.
			if (cur != null && cur.getCount() != 0)
				return;

			final int icon = R.drawable.ic_launcher;

			// In accept_all mode the request is answered with a subscribe sent back to the sender;
			// otherwise it is stored as a notice and notified.
			if (Roster.getDefaultSubscriptionMode().equals(
					Roster.SubscriptionMode.accept_all)) {
				Presence p = new Presence(Presence.Type.subscribe);
					p.setTo(packet.getFrom());
					XmppManager.getInstance().getConnection().sendPacket(p);
				LogUtil.e("已通过" + StringUtil.getUserNameByJid(packet.getFrom())
						+ "的好友请求");
			} else {
				// Builds the bare JID from the user name and the service name to look up the vCard
				// nickname.
				String from=userName+"@"+XmppManager.getInstance().getConnection().getServiceName();

				Notice n = new Notice();
				n.setFrom(StringUtil.getUserNameByJid(packet.getFrom()));
				n.setTo(StringUtil.getUserNameByJid(packet.getTo()));
				// The cast holds because the filter passes only Presence packets here.
				String value=(String)((Presence)packet).getProperty("requestValue");
				String requestId=(String)((Presence)packet).getProperty("requestId");
				String requestUser=(String)((Presence)packet).getProperty("requestUser");
				String requestMessage=(String)((Presence)packet).getProperty("requestMessage");
				LogUtil.e("value："+value+" requestId:"+requestId+" requestUser:"+requestUser+" requestMessage:"+requestMessage);
				if(requestId != null && value != null && !value.equals("")){
					n.setRequestId(requestId);
					n.setRequestUser(requestUser);
					n.setRequestValue(value);
				}
				n.setContent(requestMessage);
				IMNoticeDataHelper db = new IMNoticeDataHelper(getApplicationContext());
				db.insert(n);
				
				final String contentTitle = XmppManager.getInstance().getUserVCard(from).getNickName();
				final String contentText = "申请加您为好友";
				@SuppressWarnings("rawtypes")
				final Class activity = MainActivity.class;
				final String to = packet.getFrom();
				setNotiType(icon, contentTitle, contentText, activity,to);
			}
		}
	};

	PacketListener pListener = new PacketListener() {

		@Override
		public void processPacket(Packet packet) {
			LogUtil.d("new message:" + ((Message) packet).toXML());
			// Chat messages that carry request properties are skipped.
			if (packet.getProperty("requestMessage") != null || packet.getProperty("requestId") != null)
				return;
			
			LogUtil.d("收到消息："+((Message) packet).getBody());

			String userName = StringUtil.getUserNameByJid(packet
					.getFrom());
			
			IMContactDataHelper mContactHlp = new IMContactDataHelper(
					getApplicationContext());
			Cursor cur = mContactHlp.queryByUserName(userName);
			// Messages from users missing from the local contact table are dropped.
			if (cur == null || cur.getCount() == 0)
				return;	

			Message message = (Message) packet;
			if (message != null && message.getBody() != null
					&& !message.getBody().equals("null")) {
				
				LogUtil.d("插入消息："+message.getBody());
				IMMsgDataHelper db = new IMMsgDataHelper(getApplicationContext());
				db.insert(message,
						IMMsgDataHelper.TYPE_FROM,1);

				final int icon = R.drawable.ic_launcher;
				final String contentTitle = "新消息";
				final String contentText = message.getBody();
				@SuppressWarnings("rawtypes")
				final Class activity = MainActivity.class;
				// Drops the resource part so the notification names the bare JID.
				final String from = message.getFrom().split("/")[0];
				setNotiType(icon, contentTitle, contentText, activity,from);
			}
		}
	};

	FileTransferListener fileTransferListener = new FileTransferListener() {
		public void fileTransferRequest(FileTransferRequest request) {

			LogUtil.d("接收到文件" + request.getRequestor());

			FileCache cache = new FileCache(getBaseContext());
			File file;
			String filename = null;
			// The name comes from the file name when it contains a dot, otherwise from the
			// description.
			if (request.getFileName().contains(".")) {
				filename = lastPathSegment(request.getFileName());
			} else {
				filename = lastPathSegment(request.getDescription());
			}
			// Rejects names that would point at the cache directory or its parent. For example,
			// ..\.. becomes ../.. and yields "..", so the request is rejected.
			if (filename != null && (filename.length() == 0
					|| ".".equals(filename) || "..".equals(filename))) {
				request.reject();
				return;
			}
			file = cache.getFile(filename);
			// 接受文件
			IncomingFileTransfer inTransfer = request.accept();

			try {
				// A receive failure is only printed, and the message row below is still written.
				inTransfer.recieveFile(file);
			} catch (XMPPException e) {
				e.printStackTrace();
			}

			// Records the file as an incoming image message from the requester to this account,
			// with the file name as its body.
			Message message = new Message();
			message.setBody(filename);
			message.setFrom(request.getRequestor());
			message.setTo(XmppManager.getInstance().getConnection().getUser());

			IMMsgDataHelper db = new IMMsgDataHelper(getApplicationContext());
			db.insert(message,IMMsgDataHelper.TYPE_FROM_IMG,1);
		}
	};
	/**
	 * 取路径中的文件名部分
	 */
	private static String lastPathSegment(String name) {
		// Backslashes become slashes, so both path styles split; e.g. dir\sub\a.png becomes
		// dir/sub/a.png and yields a.png.
		if (name == null) {
			return null;
		}
		return new File(name.replace('\\', '/')).getName();
	}

	/**
	 * 监听网络变化
	 */
	BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtil.e("网络状态发生改变:"+CheckNetState.getAPNType(context)+" conn:"+(conn==null?"null":"not null"));
			
			// With no connection yet and a network type other than -1, the connection is built on
			// a new thread. If a connection exists but is down, only fastReconnect is set, and the
			// next countdown above 15 s rebuilds it.
			if (conn == null && CheckNetState.getAPNType(context) != -1) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						LogUtil.e("networkReceiver：initChatManager running");
						initChatManager();
					}
				}).start();
			}else if (conn != null && !conn.isConnected()
					&& CheckNetState.getAPNType(context)!=-1) {
				/** 标记快速重连，在下次重连倒计时中重新连接 */
				fastReconnect=true;
			}			
		}
	};	

}
