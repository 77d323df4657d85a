/*
 * Runs member sign-up: the user enters a nickname, phone, SMS code, password and an optional
 * referrer, and most fields are checked for a tick or cross mark when focus leaves them. The code
 * button starts a VerifyAsyncTask, kept in vatphoneNo, plus a 120-second countdown that locks the
 * phone field. The register button matches the typed code and phone against that task's verifyCode
 * and phoneNo, then calls VerifyInfo and launches RegisteredAsyncTask. Leaving the referrer field
 * runs CustomerQueryAsyncTask, and registration reads the referrer id from that field's tag rather
 * than its text.
 */
package com.hd.woi77.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.hd.woi77.R;
import com.hd.woi77.api.asynctask.CustomerQueryAsyncTask;
import com.hd.woi77.api.asynctask.RegisteredAsyncTask;
import com.hd.woi77.api.asynctask.VerifyAsyncTask;
import com.hd.woi77.common.CheckNetState;
import com.hd.woi77.common.Verification;

public class RegisteredActivity extends BaseTitleActivity {
	private Button bt_phone_yz;
	public EditText et_nickname;
	public EditText et_phoneNo;
	public EditText et_yzm;
	public EditText et_password;
	public EditText et_referrerCustId;
	public TextView tv_referrerCustId;
	public ImageView iv_yzm;
	public ImageView iv_nickname;
	public ImageView iv_phoneNo;
	public ImageView iv_password;
	public ImageView iv_referrerCustId;
	/**
	 * Latest code request; its verifyCode and phoneNo are what later input is matched against, and
	 * it stays null until a phone number passes the check in the code-button branch.
	 */
	private VerifyAsyncTask vatphoneNo;
	private TextView tv_yzm;
	private TextView tv_phoneNo;
	/**
	 * Kept so onDestroy can cancel the countdown; otherwise its callbacks keep firing on views of
	 * a destroyed screen.
	 */
	private CountDownTimer timer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		// Must run after initview, because the listeners read the view fields it fills.
		initview();
		initListen();
	}

	private void initview() {
		setTitle("会员注册");
		et_yzm = (EditText) findViewById(R.id.et_yzm);
		tv_yzm = (TextView) findViewById(R.id.tv_yzm);
		tv_phoneNo = (TextView) findViewById(R.id.tv_phoneNo);
		tv_referrerCustId = (TextView) findViewById(R.id.tv_referrerCustId);
		et_nickname = (EditText) findViewById(R.id.et_nickname);
		et_phoneNo = (EditText) findViewById(R.id.et_phoneNo);
		et_password = (EditText) findViewById(R.id.et_password);
		et_referrerCustId = (EditText) findViewById(R.id.et_referrerCustId);
		bt_phone_yz = (Button) findViewById(R.id.bt_phone_yz);
		iv_yzm = (ImageView) findViewById(R.id.iv_yzm);
		iv_phoneNo = (ImageView) findViewById(R.id.iv_phoneNo);
		iv_password = (ImageView) findViewById(R.id.iv_password);
		iv_referrerCustId = (ImageView) findViewById(R.id.iv_referrerCustId);
		iv_nickname = (ImageView) findViewById(R.id.iv_nickname);
	}

	private void initListen() {
		// 验证码
		this.et_yzm.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// With no phone entered, the code mark is hidden whatever the focus; otherwise it
				// is judged only when focus leaves.
				if (et_phoneNo.getText().toString().trim() == null
						|| et_phoneNo.getText().toString().trim().equals("")) {
					iv_yzm.setVisibility(View.INVISIBLE);
				} else if (!hasFocus) {
					iv_yzm.setVisibility(View.VISIBLE);
					// Before any code has been requested, the field is always marked wrong.
					if (vatphoneNo != null
							&& vatphoneNo.verifyCode.equals(et_yzm.getText()
									.toString().trim())) {
						tv_yzm.setVisibility(View.GONE);
						iv_yzm.setImageResource(R.drawable.yes);
					} else {
						tv_yzm.setVisibility(View.VISIBLE);
						iv_yzm.setImageResource(R.drawable.no);
					}
				}
			}
		});
		this.et_phoneNo.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (et_phoneNo.getText().toString().trim() == null
						|| et_phoneNo.getText().toString().trim().equals("")) {
					iv_phoneNo.setVisibility(View.INVISIBLE);
				} else if (!hasFocus) {
					iv_phoneNo.setVisibility(View.VISIBLE);
					// Verification.isMobileNO alone decides between the yes mark and the no mark
					// plus error label.
					if (Verification.isMobileNO(et_phoneNo.getText().toString()
							.trim())) {
						tv_phoneNo.setVisibility(View.GONE);
						iv_phoneNo.setImageResource(R.drawable.yes);
					} else {
						iv_phoneNo.setImageResource(R.drawable.no);
						tv_phoneNo.setVisibility(View.VISIBLE);
					}
				}
			}
		});
		this.et_referrerCustId
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean hasFocus) {

						// The lookup runs each time focus leaves, with the trimmed text, even when
						// it is empty; the mark is shown before any result arrives.
						if (!hasFocus) {
							iv_referrerCustId.setVisibility(View.VISIBLE);
							new CustomerQueryAsyncTask(RegisteredActivity.this,
									et_referrerCustId.getText().toString()
											.trim())
									.execute(RegisteredActivity.this);
						}
					}
				});
	}

	/**
	 * Returns false after a toast for the first rule that fails, in order: no network (getAPNType
	 * gives -1), an empty password, then a mismatch. Because the network is checked first, offline
	 * input is never judged. Example: ("abc", "abc") while online returns true.
	 */
	public boolean VerifyInfo(String password, String passwordsure) {
		boolean flag = true;
		if (CheckNetState.getAPNType(this) != -1) {
			if (password.equals("") || passwordsure.equals("")) {
				Toast.makeText(RegisteredActivity.this, "输入密码长度有误",
						Toast.LENGTH_SHORT).show();
				flag = false;
			} else if (!password.equals(passwordsure)) {
				Toast.makeText(RegisteredActivity.this, "两次输入密码不一致",
						Toast.LENGTH_SHORT).show();
				flag = false;
			}
		} else {
			Toast.makeText(RegisteredActivity.this, "请连接网络",
					Toast.LENGTH_SHORT).show();
			flag = false;
		}
		return flag;
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_register: {
			String nickname = et_nickname.getText().toString().trim();
			String password = et_password.getText().toString().trim();
			String phone = et_phoneNo.getText().toString().trim();
			// Both code and phone must equal the last request's values, so a number edited after
			// the countdown unlocks the field fails here until a new code is sent.
			if (vatphoneNo != null
					&& vatphoneNo.verifyCode.equals(et_yzm.getText().toString()
							.trim()) && vatphoneNo.phoneNo.equals(phone)) {
				// The password is passed as both arguments, so only the network and emptiness
				// rules can fail here.
				if (VerifyInfo(password, password)) {
					// The referrer id comes from the field's tag, not its text; a missing tag is
					// sent as an empty string.
					String referrerCustId = (String) et_referrerCustId.getTag();
					if (referrerCustId == null)
						referrerCustId = "";
					RegisteredAsyncTask task = new RegisteredAsyncTask(
							nickname, password, phone, "", referrerCustId,
							password, this);
					task.execute(this);
				}
			} else {
				Toast.makeText(this, "验证码错误", Toast.LENGTH_SHORT).show();
			}
		}
			break;
		case R.id.tv_login: {
			Intent intent = new Intent(this, IdLoginActivity.class);
			startActivity(intent);
			// finish() removes this screen, so Back from the login screen does not return here.
			finish();
		}
			break;
		case R.id.bt_phone_yz:
			String phoneNo = et_phoneNo.getText().toString().trim();
			if (Verification.isMobileNO(phoneNo)) {
				// Each request replaces vatphoneNo, so only the newest code is accepted.
				vatphoneNo = new VerifyAsyncTask(this, phoneNo,
						"VerifyByPhone", false);
				vatphoneNo.execute(this);
				bt_phone_yz.setEnabled(false);
				bt_phone_yz.setBackgroundResource(R.drawable.bt_gray);
				et_phoneNo.setEnabled(false);
				// 120000 ms in ticks of 1000 ms; the button shows whole seconds left, e.g. 119500
				// ms gives 119500 / 1000 = "119".
				timer = new CountDownTimer(120000, 1000) {

					@Override
					public void onTick(long arg0) {
						bt_phone_yz.setText(arg0 / 1000 + "");
					}

					@Override
					public void onFinish() {
						bt_phone_yz.setText("重新发送验证码");
						bt_phone_yz.setEnabled(true);
						bt_phone_yz.setBackgroundResource(R.drawable.bt_red);
						et_phoneNo.setEnabled(true);
					}
				};
				timer.start();
			} else {
				Toast.makeText(this, "输入的手机号有误", Toast.LENGTH_SHORT).show();
			}

			break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// timer is null if no code was ever requested.
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}

}
