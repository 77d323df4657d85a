/*
 * Static Android helpers: a lock-screen check, two foreground checks that compare the most recent
 * task's top activity with this app, a rounding formatter for distances in meters, and a reader
 * for a channel value in the application meta-data. Both foreground checks call isScreenLocked
 * first and return false whenever the screen is locked. The class keeps no state between calls.
 */
package com.hd.woi77.utils;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.text.DecimalFormat;
import java.util.List;

public class CommonUtils {

	/**
	 * 判断屏幕是否锁屏
	 * 
	 * @param context
	 * @return ture:锁屏 false：亮屏
	 */
	public static boolean isScreenLocked(Context context) {

		KeyguardManager mKeyguardManager = (KeyguardManager) context
				.getSystemService(Context.KEYGUARD_SERVICE);

		// Both foreground checks read a true result here as not in the foreground.
		return mKeyguardManager.inKeyguardRestrictedInputMode();

	}

	/**
	 * 判断activity是否在栈顶
	 * 
	 * @param activityName
	 *
	 * @return
	 */
	public static boolean isActivityOnForeground( Context context,String activityName) {

		boolean isTop;

		// A locked screen returns false before ActivityManager is queried at all.
		if(isScreenLocked(context)){
			isTop = false ;
		}
		else{

			ActivityManager mActivityManager = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);

			String mPackageName = context.getPackageName();

			// Only the most recent task is requested, and an empty list falls through to false.
			List<ActivityManager.RunningTaskInfo> tasksInfo = mActivityManager.getRunningTasks(1);
			// A match needs the same package and a short class name equal to ".ui." plus
			// activityName, so "MainActivity" matches only ".ui.MainActivity".
			if (tasksInfo.size() > 0) {
				//对比当前的处于栈顶的activity的包名和activity名 表示该activity处于栈顶（即用户正在操作）
				if (mPackageName.equals(tasksInfo.get(0).topActivity.getPackageName())
						&& tasksInfo.get(0).topActivity.getShortClassName().equals( ".ui."+activityName))
				{
				    //栈顶的activity
					LogUtil.d("栈顶的activity： "+tasksInfo.get(0).topActivity.getShortClassName());
					isTop = true ;
				}
				else
				{
					isTop = false ;
				}
			}
			else
			{
				isTop = false ;
			}
		}

		return isTop;

	}


	/**
	 *判断app是否在前台
	 * @param context  必须是实例中的context
	 *
	 * @return
	 */
	public static boolean isAppOnForeground(Context context){

		boolean isTop;

		if(isScreenLocked(context)){
			isTop = false ;
		}
		else{

			ActivityManager mActivityManager = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);

			String mPackageName = context.getPackageName();

			List<ActivityManager.RunningTaskInfo> tasksInfo = mActivityManager.getRunningTasks(1);
			// Unlike isActivityOnForeground, only the package of the top activity is compared, so
			// any of this app's activities counts.
			if (tasksInfo.size() > 0) {
				//对比当前处于栈顶的activity的包名 表示本应用处于前台（即用户正在操作）
				if (mPackageName.equals(tasksInfo.get(0).topActivity.getPackageName()) )
				{
				    //栈顶的activity
					LogUtil.d("栈顶的activity： "+tasksInfo.get(0).topActivity.getShortClassName());
					isTop = true ;
				}
				else
				{
					isTop = false ;
				}
			}
			else
			{
				isTop = false ;
			}
		}

		return isTop;

	}




	/**
	 * 格式化距离
	 * @param distance  单位 米
	 * @return
	 */
	public static String formatDistance(Long distance) {
		// A null distance throws NullPointerException on unboxing, and negative values match
		// neither branch, so they return the empty string.
		String result="";
		if (distance<1000&&distance>=0) {	
			// h is the hundreds digit and t the tens digit, so rounding is to the nearest hundred:
			// 950 gives "1.0 公里", 940 gives "900米", 360 gives "400米", 320 gives "300米", 70 gives
			// "100米" and 30 gives "50米".
			Long h = distance % 1000 / 100;
			Long t = distance % 100 / 10;
			if(h==9&&t>=5){
				result = "1.0 公里";
			}else if (h == 9 && t < 5) {
				result = "900米";
			} else if (h > 0 && t >= 5) {
				result = (h + 1) + "00米";
			} else if (h > 0 && t < 5) {
				result = h + "00米";
			} else if (h == 0 && t >= 5) {
				result =  "100米";
			} else if (h == 0 && t < 5) {
				result = "50米";
			} else
				result = "10米";
		} else if (distance>=1000) {
			// From 1000 up, the value becomes kilometres with one decimal place, e.g. 1234 gives
			// "1.2公里" and 12345 gives "12.3公里".
			double d = distance / 1000.0;
			DecimalFormat df2 = new DecimalFormat("###.0");
			result = df2.format(d) + "公里";
		}
		return result;
	}

	/**
	 * 获取百度统计渠道
	 */
	public static String getChannelMetaValue(Context context)  {
		String value="";
		Bundle metaData = null;
		String metaKey="BaiduMobAd_CHANNEL";
		// A null context returns "" before the package manager is touched.
		if (context == null) {
			return "";
		}
		try {
			ApplicationInfo ai = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			if (null != ai) {
				metaData = ai.metaData;
			}
			if (null != metaData) {
				// Bundle.getString returns null when the key is absent, so the result can be null
				// rather than "".
				value = metaData.getString(metaKey);
			}
		} catch (PackageManager.NameNotFoundException e) {
			LogUtil.d("找不到百度统计渠道");
			// A lookup failure for the app's own package returns "" instead of propagating.
			return "";
		}
        LogUtil.d("百度统计渠道:"+value);
		return value;
	}
}
