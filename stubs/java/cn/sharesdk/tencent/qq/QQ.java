// ShareSDK 的替身 (stand-in): 第三方登录是登录服务, 没有仓库提供, 不重建.
package cn.sharesdk.tencent.qq;

public class QQ {
	public static final String NAME = "QQ";
}
