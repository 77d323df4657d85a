/*
 * Formats message timestamps and parses them back using only their leading date and time to the
 * second. The display and difference helpers fall back to the raw text, or to zero, when that
 * prefix is missing or invalid.
 */
package com.hd.woi77.utils;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 时间工具。消息时间按文本排序，所以都以 "yyyy-MM-dd HH:mm:ss" 开头
 */
@SuppressLint("SimpleDateFormat")
public class DateUtil {

	// 消息时间的默认格式
	private static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS zzz";

	public static String date2Str(Date date) {
		return new SimpleDateFormat(DEFAULT_PATTERN).format(date);
	}

	public static String date2Str(Calendar c, String pattern) {
		return new SimpleDateFormat(pattern).format(c.getTime());
	}

	/**
	 * 解析保存的时间（只看前面的 "yyyy-MM-dd HH:mm:ss"），失败返回 null
	 */
	private static Date str2Date(String str) {
		// Nineteen characters is exactly the date-time prefix; the trailing milliseconds and zone
		// are ignored.
		if (str == null || str.length() < 19) {
			return null;
		}
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(str.substring(0, 19));
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * 显示用的时间：今天 "HH:mm"，昨天 "昨天 HH:mm"，更早 "yyyy-MM-dd HH:mm"
	 */
	public static String converTime(String time) {
		Date date = str2Date(time);
		if (date == null) {
			return time;
		}
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		long t = date.getTime();
		if (t >= today.getTimeInMillis()) {
			return new SimpleDateFormat("HH:mm").format(date);
		}
		// Moves back to yesterday's midnight. For example, a message from 23:00 yesterday is shown
		// as yesterday plus 23:00, while anything earlier gets the full date.
		today.add(Calendar.DAY_OF_MONTH, -1);
		if (t >= today.getTimeInMillis()) {
			return "昨天 " + new SimpleDateFormat("HH:mm").format(date);
		}
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
	}

	/**
	 * 两个时间相差的分钟数（end - start），无法解析时为 0
	 */
	public static long getBetweenTime(String start, String end) {
		Date d1 = str2Date(start);
		Date d2 = str2Date(end);
		if (d1 == null || d2 == null) {
			return 0;
		}
		// Integer division truncates, so 90 seconds gives 1 minute and minus 90 seconds gives -1.
		return (d2.getTime() - d1.getTime()) / (60 * 1000);
	}
}
