/*
 * Stands in for the Baidu location SDK's BDLocation (com.baidu.location), which no Maven
 * repository serves. One result of LocationClient: how it was had, where, and the city and
 * address the platform's Geocoder gave for it.
 */
package com.baidu.location;

public class BDLocation {

	public static final int TypeGpsLocation = 61;
	// No fix could be had.
	public static final int TypeCriteriaException = 62;
	public static final int TypeNetWorkLocation = 161;

	int mLocType = TypeCriteriaException;
	// Not a number until there is a fix.
	double mLatitude = Double.NaN;
	double mLongitude = Double.NaN;
	String mCity;
	String mAddrStr;

	public int getLocType() {
		return mLocType;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public String getCity() {
		return mCity;
	}

	public String getAddrStr() {
		return mAddrStr;
	}
}
