/*
 * Exercises the third tab of MainActivity (ProfileFragment) against the test backend: how account
 * and balance data are shown, edits made through dialogs and separate screens, a phone change with
 * an SMS code, avatar upload with and without a crop app, and switching account or exiting. Each
 * test registers members through Backend, then login() saves the member and launches the app so
 * the splash logs in, opens the tab and waits for both server replies. Server state is checked by
 * calling the same backend services the app uses. The UI is advanced by host.run polling loops
 * that stop after a fixed number of rounds.
 */
package com.hd.woi77;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hd.woi77.api.Api;
import com.hd.woi77.dao.DbConfig;
import com.hd.woi77.dao.DbMember;
import com.hd.woi77.im.XmppManager;
import com.hd.woi77.im.service.IMChatService;
import com.hd.woi77.model.Member;
import com.hd.woi77.ui.IdLoginActivity;
import com.hd.woi77.ui.MainActivity;
import com.hd.woi77.ui.ModifyIconActivity;
import com.hd.woi77.ui.ModifyPhoneActivity;
import com.hd.woi77.ui.fragment.ProfileFragment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** "我的" 一页: 资料与账务的显示, 资料、密码、手机、头像的修改, 退出 */
public class ProfileTest extends AppTest {

	/**
	 * Set by login() and used by the helpers below; main is the top activity after the tab has
	 * loaded, and p is the fragment with the tag "tab_3".
	 */
	MainActivity main;
	ProfileFragment p;

	/** 已存会员启动应用 (欢迎页自动登录), 打开第三个 tab, 等资料与账务都到 */
	static ProfileFragment open(AppHost host, Member m) {
		// Saving the member before launch is what lets the splash log in automatically; the
		// launcher's trace output is thrown away.
		MainApplication.getInstance().setMember(m);
		MainActivity main = (MainActivity) AppLauncher.run(host, new PrintStream(new ByteArrayOutputStream()));
		// Index 2 is the third tab, whose fragment is looked up by the tag "tab_3".
		main.mTabHost.getTabWidget().getChildTabViewAt(2).performClick();
		ProfileFragment p = null;
		// Polls for at most 200 × 100 ms (20 s) until the fragment exists, the balance text ends
		// in "溜币" and the user name matches, which means both the account query and the profile
		// query have answered; the fragment is looked up again on each round because it may not
		// exist yet.
		for (int i = 0; i < 200 && (p == null || !p.tv_kyjf.getText().toString().endsWith("溜币")
				|| !m.getUserName().equals(p.tv_name.getText().toString())); i++) {
			host.run(100);
			p = (ProfileFragment) main.getSupportFragmentManager().findFragmentByTag("tab_3");
		}
		return p;
	}

	void login(Member m) {
		p = open(host, m);
		main = (MainActivity) host.top();
	}

	/** 运行到 tv 显示 text (至多 10 秒), 返回所显示的 */
	String until(TextView tv, String text) {
		// 100 rounds of 100 ms give the 10-second limit; on timeout the current text is returned,
		// so the caller's assertEquals shows what was actually displayed.
		for (int i = 0; i < 100 && !text.equals(tv.getText().toString()); i++) {
			host.run(100);
		}
		return tv.getText().toString();
	}

	String toast(String text) {
		// Polls like until(), but on the latest toast; an older toast with different text keeps
		// the loop going.
		for (int i = 0; i < 100 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
			host.run(100);
		}
		return ShadowToast.getTextOfLatestToast();
	}

	/** 点一行, 在它打开的对话框里填入文字并按 button */
	Dialog dialog(int row, int button, String... texts) {
		// The click must open a new dialog, because getLatestDialog() would otherwise return the
		// previous one and the fields would be filled on the wrong dialog.
		p.contentview.findViewById(row).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		LinearLayout content = (LinearLayout) d.findViewById(R.id.dialogContent);
		// The EditTexts are expected to be the first children of dialogContent, in the order the
		// texts are given; passing no texts just presses the button.
		for (int i = 0; i < texts.length; i++) {
			((EditText) content.getChildAt(i)).setText(texts[i]);
		}
		d.findViewById(button).performClick();
		// 300 ms lets the click handler run; effects on the server are checked afterwards by
		// separate polling.
		host.run(300);
		return d;
	}

	/**
	 * Queries the server directly with the id and the MD5 of a plain password; a wrong password
	 * makes "success" come back "1", which the tests use to show that a password changed or
	 * didn't.
	 */
	static Map<String, String> info(Member m, String password) throws Exception {
		HashMap<String, String> hm = new HashMap<String, String>();
		hm.put("custId", m.getId() + "");
		hm.put("password", Backend.md5(password));
		return Backend.call(Api.MEMBER_DETAIL, "CustomerQueryRegisterInfo", hm);
	}

