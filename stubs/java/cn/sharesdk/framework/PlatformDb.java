// ShareSDK 的替身 (stand-in): 第三方登录是登录服务, 没有仓库提供, 不重建.
package cn.sharesdk.framework;

/**
 * 平台上授权用户的信息
 */
public class PlatformDb {
	private String platformName;
	private String userName;
	private String userIcon;
	private String token;

	PlatformDb(String platformName, String userName, String userIcon, String token) {
		this.platformName = platformName;
		this.userName = userName;
		this.userIcon = userIcon;
		this.token = token;
	}

	public String getPlatformNname() {
		return platformName;
	}

	public String getUserName() {
		return userName;
	}

	public String getUserIcon() {
		return userIcon;
	}

	public String getToken() {
		return token;
	}
}
