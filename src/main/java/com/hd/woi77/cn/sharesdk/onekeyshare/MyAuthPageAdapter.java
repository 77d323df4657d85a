/*
 * Authorization-page adapter for the ShareSDK framework that hides the page's title bar once the
 * page is created.
 */
package com.hd.woi77.cn.sharesdk.onekeyshare;

import android.view.View;

import cn.sharesdk.framework.authorize.AuthorizeAdapter;

/**Title:【Class】 MyAuthPageAdapter 
 * Description:第三方授权页面适配器
 */
public class MyAuthPageAdapter extends AuthorizeAdapter {

	@Override
	public void onCreate() {
		// 隐藏授权页上的标题栏
		getTitleLayout().setVisibility(View.GONE);
	}

}
