/*
 * XStream maps the body element onto this class; success and msg can only be read.
 */
package com.hd.woi77.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * 应答报文的 body
 */
@XStreamAlias("body")
public class BaseResponse {

	private Integer success;// 0:成功
	private String msg;

	public Integer getSuccess() {
		return success;
	}

	public String getMsg() {
		return msg;
	}

}
