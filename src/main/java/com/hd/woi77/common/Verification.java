/*
 * Static regex checks that must match the whole input; for example, "13800000000" is a valid
 * mobile number, while "a@b" fails because the domain needs a dot.
 */
package com.hd.woi77.common;

import java.util.regex.Pattern;

/**
 * 输入校验
 */
public class Verification {

	/**
	 * 手机号：1 开头的 11 位数字
	 */
	public static boolean isMobileNO(String mobiles) {
		return Pattern.matches("^1[3-9]\\d{9}$", mobiles);
	}

	public static boolean isEmail(String email) {
		return Pattern.matches("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$", email);
	}
}
