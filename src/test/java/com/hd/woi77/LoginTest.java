/*
 * Tests cover the login screen for phone, user name and email logins, an empty name, a wrong
 * password and a missing network. They also cover QQ and Weibo logins, where an unknown token
 * leads to phone registration and a known one logs in directly. Third-party identities are set
 * with ShareSDK.registerAccount, and the @After method resets them so the next test starts signed
 * out. After a successful login, assertSaved checks both the stored member and the one held in
 * MainApplication, and chatUser checks the chat login.
 */
package com.hd.woi77;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;

import com.hd.woi77.api.Api;
import com.hd.woi77.dao.DbMember;
import com.hd.woi77.model.Member;
import com.hd.woi77.ui.IdLoginActivity;
import com.hd.woi77.ui.MainActivity;
import com.hd.woi77.ui.RegisteredThirdActivity;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** 登录页 (IdLoginActivity): 账号密码登录, QQ / 微博登录 */
public class LoginTest extends AppTest {

	@After
	public void signOutOfPlatforms() {
		// Null accounts for both platforms after each test keep one test's token from reaching the
		// next.
		ShareSDK.registerAccount(QQ.NAME, null, null, null);
		ShareSDK.registerAccount(SinaWeibo.NAME, null, null, null);
	}

	/** 第三方账号 (没有手机号, 用户名为 "u" + custId) */
	private static Map<String, String> thirdPartyAccount(String token) throws Exception {
		// Registers directly on the backend with an empty phone; the returned map supplies the
		// "username" and "custId" that assertions use.
		HashMap<String, String> hm = new HashMap<String, String>();
		hm.put("nickName", "微博用户");
		hm.put("token", token);
		hm.put("iconPath", "");
		// The backend receives the MD5 of "pw", so a later login typed as "pw" must match it.
		hm.put("password", Backend.md5("pw"));
		hm.put("payPassword", Backend.md5("pw"));
		hm.put("phone", "");
		hm.put("channel", "");
		return Backend.call(Api.REGISTER_THIRD, "ThirdPartyRegistration", hm);
	}

	private void assertSaved(String userName, String custId) {
		Member saved = new DbMember(host.app).getMember();
		assertEquals(userName, saved.getUserName());
		assertEquals(custId, saved.getId().toString());
		assertEquals(userName, MainApplication.getInstance().getMember().getUserName());
	}

	@Test
	public void logInByPhoneSavesMemberClosesScreenAndLogsInToChat() throws Exception {
		Member m = Backend.register("小张", "pass123");
		IdLoginActivity a = login(launchMain(), m.getPhone(), "pass123");
		assertTrue(a.isFinishing());
		assertTrue(host.top() instanceof MainActivity);
		assertSaved(m.getUserName(), m.getId().toString());
		// The stored password is the MD5 digest of what was typed, not the plain text.
		assertEquals(Backend.md5("pass123"), new DbMember(host.app).getMember().getPassword());
		assertTrue(chatUser(5000).startsWith(m.getUserName() + "@"));
	}

	@Test
	public void logInByUserNameAndByEmail() throws Exception {
		MainActivity main = launchMain();
		Map<String, String> u = thirdPartyAccount("wb" + Backend.newPhone());
		assertTrue(login(main, u.get("username"), "pw").isFinishing());
		assertSaved(u.get("username"), u.get("custId"));

		// Clearing the member separates the first login from the second.
		MainApplication.getInstance().setMember(null);
		Member m = Backend.register("小李", "pass123");
		HashMap<String, String> hm = new HashMap<String, String>();
		hm.put("custId", m.getId().toString());
		hm.put("password", m.getPassword());
		// Other profile fields are sent empty; only custId, password and email carry values.
		for (String f : new String[] { "nickname", "phoneNo", "identityCardNo", "referrerId", "sex" }) {
			hm.put(f, "");
		}
		// Building the email from the unique phone keeps it unused across runs.
		hm.put("email", "li" + m.getPhone() + "@example.com");
		assertEquals("0", Backend.call(Api.CHANGEINFO, "CustomerChangeRegisterInfo", hm).get("success"));
		assertTrue(login(main, hm.get("email"), "pass123").isFinishing());
		assertSaved(m.getUserName(), m.getId().toString());
	}

