package com.hd.woi77.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * 应答报文的 body
 */
@XStreamAlias("body")
public class BaseResponse {

	private String msg;

	public String getMsg() {
		return msg;
	}

}
