/*
 * Caches the logged-in member's profile field by field in the "member" preferences file. The
 * update method replaces the whole stored profile, and getMember rebuilds a Member from it,
 * returning null unless an id, a user name and a password are present. The delete method empties
 * the file, so getMember returns null afterwards.
 */
package com.hd.woi77.dao;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.hd.woi77.model.Member;

import java.text.SimpleDateFormat;

/**
 * 会员信息缓存
 *
 */
@SuppressLint("SimpleDateFormat")
public class DbMember {
	SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 设置日期格式

	private Context context;
	
	public DbMember(Context context){
		this.context = context;
	}

	/**
	 * Requires a non-zero id plus a non-null userName and password. Other fields are optional and
	 * come back as null, or as 0 for sex, when absent.
	 */
	public Member getMember() {
		SharedPreferences preferences = context.getSharedPreferences("member", Context.MODE_PRIVATE);
		Member member = null;
		if(preferences.getLong("id", 0) != 0 && preferences.getString("userName", null) != null && preferences.getString("password", null) != null){
			member = new Member();
			member.setId(preferences.getLong("id", 0));
			member.setUserName(preferences.getString("userName", null));
			member.setNickName(preferences.getString("nickName", null));
			member.setSex(preferences.getInt("sex", 0));
			member.setPassword(preferences.getString("password", null));
			member.setInfo(preferences.getString("info", null));
			member.setEmail(preferences.getString("email", null));
			member.setPhone(preferences.getString("phone", null));
			member.setAvatar(preferences.getString("avatar", null));
			member.setReferrerId(preferences.getString("referrerId", null));
			member.setMyOrderSum(preferences.getString("myOrderSum", null));
			member.setCashRecord(preferences.getString("cashRecord", null));
			member.setBalance(preferences.getString("balance", null));
			member.setLbBalance(preferences.getString("lbBalance", null));
			member.setIsMerchant(preferences.getString("isMerchant", null));
		}
		return member;
	}

	public void update(Member member) {
		SharedPreferences sharedata = context.getSharedPreferences("member", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedata.edit(); 
		// Clearing first means no value from a previous member survives, and any field that is
		// null now is simply absent after commit.
		editor.clear();
		// A null id is stored as 0, which makes getMember treat the profile as missing; saving a
		// Member with no id and then reading it back returns null.
		editor.putLong("id", member.getId()==null?0:member.getId());
		editor.putString("userName", member.getUserName());
		editor.putString("nickName", member.getNickName());
		editor.putInt("sex", member.getSex());
		editor.putString("password", member.getPassword());
		editor.putString("info", member.getInfo());
		editor.putString("email", member.getEmail());
		editor.putString("phone", member.getPhone());
		editor.putString("avatar", member.getAvatar());
		editor.putString("referrerId", member.getReferrerId());
		editor.putString("myOrderSum", member.getMyOrderSum());
		editor.putString("cashRecord", member.getCashRecord());
		editor.putString("balance", member.getBalance());
		editor.putString("lbBalance", member.getLbBalance());
		editor.putString("isMerchant", member.getIsMerchant());
		editor.commit();
	}

	public void delete() {
		SharedPreferences sharedata = context.getSharedPreferences("member", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedata.edit(); 
		editor.clear();
		editor.commit();
	}
}
