/*
 * Turns bytes into uppercase hex, two digits each. The 0xFF mask stops negative bytes from
 * sign-extending, e.g. {0x0A, (byte)0xFF} gives "0AFF".
 */
package com.hd.woi77.utils;

/**
 * 加密相关的转换
 */
public class EncryptUtil {

	/**
	 * 字节数组转大写十六进制字符串，每字节两位，无分隔符
	 */
	public static String byte2HexStr(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < b.length; i++) {
			String hex = Integer.toHexString(b[i] & 0xFF);
			if (hex.length() == 1) {
				sb.append('0');
			}
			sb.append(hex);
		}
		return sb.toString().toUpperCase();
	}
}
