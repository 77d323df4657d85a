/*
 * Reacts to a lost XMPP connection by closing the shared connection and starting a two-second
 * timer. When the timer fires with the network reachable, it stops IMChatService; with no network,
 * it checks again every two seconds. The close, error and reconnection-failure callbacks each
 * start a fresh Timer, while the other callbacks only log.
 */
package com.hd.woi77.im;

import android.content.Context;
import android.content.Intent;

import com.hd.woi77.im.service.IMChatService;
import com.hd.woi77.utils.LogUtil;
import com.hd.woi77.utils.NetCheck;

import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.ConnectionListener;

/**
 * 连接监听
 *
 */
public class ReconnectionListener implements ConnectionListener {
	private Context context;

	private String username;
	private String password;
	/**
	 * 超时重连的时间
	 */
	private int  logintime = 2*1000;
	private Timer tExit;
	/** 
	 * 构造函数
	 *
	 * @param context	上下文
	 */
	public ReconnectionListener(Context context) {
		this.context = context;
	}

	public void connectionClosed() {
		LogUtil.e("连接关闭");
		XmppManager.getInstance().closeConnection();
		tExit= new Timer();
		tExit.schedule(new timetask(),logintime);	
	}

	public void connectionClosedOnError(Exception arg0) {
		LogUtil.e("连接关闭异常");
		// The whole message text is compared, so only this exact conflict error skips closing and
		// the timer; every other error starts the reconnect path.
		boolean isConflict="stream:error (conflict)".equals(arg0.getMessage());
		if(!isConflict){
			XmppManager.getInstance().closeConnection();
			tExit= new Timer();
			tExit.schedule(new timetask(),logintime);	
		}		
	}

	public void reconnectingIn(int arg0) {
		LogUtil.e("重新连接中");
	}

	public void reconnectionFailed(Exception arg0) {
		LogUtil.e("重新连接失败");		
		XmppManager.getInstance().closeConnection();
		tExit= new Timer();
		tExit.schedule(new timetask(),logintime);		
	}

	public void reconnectionSuccessful() {
		LogUtil.e("重新连接成功");
	}

	class timetask extends  TimerTask{
		@Override
		public void run() {
			LogUtil.e("重新连接Thread is running" );
			boolean isNet=NetCheck.checkNet(context);
			if(isNet){
				LogUtil.e("正在重启IMChatService服务");
				context.stopService(new Intent(context, IMChatService.class));				
			}else{
				LogUtil.e("重新连接Thread is running 网络异常" );
				// Reschedules on the same Timer, so the network is checked every two seconds until
				// it comes back.
				tExit.schedule(new timetask(),logintime);
				return;
			}			
		}
	}
	
}
