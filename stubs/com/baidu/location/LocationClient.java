/*
 * Stands in for the Baidu location SDK's LocationClient (com.baidu.location), which no Maven
 * repository serves. It hands on to Android's own location services: each report is made from
 * LocationManager's newest last known fix (network provider -> TypeNetWorkLocation, GPS ->
 * TypeGpsLocation, none -> TypeCriteriaException), with the city and address that
 * android.location.Geocoder gives for it. Reports reach the listeners on the main thread.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	private Context mContext;
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
	private LocationClientOption mOption = new LocationClientOption();
	private boolean mStarted = false;

	private Runnable mReport = new Runnable() {
		@Override
		public void run() {
			BDLocation location = locate();
			for(BDLocationListener listener : new ArrayList<BDLocationListener>(mListeners)){
				listener.onReceiveLocation(location);
			}
			// A listener may have stopped the client.
			if(mStarted && mOption.mScanSpan > 0){
				mHandler.postDelayed(this, mOption.mScanSpan);
			}
		}
	};

	public LocationClient(Context context) {
		mContext = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		mListeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		mOption = option;
	}

	public void start() {
		if(!mStarted){
			mStarted = true;
			mHandler.post(mReport);
		}
	}

	public void stop() {
		mStarted = false;
		mHandler.removeCallbacks(mReport);
	}

	public boolean isStarted() {
		return mStarted;
	}

	/**
	 * Reports at once, in place of a report still waiting.
	 */
	public void requestLocation() {
		if(mStarted){
			mHandler.removeCallbacks(mReport);
			mHandler.post(mReport);
		}
	}

	private BDLocation locate() {
		BDLocation result = new BDLocation();

		LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		Location gps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		Location network = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		Location fix = null;
		if(gps != null && (network == null || gps.getTime() >= network.getTime())){
			fix = gps;
			result.mLocType = BDLocation.TypeGpsLocation;
		}else if(network != null){
			fix = network;
			result.mLocType = BDLocation.TypeNetWorkLocation;
		}
		if(fix == null){
			return result;
		}

		result.mLatitude = fix.getLatitude();
		result.mLongitude = fix.getLongitude();
		if(mOption.mIsNeedAddress && Geocoder.isPresent()){
			try {
				List<Address> addresses = new Geocoder(mContext).getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
				if(addresses != null && addresses.size() > 0){
					Address address = addresses.get(0);
					result.mCity = address.getLocality();
					if(address.getMaxAddressLineIndex() >= 0){
						result.mAddrStr = address.getAddressLine(0);
					}
				}
			} catch (IOException e) {
				// No address could be had: the fix is reported without city and address.
				e.printStackTrace();
			}
		}
		return result;
	}
}
