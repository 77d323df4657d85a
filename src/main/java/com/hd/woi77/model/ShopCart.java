/*
 * Holds one boxed shopping cart count, null until set.
 */
package com.hd.woi77.model;

public class ShopCart {
	private Integer shopcartCount;

	public Integer getShopcartCount() {
		return shopcartCount;
	}

	public void setShopcartCount(Integer shopcartCount) {
		this.shopcartCount = shopcartCount;
	}

}
