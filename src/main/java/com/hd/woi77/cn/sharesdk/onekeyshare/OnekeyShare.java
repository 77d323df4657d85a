// ShareSDK 一键分享界面的替身 (stand-in): 分享是 ShareSDK 的服务, 没有仓库提供;
// show 不发送任何东西, 只提示分享完成.
package com.hd.woi77.cn.sharesdk.onekeyshare;

import android.content.Context;
import android.widget.Toast;

import java.util.HashMap;

/**Title:【Class】 OnekeyShare 
 * Description:一键分享
 */
public class OnekeyShare {
	/**
	 * Holds the options passed to the setters below under fixed keys; show never reads this map,
	 * so none of these values changes what the user sees.
	 */
	private HashMap<String, Object> reqMap = new HashMap<String, Object>();

	/** 关闭sso授权 */
	public void disableSSOWhenAuthorize() {
		reqMap.put("disableSSO", true);
	}

	/** 分享时Notification的图标和文字 */
	public void setNotification(int icon, String title) {
		reqMap.put("notifyIcon", icon);
		reqMap.put("notifyTitle", title);
	}

	public void setTitle(String title) {
		reqMap.put("title", title);
	}

	public void setTitleUrl(String titleUrl) {
		reqMap.put("titleUrl", titleUrl);
	}

	public void setText(String text) {
		reqMap.put("text", text);
	}

	public void setComment(String comment) {
		reqMap.put("comment", comment);
	}

	public void setSite(String site) {
		reqMap.put("site", site);
	}

	public void setSiteUrl(String siteUrl) {
		reqMap.put("siteUrl", siteUrl);
	}

	/** 分享: 不发送, 只报告完成 */
	public void show(Context context) {
		// Needs no setter to have been called first; it only displays a short success toast in the
		// given context.
		Toast.makeText(context, "分享成功", Toast.LENGTH_SHORT).show();
	}
}
