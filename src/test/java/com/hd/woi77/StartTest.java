/*
 * Covers launch: the splash handing over to MainActivity, the services and caches the application
 * starts in the background, and automatic login of a saved member, including one whose password
 * the server refuses. AppLauncher.run follows the screens from the splash to the main activity and
 * writes each activity it passes through to the given stream, which the first test inspects. Other
 * checks poll through host.run and read XMPP and local database state.
 */
package com.hd.woi77;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hd.woi77.dao.DbHome;
import com.hd.woi77.dao.DbMember;
import com.hd.woi77.im.XmppManager;
import com.hd.woi77.im.service.IMChatService;
import com.hd.woi77.model.Member;
import com.hd.woi77.service.BaiduMapService;
import com.hd.woi77.ui.IdLoginActivity;
import com.hd.woi77.ui.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** 启动: 欢迎页、自动登录、主界面与 MainApplication.onCreate 启动的部分 */
public class StartTest extends AppTest {

	@Test
	public void splashHandsOverToMainWithThreeTabsAndTabsTwoAndThreeAskForLogin() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The captured trace must begin with the splash and later reach MainActivity.
		MainActivity main = (MainActivity) AppLauncher.run(host, new PrintStream(out));
		assertTrue(out.toString().startsWith("== com.hd.woi77.ui.WelcomeActivity"));
		assertTrue(out.toString().contains("== com.hd.woi77.ui.MainActivity"));
		assertEquals(3, main.mTabHost.getTabWidget().getTabCount());
		assertEquals("tab_1", main.mTabHost.getCurrentTabTag());
		// Tabs 1 and 2 need a logged-in member: tapping either opens the login screen while tab_1
		// stays current, and the login screen is finished before the next tab is tried.
		for (int tab = 1; tab <= 2; tab++) {
			main.mTabHost.getTabWidget().getChildTabViewAt(tab).performClick();
			assertTrue(host.runUntil(IdLoginActivity.class, 2000) instanceof IdLoginActivity);
			assertEquals("tab_1", main.mTabHost.getCurrentTabTag());
			host.top().finish();
			host.run(200);
		}
	}

	@Test
	public void applicationStartsImAndLocationServicesAndCachesMerchants() {
		// Nothing is launched; 3 s lets the application's own start-up work run: both services,
		// the chat connection and the merchant cache.
		host.run(3000);
		assertNotNull(host.service(IMChatService.class));
		assertNotNull(host.service(BaiduMapService.class));
		assertTrue(XmppManager.getInstance().getConn().isConnected());
		assertFalse(new DbHome(host.app).getMerchantList().isEmpty());
	}

	@Test
	public void savedMemberIsLoggedInBySplash() throws Exception {
		Member m = Backend.register("老王", "secret1");
		MainApplication.getInstance().setMember(m);
		assertTrue(AppLauncher.run(host, System.out) instanceof MainActivity);
		assertEquals(m.getUserName(), MainApplication.getInstance().getMember().getUserName());
		// 2 s for the chat login, which must use the member's user name.
		host.run(2000);
		assertTrue(XmppManager.getInstance().getConn().isAuthenticated());
		assertTrue(XmppManager.getInstance().getConn().getUser().startsWith(m.getUserName() + "@"));
	}

	@Test
	public void savedMemberWithRefusedPasswordIsCleared() throws Exception {
		Member m = Backend.register("老李", "secret1");
		// A wrong password hash makes the splash's login fail, which must show the error toast and
		// clear the member from memory and from the local table.
		m.setPassword(Backend.md5("other"));
		MainApplication.getInstance().setMember(m);
		assertTrue(AppLauncher.run(host, System.out) instanceof MainActivity);
		assertEquals("账号或密码错误", ShadowToast.getTextOfLatestToast());
		assertNull(MainApplication.getInstance().getMember());
		assertNull(new DbMember(host.app).getMember());
	}
}