	@Test
	public void emptyNameSendsNothingAndWrongPasswordClearsMember() throws Exception {
		IdLoginActivity a = openLogin(launchMain());
		type(a, R.id.et_password, "pass123");
		// The latest dialog is recorded so that assertSame can show no loading dialog appeared.
		Object dialog = ShadowDialog.getLatestDialog();
		a.findViewById(R.id.bt_login).performClick();
		host.run(500);
		assertEquals("会员账号不能为空。", ShadowToast.getTextOfLatestToast());
		assertSame(dialog, ShadowDialog.getLatestDialog());
		assertSame(a, host.top());

		Member m = Backend.register("小王", "pass123");
		// A member is saved first so the test can see the wrong password clear it from memory and
		// the database.
		MainApplication.getInstance().setMember(m);
		submitLogin(a, m.getPhone(), "wrong");
		host.run(2000);
		assertEquals("账号或密码错误", ShadowToast.getTextOfLatestToast());
		assertNull(MainApplication.getInstance().getMember());
		assertNull(new DbMember(host.app).getMember());
		assertSame(a, host.top());
	}

	@Test
	public void noNetworkShowsNoLoadingDialog() throws Exception {
		IdLoginActivity a = openLogin(launchMain());
		Object dialog = ShadowDialog.getLatestDialog();
		// A null active network makes the app find no connection before any request is made.
		shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		submitLogin(a, "13800000000", "pass123");
		host.run(500);
		assertEquals("连接失败，请检查网络", ShadowToast.getTextOfLatestToast());
		assertSame(dialog, ShadowDialog.getLatestDialog());
		assertSame(a, host.top());
	}

	@Test
	public void qqWithUnknownTokenRegistersWithPhoneAndLogsIn() throws Exception {
		// A token built from a fresh phone number is unknown to the backend, so the QQ login must
		// go to registration.
		String token = "qq" + Backend.newPhone();
		ShareSDK.registerAccount(QQ.NAME, "QQ小明", "http://qq.example/icon.png", token);
		openLogin(launchMain()).findViewById(R.id.ib_qq).performClick();
		Activity r = host.runUntil(RegisteredThirdActivity.class, 5000);
		Bundle b = r.getIntent().getExtras();
		assertEquals("QQ小明", b.getString("nickname"));
		assertEquals("http://qq.example/icon.png", b.getString("icon"));
		assertEquals(token, b.getString("token"));

		String phone = Backend.newPhone();
		type(r, R.id.et_phoneNo, phone);
		r.findViewById(R.id.bt_phone_yz).performClick();
		// smsCode supplies the verification code requested by the button clicked just before.
		type(r, R.id.et_yzm, smsCode(r, "vatphoneNo"));
		type(r, R.id.et_password, "qqpass");
		r.findViewById(R.id.bt_sure_modefy).performClick();
		assertTrue(host.runUntil(MainActivity.class, 8000) instanceof MainActivity);
		HashMap<String, String> hm = new HashMap<String, String>();
		hm.put("token", token);
		// Asking the backend who owns the token proves the registration linked it to the new phone
		// as user name.
		Map<String, String> known = Backend.call(Api.LOGIN_THIRD, "ThirdPartyLogin", hm);
		assertEquals(phone, known.get("userName"));
		assertEquals("0", Backend.login(phone, "qqpass").get("success"));
		assertSaved(phone, known.get("custId"));
		assertTrue(chatUser(5000).startsWith(phone + "@"));
	}

	@Test
	public void weiboWithKnownTokenLogsInDirectly() throws Exception {
		// The token is registered on the backend first, so the Weibo login finds it and skips
		// registration.
		String token = "wb" + Backend.newPhone();
		Map<String, String> u = thirdPartyAccount(token);
		ShareSDK.registerAccount(SinaWeibo.NAME, "微博用户", "", token);
		IdLoginActivity a = openLogin(launchMain());
		a.findViewById(R.id.ib_xlwb).performClick();
		assertTrue(host.runUntil(MainActivity.class, 5000) instanceof MainActivity);
		assertTrue(a.isFinishing());
		assertSaved(u.get("username"), u.get("custId"));
		assertTrue(chatUser(5000).startsWith(u.get("username") + "@"));
	}
}
