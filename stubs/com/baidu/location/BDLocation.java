/*
 * Stand-in for the location SDK (not served by any registry here): one fix as LocationClient
 * delivers it, taken from a platform Location.
 */
package com.baidu.location;

public class BDLocation {
	private final double latitude;
	private final double longitude;
	private final String addrStr;
	private final String locTypeDescription;

	public BDLocation(double latitude, double longitude, String addrStr, String locTypeDescription) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.addrStr = addrStr;
		this.locTypeDescription = locTypeDescription;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/**
	 * The address text, or null when none is known.
	 */
	public String getAddrStr() {
		return addrStr;
	}

	public String getLocTypeDescription() {
		return locTypeDescription;
	}
}
