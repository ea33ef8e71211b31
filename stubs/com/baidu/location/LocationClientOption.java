/*
 * Stands in for the Baidu location SDK's LocationClientOption (com.baidu.location), which no
 * Maven repository serves. See LocationClient.
 */
package com.baidu.location;

public class LocationClientOption {

	public enum LocationMode {
		// GPS and network fixes both count.
		Hight_Accuracy
	}

	int mScanSpan = 0;
	boolean mIsNeedAddress = false;

	public void setLocationMode(LocationMode mode) {
		// Hight_Accuracy is the only mode, and the client always looks at both providers.
	}

	/**
	 * The coordinates are given as the platform gives them, whatever system is named.
	 */
	public void setCoorType(String coorType) {
	}

	/**
	 * Milliseconds between reports while the client is started; 0 reports once per request.
	 */
	public void setScanSpan(int scanSpan) {
		mScanSpan = scanSpan;
	}

	public void setIsNeedAddress(boolean isNeedAddress) {
		mIsNeedAddress = isNeedAddress;
	}

	/**
	 * No caller reads a direction, so none is gathered.
	 */
	public void setNeedDeviceDirect(boolean needDeviceDirect) {
	}
}
