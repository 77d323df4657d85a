/*
 * One XStream body type serves both directions: only version has a setter, for the query, and the
 * other fields are read from the reply.
 */
package com.hd.woi77.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * 版本查询：请求和应答都是报文的 body
 */
@XStreamAlias("body")
public class Version {

	private Integer success;// 1:已是新版本
	private String msg;
	private String version;
	private String url;// 下载地址
	private String state;// 1:提示更新

	public Integer getSuccess() {
		return success;
	}

	public String getMsg() {
		return msg;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getUrl() {
		return url;
	}

	public String getState() {
		return state;
	}

}
