/*
 * Login screen with two routes. The account route checks the typed username and password, hashes
 * the trimmed password with MD5 into a hex string, and starts LoginAsyncTask. It then saves the
 * username so the field is prefilled next time. The third-party route asks ShareSDK for the Weibo
 * or QQ user. The success callback stores nickname, icon and token in fields and starts
 * DialogThread, which posts an empty message to DialogHandler. DialogHandler then starts
 * ThirdPartyLoginAsynctask with those fields. ShareSDK is initialized in onCreate and stopped in
 * onDestroy.
 */
package com.hd.woi77.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;

import com.hd.woi77.R;
import com.hd.woi77.api.asynctask.LoginAsyncTask;
import com.hd.woi77.api.asynctask.ThirdPartyLoginAsynctask;
import com.hd.woi77.utils.EncryptUtil;
import com.hd.woi77.utils.LogUtil;
import com.hd.woi77.utils.MD5;

import java.util.HashMap;

public class IdLoginActivity extends BaseTitleActivity{
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		// The handler must exist before any third-party callback starts DialogThread. It is
		// created here on the UI thread, so handleMessage runs on the main looper.
		handler = new DialogHandler();
		InitComponent();
		ShareSDK.initSDK(this);
	}
	
	/**
	 * 
	 * 判断是否有网路
	 * @return true:有连网
	           false:没有联网
	 */
	public boolean isConnectInternet() {
	
		ConnectivityManager manager = (ConnectivityManager) getSystemService(
				Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// A null active network means no connection, so the result is false rather than a
		// NullPointerException.
		return (info != null) ? info.isAvailable() : false;
	
	} 
	
	/**
	 * 初始化控件
	 */
	private EditText et_username,et_password;
	private void InitComponent() {
		hideTitle();
		et_username = (EditText) findViewById(R.id.et_username);
		et_password = (EditText) findViewById(R.id.et_password);
		// Reads the same file and key that Login writes, so the field shows the last username
		// submitted; on first run the default is an empty string.
		SharedPreferences sp = getSharedPreferences("nochange", Activity.MODE_PRIVATE);
		String userName = sp.getString("olduserName", "");
		et_username.setText(userName);
		et_username.requestFocus();
	}

	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.bt_login:
			Login();
			break;
		case R.id.tv_getpassword:
		{
			// Forgot-password opens BackPasswordActivity with type "VerifyByPhone" and finishes
			// this screen, so Back does not return to the login form.
			Intent phoneNoIntent = new Intent(this,BackPasswordActivity.class); 
			Bundle bundle = new Bundle();
			bundle.putString("type","VerifyByPhone");
			phoneNoIntent.putExtras(bundle);
			startActivity(phoneNoIntent); 
			super.finish();
		}
			break;
		case R.id.tv_register:
			Reg();
			break;
		case R.id.ib_xlwb:
			doThirdLogin(ShareSDK.getPlatform(SinaWeibo.NAME));
			break;
		case R.id.ib_qq:
			doThirdLogin(ShareSDK.getPlatform(QQ.NAME));
			break;
		default:
			break;
		}
		
	}
	
	/**
	 * Shared state: checkLoginText fills memberName and passWord for Login, while the third-party
	 * onComplete fills token, nickname and icon for DialogHandler to read.
	 */
	private String memberName,passWord,token,nickname,icon,custId;
	private DialogHandler handler;
	/*************第三方登陆方法实现********************/
	/**
	 * 执行第三方授权登录
	 * 
	 * @param platform
	 *            第三方登录的接口
	 */
	private void doThirdLogin(Platform platform) {
		LogUtil.v( platform.getDb().getPlatformNname());
		LogUtil.v("注册");
		// The listener is attached before showUser is called, so the result callbacks reach it.
		platform.setPlatformActionListener(new PlatformActionListener() {

			@Override
			public void onError(Platform platform, int arg1, Throwable throwable) {
				// 失败的回调，arg:平台对象，arg1:表示当前的动作，arg2:异常信息
				LogUtil.v("输入错误\nonError: Platform==" + platform + "\nThrowable=="
						+ throwable + 
						"arg1====" + arg1
						);
			}

			@Override
			public void onComplete(Platform platform, int arg1, HashMap<String, Object> res) {
				// 成功的回调
				// arg:平台对象，arg1:表示当前的动作，arg2:平台对应的信息
				LogUtil.v(platform.getDb().getPlatformNname());
				LogUtil.v(platform.getDb().getUserIcon());
				LogUtil.v(platform.getDb().getUserName());

				// These values are only stored here; the server call is made later from
				// DialogHandler, reached through DialogThread.
				nickname = platform.getDb().getUserName();
				icon = platform.getDb().getUserIcon();
				token = platform.getDb().getToken();
				new DialogThread().start();
			}

			@Override
			public void onCancel(Platform platform, int action) {
				// 动作的取消的回调，arg:平台对象，arg1:表示当前的动作
				LogUtil.v(
						"onCancel: Platform==" + platform
						
						);
			}
		});
		// 要数据不要功能，参数赋值为null

		platform.showUser(null);
		

	}
	
	/*	
	 *跳转到注册界面
	 */
	public void Reg(){
		Intent intent = new Intent(this, RegisteredActivity.class);
		startActivity(intent);
		super.finish();
	}
	
	/**
	 * 
	 * 登录,启动线程处理登录数据
	 */
	
	
	
	public void Login(){
		// Nothing is sent unless both fields are non-empty after trimming.
		boolean flag = checkLoginText();
		if(flag){
			MD5 m = new MD5();
			// Only the hex-encoded MD5 digest of the password bytes, in the platform default
			// charset, is passed to the task, never the plain text.
			String password = EncryptUtil.byte2HexStr(m.getMD5ofBytes(passWord.getBytes()));
			LoginAsyncTask task=new LoginAsyncTask(this, memberName, password,"");
			task.execute(this);//验证登录
			// The username is saved as soon as the task is started, before its result is known, so
			// a failed attempt is still remembered.
			SharedPreferences sp = getSharedPreferences("nochange",Activity.MODE_PRIVATE);
			SharedPreferences.Editor ed = sp.edit();
			ed.putString("olduserName",memberName).commit();
		}
	}
	
	/**
	 * 登录验证
	 * @return true or false
	 */
	private boolean checkLoginText() {
		boolean flag = false;
		memberName = et_username.getText().toString().trim();
		passWord = et_password.getText().toString().trim();
		// Fields are trimmed first, so whitespace-only input counts as empty; the username is
		// checked first, so at most one toast appears.
		if (memberName.length() <= 0) {
			Toast.makeText(this, "会员账号不能为空。", Toast.LENGTH_SHORT).show();
		}else if(passWord.length()<=0){
			Toast.makeText(this, "密码不能为空。", Toast.LENGTH_SHORT).show();
		}else{
			flag = true;
		}
		return flag;
	}
	
	/**
	 * 
	 * 停止ShareSDK
	 */
	@Override
	protected void onDestroy() {
		// Pairs with ShareSDK.initSDK in onCreate.
		ShareSDK.stopSDK(this);
		super.onDestroy();
	}
	
	
	
	@Override
	protected void onPause() {
		super.onPause();
		
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		
	}
	
	
	/**
	 * 调用系统方法响应Back键事件
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Runs after super.onBackPressed so the closing slide animation replaces the default
		// transition.
		overridePendingTransition(R.anim.anim_activity_bottom_close_enter, R.anim.anim_activity_bottom_close_exit);
	}
	
	class DialogThread extends Thread {
		public void run() {
			// The message carries no data; handleMessage only uses its arrival as a signal.
			Message msg = new Message();
			handler.sendMessage(msg);
		}

	};
	
	/**
	 * 第三方登陆的handler
	 *
	 */
	class DialogHandler extends Handler {
		public void handleMessage(Message msg) {
			
			//访问服务器的数据
			new ThirdPartyLoginAsynctask(IdLoginActivity.this, token, "",
					icon, nickname).execute(IdLoginActivity.this);

			super.handleMessage(msg);
		}
	}
}
