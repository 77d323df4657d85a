/*
 * Hook that receives a platform and the share parameters for it.
 */
package com.hd.woi77.cn.sharesdk.onekeyshare;

import cn.sharesdk.framework.Platform;

public interface ShareContentCustomizeCallback {
	
	public void onShare(Platform platform, Platform.ShareParams paramsToShare);
	
}
