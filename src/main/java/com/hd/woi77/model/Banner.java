/*
 * Read-only holder for one home-page banner: every field has a getter and none has a setter, so
 * nothing in this class fills them.
 */
package com.hd.woi77.model;

/**
 * 首页广告
 */
public class Banner {

	private String imageDir;
	private String advType;// 1:商家 2:商品 3:网页
	private String merchantId;
	private String goodId;
	private String url;

	public String getImageDir() {
		return imageDir;
	}

	public String getAdvType() {
		return advType;
	}

	public String getMerchantId() {
		return merchantId;
	}

	public String getGoodId() {
		return goodId;
	}

	public String getUrl() {
		return url;
	}

}
