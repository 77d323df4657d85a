/*
 * Persists one on/off flag under "isopen" in the "open3g" preferences file; getSetState returns
 * false until setSetState has stored a value.
 */
package com.hd.woi77.dao;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 界面的一些数据缓存
 *
 */
public class DbIsPlayIn {

	private SharedPreferences preferences;
	private final String DB_NAME="open3g";

	public DbIsPlayIn(Context context){
		preferences = context.getSharedPreferences(DB_NAME, Context.MODE_PRIVATE);
	}

	public boolean getSetState() {
		return preferences.getBoolean("isopen",false);
	}

	public void setSetState(boolean isOpen) {
		SharedPreferences.Editor editor = preferences.edit(); 
		editor.putBoolean("isopen",isOpen);
		editor.commit();
		editor.clear();
	}

}
