/*
 * Runs the account settings screen: it shows profile fields and balances, and turns taps into edit
 * dialogs, change requests or other screens. The layout is inflated once per fragment instance and
 * reused whenever the view is recreated. The first inflation also binds the views, attaches click
 * listeners, starts a version check and registers two broadcast receivers. Every onResume, and
 * every matching broadcast, starts CustomerQueryRegisterInfoAsyncTask and
 * BaseMessageByCurrorUserAsynctask with the custId and password fields. A single onClick switch
 * sends each tap either to a dialog that fires a change task, to another activity, or to
 * moveToMain with a type code.
 */
package com.hd.woi77.ui.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.hd.woi77.MainApplication;
import com.hd.woi77.R;
import com.hd.woi77.api.Api;
import com.hd.woi77.api.asynctask.BaseMessageByCurrorUserAsynctask;
import com.hd.woi77.api.asynctask.CustomerChangePasswordAsyncTask;
import com.hd.woi77.api.asynctask.CustomerChangeRegisterInfoAsyncTask;
import com.hd.woi77.api.asynctask.CustomerLogoutAsyncTask;
import com.hd.woi77.api.asynctask.CustomerQueryAsyncTask;
import com.hd.woi77.api.asynctask.CustomerQueryRegisterInfoAsyncTask;
import com.hd.woi77.api.asynctask.VersionChecker;
import com.hd.woi77.common.BackDialog;
import com.hd.woi77.common.BaseDialog;
import com.hd.woi77.common.BaseDialog.OnBaseDialogClickListener;
import com.hd.woi77.common.ChangePasswordDialog;
import com.hd.woi77.common.CheckNetState;
import com.hd.woi77.common.Verification;
import com.hd.woi77.common.Woi77Dialog;
import com.hd.woi77.dao.DbConfig;
import com.hd.woi77.im.service.IMChatService;
import com.hd.woi77.model.Member;
import com.hd.woi77.model.Version;
import com.hd.woi77.ui.ModifyIconActivity;
import com.hd.woi77.ui.ModifyPhoneActivity;
import com.hd.woi77.ui.WebViewActivity;
import com.hd.woi77.utils.LogUtil;
import com.hd.woi77.utils.UpdateManager;

@SuppressLint("NewApi")
public class ProfileFragment extends Fragment implements OnClickListener {
	/**
	 * Cached root view. It is null only before the first onCreateView, and later calls return the
	 * same object instead of inflating again.
	 */
	public View contentview;
	public ChangePasswordDialog cps;
	private Woi77Dialog sexdialog;
	private BackDialog bddialog;
	public Button bt_take_photo, bt_pick_photo, bt_cancel, bt_wykd, bt_qtdp;
	public LinearLayout ll_txjl, ll_referrer;
	public static final int Number = 120;
	public TextView tv_nickname, tv_phoneNo, tv_email, tv_referrer, tv_name,
			tv_sex, tv_wddd, tv_txjl, tv_wdhy, tv_kyjf, tv_zhye,
			tv_dqbb, tv_lv, tv_wdxx;
	/**
	 * Both values are copied from the current Member in onCreateView and in the member-change
	 * receiver. Every task started here reads them from these fields.
	 */
	public String custId;
	/**
	 * Appending "" turns the password, whatever its type, into a String; a null value becomes the
	 * text "null".
	 */
	public String password;
	public String nickname;
	public ImageView iv_head;
	public String email;
	public String phoneNo;
	public View v_txjl;
	private CustomerQueryRegisterInfoAsyncTask cqriat;
	private BaseMessageByCurrorUserAsynctask bmbcua;
	/**
	 * Stays false until the version listener reports a new version, and a tap on the version row
	 * does nothing while it is false.
	 */
	private boolean versionCheckResult = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The credentials are refreshed on every view creation, even when the cached view is
		// reused. A different logged-in member is therefore picked up.
		Member m = MainApplication.getInstance().getMember();
		if (m != null) {
			custId = Long.toString(m.getId());
			password = m.getPassword() + "";
		}

		// init, initlisten and initReceiver run only here, once per fragment instance. A second
		// run would register the receivers twice and restart the version check.
		if (contentview == null) {
			contentview = inflater.inflate(R.layout.setting, container, false);
			init();
			initlisten();
			initReceiver();
		}
		// A reused view may still be attached to the container of an earlier view. Android throws
		// if a view that already has a parent is added again, so the view is detached before it is
		// returned.
		ViewGroup parent = (ViewGroup) contentview.getParent();
		if (parent != null) {
			parent.removeView(contentview);
		}

