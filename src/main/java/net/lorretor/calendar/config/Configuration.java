/*
 * Keeps the app's user settings in one private SharedPreferences file behind a single shared
 * instance. Each setting has a getter that falls back to a default when the key was never written,
 * and a setter that writes through at once with commit and returns whether the write succeeded.
 * Booleans default to true, except the init-data flag, which defaults to false; the city defaults
 * to null; the country and wait-moment settings default to resource values.
 */
package net.lorretor.calendar.config;

import android.content.Context;
import android.content.SharedPreferences;

import net.lorretor.calendar.R;

public class Configuration {

	private static final String CONFIG_NAME = "config";

	// Config item names
	private static final String HAS_INIT_DATA = "has_init_data";
	private static final String AUTO_LOCATION = "auto_location";
	private static final String LOCATION_CITY = "location_city";
	private static final String FEASTS_COUNTRY_LABEL = "feasts_country_label";
	private static final String FEASTS_COUNTRY_VALUE = "feasts_country_value";
	private static final String WAIT_MOMENT_LABEL = "wait_moment_label";
	private static final String WAIT_MOMENT_VALUE = "wait_moment_value";
	private static final String CAN_REMIND = "can_remind";
	private static final String HOME_ANIMATION = "home_animation";

	/**
	 * Created on the first getInstance call and kept afterwards, so the context passed on later
	 * calls is ignored.
	 */
	private static Configuration mInstance;
	private SharedPreferences mConfig;
	private Context mContext;

	public static Configuration getInstance(Context aContext) {

		if (mInstance == null)
			mInstance = new Configuration(aContext);

		return mInstance;

	}

	private Configuration(Context aContext) {

		mContext = aContext;
		// Every key below is stored in this one file, opened in MODE_PRIVATE.
		mConfig = mContext.getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);

	}

	public boolean hasInitData() {

		// False until setInitData(true) has been committed, so a fresh install reads as not yet
		// initialised.
		return mConfig.getBoolean(HAS_INIT_DATA, false);

	}

	public boolean setInitData(boolean aValue) {

		// commit writes synchronously and returns false if the write fails; every setter passes
		// that result back.
		return mConfig.edit().putBoolean(HAS_INIT_DATA, aValue).commit();

	}
	
	public boolean canRemind() {

		return mConfig.getBoolean(CAN_REMIND, true);

	}

	public boolean setCanRemind(boolean aValue) {

		return mConfig.edit().putBoolean(CAN_REMIND, aValue).commit();

	}
	
	public boolean showHomeAnimation() {

		return mConfig.getBoolean(HOME_ANIMATION, true);

	}

	public boolean setHomeAnimation(boolean aValue) {

		return mConfig.edit().putBoolean(HOME_ANIMATION, aValue).commit();

	}

	public boolean isAutoLocation() {

		return mConfig.getBoolean(AUTO_LOCATION, true);

	}

	public boolean setAutoLocation(boolean aValue) {

		return mConfig.edit().putBoolean(AUTO_LOCATION, aValue).commit();

	}
	
	public String getLocationCity() {

		// The only getter without a default: it returns null until setLocationCity is called, so
		// callers must handle null.
		return mConfig.getString(LOCATION_CITY, null);

	}

	public boolean setLocationCity(String aValue) {

		return mConfig.edit().putString(LOCATION_CITY, aValue).commit();

	}
	
	public String getFeastsCountryLabel() {
		
		// The default is read from resources on each call through the stored context, so it
		// follows the current resource configuration.
		return mConfig.getString(FEASTS_COUNTRY_LABEL, 
				mContext.getResources().getString(R.string.default_feasts_country_label));

	}

	public boolean setFeastsCountryLabel(String aValue) {

		return mConfig.edit().putString(FEASTS_COUNTRY_LABEL, aValue).commit();

	}
	
	/**
	 * The label and value are kept under separate keys and set independently; callers must update
	 * both to keep them in step.
	 */
	public String getFeastsCountryValue() {

		return mConfig.getString(FEASTS_COUNTRY_VALUE, 
				mContext.getResources().getString(R.string.default_feasts_country_value));

	}
	
	public boolean setFeastsCountryValue(String aValue) {

		return mConfig.edit().putString(FEASTS_COUNTRY_VALUE, aValue).commit();

	}
	
	public String getWaitMomentLabel() {

		return mConfig.getString(WAIT_MOMENT_LABEL, 
				mContext.getResources().getString(R.string.default_wait_moment_label));

	}

	public boolean setWaitMomentLabel(String aValue) {

		return mConfig.edit().putString(WAIT_MOMENT_LABEL, aValue).commit();

	}

	public int getWaitMomentValue() {

		// The key must hold an int, as setWaitMomentValue writes it; getInt throws
		// ClassCastException if another type was stored under it.
		return mConfig.getInt(WAIT_MOMENT_VALUE, 
				mContext.getResources().getInteger(R.integer.default_wait_moment_value));

	}
	
	public boolean setWaitMomentValue(int aValue) {

		return mConfig.edit().putInt(WAIT_MOMENT_VALUE, aValue).commit();

	}
}
