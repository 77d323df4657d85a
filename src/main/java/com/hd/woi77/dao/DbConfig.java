/*
 * Keeps two app settings in the private SharedPreferences file named config: an exit flag and the
 * username of the last chat partner.
 */
package com.hd.woi77.dao;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用设置缓存：是否已退出、最后聊天的用户
 *
 */
public class DbConfig {

	private SharedPreferences preferences;
	private final String DB_NAME = "config";

	public DbConfig(Context context) {
		preferences = context.getSharedPreferences(DB_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * 登录后
	 */
	public void openAPP() {
		// commit writes synchronously, so the flag is saved when the method returns.
		preferences.edit().putBoolean("isExit", false).commit();
	}

	/**
	 * 退出后不再自动登录聊天
	 */
	public void exitAPP() {
		preferences.edit().putBoolean("isExit", true).commit();
	}

	public boolean isExit() {
		// Defaults to false, so a fresh install counts as not exited.
		return preferences.getBoolean("isExit", false);
	}

	public void setLastChattingUsername(String username) {
		preferences.edit().putString("lastChattingUsername", username).commit();
	}

	public String getLastChattingUsername() {
		return preferences.getString("lastChattingUsername", "");
	}
}
