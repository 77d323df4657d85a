// ShareSDK 的替身 (stand-in): 第三方登录是登录服务, 没有仓库提供, 不重建.
package cn.sharesdk.sina.weibo;

public class SinaWeibo {
	public static final String NAME = "SinaWeibo";
}
