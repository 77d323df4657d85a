/*
 * Carries one member's profile, friend and account fields, and is serializable so a whole instance
 * can be passed between components. fromCursor fills the profile subset from a contact-table row.
 * getPinyin derives a sort key from the display name through ChinaeseUtil when no stored pinyin
 * exists.
 */
package com.hd.woi77.model;

import android.database.Cursor;

import com.hd.woi77.common.ChinaeseUtil;

import java.io.Serializable;

/**
 * 会员（登录用户、好友、附近的人）
 */
public class Member implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;
	private String userName;
	private String nickName;
	private String password;
	private int sex;
	private String info;
	private String email;
	private String phone;
	private String avatar;
	private String remarks;
	private String pinyin;
	/**
	 * Online flag: fromCursor sets it from m_status and XmppManager sets it from roster presence.
	 */
	private boolean available;
	private int isFriend;// 0:已是好友
	private String status;// "0":已添加 "1":未添加
	private String referrerId;
	private String myOrderSum;
	private String cashRecord;
	private String balance;
	private String lbBalance;
	private String isMerchant;// 0:普通会员 1:申请中 2:商家

	/**
	 * 由好友表（im_contact）的一行生成，m_status 为在线状态
	 */
	public static Member fromCursor(Cursor cursor) {
		Member m = new Member();
		// Columns are found by name, so the cursor's projection must include every m_ column read
		// here; getColumnIndex gives -1 for a missing one.
		String id = cursor.getString(cursor.getColumnIndex("m_id"));
		// A null or empty m_id gives a null id instead of a NumberFormatException; for example,
		// "42" becomes 42L.
		m.id = (id == null || id.equals("")) ? null : Long.valueOf(id);
		m.userName = cursor.getString(cursor.getColumnIndex("m_username"));
		m.nickName = cursor.getString(cursor.getColumnIndex("m_nickname"));
		m.remarks = cursor.getString(cursor.getColumnIndex("m_remarks"));
		m.avatar = cursor.getString(cursor.getColumnIndex("m_avatar"));
		m.sex = cursor.getInt(cursor.getColumnIndex("m_sex"));
		m.email = cursor.getString(cursor.getColumnIndex("m_email"));
		m.phone = cursor.getString(cursor.getColumnIndex("m_phone"));
		m.info = cursor.getString(cursor.getColumnIndex("m_info"));
		m.pinyin = cursor.getString(cursor.getColumnIndex("m_pinyin"));
		// Only the value 1 counts as online; 0 or 2 mean offline.
		m.available = cursor.getInt(cursor.getColumnIndex("m_status")) == 1;
		// Fields that have no column here, such as password, balance and isFriend, keep their
		// default values.
		return m;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getRemarks() {
		return remarks;
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

	/**
	 * 显示名（备注，否则昵称，否则用户名）的拼音；没有时为"#"
	 */
	public String getPinyin() {
		// A stored pinyin, which only fromCursor can set, wins when it is not blank.
		if (pinyin != null && !pinyin.trim().equals("")) {
			return pinyin;
		}
		// Remarks come first, then nickname, then username; each is skipped when null or empty,
		// but a name made only of spaces is still used.
		String name = remarks;
		if (name == null || name.equals("")) {
			name = nickName;
		}
		if (name == null || name.equals("")) {
			name = userName;
		}
		String py = ChinaeseUtil.getInstance().get(name);
		// For example, null remarks and the nickname 李雷 give "lilei"; a name of only spaces, or
		// all three names missing, yields "#".
		return py.trim().equals("") ? "#" : py;
	}

	public boolean isAvailable() {
		return available;
	}

	public void setAvailable(boolean available) {
		this.available = available;
	}

	public int isFriend() {
		return isFriend;
	}

	public void setIsFriend(int isFriend) {
		this.isFriend = isFriend;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getReferrerId() {
		return referrerId;
	}

	public void setReferrerId(String referrerId) {
		this.referrerId = referrerId;
	}

	public String getMyOrderSum() {
		return myOrderSum;
	}

	public void setMyOrderSum(String myOrderSum) {
		this.myOrderSum = myOrderSum;
	}

	public String getCashRecord() {
		return cashRecord;
	}

	public void setCashRecord(String cashRecord) {
		this.cashRecord = cashRecord;
	}

	public String getBalance() {
		return balance;
	}

	public void setBalance(String balance) {
		this.balance = balance;
	}

	public String getLbBalance() {
		return lbBalance;
	}

	public void setLbBalance(String lbBalance) {
		this.lbBalance = lbBalance;
	}

	public String getIsMerchant() {
		return isMerchant;
	}

	public void setIsMerchant(String isMerchant) {
		this.isMerchant = isMerchant;
	}

}