	static Map<String, String> call(String url, String service, String... kv) throws Exception {
		HashMap<String, String> hm = new HashMap<String, String>();
		// kv is read as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException on
		// the last key.
		for (int i = 0; i < kv.length; i += 2) {
			hm.put(kv[i], kv[i + 1]);
		}
		return Backend.call(url, service, hm);
	}

	/** 离开 tab 再回来: 重新向服务器查询 */
	void reload() {
		// Leaving for tab 0 and coming back makes the fragment query the server again; clearing
		// tv_referrer first lets until() tell the fresh data from the old text.
		main.mTabHost.setCurrentTab(0);
		host.run(300);
		p.tv_referrer.setText("");
		main.mTabHost.setCurrentTab(2);
	}

	@Test
	public void profileShowsAccountAndMoneyFromServer() throws Exception {
		Member ref = Backend.register("推荐人", "secret1");
		Member m = Backend.register("小明", "secret1");
		// The password argument is m.getPassword(), which is already hashed, unlike info(), which
		// hashes a plain one.
		call(Api.CHANGEINFO, "CustomerChangeRegisterInfo", "custId", m.getId() + "", "password", m.getPassword(),
				"email", "xm@example.com", "referrerId", ref.getId() + "", "sex", "女");
		// 30 溜币冻结在转账申请里: 可用 = 100 - 30
		assertEquals("0", call(Api.TRANSFER_REQUEST, "QbBalanceTransferReq", "custId", m.getId() + "", "password",
				m.getPassword(), "payPassword", m.getPassword(), "destUsername", ref.getUserName(), "fee", "30").get("success"));
		// Everything is set on the server before login, so the first load must show the email,
		// referrer, sex and the 70 available coins.
		login(m);
		assertEquals("小明", p.tv_nickname.getText().toString());
		assertEquals(m.getUserName(), p.tv_name.getText().toString());
		assertEquals(m.getPhone(), p.tv_phoneNo.getText().toString());
		assertEquals("xm@example.com", p.tv_email.getText().toString());
		assertEquals(ref.getUserName(), p.tv_referrer.getText().toString());
		// Once a referrer is set, its row is disabled so it cannot be changed.
		assertFalse(p.ll_referrer.isEnabled());
		assertEquals("女", p.tv_sex.getText().toString());
		assertEquals("0", p.tv_wddd.getText().toString());
		assertEquals("0.0元", p.tv_zhye.getText().toString());
		assertEquals("70溜币", p.tv_kyjf.getText().toString());
		assertEquals("普通会员", p.tv_lv.getText().toString());
		// An ordinary member sees the "open a shop" label, and the withdrawal and shop rows are
		// hidden.
		assertEquals("我要开店", p.bt_wykd.getText().toString());
		assertEquals(View.GONE, p.ll_txjl.getVisibility());
		assertEquals(View.GONE, p.bt_qtdp.getVisibility());
		// The loaded profile is also written to the local member table, not only to the screen.
		assertEquals("xm@example.com", new DbMember(host.app).getMember().getEmail());
	}

	/** data.xml: 13800000001 的溜溜号开了两家店 */
	@Test
	public void shopOwnerSeesShopState() throws Exception {
		String phone = "13800000001";
		// Registering the fixed phone only succeeds ("0") on a fresh backend; otherwise the phone
		// already exists and its password is reset to shop1, so either way the login below uses a
		// known password.
		if (!"0".equals(call(Api.REGISTER, "CustomerRegister", "phoneNo", phone, "password", Backend.md5("shop1"),
				"payPassword", Backend.md5("shop1"), "nickname", "老街", "referrerCustId", "", "sex", "男").get("success"))) {
			call(Api.RESET, "PasswordReset", "phoneNo", phone, "password", Backend.md5("shop1"));
		}
		Map<String, String> r = call(Api.LOGIN, "CustomerLogin", "username", "", "phoneNo", phone, "email", "",
				"password", Backend.md5("shop1"));
		// The Member is built from the login reply, since Backend.register cannot be used for a
		// fixed phone number.
		Member m = new Member();
		m.setId(Long.valueOf(r.get("custId")));
		m.setUserName(r.get("userName"));
		m.setPassword(Backend.md5("shop1"));
		login(m);
		assertEquals("商家会员", p.tv_lv.getText().toString());
		assertEquals("我的店铺", p.bt_wykd.getText().toString());
		assertEquals(View.VISIBLE, p.ll_txjl.getVisibility());
		assertEquals(View.VISIBLE, p.bt_qtdp.getVisibility());
	}

