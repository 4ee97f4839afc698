/*
 * Stand-in for the Baidu location SDK's location result (BDLocation): the latitude and longitude
 * the location client (com.baidu.location.e) was given.
 */
package com.baidu.location;

public final class BDLocation {

	private final double latitude;
	private final double longitude;

	BDLocation(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
