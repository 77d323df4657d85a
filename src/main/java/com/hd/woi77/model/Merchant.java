/*
 * Serializable merchant record with a name, contact details, a picture and map coordinates, and a
 * plain getter and setter for each field.
 */
package com.hd.woi77.model;

import java.io.Serializable;

/**
 * 商家（地图显示）
 */
public class Merchant implements Serializable {

	/**
	 * Declared explicitly, so Java serialization keeps using 1 instead of computing a new id each
	 * time the class is edited.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Boxed, so an unset merchant id is null rather than 0.
	 */
	private Long merchantid;
	private String merchantname;
	private String userName;// 溜溜号
	private String address;
	private String picture;
	private String telephone;
	/**
	 * Both coordinates are boxed and stay null until set; unboxing them without a check throws
	 * NullPointerException.
	 */
	private Double longitude;
	private Double latgitude;

	public Long getMerchantid() {
		return merchantid;
	}

	public void setMerchantid(Long merchantid) {
		this.merchantid = merchantid;
	}

	public String getMerchantname() {
		return merchantname;
	}

	public void setMerchantname(String merchantname) {
		this.merchantname = merchantname;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getPicture() {
		return picture;
	}

	public void setPicture(String picture) {
		this.picture = picture;
	}

	public String getTelephone() {
		return telephone;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	public Double getLatgitude() {
		return latgitude;
	}

	public void setLatgitude(Double latgitude) {
		this.latgitude = latgitude;
	}

}
