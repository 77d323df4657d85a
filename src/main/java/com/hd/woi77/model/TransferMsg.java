/*
 * Write-only request object: each field has a setter and none has a getter, so it is filled and
 * then serialized by XStream as the body element.
 */
package com.hd.woi77.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * 溜币转账请求的 body（未设置的字段不发送）
 */
@XStreamAlias("body")
public class TransferMsg {

	private String reqId;
	private Long custId;
	private String password;
	private String payPassword;
	private String destUsername;
	private Integer sourceType;
	private String fee;
	private String sourceId;
	private String otherInfo;

	public void setReqId(String reqId) {
		this.reqId = reqId;
	}

	public void setCustId(Long custId) {
		this.custId = custId;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setPayPassword(String payPassword) {
		this.payPassword = payPassword;
	}

	public void setDestUsername(String destUsername) {
		this.destUsername = destUsername;
	}

	/**
	 * Takes an int and boxes it into the Integer field, so once set, sourceType cannot be cleared
	 * back to null.
	 */
	public void setSourceType(int sourceType) {
		this.sourceType = sourceType;
	}

	public void setFee(String fee) {
		this.fee = fee;
	}

	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}

	public void setOtherInfo(String otherInfo) {
		this.otherInfo = otherInfo;
	}

}
