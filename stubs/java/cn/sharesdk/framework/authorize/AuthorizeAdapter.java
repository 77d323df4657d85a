// ShareSDK 的替身 (stand-in): 第三方登录是登录服务, 没有仓库提供, 不重建.
// 替身没有授权页面, 所以没有人创建或调用这个适配器.
package cn.sharesdk.framework.authorize;

import android.view.View;

public class AuthorizeAdapter {

	/** 授权页创建时调用 */
	public void onCreate() {
	}

	/** 授权页的标题栏; 替身没有授权页 */
	public View getTitleLayout() {
		return null;
	}
}
