/*
 * Base for the app tests. Each test gets a fresh AppHost in @Before, and the helpers drive the
 * real views from launch through the main screen, login, SMS codes and chat login, running the
 * host between steps. After each test, the app's XMPP singleton and every peer connection opened
 * through Backend are closed, so the next test starts disconnected.
 */
package com.hd.woi77;

import android.app.Activity;
import android.widget.EditText;

import com.hd.woi77.api.asynctask.VerifyAsyncTask;
import com.hd.woi77.im.XmppManager;
import com.hd.woi77.ui.IdLoginActivity;
import com.hd.woi77.ui.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import org.jivesoftware.smack.XMPPConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 测试的共同部分: 每个测试一个 AppHost, 结束时关掉上一个测试的 XMPP 连接 (XmppManager 是静态单例) */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected AppHost host;

	@Before
	public void setUpHost() {
		host = new AppHost();
	}

	@After
	public void closeXmpp() {
		XmppManager.getInstance().closeConnection();
		Backend.closeXmpp();
	}

	/** 启动应用, 运行到欢迎页交出的主界面 */
	protected MainActivity launchMain() {
		// The launch printout is thrown away, and the cast fails if the welcome screen hands over
		// to anything other than MainActivity.
		return (MainActivity) AppLauncher.run(host, new PrintStream(new ByteArrayOutputStream()));
	}

	/** 未登录时点主界面的 "我的" 页签, 打开登录页 */
	protected IdLoginActivity openLogin(MainActivity main) {
		main.mTabHost.getTabWidget().getChildTabViewAt(2).performClick();
		// Tab index 2 is the third tab. The cast fails if something other than the login screen is
		// on top after up to 2 s.
		return (IdLoginActivity) host.runUntil(IdLoginActivity.class, 2000);
	}

	/** 从主界面打开登录页, 输入账号密码点登录 */
	protected IdLoginActivity login(MainActivity main, String name, String password) {
		IdLoginActivity a = openLogin(main);
		submitLogin(a, name, password);
		// Waits up to 5 s for MainActivity to be back on top; it does not check that the login
		// succeeded.
		host.runUntil(MainActivity.class, 5000);
		return a;
	}

	/** 在登录页输入账号密码点登录 */
	protected static void submitLogin(Activity a, String name, String password) {
		type(a, R.id.et_username, name);
		type(a, R.id.et_password, password);
		a.findViewById(R.id.bt_login).performClick();
	}

	/**
	 * Sets the text directly, with no focus change or key events.
	 */
	protected static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** 用户收到的短信验证码: 屏幕的 VerifyAsyncTask (字段 field) 从服务器收到的 verifyCode */
	protected String smsCode(Activity screen, String field) throws Exception {
		Field f = screen.getClass().getDeclaredField(field);
		f.setAccessible(true);
		// Polls while verifyCode still equals the string "verifyCode", running the host 100 ms at
		// a time for at most 50 passes, about 5 s. The field is read again on every pass, and the
		// value is returned as it stands even if it never changed.
		for (int i = 0; i < 50 && "verifyCode".equals(((VerifyAsyncTask) f.get(screen)).verifyCode); i++) {
			host.run(100);
		}
		return ((VerifyAsyncTask) f.get(screen)).verifyCode;
	}

	/** 运行到聊天服务器登录完成 (至多 ms 毫秒), 返回登录的 jid (未登录为 null) */
	protected String chatUser(long ms) {
		long end = System.currentTimeMillis() + ms;
		XMPPConnection c = XmppManager.getInstance().getConn();
		// The connection is fetched again on every pass because XmppManager may create it later.
		// The result is the full jid from getUser, including the resource.
		while ((c == null || !c.isAuthenticated()) && System.currentTimeMillis() < end) {
			host.run(100);
			c = XmppManager.getInstance().getConn();
		}
		return c == null || !c.isAuthenticated() ? null : c.getUser();
	}
}