		return contentview;
	}

	private void loadData() {
		// A result of -1 from CheckNetState.getAPNType skips both requests, so the screen keeps
		// whatever it last showed.
		if (CheckNetState.getAPNType(getActivity()) == -1) {
			return;
		}

		// Both tasks take custId from the fields, not from m. They rely on onCreateView having
		// filled them first.
		Member m = MainApplication.getInstance().getMember();
		if (m != null) {
			cqriat = new CustomerQueryRegisterInfoAsyncTask(this, custId,
					password);
			cqriat.executeNodialog(getActivity());
			bmbcua = new BaseMessageByCurrorUserAsynctask(this, custId);
			bmbcua.executeNodialog(getActivity());
		}
	}

	/**
	 * Both are null until initReceiver runs. onDestroy tests only the first one because they are
	 * always assigned together.
	 */
	private BroadcastReceiver memberChangeReceiver, moneyChangeReceiver;

	/**
	 * Both receivers are registered on the host activity and run only once, from the first
	 * onCreateView, and unregistered in onDestroy. The action strings must match the broadcasting
	 * side exactly, or the refresh never fires.
	 */
	private void initReceiver() {
		IntentFilter intent = new IntentFilter(
				"com.hd.woi66.broadcast.memberchange");
		getActivity().registerReceiver(memberChangeReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// With no logged-in member the broadcast is ignored, and the old custId and
				// password stay in place.
				Member member = MainApplication.getInstance().getMember();
				if(member == null)
					return;
				
				// The fields are updated before the query, so later tasks, such as the money
				// refresh, use the new account too.
				custId = Long.toString(member.getId());
				password = member.getPassword() + "";
				cqriat = new CustomerQueryRegisterInfoAsyncTask(
						ProfileFragment.this, custId, password);
				cqriat.executeNodialog(getActivity());
			}
		}, intent);

		// Unlike the member receiver, this one does not check for a member and reuses whatever
		// custId currently holds.
		getActivity().registerReceiver(moneyChangeReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				bmbcua = new BaseMessageByCurrorUserAsynctask(
						ProfileFragment.this, custId);
				bmbcua.executeNodialog(getActivity());
				LogUtil.v("登入刷新账务数据");
			}
		}, new IntentFilter("com.hd.woi66.broadcast.money_change"));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Binds the widgets into the fields and sets the static header: the logout label, the title
	 * and a hidden back button.
	 */
	private void init() {
		((Button) contentview.findViewById(R.id.bt_logout)).setText("退出");
		((Button) contentview.findViewById(R.id.bt_logout))
				.setVisibility(View.VISIBLE);
		ll_txjl = (LinearLayout) contentview.findViewById(R.id.ll_txjl);
		ll_referrer = (LinearLayout) contentview.findViewById(R.id.ll_referrer);

		tv_nickname = (TextView) contentview.findViewById(R.id.tv_nickname);
		tv_phoneNo = (TextView) contentview.findViewById(R.id.tv_phoneNo);
		tv_email = (TextView) contentview.findViewById(R.id.tv_email);
		tv_referrer = (TextView) contentview.findViewById(R.id.tv_referrer);
		tv_name = (TextView) contentview.findViewById(R.id.tv_name);
		iv_head = (ImageView) contentview.findViewById(R.id.iv_head);
		tv_sex = (TextView) contentview.findViewById(R.id.tv_sex);
		tv_wddd = (TextView) contentview.findViewById(R.id.tv_wddd);
		tv_txjl = (TextView) contentview.findViewById(R.id.tv_txjl);
		tv_kyjf = (TextView) contentview.findViewById(R.id.tv_kyjf);
		tv_zhye = (TextView) contentview.findViewById(R.id.tv_zhye);
		bt_wykd = (Button) contentview.findViewById(R.id.bt_wykd);
		bt_qtdp = (Button) contentview.findViewById(R.id.bt_qtdp);
		tv_lv = (TextView) contentview.findViewById(R.id.tv_lv);
		tv_dqbb = (TextView) contentview.findViewById(R.id.tv_dqbb);
		v_txjl = contentview.findViewById(R.id.v_txjl);

		// The city is read only here. A later change to this preference does not show until a new
		// fragment instance inflates the layout.
		SharedPreferences sp = getActivity().getSharedPreferences("nochange",
				Context.MODE_PRIVATE);
		String city = sp.getString("city", "未知");
		((TextView) contentview.findViewById(R.id.tv_address)).setText(city);
		((TextView) contentview.findViewById(R.id.tvTitle)).setText("设置");
		contentview.findViewById(R.id.btnBack).setVisibility(View.INVISIBLE);
	}

	// 响应事件的初始化
	private void initlisten() {
		tv_nickname.setOnClickListener(this);
		contentview.findViewById(R.id.tv_phoneNo).setOnClickListener(this);
		contentview.findViewById(R.id.ll_email).setOnClickListener(this);
		contentview.findViewById(R.id.ll_referrer).setOnClickListener(this);
		contentview.findViewById(R.id.ll_password).setOnClickListener(this);
		contentview.findViewById(R.id.ll_sex).setOnClickListener(this);
		iv_head.setOnClickListener(this);
		bt_wykd.setOnClickListener(this);
		bt_qtdp.setOnClickListener(this);
		contentview.findViewById(R.id.ll_txjl).setOnClickListener(this);
		contentview.findViewById(R.id.ll_wddd).setOnClickListener(this);
		contentview.findViewById(R.id.ll_dqbb).setOnClickListener(this);
		contentview.findViewById(R.id.ll_zhye).setOnClickListener(this);
		contentview.findViewById(R.id.ll_kyjf).setOnClickListener(this);

		contentview.findViewById(R.id.bt_logout).setOnClickListener(this);
		// Runs once per instance, after init has bound tv_dqbb, which the listener writes to.
		new VersionChecker(getActivity(), mVersionCheckListener).check();
	}

	@Override
	public void onClick(View v) {
		// Each case matches the id of a view that initlisten registered. Ids with no case are
		// ignored.
		switch (v.getId()) {
		// 修改昵称
		case R.id.tv_nickname:
			final BaseDialog nickNameDialog = new BaseDialog(getActivity());
			nickNameDialog.addEditText("请输入昵称");
			nickNameDialog.setTitleText("修改昵称")
					.setPositiveButton(new OnBaseDialogClickListener() {

						@Override
						public void onClick(BaseDialog dialog) {
							// The input is trimmed, so whitespace-only input counts as empty and
							// sends nothing.
							String s = dialog.getDefaultEditText()
									.getText().toString().trim();
							if (s != null && !"".equals(s)) {
								// The label changes at once, before the request finishes. The
								// nickname is the fourth string argument, and the other fields are
								// sent empty.
								tv_nickname.setText(s + "");
								new CustomerChangeRegisterInfoAsyncTask(
										getActivity(), custId, password, s, "",
										"", "", "", "").execute(getActivity());
							}
						}
					}).setNegativeButton(new OnBaseDialogClickListener() {

						@Override
						public void onClick(BaseDialog dialog) {

						}
					}).show();

			break;

		// 修改手机号码
		case R.id.tv_phoneNo:
			Intent phoneNoIntent = new Intent(getActivity(),
					ModifyPhoneActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("type", "VerifyByPhone");
			phoneNoIntent.putExtras(bundle);
			startActivity(phoneNoIntent);

			break;

		// 修改邮箱
		case R.id.ll_email:
			final BaseDialog emailDialog = new BaseDialog(getActivity());
			emailDialog.addEditText("请输入您的邮箱");
			emailDialog.setTitleText("修改邮箱")
					.setPositiveButton(new OnBaseDialogClickListener() {

						@Override
						public void onClick(BaseDialog dialog) {
							String s = dialog.getDefaultEditText()
									.getText().toString().trim();
							// Empty or malformed addresses only show a toast. Otherwise the label
							// is updated and the email goes in the sixth string argument.
							if (s == null || "".equals(s)
									|| !Verification.isEmail(s)) {
								Toast.makeText(getActivity(), "输入邮箱有误",
										Toast.LENGTH_SHORT).show();
								return;
							}
							tv_email.setText(s + "");
							new CustomerChangeRegisterInfoAsyncTask(
									getActivity(), custId, password, "", "", s,
									"", "", "").execute(getActivity());
						}
					}).setNegativeButton(new OnBaseDialogClickListener() {

						@Override
						public void onClick(BaseDialog dialog) {

						}
					}).show();

			break;

		// 系统设置里的退出登陆
		case R.id.bt_logout:
			// The positive button exits: it calls DbConfig.exitAPP, stops IMChatService and
			// finishes the host activity. The negative button starts CustomerLogoutAsyncTask with
			// the stored credentials.
			new BaseDialog(getActivity()).setTitleText("退出")
					.setMessage("点击退出将不再收到消息")
					.setPositiveButton("退出", new OnBaseDialogClickListener() {

						@Override
						public void onClick(BaseDialog dialog) {
							new DbConfig(getActivity()).exitAPP();
							getActivity().stopService(
									new Intent(getActivity(),
											IMChatService.class));
							getActivity().finish();
						}
					})
					.setNegativeButton("切换账号", new OnBaseDialogClickListener() {

						@Override
						public void onClick(BaseDialog dialog) {
							new CustomerLogoutAsyncTask(ProfileFragment.this,
									custId, password).execute(getActivity());
						}
					}).show();
			
			 break;
		// 修改头像
		case R.id.iv_head:
			Intent headintent = new Intent(getActivity(),
					ModifyIconActivity.class);
			startActivity(headintent);
			break;
		// 余额
		case R.id.ll_zhye:
			// Each row passes its own code to moveToMain: 6 for balance, 7 for points, 1 for
			// orders and 2 for withdrawals.
			moveToMain("6");
			break;
		// 可用积分
		case R.id.ll_kyjf:
			moveToMain("7");
			break;
		// 我的订单
		case R.id.ll_wddd:
			moveToMain("1");
			break;
		// 提现记录
		case R.id.ll_txjl:
			moveToMain("2");
			break;
		// 当前版本
		case R.id.ll_dqbb:
			// versionResponse is set only when a new version was reported, so the flag check also
			// guarantees a non-null Version here.
			if (versionCheckResult) {
				new UpdateManager(getActivity(), versionResponse)
						.checkUpdateInfo();
			}
			break;
		// 修改性别
		case R.id.ll_sex:

			// The positive and negative buttons send the two sex values. Each value goes in the
			// ninth string argument and is also shown in tv_sex at once.
			new BaseDialog(getActivity())
					.setTitleText("修改性别")
					.setPositiveButton("男", new OnBaseDialogClickListener() {

						@Override
						public void onClick(BaseDialog dialog) {
							new CustomerChangeRegisterInfoAsyncTask(
									getActivity(), custId, password, "", "", "",
									"", "", "男").execute(getActivity());
							tv_sex.setText("男");
						}
					}).setNegativeButton("女", new OnBaseDialogClickListener() {

						@Override
						public void onClick(BaseDialog dialog) {
							new CustomerChangeRegisterInfoAsyncTask(
									getActivity(), custId, password, "", "", "",
									"", "", "女").execute(getActivity());
							tv_sex.setText("女");
						}
					}).show();

			break;
		// 修改推荐人
		case R.id.ll_referrer:

			final BaseDialog referrerDialog = new BaseDialog(getActivity());
			referrerDialog.addEditText("请输入推荐人用户名/手机号");
			referrerDialog.setTitleText("推荐人")
					.setPositiveButton(new OnBaseDialogClickListener() {

						@Override
						public void onClick(BaseDialog dialog) {
							// The referrer text is sent as typed, without the trim or empty check
							// used for the nickname.
							String s = dialog.getDefaultEditText()
									.getText().toString();
							new CustomerQueryAsyncTask(getActivity(), s)
									.execute();
						}
					}).setNegativeButton(new OnBaseDialogClickListener() {

						@Override
						public void onClick(BaseDialog dialog) {

						}
					}).show();

			break;
		// 修改密码
		case R.id.ll_password:
			final BaseDialog passwordDialog = new BaseDialog(getActivity());
			final EditText etoldpassword = passwordDialog
					.newEditText("请输入旧的密码");
			final EditText etpassword = passwordDialog.newEditText("请输入新密码");
			final EditText etsurepassword = passwordDialog
					.newEditText("请再次输入新密码");
			etoldpassword.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_PASSWORD);
			etpassword.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_PASSWORD);
			etsurepassword.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_PASSWORD);
			passwordDialog.setTitleText("修改密码").addView(etoldpassword)
					.addView(etpassword).addView(etsurepassword)
					.setNegativeButton(new OnBaseDialogClickListener() {

						@Override
						public void onClick(BaseDialog dialog) {

						}
					}).setPositiveButton(new OnBaseDialogClickListener() {

						@Override
						public void onClick(BaseDialog dialog) {
							String oldpassword = etoldpassword.getText()
									.toString();
							String newpassword = etpassword.getText()
									.toString();
							String newpasswordsure = etsurepassword.getText()
									.toString();
							// Only the new password and its confirmation are checked for empty;
							// the old password is passed through unchanged.
							if (newpassword.equals("")
									|| newpasswordsure.equals("")) {
								Toast.makeText(getActivity(), "请输入密码",
										Toast.LENGTH_SHORT).show();
								return;
							}
							if (newpassword.equals(newpasswordsure)) {
								// The id comes from the current Member rather than from custId, so
								// it matches whoever is logged in when the button is pressed.
								Member m = MainApplication.getInstance()
										.getMember();
								new CustomerChangePasswordAsyncTask(
										getActivity(), Long.toString(m.getId()),
										oldpassword, newpassword)
										.execute(getActivity());
							} else {
								Toast.makeText(getActivity(), "两次输入密码不一致",
										Toast.LENGTH_SHORT).show();

							}

						}
					}).show();

			break;

		// 未用卡点
		case R.id.bt_wykd:
			// A missing or empty phone on the member stops the action with a toast, before the tag
			// is read.
			if (MainApplication.getInstance().getMember().getPhone() == null
					|| "".equals(MainApplication.getInstance().getMember()
							.getPhone())) {
				Toast.makeText(getActivity(), "请先完善手机资料",
						Toast.LENGTH_SHORT).show();
				return;
			}
			// The button's Integer tag selects the page: 0 opens type "3" and 2 opens type "4". No
			// tag, or any other value, leaves the tap with no effect.
			if (bt_wykd.getTag() != null) {
				if (((Integer) bt_wykd.getTag()) == 0) {
					moveToMain("3");
					return;
				}
				if (((Integer) bt_wykd.getTag()) == 2) {
					moveToMain("4");
					return;
				}
			}
			break;

		// 其他点卡
		case R.id.bt_qtdp:
			moveToMain("8");
			break;
		}

	}

	/**
	 * Every caller opens the same URL with native=1. Only the type extra tells WebViewActivity
	 * which page is meant; for example, the orders row sends "1".
	 */
	private void moveToMain(String type) {
		Intent intent = new Intent(getActivity(), WebViewActivity.class);
		Bundle bundles = new Bundle();
		bundles.putString("type", type);
		bundles.putString("url", Api.ORDER_URL + "?native=1");
		intent.putExtras(bundles);
		startActivity(intent);
	}

	private Version versionResponse;

	/**
	 * With a new version, the row reads "升级" and the Version is kept for UpdateManager. Otherwise
	 * the row shows the installed versionName from PackageManager.
	 */
	VersionChecker.OnVersionCheckListener mVersionCheckListener = new VersionChecker.OnVersionCheckListener() {
		@Override
		public void onVersionCheckResult(boolean hasNewVersion,
				Version version) {
			// Copied before the branch, so a later check that finds no new version clears the flag
			// again.
			versionCheckResult = hasNewVersion;
			if (hasNewVersion) {
				tv_dqbb.setText("升级");
				versionResponse = version;
			} else {
				PackageManager packageManager = getActivity()
						.getPackageManager();

				PackageInfo packInfo = null;
				try {
					packInfo = packageManager.getPackageInfo(getActivity()
							.getPackageName(), 0);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				String versionName = packInfo.versionName;
				tv_dqbb.setText(versionName);
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// StatService.onResume and onPause are called in pairs so the analytics session matches
		// the fragment's visible time.
		StatService.onResume(this);
		// Data reloads on every resume, including when the user returns from the activities this
		// screen opens.
		loadData();
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	@Override
	public void onDestroy() {
		// The receivers were registered on the activity, not the fragment, so they must be removed
		// here. If this step were skipped, they would keep running after the fragment is gone.
		if (memberChangeReceiver != null) {
			getActivity().unregisterReceiver(memberChangeReceiver);
			getActivity().unregisterReceiver(moneyChangeReceiver);
		}
		super.onDestroy();
	}
}
