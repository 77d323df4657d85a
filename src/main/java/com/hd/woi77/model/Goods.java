/*
 * Read-only goods row for list screens; none of its fields has a setter.
 */
package com.hd.woi77.model;

/**
 * 商品（首页、搜索列表）
 */
public class Goods {

	private String goodsId;
	private String goodsName;
	private String goodsPic;
	/**
	 * Price, sold count and distance are strings, so any arithmetic or sorting needs parsing
	 * first.
	 */
	private String goodsCost;// 价格
	private String hadorder;// 已售份数
	/**
	 * Boxed, so it can be null; unboxing it without a check throws NullPointerException.
	 */
	private Integer isCanSend;// 1:可配送
	private String merchantName;
	private String distance;// 公里
	private String address;

	public String getGoodsId() {
		return goodsId;
	}

	public String getGoodsName() {
		return goodsName;
	}

	public String getGoodsPic() {
		return goodsPic;
	}

	public String getGoodsCost() {
		return goodsCost;
	}

	public String getHadorder() {
		return hadorder;
	}

	public Integer getIsCanSend() {
		return isCanSend;
	}

	public String getMerchantName() {
		return merchantName;
	}

	public String getDistance() {
		return distance;
	}

	public String getAddress() {
		return address;
	}

}
