/*
 * Hosts a web fragment full-screen and routes the Back key through its web history. onCreate hides
 * the title and, only when there is no saved state, puts a BaseWebViewFragment carrying the
 * launching intent's extras into layoutContent. onKeyDown then uses the current and previous URLs
 * to decide whether Back steps back through the page history or closes the activity.
 */
package com.hd.woi77.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.webkit.WebBackForwardList;

import com.hd.woi77.R;
import com.hd.woi77.api.Api;
import com.hd.woi77.ui.fragment.BaseWebViewFragment;
import com.hd.woi77.utils.LogUtil;

/**
 * Web显示页面，包括订单活动等
 * 
 */

public class WebViewActivity extends BaseTitleActivity {

	private BaseWebViewFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hideTitle();
		if (savedInstanceState == null) {
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			fragment = new BaseWebViewFragment();
			fragment.setArguments(getIntent() != null ? getIntent().getExtras()
					: null);
			ft.replace(R.id.layoutContent, fragment).commit();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		 if (keyCode==KeyEvent.KEYCODE_BACK) {
			 if (fragment != null && fragment.getWebView() != null
					 && fragment.getWebView().canGoBack()) {
				 WebBackForwardList backList = fragment.getWebView().copyBackForwardList();
				 // canGoBack has already confirmed that an earlier history entry exists, so the
				 // current index minus one is in range.
				 String backUrl = backList.getItemAtIndex(backList.getCurrentIndex() -1 ).getUrl();
				 LogUtil.d("上一个web url：" + backUrl);
				 // Both tests must pass to step back. For example, current page .../item with
				 // previous page .../shop goes back, but a current URL containing native=1, or a
				 // previous URL equal to ORDER_URL + "/?native=1", closes the activity instead.
				 if (!fragment.getWebView().getUrl().contains("native=1")
						 && !(Api.ORDER_URL + "/?native=1").equals(backUrl)) {// 子商家内，返回上一个web页面
					 fragment.getWebView().goBack();
				 } else {
					 // 回到平台页面
					 finish();
				 }
				 return true;
			  } else { // 返回app
				 finish();
				 return false;
			  }
    	}
    	return false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
