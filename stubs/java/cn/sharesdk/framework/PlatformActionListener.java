// ShareSDK 的替身 (stand-in): 第三方登录是登录服务, 没有仓库提供, 不重建.
package cn.sharesdk.framework;

import java.util.HashMap;

/**
 * 平台操作的回调, 都在子线程调用
 */
public interface PlatformActionListener {

	public void onComplete(Platform platform, int action, HashMap<String, Object> res);

	public void onError(Platform platform, int action, Throwable t);

	public void onCancel(Platform platform, int action);
}
