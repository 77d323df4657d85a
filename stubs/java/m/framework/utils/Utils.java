// ShareSDK 工具类的替身 (stand-in): ShareSDK 没有仓库提供.
package m.framework.utils;

import android.content.Context;

public class Utils {

	/** dp 换算为像素, 按屏幕密度 */
	public static int dipToPx(Context context, int dip) {
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (dip * density + 0.5f);
	}
}