	@Test
	public void editsReachServerAndShowAfterReload() throws Exception {
		Member ref = Backend.register("推荐人", "secret1");
		Member m = Backend.register("小明", "secret1");
		login(m);
		// With no referrer set yet, the referrer row is still editable.
		assertTrue(p.ll_referrer.isEnabled());
		// 先改密码: 之后的修改须用新密码
		dialog(R.id.ll_password, R.id.btnPositive, "secret1", "secret2", "secret2");
		assertEquals("修改成功", toast("修改成功"));
		// The app keeps the MD5 of the new password in its member object, and later requests send
		// that value.
		assertEquals(Backend.md5("secret2"), MainApplication.getInstance().getMember().getPassword());
		dialog(R.id.tv_nickname, R.id.btnPositive, "小明明");
		dialog(R.id.ll_email, R.id.btnPositive, "xm@example.com");
		// No text is entered and the negative button is pressed; the "女" asserted below shows
		// which value that button stores.
		dialog(R.id.ll_sex, R.id.btnNegative);
		// The referrer is entered by phone number, and the app resolves it to a customer id.
		dialog(R.id.ll_referrer, R.id.btnPositive, ref.getPhone());
		// The referrer is the last edit sent, so the test polls the server for up to 100 rounds
		// until its id is stored.
		for (int i = 0; i < 100 && !(ref.getId() + "").equals(info(m, "secret2").get("referrerId")); i++) {
			host.run(100);
		}
		Map<String, String> s = info(m, "secret2");
		assertEquals("小明明", s.get("nickname"));
		// 聊天名片: 改昵称时改了, 之后改其他资料时不变 (修改任务依次执行, 等最后一个做完)
		final CountDownLatch edited = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs tasks one at a time in order, so when this no-op runs, every edit
		// task queued before it has finished.
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
			public void run() {
				edited.countDown();
			}
		});
		edited.await(10, TimeUnit.SECONDS);
		VCard card = new VCard();
		// Loads the member's vCard over the referrer's XMPP connection to see the nickname the app
		// pushed to chat.
		card.load(Backend.xmpp(ref, "vcard"), m.getUserName() + "@" + Backend.XMPP_HOST);
		assertEquals("小明明", card.getNickName());
		assertEquals("xm@example.com", s.get("email"));
		assertEquals("女", s.get("sex"));
		assertEquals(ref.getId() + "", s.get("referrerId"));
		// The old password is now rejected ("1").
		assertEquals("1", info(m, "secret1").get("success"));
		reload();
		// Waits for the reload to fill in the referrer field again.
		assertEquals(ref.getUserName(), until(p.tv_referrer, ref.getUserName()));
		assertEquals("小明明", p.tv_nickname.getText().toString());
		assertEquals("xm@example.com", p.tv_email.getText().toString());
		assertEquals("女", p.tv_sex.getText().toString());
		assertFalse(p.ll_referrer.isEnabled());
	}

	@Test
	public void editsRefuseBadInput() throws Exception {
		Member m = Backend.register("小红", "secret1");
		login(m);
		// An invalid email is refused in the app with a toast, so no request is sent and the field
		// stays empty.
		dialog(R.id.ll_email, R.id.btnPositive, "not-an-email");
		assertEquals("输入邮箱有误", ShadowToast.getTextOfLatestToast());
		assertEquals("", p.tv_email.getText().toString());
		// An unknown referrer is only detected after a server lookup, so toast() waits for the
		// message.
		dialog(R.id.ll_referrer, R.id.btnPositive, "nobody-here");
		assertEquals("查无此人", toast("查无此人"));
		// An empty new password and a mismatched confirmation are both caught in the app, before
		// any request is sent.
		dialog(R.id.ll_password, R.id.btnPositive, "secret1", "", "");
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		dialog(R.id.ll_password, R.id.btnPositive, "secret1", "secret2", "secret3");
		assertEquals("两次输入密码不一致", ShadowToast.getTextOfLatestToast());
		// A wrong old password passes the local checks and is refused by the server.
		dialog(R.id.ll_password, R.id.btnPositive, "wrong", "secret2", "secret2");
		assertEquals("原密码错误", toast("原密码错误"));
		// "0" with secret1 shows the password is unchanged, and email and referrer are still empty
		// on the server.
		Map<String, String> s = info(m, "secret1");
		assertEquals("0", s.get("success"));
		assertEquals("", s.get("email"));
		assertEquals("", s.get("referrerId"));
		assertEquals(m.getPassword(), MainApplication.getInstance().getMember().getPassword());
	}

	ModifyPhoneActivity phoneScreen(String phone) {
		// Opens the phone-change screen from the phone field, waits up to 3 s for it, enters the
		// number and asks for a code.
		p.tv_phoneNo.performClick();
		ModifyPhoneActivity a = (ModifyPhoneActivity) host.runUntil(ModifyPhoneActivity.class, 3000);
		((EditText) a.findViewById(R.id.et_phoneNo)).setText(phone);
		a.findViewById(R.id.bt_phone_yz).performClick();
		return a;
	}

	/** 短信里的验证码 (应用从服务器的回复里取得) */
	String code(ModifyPhoneActivity a) {
		// Waits while the task's verifyCode field still holds the literal "verifyCode"; if no task
		// exists yet, sms() returns "" and the loop ends at once.
		for (int i = 0; i < 100 && "verifyCode".equals(sms(a)); i++) {
			host.run(100);
		}
		return sms(a);
	}

	static String sms(Activity a) {
		// Reads the activity's private field vatphoneNo by reflection, then that object's
		// verifyCode field; this is how the test gets the code the server sent, without a real
		// SMS.
		Object task = ReflectionHelpers.getField(a, "vatphoneNo");
		return task == null ? "" : (String) ReflectionHelpers.getField(task, "verifyCode");
	}

	void sure(Activity a, String code, String password) {
		((EditText) a.findViewById(R.id.et_yzm)).setText(code);
		((EditText) a.findViewById(R.id.et_password)).setText(password);
		// Fills in the code and the password, then confirms.
		a.findViewById(R.id.bt_sure_modefy).performClick();
	}

	@Test
	public void changePhone() throws Exception {
		Member m = Backend.register("小明", "secret1");
		login(m);
		String phone = Backend.newPhone();
		ModifyPhoneActivity a = phoneScreen(phone);
		// With the right code and password, the screen closes and the new number appears in the
		// profile, on the server and in the app's member object.
		sure(a, code(a), "secret1");
		assertTrue(a.isFinishing());
		assertEquals(phone, until(p.tv_phoneNo, phone));
		assertEquals(phone, info(m, "secret1").get("phoneNo"));
		assertEquals(phone, MainApplication.getInstance().getMember().getPhone());
	}

	@Test
	public void changePhoneRefusesBadPhoneCodeAndPassword() throws Exception {
		Member m = Backend.register("小红", "secret1");
		login(m);
		// "12345" is refused in the app before any code is requested.
		ModifyPhoneActivity a = phoneScreen("12345");
		assertEquals("输入手机号有误", ShadowToast.getTextOfLatestToast());
		String phone = Backend.newPhone();
		((EditText) a.findViewById(R.id.et_phoneNo)).setText(phone);
		a.findViewById(R.id.bt_phone_yz).performClick();
		String code = code(a);
		// Picks a value that is certain to differ from the real code.
		sure(a, code.equals("000000") ? "111111" : "000000", "secret1");
		assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		// 倒计时结束后改了号码: 验证码不是发给它的
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
		((EditText) a.findViewById(R.id.et_phoneNo)).setText(Backend.newPhone());
		// The main looper's clock is moved 121 seconds forward without real waiting; the code sent
		// for the first number is then refused for the new one.
		sure(a, code, "secret1");
		assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		((EditText) a.findViewById(R.id.et_phoneNo)).setText(phone);
		// The right number and code with a wrong password are refused by the server, and the phone
		// stays unchanged everywhere.
		sure(a, code, "wrong");
		assertEquals("密码错误", toast("密码错误"));
		assertEquals(m.getPhone(), info(m, "secret1").get("phoneNo"));
		assertEquals(m.getPhone(), p.tv_phoneNo.getText().toString());
	}

	static byte[] png(int w, int h, int color) {
		// Encodes a w×h single-colour ARGB_8888 bitmap as PNG; it is used both as the gallery
		// image and as the crop result.
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** "我的" 里头像的宽 (默认头像是 48 的图) */
	int headWidth() {
		// Reads the width of the bitmap behind the head image, which tells the 48-wide default
		// apart from the uploaded 120-wide one.
		return ((BitmapDrawable) p.iv_head.getDrawable()).getBitmap().getWidth();
	}

	/** 打开头像页, 从相册选图: 相册返回一张 300x200 图片的 content uri; 设备上有没有裁剪程序 */
	Activity pickAvatar(boolean cropApp) {
		p.iv_head.performClick();
		Activity a = host.runUntil(ModifyIconActivity.class, 3000);
		a.findViewById(R.id.bt_modify).performClick(); // 没选图片: 不上传
		a.findViewById(R.id.bt_pick_photo).performClick();
		IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		Uri uri = Uri.parse("content://media/external/images/media/7");
		// The fake content resolver returns a 300x200 PNG for this uri; a ByteArrayInputStream can
		// only be read once.
		shadowOf(host.app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png(300, 200, 0xff3366cc)));
		// checkActivities(true) makes startActivity throw ActivityNotFoundException for intents
		// that no activity handles, which is how "no crop app" is simulated; with false, every
		// intent resolves.
		shadowOf(host.app).checkActivities(!cropApp);
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
		host.run(200);
		return a;
	}

	@Test
	public void changeAvatarUploadsPickedAndCroppedImage() throws Exception {
		Member m = Backend.register("小明", "secret1");
		login(m);
		Activity a = pickAvatar(true);
		// 裁剪: 收到保存的图片, 返回 120x120 的 data
		IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		byte[] cropped = png(120, 120, 0xffcc3366);
		shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK,
				new Intent().putExtra("data", BitmapFactory.decodeByteArray(cropped, 0, cropped.length)));
		host.run(200);
		// No toast appears and iconPath is still empty, because cropping alone does not upload
		// anything.
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals("", info(m, "secret1").get("iconPath"));
		a.findViewById(R.id.bt_modify).performClick();
		assertEquals("上传成功", toast("上传成功"));
		String icon = info(m, "secret1").get("iconPath");
		assertTrue(icon, icon.startsWith(Api.ORDER_URL + "/upload/"));
		// Downloading the stored image and finding 120x120 shows that the cropped bitmap was
		// uploaded, not the 300x200 original.
		Bitmap stored = BitmapFactory.decodeStream(new URL(icon).openStream());
		assertEquals(120, stored.getWidth());
		assertEquals(120, stored.getHeight());
		// Finishing the icon screen returns to the profile, which must reload the new avatar; the
		// test polls until its width is 120.
		a.finish();
		for (int i = 0; i < 100 && headWidth() != 120; i++) {
			host.run(100);
		}
		assertEquals(120, headWidth());
		assertEquals(icon, MainApplication.getInstance().getMember().getAvatar());
	}

	@Test
	public void changeAvatarWithoutCropAppUploadsPickedImage() throws Exception {
		Member m = Backend.register("小明", "secret1");
		login(m);
		// With no crop app, the picked image itself is uploaded when bt_modify is pressed.
		Activity a = pickAvatar(false);
		a.findViewById(R.id.bt_modify).performClick();
		assertEquals("上传成功", toast("上传成功"));
		assertTrue(info(m, "secret1").get("iconPath").startsWith(Api.ORDER_URL + "/upload/"));
	}

	@Test
	public void switchAccountLogsOutToLoginScreen() throws Exception {
		login(Backend.register("小明", "secret1"));
		// The chat service is running after login; its connection is kept so it can be checked
		// after logout.
		assertTrue(host.service(IMChatService.class) != null);
		XMPPConnection chat = XmppManager.getInstance().getConn();
		p.contentview.findViewById(R.id.bt_logout).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("切换账号", ((TextView) d.findViewById(R.id.btnNegative)).getText().toString());
		// The negative button switches account: it must land on the login screen, clear the member
		// from memory and from the local table, and reset the tab to 0.
		d.findViewById(R.id.btnNegative).performClick();
		assertTrue(host.runUntil(IdLoginActivity.class, 5000) instanceof IdLoginActivity);
		assertNull(MainApplication.getInstance().getMember());
		assertNull(new DbMember(host.app).getMember());
		assertEquals(0, main.mTabHost.getCurrentTab());
		// 聊天服务停了, 断开了连接 (它的闹钟随后会再启动它)
		assertFalse(chat.isConnected());
	}

	@Test
	public void exitStopsImAndClosesMain() throws Exception {
		login(Backend.register("小明", "secret1"));
		// The exit flag starts false, so the true read after pressing "退出" comes from that action.
		assertFalse(new DbConfig(host.app).isExit());
		XMPPConnection chat = XmppManager.getInstance().getConn();
		p.contentview.findViewById(R.id.bt_logout).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("退出", ((TextView) d.findViewById(R.id.btnPositive)).getText().toString());
		d.findViewById(R.id.btnPositive).performClick();
		host.run(300);
		// Exiting stores the flag, disconnects chat and finishes MainActivity so that it is no
		// longer on top.
		assertTrue(new DbConfig(host.app).isExit());
		assertFalse(chat.isConnected());
		assertTrue(main.isFinishing());
		assertFalse(host.top() instanceof MainActivity);
	}
}
