/*
 * Resets a password through phone verification. Pressing the code button validates the number,
 * starts VerifyAsyncTask, and greys the button while a 120-second countdown shows the seconds
 * left. Pressing confirm compares the typed code with the code held by that task. On a match, it
 * runs PasswordResetAsyncTask with the saved number and the new password. The task and the number
 * are kept in fields so that the confirm click can use the results of the earlier code click.
 */
package com.hd.woi77.ui;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.hd.woi77.R;
import com.hd.woi77.api.asynctask.PasswordResetAsyncTask;
import com.hd.woi77.api.asynctask.VerifyAsyncTask;
import com.hd.woi77.common.Verification;

public class BackPasswordActivity extends BaseTitleActivity {
	private Button bt_phone_yz;
	private Button bt_sure_modefy;
	private EditText et_phoneNo;
	private EditText et_yzm;
	private EditText et_password;
	private String phoneNo;
	private CountDownTimer timer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.back_password);
		init();
	}

	private void init() {
		setTitle("密码重置");
		et_phoneNo = (EditText) findViewById(R.id.et_phoneNo);
		bt_phone_yz = (Button) findViewById(R.id.bt_phone_yz);
		bt_sure_modefy = (Button) findViewById(R.id.bt_sure_modefy);
		et_yzm = (EditText) findViewById(R.id.et_yzm);
		et_password = (EditText) findViewById(R.id.et_password);
	}

	/**
	 * Set by the latest code request; while it is null, confirm always shows the wrong-code toast.
	 */
	private VerifyAsyncTask vat;

	// 响应点击事件
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_phone_yz:
			// 验证手机号是否有效
			if (Verification.isMobileNO(et_phoneNo.getText().toString().trim())) {
				// 手机号有效时发送验证码
				phoneNo = et_phoneNo.getText().toString().trim();
				// phoneNo is saved at request time, so the reset uses the number that received the
				// code even if the field is edited later.
				vat = new VerifyAsyncTask(this, phoneNo, "VerifyByPhone", false);
				vat.execute(this);
				// 点击后按钮效果，
				bt_phone_yz.setBackgroundResource(R.drawable.bt_gray);
				// Number is in seconds, so this runs 120 * 1000 = 120000 ms with 1000 ms ticks;
				// e.g. 119500 ms left shows "119".
				timer = new CountDownTimer(Number * 1000, 1000) {
					@Override
					public void onTick(long millisUntilFinished) {// 到期时间，2分钟，120
						bt_phone_yz.setText((millisUntilFinished / 1000) + "");
					}

					@Override
					public void onFinish() {
						bt_phone_yz.setText("重新发送验证码");
						bt_phone_yz.setBackgroundResource(R.drawable.bt_red);
					}
				}.start();
			} else {
				Toast.makeText(this, "输入手机号有误", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.bt_sure_modefy:
			if (vat != null
					&& vat.verifyCode.equals(et_yzm.getText().toString().trim())) {
				PasswordResetAsyncTask prat = new PasswordResetAsyncTask(this,
						phoneNo, et_password.getText().toString().trim());
				prat.execute(this);
			} else {
				Toast.makeText(this, "验证码错误", Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	/**
	 * Countdown length in seconds before the code button can be used again.
	 */
	private static final int Number = 120;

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
		// Cancels the countdown so onTick and onFinish don't update the button after the activity
		// is destroyed.
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}

}
