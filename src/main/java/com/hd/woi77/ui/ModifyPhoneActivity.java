/*
 * Changes the member's email when the "type" extra is "VerifyByEmail", otherwise the phone number.
 * Pressing the code button validates the new address, starts a VerifyAsyncTask and locks the
 * button and field for a 120 second countdown. Pressing confirm compares the typed code and
 * address with the task's verifyCode and phoneNo; on a match it sends the MD5-hex password and the
 * new value through CustomerChangeRegisterInfoAsyncTask and closes. The timer is cancelled in
 * onDestroy.
 */
package com.hd.woi77.ui;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.hd.woi77.MainApplication;
import com.hd.woi77.R;
import com.hd.woi77.api.asynctask.CustomerChangeRegisterInfoAsyncTask;
import com.hd.woi77.api.asynctask.VerifyAsyncTask;
import com.hd.woi77.common.Verification;
import com.hd.woi77.model.Member;
import com.hd.woi77.utils.EncryptUtil;
import com.hd.woi77.utils.MD5;

public class ModifyPhoneActivity extends BaseTitleActivity {

	/**
	 * Timer length is 1000 * 120 = 120000 ms, ticking every 1000 ms.
	 */
	private static final int COUNTDOWN_SECONDS = 120;

	private Button bt_sure_modefy, bt_phone_yz;
	private EditText et_password, et_yzm, et_phoneNo;

	/**
	 * Latest verify task; confirm reads the code and address it holds.
	 */
	private VerifyAsyncTask vatphoneNo;
	private CountDownTimer timer;

	private String type; // 修改手机还是邮箱的type
	private TextView tv_phoneNo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modify_phone);

		initView();
	}

	private void initView() {
		// The starting Intent must carry extras with a "type" string, since both are dereferenced
		// here and in onClick.
		type = getIntent().getExtras().getString("type");
		et_phoneNo = ((EditText) findViewById(R.id.et_phoneNo));
		tv_phoneNo = ((TextView) findViewById(R.id.tv_newphoneNo));
		if (type.equals("VerifyByEmail")) {
			tv_phoneNo.setText("新邮箱");
			et_phoneNo.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			setTitle("修改邮箱");
		} else {
			tv_phoneNo.setHint("新手机");
			et_phoneNo.setInputType(InputType.TYPE_CLASS_PHONE);
			setTitle("修改手机号");
		}
		bt_phone_yz = ((Button) findViewById(R.id.bt_phone_yz));
		bt_sure_modefy = ((Button) findViewById(R.id.bt_sure_modefy));

		et_password = ((EditText) findViewById(R.id.et_password));

		et_yzm = ((EditText) findViewById(R.id.et_yzm));

	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_phone_yz:
			// The same trimmed text is validated here and compared again on confirm.
			String phoneNo = et_phoneNo.getText().toString().trim();
			if (type.equals("VerifyByEmail")) {
				if (Verification.isEmail(phoneNo)) {
					vatphoneNo = new VerifyAsyncTask(this, phoneNo, type, false);
					vatphoneNo.execute(this);
					// Locking the field keeps the address from changing while the sent code is
					// pending.
					bt_phone_yz.setEnabled(false);
					bt_phone_yz.setBackgroundResource(R.drawable.bt_gray);
					et_phoneNo.setEnabled(false);
					timer = new CountDownTimer(1000 * COUNTDOWN_SECONDS, 1000) {

						@Override
						public void onTick(long millisUntilFinished) {
							// Shows whole seconds left, e.g. 119500 ms gives 119.
							bt_phone_yz.setText((millisUntilFinished / 1000)
									+ "");
						}

						@Override
						public void onFinish() {
							// Unlocks the button and field when the countdown ends; only the email
							// branch also restores the red background.
							bt_phone_yz.setText("重新发送验证码");
							bt_phone_yz.setEnabled(true);
							bt_phone_yz.setBackgroundResource(R.drawable.bt_red);
							et_phoneNo.setEnabled(true);
						}
					}.start();
				} else {
					Toast.makeText(ModifyPhoneActivity.this, "输入邮箱有误",
							Toast.LENGTH_SHORT).show();
				}
			} else {
				if (Verification.isMobileNO(phoneNo)) {
					vatphoneNo = new VerifyAsyncTask(this, phoneNo, type, false);
					vatphoneNo.execute(this);
					bt_phone_yz.setEnabled(false);
					et_phoneNo.setEnabled(false);
					timer = new CountDownTimer(1000 * COUNTDOWN_SECONDS, 1000) {

						@Override
						public void onTick(long millisUntilFinished) {
							bt_phone_yz.setText((millisUntilFinished / 1000)
									+ "");
						}

						@Override
						public void onFinish() {
							bt_phone_yz.setText("重新发送验证码");
							bt_phone_yz.setEnabled(true);
							et_phoneNo.setEnabled(true);
						}
					}.start();
				} else {
					Toast.makeText(ModifyPhoneActivity.this, "输入手机号有误",
							Toast.LENGTH_SHORT).show();
				}
			}

			break;
		case R.id.bt_sure_modefy:
			// Needs a started task, a code equal to the trimmed input, and the address field still
			// equal to the address the code was sent to.
			if (vatphoneNo != null
					&& vatphoneNo.verifyCode.equals(et_yzm.getText().toString()
							.trim())
					&& vatphoneNo.phoneNo.equals(et_phoneNo.getText().toString().trim())) {
				String password = et_password.getText().toString().trim();
				Member member = MainApplication.getInstance().getMember();
				// The password is hashed with MD5 and the digest bytes turned into a hex string
				// before sending.
				MD5 md5 = new MD5();

				if (type.equals("VerifyByEmail")) {
					// The new email goes in the sixth constructor argument; the phone branch puts
					// the number in the fifth, and the remaining fields are empty strings.
					new CustomerChangeRegisterInfoAsyncTask(this, Long
							.toString(member.getId()), EncryptUtil
							.byte2HexStr(md5.getMD5ofBytes(password.getBytes())),
							"", "", et_phoneNo.getText().toString()
							.trim(), "", "", "").execute(this);
				} else {
					new CustomerChangeRegisterInfoAsyncTask(this, Long
							.toString(member.getId()), EncryptUtil
							.byte2HexStr(md5.getMD5ofBytes(password.getBytes())),
							"", et_phoneNo.getText().toString().trim(),
							"", "", "", "").execute(this);
				}
				// Closes right after starting the task, without waiting for its result.
				finish();
			} else {
				Toast.makeText(this, "验证码错误", Toast.LENGTH_SHORT).show();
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
		// Stops pending ticks so the countdown does not update buttons of a destroyed activity.
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}
}
