/*
 * Stands in for the Baidu location SDK's BDLocationListener (com.baidu.location), which no Maven
 * repository serves. See LocationClient.
 */
package com.baidu.location;

public interface BDLocationListener {

	public void onReceiveLocation(BDLocation location);
}
