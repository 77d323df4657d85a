// ShareSDK 的替身 (stand-in): 第三方登录是登录服务, 没有仓库提供, 不重建.
// 只有先用 registerAccount 登记过的账号才能登录成功.
package cn.sharesdk.framework;

import android.content.Context;

import java.util.HashMap;

public class ShareSDK {
	private static HashMap<String, PlatformDb> accounts = new HashMap<String, PlatformDb>();

	public static void initSDK(Context context) {
	}

	public static void stopSDK(Context context) {
	}

	public static Platform getPlatform(String name) {
		return new Platform(name);
	}

	/**
	 * 登记平台 (QQ.NAME, SinaWeibo.NAME) 上已登录的账号, 之后 Platform.showUser 返回它;
	 * userName 为 null 时注销该平台的账号
	 */
	public static synchronized void registerAccount(String platform, String userName,
			String userIcon, String token) {
		if (userName == null) {
			accounts.remove(platform);
		} else {
			accounts.put(platform, new PlatformDb(platform, userName, userIcon, token));
		}
	}

	static synchronized PlatformDb getAccount(String platform) {
		return accounts.get(platform);
	}
}
