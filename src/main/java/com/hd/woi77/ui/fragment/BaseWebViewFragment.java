/*
 * Hosts a WebView page inside a fragment and bridges it to native features. onCreateView reads the
 * arguments, configures the WebView, loads the start page through refresh and registers two
 * broadcast receivers. CustomJavascriptInterface, exposed to scripts as "android", hands member
 * data only to pages under Api.ORDER_SERVER_BASE_URL and opens dialer, SMS, map, printer, login
 * and loading dialogs. MyWebChromeClient replaces JS alert, confirm and prompt with BaseDialog and
 * starts image uploads through getImage. The pending upload callback in mUploadMessage is answered
 * in getImage's cancel listener or in onActivityResult.
 */
package com.hd.woi77.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Instrumentation;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.DatePicker;
import android.widget.ImageView;

import com.baidu.mobstat.StatService;
import com.google.gson.Gson;
import com.hd.woi77.MainApplication;
import com.hd.woi77.R;
import com.hd.woi77.api.Api;
import com.hd.woi77.common.BaseDialog;
import com.hd.woi77.common.CheckNetState;
import com.hd.woi77.common.LoadDialog;
import com.hd.woi77.model.Member;
import com.hd.woi77.model.Merchant;
import com.hd.woi77.printer.BlueToothService;
import com.hd.woi77.ui.BluetoothDeviceListActivity;
import com.hd.woi77.ui.IdLoginActivity;
import com.hd.woi77.ui.MainActivity;
import com.hd.woi77.ui.MapActivity;
import com.hd.woi77.ui.MyMapActivity;
import com.hd.woi77.utils.LogUtil;
import com.hd.woi77.utils.image.BitmapUtil;
import com.hd.woi77.utils.startIntent;

import java.io.File;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 加载WebView
 * 
 */

public class BaseWebViewFragment extends Fragment {

	/**
	 * Request codes for getImage's two choices, matched again in onActivityResult; the map picker
	 * uses the literal 4.
	 */
	private final static int FROMCAMERA = 1;
	private final static int FROMLOCAL = 2;
	/**
	 * Public so the hosting activity can reach it; the receivers and getWebView use the same
	 * instance.
	 */
	public WebView webview;
	private View contentview;

	/**
	 * Callback for the page's file input that is still waiting for an answer. While non-null,
	 * openFileChooser ignores new requests, so every path that ends a choice must call
	 * onReceiveValue and reset it to null.
	 */
	private ValueCallback<Uri> mUploadMessage;
	/**
	 * Appended to the app files directory to give the database and app cache path;
	 * clearWebViewCache deletes the same directory.
	 */
	private static final String APP_CACAHE_DIRNAME = "/webcache";
	private String url;
	/**
	 * type and business come from the arguments and are reported once by getcustId, which then
	 * resets them to "0" and null.
	 */
	public String type = "0";
	public String business = null;
	/**
	 * Record whether web and wifi are registered, so initReceiver can unregister before
	 * registering again.
	 */
	private boolean iswebRegister, iswifiRegister;
	private ImageView ivLoading;
	private Animation animLoading;
	private String goodsid ="";
	/** 正在显示的页面 (页面开始加载时记下) */
	private volatile String pageUrl;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflated with no parent; the container attaches the returned view itself.
		contentview = inflater.inflate(R.layout.main_77, null, false);
		ivLoading = (ImageView) contentview.findViewById(R.id.ivLoading);
		animLoading = AnimationUtils.loadAnimation(
				getActivity(), R.anim.loading_xz);
		// The spinner runs until onPageFinished hides it.
		ivLoading.startAnimation(animLoading);
		// getUrl must come first: initWebview ends in refresh, which reads url.
		getUrl();
		initWebview();
		initReceiver();

