/*
 * Builds a random UUID and strips its dashes, giving 32 hexadecimal characters.
 */
package com.hd.woi77.utils;

import android.content.Context;

import java.util.UUID;

/**
 * 唯一编号（如转账的来源编号）
 */
public class UniqueIdUtil {

	public static String getUniqueID(Context context) {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
