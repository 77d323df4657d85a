package com.hd.woi77.utils;

/**
 * 字符串工具
 */
public class StringUtil {

	/**
	 * 由 jid 取用户名（"@" 之前的部分），如 "alice@host/res" 得 "alice"
	 */
	public static String getUserNameByJid(String jid) {
		if (jid == null) {
			return null;
		}
		return jid.contains("@") ? jid.split("@")[0] : jid;
	}
}
