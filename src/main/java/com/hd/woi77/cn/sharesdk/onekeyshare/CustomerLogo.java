/*
 * Holds one custom share entry's icon bitmap, label and click listener.
 */
package com.hd.woi77.cn.sharesdk.onekeyshare;

import android.graphics.Bitmap;
import android.view.View;

/**Title:【Class】 CustomerLogo 
 * Description:自定义第三方
 */
public class CustomerLogo {
	public Bitmap logo;
	public String label;
	public View.OnClickListener listener;
}
