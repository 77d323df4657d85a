/*
 * Exercises the password-reset screen end to end against the stub server. The screen is reached
 * from the login screen and given a phone number, the SMS code its task received, and a new
 * password. One test checks that only the new password logs in afterwards. The other checks that a
 * wrong code and an unregistered number are refused with toasts while the screen stays on top.
 */
package com.hd.woi77;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.hd.woi77.ui.BackPasswordActivity;
import com.hd.woi77.ui.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** 密码重置 (BackPasswordActivity): 手机号、验证码、新密码 */
public class BackPasswordTest extends AppTest {

	/** 从登录页点 "忘记密码", 输入手机号并取验证码, 填新密码 */
	private BackPasswordActivity fillIn(String phone, String password) throws Exception {
		openLogin(launchMain()).findViewById(R.id.tv_getpassword).performClick();
		BackPasswordActivity b = (BackPasswordActivity) host.runUntil(BackPasswordActivity.class, 2000);
		type(b, R.id.et_phoneNo, phone);
		b.findViewById(R.id.bt_phone_yz).performClick();
		// vat is the field holding the screen's VerifyAsyncTask, whose verifyCode is the code the
		// server sent.
		type(b, R.id.et_yzm, smsCode(b, "vat"));
		type(b, R.id.et_password, password);
		return b;
	}

	@Test
	public void resetPasswordByCodeThenOnlyTheNewOneLogsIn() throws Exception {
		String phone = Backend.register("老周", "old123").getPhone();
		BackPasswordActivity b = fillIn(phone, "new456");
		b.findViewById(R.id.bt_sure_modefy).performClick();
		assertTrue(host.runUntil(MainActivity.class, 5000) instanceof MainActivity);
		assertTrue(b.isFinishing());
		// The account service answers "0" in success for the new password and "1" for the old one.
		assertEquals("0", Backend.login(phone, "new456").get("success"));
		assertEquals("1", Backend.login(phone, "old123").get("success"));
	}

	@Test
	public void wrongCodeAndUnknownPhoneAreRefused() throws Exception {
		BackPasswordActivity b = fillIn(Backend.newPhone(), "new456");
		String code = ((EditText) b.findViewById(R.id.et_yzm)).getText().toString();
		// Picks a code that differs from the real one: 000000, or 111111 when 000000 is the real
		// code.
		type(b, R.id.et_yzm, code.equals("000000") ? "111111" : "000000");
		b.findViewById(R.id.bt_sure_modefy).performClick();
		host.run(500);
		assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());

		// With the correct code entered, the remaining refusal comes from the phone number, which
		// newPhone generated at random and never registered.
		type(b, R.id.et_yzm, code);
		b.findViewById(R.id.bt_sure_modefy).performClick();
		host.run(1500);
		assertEquals("该手机号未注册", ShadowToast.getTextOfLatestToast());
		assertSame(b, host.top());
	}
}
