// ShareSDK 的替身 (stand-in): 第三方登录是登录服务, 没有仓库提供, 不重建.
package cn.sharesdk.framework;

import java.util.HashMap;

public class Platform {
	private static final int ACTION_SHOW_USER = 1;
	private PlatformDb db;
	private PlatformActionListener listener;

	Platform(String name) {
		db = new PlatformDb(name, null, null, null);
	}

	public PlatformDb getDb() {
		return db;
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	/**
	 * 取授权用户的资料 (替身只有一个账号, account 不用), 在子线程回调:
	 * 登记过账号时 onComplete, 否则 onError
	 */
	public void showUser(String account) {
		// This stub only reads an account set by ShareSDK.registerAccount and returns just
		// nickname and icon, unlike ShareSDK, which queries the platform.
		new Thread() {
			public void run() {
				PlatformDb user = ShareSDK.getAccount(db.getPlatformNname());
				if (listener == null) {
					return;
				}
				if (user == null) {
					listener.onError(Platform.this, ACTION_SHOW_USER, new Throwable(
							"no account signed in on " + db.getPlatformNname()));
					return;
				}
				db = user;
				HashMap<String, Object> res = new HashMap<String, Object>();
				res.put("nickname", user.getUserName());
				res.put("icon", user.getUserIcon());
				listener.onComplete(Platform.this, ACTION_SHOW_USER, res);
			}
		}.start();
	}

	/**
	 * 分享的内容
	 */
	public static class ShareParams {
	}
}
