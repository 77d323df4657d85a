/*
 * Adds a readable reqId to the success and msg fields inherited from BaseResponse.
 */
package com.hd.woi77.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * 转账请求的应答
 */
@XStreamAlias("body")
public class TransferResponse extends BaseResponse {

	private String reqId;

	public String getReqId() {
		return reqId;
	}

}