		return contentview;
	}

	/**
	 * With no arguments the fields keep their defaults. With arguments each field is overwritten,
	 * so a missing "type" key turns type from "0" into null.
	 */
	private void getUrl() {
		Bundle bundle = getArguments();
		if (null != bundle) {
			url = bundle.getString("url");
			business = bundle.getString("business");
			type = bundle.getString("type");
			goodsid = bundle.getString("goodsid");
			LogUtil.d("加载网页：" + url);
		}
	}

	/**
	 * Applies the settings, installs the bridge and both clients, then loads the first page
	 * through refresh.
	 */
	private void initWebview() {
		webview = (WebView) contentview.findViewById(R.id.webview);
		webview.getSettings().setSupportZoom(true);
		webview.getSettings().setNeedInitialFocus(false);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setDefaultTextEncodingName("utf-8");
		webview.getSettings().setSupportMultipleWindows(true);
		// Scripts call these methods as window.android.<name>(); only methods marked
		// @JavascriptInterface are reachable.
		webview.addJavascriptInterface(new CustomJavascriptInterface(),
				"android");
		webview.getSettings().setLoadWithOverviewMode(true);
		webview.getSettings().setDomStorageEnabled(true);
		webview.getSettings().setPluginState(WebSettings.PluginState.ON);
		webview.getSettings().setAllowFileAccess(true);
		// Renders the WebView in software instead of a hardware layer.
		setLayerType();
		webview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		webview.getSettings().setDomStorageEnabled(true);
		webview.getSettings().setDatabaseEnabled(true);
		// Database and app cache share one directory under getFilesDir().
		String cacheDirPath = getActivity().getFilesDir().getAbsolutePath()
				+ APP_CACAHE_DIRNAME;
		webview.getSettings().setDatabasePath(cacheDirPath);
		webview.getSettings().setAppCachePath(cacheDirPath);
		webview.getSettings().setAppCacheEnabled(true);
		// 8 * 1024 * 1024 = 8388608 bytes.
		webview.getSettings().setAppCacheMaxSize(8 * 1024 * 1024);
		webview.setWebChromeClient(new MyWebChromeClient());
		webview.setWebViewClient(new HelloWebViewClient());
		webview.setFocusable(true);
		webview.requestFocus();

		setFocus();

		refresh();

	}

	/**
	 * Only above API 15 (ICE_CREAM_SANDWICH_MR1). Each finger lift pulls focus back to the WebView
	 * so page inputs can receive typing. Returning false leaves the touch to the WebView as usual.
	 */
	private void setFocus() {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			webview.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_UP:
						webview.requestFocusFromTouch();
						webview.requestFocus();
						break;
					}
					return false;
				}
			});
		}
	}

	@SuppressLint("NewApi")
	private void setLayerType() {
		webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	/** 当前页面是否来自自己的订单服务器: 会员资料只交给它 */
	public boolean isOwnPage() {
		// pageUrl is written on the UI thread and read here from the bridge thread. Copying it
		// once keeps the null check and startsWith on the same value.
		String page = pageUrl;
		return page != null && page.startsWith(Api.ORDER_SERVER_BASE_URL);
	}

	/**
	 * When getAPNType returns -1 the NO_WIFI page is shown. Otherwise the argument url is loaded,
	 * falling back to Api.ORDER_URL when it is null or "".
	 */
	private void refresh() {
		if (CheckNetState.getAPNType(getActivity()) != -1) {
			if (null != url && !url.equals("")) {
				webview.loadUrl(url);
			} else {
				webview.loadUrl(Api.ORDER_URL);
			}
		} else {
			webview.loadUrl(Api.NO_WIFI);
		}
	}

	/**
	 * Bridge methods run on a WebView thread, not the UI thread. The handler is built while
	 * initWebview runs on the main thread, so dialogs are posted through it.
	 */
	class CustomJavascriptInterface {

		Handler handler = new Handler();
		DatePickerDialog pickerDialog;
		String date, json_date;
		private LoadDialog mDialog;

		@JavascriptInterface
		public String getcustId() {
			JSONObject json = new JSONObject();
			if (!isOwnPage()) {
				return json.toString();
			}
			Member m = MainApplication.getInstance().getMember();
			SharedPreferences sp = getActivity().getSharedPreferences(
					"nochange", Context.MODE_PRIVATE);
			LogUtil.v("custId");
			try {
				if ("5".equals(type) && null != business) {
					json.put("business", business);
				}
				if (null == business) {
					json.put("business", "");
				}
				if (null != m) {
					json.put("custId", m.getId() + "");
					json.put("password", m.getPassword());
					json.put("username", m.getUserName());
					json.put("nickname", m.getNickName());
					json.put("phone", m.getPhone());
					json.put("address", sp.getString("address", ""));
					json.put("latitude", sp.getString("latitude", ""));
					json.put("longitude", sp.getString("longitude", ""));
					json.put("type", type);
					json.put("goodsid", goodsid == null?"":goodsid);
				} else {
					json.put("custId", "");
					json.put("password", "");
					json.put("phone", "");
					json.put("username", "");
					json.put("nickname", "");
					json.put("address", sp.getString("address", ""));
					json.put("latitude", sp.getString("latitude", ""));
					json.put("longitude", sp.getString("longitude", ""));
					json.put("type", type);
					json.put("goodsid", goodsid == null?"":goodsid);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
			LogUtil.v(json.toString());
			// One-shot: a second call reports type "0" and business "" until new arguments arrive.
			type = "0";
			business = null;
			return json.toString();
		}

		/**
		 * 打电话
		 * 
		 * @param phoneNo
		 *            电话号码
		 */
		@JavascriptInterface
		public void callphone(String phoneNo) {
			Intent intent = new Intent();
			// ACTION_DIAL only fills the dialer with the number; the user still places the call.
			intent.setAction(Intent.ACTION_DIAL);
			intent.setData(Uri.parse("tel:" + phoneNo));
			getActivity().startActivity(intent);

		}

		/**
		 * 发短信
		 * 
		 * @param sms
		 *            短信号码
		 */
		@JavascriptInterface
		public void sendsms(String sms) {
			Intent intent = new Intent();
			// smsto: opens a messaging app addressed to the given number.
			intent.setAction(Intent.ACTION_SENDTO);
			intent.setData(Uri.parse("smsto:" + sms));
			getActivity().startActivity(intent);
		}

		/**
		 * 已废弃
		 * 
		 */
		@JavascriptInterface
		@Deprecated
		public void getDateTime() {
			// A dialog has to be built on the UI thread, so the work is posted to handler.
			handler.post(new Runnable() {
				@Override
				public void run() {
					Calendar cd = Calendar.getInstance();
					pickerDialog = new DatePickerDialog(getActivity(),
							new DatePickerDialog.OnDateSetListener() {
								@Override
								public void onDateSet(DatePicker view,
										int year, int monthOfYear,
										int dayOfMonth) {
									try {
										// monthOfYear counts from 0 and nothing is zero-padded, so
										// month index 0 with day 5 gives "-1-5" after the year.
										date = String.valueOf(year)
												+ "-"
												+ String.valueOf(monthOfYear + 1)
												+ "-" + String.valueOf(dayOfMonth);
										JSONObject map = new JSONObject();
										map.put("date", date);
										json_date = map.toString();
									} catch (JSONException e) {
										e.printStackTrace();
									}
									// json_date is an object literal passed unquoted to the page
									// function setDateTime. If put threw, the previous json_date
									// is sent again.
									webview.loadUrl("javascript:setDateTime("
											+ json_date + ")");
								}
							}, cd.get(Calendar.YEAR), cd.get(Calendar.MONTH),
							cd.get(Calendar.DATE));
					pickerDialog.show();
				}
			});
		}

		/**
		 * 地图
		 * 
		 */
		@JavascriptInterface
		public void getMap() {
			Intent intent = new Intent(getActivity(), MapActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("type", "getCoordinateValues");
			intent.putExtras(bundle);
			// The picked coordinates return in onActivityResult under request code 4.
			startActivityForResult(intent, 4);
		}

		/**
		 * 商家地图
		 * 
		 */
		@JavascriptInterface
		public void getMyMap() {
			startActivity(new Intent(getActivity(), MyMapActivity.class));

		}

		/**
		 * 商家地图
		 * 
		 */
		@JavascriptInterface
		public void showMerchantLocation(String json) {
			LogUtil.d("打开商家\n" + json);
			// Gson parses only when the text contains "{"; otherwise no map opens.
			if (null != json && !json.equals("") && json.contains("{")) {
				Merchant merchant = new Gson().fromJson(json, Merchant.class);

				Intent intent = new Intent(getActivity(), MyMapActivity.class);
				if (null != merchant) {
					intent.putExtra("merchant", merchant);
				}
				startActivity(intent);
			}
		}

		/**
		 * 打印热敏订单
		 * 
		 */
		@JavascriptInterface
		public void printOrder(String str) {
			BlueToothService mBTService = MainApplication.getInstance()
					.getBlueToothService();
			
			// Text is printed, with CRLF appended, only when getState returns 3; any other state
			// opens the Bluetooth device list instead.
			if(mBTService.getState()==3){
				mBTService.PrintCharacters(str + "\r\n");
		 }else {
			 new startIntent(getActivity(), BluetoothDeviceListActivity.class);
			}
		}
		
		/**
		 * 钱包改变
		 * 
		 */
		@JavascriptInterface
		public void ChangeInfo() {
			// The wallet broadcast goes out only while a fragment tagged "tab_3" exists in this
			// fragment manager.
			Fragment beforeFragment =  getFragmentManager().findFragmentByTag("tab_3");
			if(beforeFragment != null){
				Intent intent = new Intent();
				intent.setAction("com.hd.woi66.broadcast.money_change");
				getActivity().sendBroadcast(intent);
			}
		}
		/**
		 * 调用本页退出方法,已废弃
		 * 
		 */
		@JavascriptInterface
		@Deprecated
		public void finish() {
			getActivity().finish();
		}

		@JavascriptInterface
		public void onBackClick() {
			// sendKeyDownUpSync may not run on the main thread, so a new thread injects a BACK
			// press that the activity handles like a real one.
			new Thread(new Runnable() {
				@Override
				public void run() {
					Instrumentation inst = new Instrumentation();
					inst.sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);
				}
			}).start();
		}
		
		@JavascriptInterface
		public void onBackToHome() {
			// 回到主页面并关闭其上的页面
			Intent intent = new Intent(getActivity(), MainActivity.class);
			// CLEAR_TOP finishes every activity above an existing MainActivity instead of stacking
			// a new one.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			getActivity().startActivity(intent);
		}

		/**
		 * 判断是否原生应用
		 * 
		 */
		@JavascriptInterface
		public String isNative() {
			// "0" when the start url contains "native=1"; "1" otherwise, including a null url.
			return url != null && url.contains("native=1") ? "0" : "1";
		}

		/**
		 * 创建登录页面
		 * 
		 */
		@JavascriptInterface
		public void login() {
			Intent intent = new Intent(getActivity(), IdLoginActivity.class);
			getActivity().startActivity(intent);
			// Opens login with the bottom-sheet enter/exit animations.
			getActivity()
					.overridePendingTransition(
							R.anim.anim_activity_bottom_open_enter,
							R.anim.anim_activity_bottom_open_exit);
		}

		/**
		 * 显示加载层
		 * 
		 */
		@JavascriptInterface
		public void LoadingStart() {
			// Each call builds a new dialog and replaces mDialog, so LoadingStop dismisses only
			// the most recent one.
			handler.post(new Runnable() {
				@Override
				public void run() {
					mDialog = new LoadDialog(getActivity());
					mDialog.show();
				}
			});
		}

		@JavascriptInterface
		public void LoadingStop() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (null != mDialog && mDialog.isShowing()) {
						mDialog.dismiss();
					}
				}
			});
		}

	}

	/**
	 * 如果不加入WebViewClient ，则有url地址需要跳转时会先打开自带浏览器，然后进入 shouldOverrideUrlLoading(view,
	 * url)再跳转到指定URL
	 * 
	 * 
	 */
	private class HelloWebViewClient extends WebViewClient {
		/**
		 * Every navigation is loaded in this same WebView and returns true, so no external browser
		 * opens.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			LogUtil.v("shouldOverrideUrlLoading：" + url);
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			LogUtil.v("onPageFinished：" + url);
			// The spinner stays up when the finished page is Api.ORDER_URL, with or without a
			// trailing slash; any other page hides it.
			if (ivLoading.getVisibility() == View.VISIBLE) {
				if (!Api.ORDER_URL.equals(url)
						&& !(Api.ORDER_URL + "/").equals(url)) {
					ivLoading.clearAnimation();
					ivLoading.setVisibility(View.GONE);
				}
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Set at the start of every navigation, so isOwnPage judges the page being loaded.
			pageUrl = url;
			LogUtil.d("onPageStarted 加载URL：" + url);
			// While offline, any page except NO_WIFI is replaced by it. Excluding NO_WIFI stops
			// the redirect from starting itself again.
			if (CheckNetState.getAPNType(MainApplication.getInstance()
					.getApplicationContext()) == -1 && !Api.NO_WIFI.equals(url)) {
				BaseWebViewFragment.this.webview.loadUrl(Api.NO_WIFI);
			}
			if (ivLoading.getVisibility() != View.VISIBLE) {
				ivLoading.setVisibility(View.VISIBLE);
				ivLoading.startAnimation(animLoading);
			}
		}
	}

	/**
	 * WebView finds openFileChooser by signature on older releases, so the overloads all funnel
	 * into the two-argument form.
	 */
	public class MyWebChromeClient extends WebChromeClient {
		// For Android < 3.0
		public void openFileChooser(ValueCallback<Uri> uploadMsg) {
			openFileChooser(uploadMsg, "");
		}

		@Override
		public void openFileChooser(ValueCallback<Uri> uploadMsg,
				String acceptType, String capture) {
			openFileChooser(uploadMsg, acceptType);
		}

		// For Android 3.0+
		public void openFileChooser(ValueCallback<Uri> uploadMsg,
				String acceptType) {
			LogUtil.v("MyWebChromeClient=============");
			// Only a request arriving while no callback is pending is stored and opens the picker.
			if (mUploadMessage == null) {
				mUploadMessage = uploadMsg;
				LogUtil.v("MyWebChromeClient=============getImage()");
				getImage();
			}
		}

		@Override
		public void onCloseWindow(WebView window) {
			super.onCloseWindow(window);
		}

		@Override
		public boolean onCreateWindow(WebView view, boolean dialog,
				boolean userGesture, Message resultMsg) {
			return super.onCreateWindow(view, dialog, userGesture, resultMsg);
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				final JsResult result) {
			// result.confirm() runs right away, so the script goes on without waiting for the
			// dialog. The key listener swallows every key, back included, so only the button
			// closes it.
			BaseDialog exitDialog = new BaseDialog(view.getContext());
			exitDialog.setMessage(message)
					.setPositiveButton("确定", null).show();
			exitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					LogUtil.v("keyCode==" + keyCode + "event=" + event);
					return true;
				}
			});
			result.confirm();
			return true;
		}

		@Override
		public boolean onJsBeforeUnload(WebView view, String url,
				String message, JsResult result) {
			return super.onJsBeforeUnload(view, url, message, result);
		}

		/**
		 * Each way out answers result exactly once: positive confirms, negative or cancel cancels.
		 * The key listener swallows all keys, back included.
		 */
		@Override
		public boolean onJsConfirm(WebView view, String url, String message,
				final JsResult result) {

			BaseDialog exitDialog = new BaseDialog(view.getContext());
			exitDialog
					.setMessage(message)
					.setPositiveButton("确定", new BaseDialog.OnBaseDialogClickListener() {
						@Override
						public void onClick(BaseDialog dialog) {
							result.confirm();
						}
					}).setNegativeButton("取消", new BaseDialog.OnBaseDialogClickListener() {
						@Override
						public void onClick(BaseDialog dialog) {
							result.cancel();
						}
					}).show();
			exitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					result.cancel();
				}
			});
			exitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					LogUtil.v("keyCode==" + keyCode + "event=" + event);
					return true;
				}
			});
			return true;
		}

		@Override
		public boolean onJsPrompt(WebView view, String url, String message,
				String defaultValue, final JsPromptResult result) {
			// The edit box starts empty; defaultValue is not shown. Positive returns the trimmed
			// text, and negative or cancel returns cancel.
			BaseDialog baseDialog = new BaseDialog(view.getContext());
			baseDialog.addEditText("");
			baseDialog
					.setMessage(message)
					.setPositiveButton("确定", new BaseDialog.OnBaseDialogClickListener() {
						@Override
						public void onClick(BaseDialog dialog) {
							result.confirm(dialog.getDefaultEditText().getText()
									.toString().trim());
						}
					})
					.setNegativeButton("取消", new BaseDialog.OnBaseDialogClickListener() {
						@Override
						public void onClick(BaseDialog dialog) {
							result.cancel();
						}
					}).show();
			baseDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					result.cancel();
				}
			});
			baseDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					LogUtil.v("keyCode==" + keyCode + "event=" + event);
					return true;
				}
			});

			return true;
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
		}

		@Override
		public void onReceivedIcon(WebView view, Bitmap icon) {
			super.onReceivedIcon(view, icon);
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
		}

		@Override
		public void onRequestFocus(WebView view) {
			super.onRequestFocus(view);
		}

	}

	public WebView getWebView() {
		return webview;
	};

	/**
	 * Unregistering first keeps a second onCreateView from registering the same receiver twice.
	 */
	private void initReceiver() {
		if (iswebRegister) {
			getActivity().unregisterReceiver(web);
			iswebRegister = false;
		}
		getActivity().registerReceiver(web,
				new IntentFilter("com.hd.woi66.broadcast.webviewrefresh"));
		iswebRegister = true;
		if (iswifiRegister) {
			getActivity().unregisterReceiver(wifi);
			iswifiRegister = false;
		}
		getActivity().registerReceiver(wifi,
				new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
		iswifiRegister = true;
	}

	/**
	 * A "webviewrefresh" broadcast reruns refresh, reloading the start url and not the current
	 * page.
	 */
	BroadcastReceiver web = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refresh();
		}
	};

	/**
	 * When the network comes back while NO_WIFI is shown, Api.ORDER_URL loads, not the argument
	 * url.
	 */
	BroadcastReceiver wifi = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (null != webview) {
				if (CheckNetState.getAPNType(getActivity()) != -1) {
					if (Api.NO_WIFI.equals(webview.getUrl())) {
						webview.loadUrl(Api.ORDER_URL);
					}
				}
			}
		}
	};

	/**
	 * Offers the camera or the gallery for the pending mUploadMessage. Keys are swallowed so back
	 * cannot close it, and a cancel answers null to free the chooser.
	 */
	public void getImage() {
		BaseDialog exitDialog = new BaseDialog(getActivity());
		exitDialog
				.setMessage("上传图片")
				.setPositiveButton("拍照", new BaseDialog.OnBaseDialogClickListener() {
					@Override
					public void onClick(BaseDialog dialog) {
						Intent intent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						startActivityForResult(intent, FROMCAMERA);
					}
				})
				.setNegativeButton("从相片选择", new BaseDialog.OnBaseDialogClickListener() {
					@Override
					public void onClick(BaseDialog dialog) {
						Intent intent = new Intent();
						intent.setType("image/*");
						intent.setAction(Intent.ACTION_GET_CONTENT);
						startActivityForResult(intent, FROMLOCAL);
					}
				}).show();
		exitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				LogUtil.v("keyCode==" + keyCode + "event=" + event);
				return true;
			}
		});
		exitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (mUploadMessage != null) {
					mUploadMessage.onReceiveValue(null);
					mUploadMessage = null;
				}
			}
		});

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogUtil.d(requestCode + "------" + resultCode + "------" + data);
		// Any result that is not OK, or has no data, answers null so openFileChooser accepts the
		// next request.
		if (resultCode == Activity.RESULT_OK) {
			if (data != null) {
				Uri mImageCaptureUri = data.getData();
				// A gallery pick hands its content Uri straight to the page.
				if (requestCode == FROMLOCAL) {
					LogUtil.v("result:" + mImageCaptureUri);
					mUploadMessage.onReceiveValue(mImageCaptureUri);
					mUploadMessage = null;
				} else if (requestCode == FROMCAMERA) {
					// The camera returns only a thumbnail Bitmap under "data". It is compressed by
					// BitmapUtil, written to a file, and the file Uri is sent to the page.
					Bundle extras = data.getExtras();
					if (extras != null) {
						Bitmap iconimage = (Bitmap) extras.getParcelable("data");
						Bitmap compressImage = BitmapUtil.getInstance().comp(
								iconimage);
						if (compressImage != null) {
							String path = BitmapUtil.getInstance().ToFile(
									compressImage);
							if (mUploadMessage != null) {
								Uri result = Uri.fromFile(new File(path));
								LogUtil.v("result" + result);
								mUploadMessage.onReceiveValue(result);
								mUploadMessage = null;
							} else {
								return;
							}
						}
						if (compressImage != null) {
							compressImage.recycle();
						}
						iconimage.recycle();
					}
					// 没有照片或压缩失败: 也答复页面, 否则以后的选图片都被忽略
					if (mUploadMessage != null) {
						mUploadMessage.onReceiveValue(null);
						mUploadMessage = null;
					}
				} else if (requestCode == 4) {
					// Request code 4 comes from getMap. Backslashes are escaped before quotes so
					// the added escapes are not doubled: it's becomes it\'s. A null value becomes
					// the text 'null'.
					String json_date = data.getExtras().getString("json_date");
					LogUtil.d("json" + json_date);
					// 转义后放入JS单引号字符串
					String jsArgument = json_date == null ? null : json_date
							.replace("\\", "\\\\").replace("'", "\\'");
					webview.loadUrl("javascript:getCoordinateValues('"
							+ jsArgument + "')");
				}
			} else {
				if (mUploadMessage != null) {
					mUploadMessage.onReceiveValue(null);
					mUploadMessage = null;
				}
			}
		} else {
			if (mUploadMessage != null) {
				mUploadMessage.onReceiveValue(null);
				mUploadMessage = null;
			}
		}
	}

	/**
	 * 清除数据库缓存
	 */
	public void clearWebViewCache() {
		try {
			getActivity().deleteDatabase("webview.db");
			getActivity().deleteDatabase("webviewCache.db");
		} catch (Exception e) {
			e.printStackTrace();
		}
		File appCacheDir = new File(getActivity().getFilesDir()
				.getAbsolutePath() + APP_CACAHE_DIRNAME);
		LogUtil.v("appCacheDir path=" + appCacheDir.getAbsolutePath());
		File webviewCacheDir = new File(getActivity().getCacheDir()
				.getAbsolutePath() + "/webviewCache");
		LogUtil.v("webviewCacheDir path=" + webviewCacheDir.getAbsolutePath());
		if (webviewCacheDir.exists()) {
			deleteFile(webviewCacheDir);
		}
		if (appCacheDir.exists()) {
			deleteFile(appCacheDir);
		}
	}

	/**
	 * Deletes depth-first: a directory's children go before the directory, since a non-empty
	 * directory cannot be deleted.
	 */
	public void deleteFile(File file) {
		LogUtil.v("delete file path=" + file.getAbsolutePath());
		if (file.exists()) {
			if (file.isFile()) {
				file.delete();
			} else if (file.isDirectory()) {
				File files[] = file.listFiles();
				for (int i = 0; i < files.length; i++) {
					this.deleteFile(files[i]);
				}
			}
			file.delete();
		} else {
			LogUtil.v("delete file no exists " + file.getAbsolutePath());
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// StatService page statistics need onResume and onPause in pairs for each visible period.
		StatService.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
}
