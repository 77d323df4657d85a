/*
 * JavaScript bridge whose annotated methods let script in a WebView page reach native features.
 * These include member and location data as JSON, dialer and SMS intents, a date picker, map,
 * login and Bluetooth screens, ticket printing, a balance-change broadcast, closing the activity,
 * and a loading dialog. The fragment constructor sets the fragment, its activity and its webview,
 * while the Context-only constructor leaves of and webview null. Bridge calls arrive on a
 * background thread, so dialog work is posted through handler to the thread that built this
 * object.
 */
package com.hd.woi77.utils;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.DatePicker;

import com.google.gson.Gson;
import com.hd.woi77.MainApplication;
import com.hd.woi77.R;
import com.hd.woi77.common.LoadDialog;
import com.hd.woi77.model.Member;
import com.hd.woi77.model.Merchant;
import com.hd.woi77.printer.BlueToothService;
import com.hd.woi77.ui.BluetoothDeviceListActivity;
import com.hd.woi77.ui.IdLoginActivity;
import com.hd.woi77.ui.MainActivity;
import com.hd.woi77.ui.MapActivity;
import com.hd.woi77.ui.MyMapActivity;
import com.hd.woi77.ui.fragment.BaseWebViewFragment;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class WebViewUtil {
	private BaseWebViewFragment of;
	private Context context;
	private WebView webview;
	/**
	 * Holds the last picked date, and json_date holds its JSON form that is passed back to the
	 * page.
	 */
	String date;
	String json_date;
	DatePickerDialog pickerDialog;
	/**
	 * Bound to the Looper of the thread that constructs this object, which therefore needs one for
	 * the posted UI work to run.
	 */
	Handler handler = new Handler();
	/**
	 * Created by LoadingStart and dismissed by LoadingStop.
	 */
	private LoadDialog mDialog;
	public WebViewUtil(BaseWebViewFragment of){
		this.of = of;
		this.context = of.getActivity();
		this.webview = of.webview;
	}
	public WebViewUtil(Context context){
		this.context = context;
	}
	@JavascriptInterface
	public String getcustId() {
		JSONObject json = new JSONObject();
		// A page that is not the fragment's own gets "{}" without member data, and type and
		// business are left untouched.
		if (!of.isOwnPage()) {
			return json.toString();
		}
		Member m = MainApplication.getInstance().getMember();
		// The "nochange" preferences supply address and coordinates, each defaulting to "".
		SharedPreferences sp = context.getSharedPreferences("nochange", Context.MODE_PRIVATE);
		LogUtil.v("custId");
		try {
			// business is sent only when type is "5", and as "" when it is null. A non-null
			// business with any other type adds no business key.
			if("5".equals(of.type)&&of.business!=null)
				json.put("business", of.business);
				
			if(of.business==null){
				json.put("business", "");
			}
			// With no logged-in member, the same keys are sent with empty strings, but the stored
			// location and type are still included.
			if (m != null) {
				
				json.put("custId", "" + m.getId());
				json.put("password", m.getPassword());
				json.put("username", m.getUserName());
				json.put("nickname", m.getNickName());
				json.put("phone", m.getPhone());
				json.put("address", sp.getString("address", ""));
				json.put("latitude", sp.getString("latitude", ""));
				json.put("longitude", sp.getString("longitude", ""));
				json.put("type", of.type);
			} else {
				json.put("custId", "");
				json.put("password", "");
				json.put("phone", "");
				json.put("username", "");
				json.put("nickname", "");
				json.put("address", sp.getString("address", ""));
				json.put("latitude", sp.getString("latitude", ""));
				json.put("longitude", sp.getString("longitude", ""));
				json.put("type", of.type);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		LogUtil.v(json.toString());
		// Resetting type to "0" and clearing business makes them one-shot, so the next call
		// reports type "0" and business "".
		of.type = "0";
		of.business=null;
		return json.toString();
	}

	/**
	 * 拨打电话
	 * 
	 * @param phoneNo
	 */
	@JavascriptInterface
	public void callphone(String phoneNo) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_DIAL);
		// ACTION_DIAL only opens the dialer with the number filled in, and the call itself is left
		// to the user.
		intent.setData(Uri.parse("tel:" + phoneNo));
		context.startActivity(intent);
	}

	/**
	 * 发送短信
	 * 
	 */
	@JavascriptInterface
	public void sendsms(String sms) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SENDTO);
		// The argument becomes the recipient of the smsto: URI.
		intent.setData(Uri.parse("smsto:" + sms));
		context.startActivity(intent);
	}

	/**
	 * 获取日期
	 */
	@JavascriptInterface
	@Deprecated
	public void getDateTime() {
		handler.post(new Runnable() {

			@Override
			public void run() {
				Calendar cd = Calendar.getInstance();
				// The dialog starts at today's date, and it is built inside the posted Runnable so
				// that it is created on the handler's thread.
				pickerDialog = new DatePickerDialog(context,
						new DatePickerDialog.OnDateSetListener() {

							@Override
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {
								try {
									// monthOfYear is zero-based, hence the +1, and no zero padding
									// is added, so month index 0 with day 5 gives "-1-5" after the
									// year.
									date = String.valueOf(year) + "-"
											+ String.valueOf(monthOfYear + 1)
											+ "-" + String.valueOf(dayOfMonth);
									JSONObject map = new JSONObject();
									map.put("date", date);
									json_date = map.toString();
								} catch (JSONException e) {
									e.printStackTrace();
								}
								// The page must define setDateTime, which receives
								// {"date":"y-m-d"}. If the JSON step failed, json_date keeps its
								// previous value.
								webview.loadUrl("javascript:setDateTime("
										+ json_date + ")");
							}
						}, cd.get(Calendar.YEAR), cd.get(Calendar.MONTH), cd
								.get(Calendar.DAY_OF_MONTH));
				pickerDialog.show();
			}

		});

	}

	/**
	 * 获得经纬度
	 */
	@JavascriptInterface
	public void getMap() {
		Intent intent = new Intent(context, MapActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("type", "getCoordinateValues");
		intent.putExtras(bundle);
		// Request code 4 identifies this pick in the fragment's onActivityResult.
		of.startActivityForResult(intent, 4);
	}
	@JavascriptInterface
	public void getMyMap(){
		of.startActivity(new Intent(context,MyMapActivity.class));
	}

	/**
	 * 显示商家位置
	 */
	@JavascriptInterface
	public void showMerchantLocation(String json) {
		LogUtil.d("打开商家\n"+json);
		// Only strings containing "{" are parsed, and Gson throws on malformed JSON that passes
		// this check.
		if(json!=null&&!json.equals("")&&json.contains("{")){
			Merchant merchant = new Gson().fromJson(json, Merchant.class);
			Intent intent = new Intent(context,MyMapActivity.class);
			if(merchant!=null)
				intent.putExtra("merchant", merchant);
			of.startActivity(intent);
		}
	}
	/**
	 * 打印小票
	 */
	@JavascriptInterface
	public void printOrder(String str) {
		// When the printer is not connected, the device list is opened and the text is neither
		// printed nor kept.
		BlueToothService mBTService = MainApplication.getInstance().getBlueToothService();
		// 3：蓝牙已连接
		if (mBTService.getState() != 3)
			new startIntent(context, BluetoothDeviceListActivity.class);
		else{
			// CRLF ends the ticket text.
			mBTService.PrintCharacters(str+"\r\n");
		}
	}

	/**
	 * 余额变化
	 */
	@JavascriptInterface
	public void ChangeInfo() {
		// The broadcast is sent only when a fragment tagged "tab_3" exists in the fragment
		// manager.
		if(of.getFragmentManager().findFragmentByTag("tab_3")!=null){
			Intent intent = new Intent();
			intent.setAction("com.hd.woi66.broadcast.money_change");
			context.sendBroadcast(intent);
		}
	}

	/**
	 * 返回上一界面
	 */
	@JavascriptInterface
	public void finish() {
		// A page inside MainActivity cannot close it, while any other host activity is finished.
		if(!(of.getActivity() instanceof MainActivity))
			of.getActivity().finish();
	}
	
	/**
	 * 进入登陆
	 */
	@JavascriptInterface
	public void login() {
		Intent intent = new Intent(context, IdLoginActivity.class);
		context.startActivity(intent);
		// Called right after startActivity, so that the bottom-open animation applies to this
		// transition.
		of.getActivity().overridePendingTransition(R.anim.anim_activity_bottom_open_enter,R.anim.anim_activity_bottom_open_exit);
	}
	

	/**
	 * 显示加载对话框
	 */
	@JavascriptInterface
	public void LoadingStart() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Each call creates a new dialog and overwrites the reference.
				mDialog = new LoadDialog(context);
				mDialog.show();
			}
		});
	}

	@JavascriptInterface
	public void LoadingStop() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The null check lets LoadingStop run before any LoadingStart.
				if ((mDialog != null) && mDialog.isShowing()) {
					mDialog.dismiss();
				}
			}
		});
	}
}
