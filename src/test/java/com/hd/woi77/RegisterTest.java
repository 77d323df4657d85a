/*
 * Covers sign-up through RegisteredActivity, reached from the login screen. fillIn() fills the
 * form and requests a code, then reads the code with smsCode from the activity's "vatphoneNo" task
 * instead of a real SMS. One test resolves a referrer by phone when the field loses focus, then
 * checks the new account on the server, in the local table and on chat. The other shows that a
 * wrong code, or a code sent to a different number, creates no account, and that a referrer typed
 * as a user name and never looked up still ends up stored.
 */
package com.hd.woi77;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.hd.woi77.api.Api;
import com.hd.woi77.dao.DbMember;
import com.hd.woi77.model.Member;
import com.hd.woi77.ui.MainActivity;
import com.hd.woi77.ui.RegisteredActivity;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** 注册 (RegisteredActivity): 手机号、验证码、昵称、密码、推荐人, 注册后登录 */
public class RegisterTest extends AppTest {

	/** 从登录页点 "注册", 输入手机号并取验证码, 填昵称、密码 */
	private RegisteredActivity fillIn(String phone, String password) throws Exception {
		// launchMain and openLogin lead from app start to the login screen, whose register link
		// opens the form, which is awaited for up to 2 s.
		openLogin(launchMain()).findViewById(R.id.tv_register).performClick();
		RegisteredActivity r = (RegisteredActivity) host.runUntil(RegisteredActivity.class, 2000);
		type(r, R.id.et_phoneNo, phone);
		r.findViewById(R.id.bt_phone_yz).performClick();
		// The code is taken from the activity's own task field and typed back in, as a user would
		// copy it from the SMS.
		type(r, R.id.et_yzm, smsCode(r, "vatphoneNo"));
		type(r, R.id.et_nickname, "小陈");
		type(r, R.id.et_password, password);
		return r;
	}

	/** 服务器上的注册信息 (用户名, 密码为输入的密码) */
	private static Map<String, String> info(String custId, String password) throws Exception {
		HashMap<String, String> hm = new HashMap<String, String>();
		hm.put("custId", custId);
		// The password is hashed with MD5, as the app sends it.
		hm.put("password", Backend.md5(password));
		return Backend.call(Api.MEMBER_DETAIL, "CustomerQueryRegisterInfo", hm);
	}

	@Test
	public void registerWithCodeAndLookedUpReferrerLogsIn() throws Exception {
		Member referrer = Backend.register("推荐人", "pass123");
		String phone = Backend.newPhone();
		RegisteredActivity r = fillIn(phone, "reg123");
		// Focus moves into the referrer field and then away; leaving the field starts the lookup,
		// which stores the customer id it finds in the field's tag.
		r.et_referrerCustId.requestFocus();
		type(r, R.id.et_referrerCustId, referrer.getPhone());
		r.et_nickname.requestFocus();
		// Gives the lookup 1.5 s to answer before the tag is checked.
		host.run(1500);
		assertEquals(referrer.getId().toString(), r.et_referrerCustId.getTag());
		r.findViewById(R.id.bt_register).performClick();
		assertTrue(host.runUntil(MainActivity.class, 8000) instanceof MainActivity);
		assertTrue(r.isFinishing());

		Member saved = new DbMember(host.app).getMember();
		// A new account's user name is its phone number.
		assertEquals(phone, saved.getUserName());
		Map<String, String> server = info(saved.getId().toString(), "reg123");
		assertEquals("小陈", server.get("nickname"));
		assertEquals(referrer.getId().toString(), server.get("referrerId"));
		// chatUser waits up to 5 s for the chat login, whose user id must start with the phone
		// number.
		assertTrue(chatUser(5000).startsWith(phone + "@"));
	}

	@Test
	public void wrongCodeIsRefusedAndReferrerNotYetLookedUpKeepsTypedPassword() throws Exception {
		Member referrer = Backend.register("推荐人", "pass123");
		String phone = Backend.newPhone();
		RegisteredActivity r = fillIn(phone, "reg456");
		String code = r.et_yzm.getText().toString();
		type(r, R.id.et_yzm, code.equals("000000") ? "111111" : "000000");
		r.findViewById(R.id.bt_register).performClick();
		host.run(1000);
		assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
		assertSame(r, host.top());
		// "1" from login means no account was created for the number.
		assertEquals("1", Backend.login(phone, "reg456").get("success"));
		// 倒计时结束后改了号码: 验证码不是发给它的
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
		String other = Backend.newPhone();
		type(r, R.id.et_phoneNo, other);
		// The code received for the first number is reused with a different number and must be
		// refused.
		type(r, R.id.et_yzm, code);
		r.findViewById(R.id.bt_register).performClick();
		host.run(1000);
		assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
		assertEquals("1", Backend.login(other, "reg456").get("success"));

		// The original number is restored, so the earlier code matches it again.
		type(r, R.id.et_phoneNo, phone);
		// The referrer is typed as a user name without any focus change, so no lookup runs;
		// registration must still store the right referrer id.
		type(r, R.id.et_referrerCustId, referrer.getUserName());
		r.findViewById(R.id.bt_register).performClick();
		assertTrue(host.runUntil(MainActivity.class, 8000) instanceof MainActivity);
		Map<String, String> login = Backend.login(phone, "reg456");
		assertEquals("0", login.get("success"));
		assertEquals(referrer.getId().toString(), info(login.get("custId"), "reg456").get("referrerId"));
		assertEquals(phone, MainApplication.getInstance().getMember().getUserName());
	}
}
