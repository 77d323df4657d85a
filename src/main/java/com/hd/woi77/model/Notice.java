/*
 * Plain holder for one request notice; title has a getter but no setter, so it stays null on any
 * instance built here.
 */
package com.hd.woi77.model;

/**
 * 通知（好友请求、转账请求）
 */
public class Notice {

	private String title;
	private String content;
	/**
	 * from and to are plain strings; nothing here checks whether they are bare names or full jids.
	 */
	private String from;
	private String to;
	/**
	 * requestId, requestUser and requestValue share their names with the packet properties set in
	 * XmppManager.setRequestProperties.
	 */
	private String requestId;
	private String requestUser;
	private String requestValue;

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public String getRequestUser() {
		return requestUser;
	}

	public void setRequestUser(String requestUser) {
		this.requestUser = requestUser;
	}

	public String getRequestValue() {
		return requestValue;
	}

	public void setRequestValue(String requestValue) {
		this.requestValue = requestValue;
	}

}
