/*
 * Finishes a third-party sign-up by binding a phone number. Requesting a code starts a
 * VerifyAsyncTask and a countdown of Number seconds that locks the phone field. Confirming checks
 * the typed code and phone against that task's verifyCode and phoneNo. Only then does it send
 * ThirdPartyRegistrationAsynctask with the nickname, icon and token from the launching intent's
 * extras, plus the form's password and phone.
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

import com.hd.woi77.R;
import com.hd.woi77.api.asynctask.ThirdPartyRegistrationAsynctask;
import com.hd.woi77.api.asynctask.VerifyAsyncTask;
import com.hd.woi77.common.Verification;

public class RegisteredThirdActivity extends BaseTitleActivity {
	private Button bt_phone_yz;
	private Button bt_sure_modefy;
	private EditText et_phoneNo;
	private EditText et_password;
	private EditText et_yzm;
	private VerifyAsyncTask vatphoneNo;
	private TextView tv_phoneNo;
	/**
	 * Countdown length in seconds; 120 gives 120 * 1000 = 120000 ms.
	 */
	private static final int Number = 120;
	private CountDownTimer timer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modify_phone);
		initView();
	}

	private void initView() {
		et_phoneNo = (EditText) findViewById(R.id.et_phoneNo);
		tv_phoneNo = (TextView) findViewById(R.id.tv_newphoneNo);
		// The layout is relabelled so its phone field reads as a plain phone entry.
		tv_phoneNo.setText("手机");
		et_phoneNo.setInputType(InputType.TYPE_CLASS_PHONE);
		setTitle("注册");
		bt_phone_yz = (Button) findViewById(R.id.bt_phone_yz);
		bt_sure_modefy = (Button) findViewById(R.id.bt_sure_modefy);
		et_password = (EditText) findViewById(R.id.et_password);
		et_yzm = (EditText) findViewById(R.id.et_yzm);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_phone_yz:
			String phoneNo = et_phoneNo.getText().toString().trim();
			// An invalid number does nothing here, with no message.
			if (Verification.isMobileNO(phoneNo)) {
				vatphoneNo = new VerifyAsyncTask(this, phoneNo,
						"VerifyByPhone", false);
				vatphoneNo.execute(this);
				bt_phone_yz.setEnabled(false);
				et_phoneNo.setEnabled(false);
				// Ticks once a second; the button shows seconds left, e.g. 65400 ms shows "65".
				timer = new CountDownTimer(Number * 1000, 1000) {

					@Override
					public void onTick(long arg0) {
						bt_phone_yz.setText(arg0 / 1000 + "");
					}

					@Override
					public void onFinish() {
						bt_phone_yz.setText("重新发送验证码");
						bt_phone_yz.setEnabled(true);
						et_phoneNo.setEnabled(true);
					}
				};
				timer.start();
			}
			break;

		case R.id.bt_sure_modefy:
			// Both the code and the phone must match the last request, so a number changed after
			// the countdown unlocks the field is rejected.
			if (vatphoneNo != null
					&& vatphoneNo.verifyCode.equals(et_yzm.getText().toString()
							.trim())
					&& vatphoneNo.phoneNo.equals(et_phoneNo.getText().toString().trim())) {
				// The screen must be started with extras holding nickname, icon and token; without
				// extras, bundle is null and the next call throws.
				Bundle bundle = getIntent().getExtras();
				new ThirdPartyRegistrationAsynctask(this,
						bundle.getString("nickname"),
						bundle.getString("icon"), et_password.getText()
								.toString().trim(), bundle.getString("token"),
						et_phoneNo.getText().toString().trim()).execute(this);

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
		// timer stays null if no code was requested.
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}

}
