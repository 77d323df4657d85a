/*
 * Keeps the last known location in the "nochange" preferences file: a city, an address and two
 * separate coordinate pairs, one under the m-prefixed keys and one under the plain keys. The
 * update method writes all six values in one commit, while the other update methods replace just
 * one pair or one coordinate. Coordinates are stored and returned as strings, and each getter
 * returns null when its key was never written.
 */
package com.hd.woi77.dao;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 最后一次的地理位码缓存
 *
 */
public class DbLocation {

	private Context context;
	public final String TAG = "nochange";
	public final String KEY_CITY = "city";
	public final String KEY_ADDRESS = "address";
	public final String KEY_LNG = "mlongitude";
	public final String KEY_LAT = "mlatitude";
	public final String KEY_LNG_X = "longitude";
	public final String KEY_LAT_X = "latitude";

	public DbLocation(Context context){
		this.context = context;
	}

	public String getLongitude() {
		return (context.getSharedPreferences(TAG, Context.MODE_PRIVATE)).getString(KEY_LNG, null);
	}
	
	public String getLatitude() {
		return (context.getSharedPreferences(TAG, Context.MODE_PRIVATE)).getString(KEY_LAT, null);
	}
	
	public String getCity() {
		return (context.getSharedPreferences(TAG, Context.MODE_PRIVATE)).getString(KEY_CITY,null);
	}
	
	public String getAddress() {
		return (context.getSharedPreferences(TAG, Context.MODE_PRIVATE)).getString(KEY_ADDRESS, null);
	}

	/**
	 * Passing null for any value leaves that key absent, since putString with null acts as remove,
	 * and the matching getter then returns null.
	 */
	public void update(String city, String address,String lng,String lat,String lngX,String latX) {
		SharedPreferences sharedata = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedata.edit(); 
		editor.remove(KEY_CITY);
		editor.remove(KEY_ADDRESS);
		editor.remove(KEY_LNG);
		editor.remove(KEY_LAT);
		editor.remove(KEY_LNG_X);
		editor.remove(KEY_LAT_X);
		editor.putString(KEY_CITY, city);
		editor.putString(KEY_ADDRESS, address);
		editor.putString(KEY_LNG, lng);
		editor.putString(KEY_LAT, lat);
		editor.putString(KEY_LNG_X, lngX);
		editor.putString(KEY_LAT_X, latX);
		editor.commit();
	}
	
	/**
	 * Changes only the m-prefixed pair that getLongitude and getLatitude read; the city, the
	 * address and the plain-key pair keep their values.
	 */
	public void updateLocation(String lng,String lat) {
		SharedPreferences sharedata = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedata.edit(); 
		editor.remove(KEY_LNG);
		editor.remove(KEY_LAT);
		editor.putString(KEY_LNG, lng);
		editor.putString(KEY_LAT, lat);
		editor.commit();
	}
	
	public void updateLongitude(String lng) {
		SharedPreferences sharedata = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedata.edit(); 
		editor.remove(KEY_LNG);
		editor.putString(KEY_LNG, lng);
		editor.commit();
	}
	
	public void updateLatitude(String lat) {
		SharedPreferences sharedata = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedata.edit(); 
		editor.remove(KEY_LAT);
		editor.putString(KEY_LAT, lat);
		editor.commit();
	}
	
	/**
	 * Despite the shared parameter names, this writes the plain longitude and latitude keys, not
	 * the ones read by getLongitude and getLatitude.
	 */
	public void updateLocationX(String lng,String lat) {
		SharedPreferences sharedata = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedata.edit(); 
		editor.remove(KEY_LNG_X);
		editor.remove(KEY_LAT_X);
		editor.putString(KEY_LNG_X, lng);
		editor.putString(KEY_LAT_X, lat);
		editor.commit();
	}
	
	/**
	 * Removes every cached location value in this file.
	 */
	public void delete(){
		SharedPreferences sharedata = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedata.edit(); 
		editor.clear();
		editor.commit();
	}

}
