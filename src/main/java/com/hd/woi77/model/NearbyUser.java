/*
 * Pairs a Member with a distance value for a nearby-people list; either field stays null until
 * set.
 */
package com.hd.woi77.model;

/**
 * 附近的人信息
 */
public class NearbyUser {

	private Long distance;
	private Member user;

	public Long getDistance() {
		return distance;
	}

	public void setDistance(Long distance) {
		this.distance = distance;
	}

	public Member getUser() {
		return user;
	}

	public void setUser(Member user) {
		this.user = user;
	}

}
