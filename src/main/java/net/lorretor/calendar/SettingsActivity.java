/*
 * Drives a settings screen for reminders, the home animation, automatic location, the holiday
 * country and a wait time, saving each choice through the shared Configuration instance. onCreate
 * finds the views, wires the listeners, configures a LocationClient and then calls initData, which
 * copies stored values into the widgets. Checkbox changes go to mOnCheckedListener, which saves
 * them at once and starts or stops the client. Location results reach MyLocationListener, which
 * updates the city, address and coordinate texts. The holiday and wait-time rows open popup menus
 * that are built once, cached in fields and shown or hidden on each tap.
 */
package net.lorretor.calendar;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import net.lorretor.calendar.app.EventEditorMenu;
import net.lorretor.calendar.config.Configuration;
import net.lorretor.calendar.util.DBUtils;

public class SettingsActivity extends BaseActivity implements View.OnClickListener {
	
	/**
	 * Sent after a new holiday country has been saved, so receivers can read the new label and
	 * value from Configuration.
	 */
	public static final String ACTION_FEAST_CHANGED = "net.lorretor.calendar.action.FEAST_CHANGED";
	
	private View mGroupTheme;
	private View mGroupCountryFeasts;
	private View mGroupRemind;
	private View mGroupWaitTime; 
	private View mGroupAutomaticLocate;
	private View mGroupHomeAnimation;
	
	private LinearLayout mGroupAccountIcons;
	
	private TextView mTextTheme;
	private TextView mTextCountry;
	private TextView mTextCity;
	
	private TextView mTextAddr;
	private TextView mTextLocation;
	
	private TextView mTextWaitTime;
	
	private CheckBox mCheckRemind;
	private CheckBox mCheckAutomaticLocate;
	private CheckBox mCheckHomeAnimation;
	
	private Configuration mConfiguration;
	
	/**
	 * Built on first use and kept for reuse; shown over the whole screen.
	 */
	private PopupWindow mHolidayWindows;
	private PopupWindow mWaitMomentWindows;
	
	/**
	 * The label is what the popup shows and matches on when it opens; the value comes from the
	 * parallel values array at the same index.
	 */
	private String mFeastsCountryLabel;
	private String mFeastsCountryValue;
	
	private String mWaitMomentLabel;
	private int mWaitMomentValue;
	
	
	/***
     * 声明LocationClient类实例并配置定位参数
     */
    public LocationClient mLocationClient = null;
    /**
     * Created along with the activity, so it already exists when onCreate registers it with the
     * client.
     */
    public BDLocationListener mMyListener = new MyLocationListener();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentTitle(R.string.settings_label, mLeftButton, null);
		setContentBody(R.layout.settings);
		mLeftButton.setOnClickListener(this);
		
		mGroupTheme = findViewById(R.id.groupTheme);
		mGroupCountryFeasts = findViewById(R.id.groupCountryFeasts);
		mGroupRemind = findViewById(R.id.groupRemind);
		mGroupWaitTime = findViewById(R.id.groupWaitTime);
		mGroupAutomaticLocate = findViewById(R.id.groupAutomaticLocate);
		mGroupHomeAnimation = findViewById(R.id.groupHomeAnimation);
		
		mTextTheme = (TextView)findViewById(R.id.textTheme);
		mTextCountry = (TextView)findViewById(R.id.textCountry);
		mTextCity = (TextView)findViewById(R.id.textCity);
		mTextAddr = (TextView)findViewById(R.id.textAddr);
		mTextLocation = (TextView)findViewById(R.id.textLocation);
		
		mCheckRemind = (CheckBox)findViewById(R.id.checkRemind);
		mCheckHomeAnimation = (CheckBox)findViewById(R.id.checkHomeAnimation);
		mTextWaitTime = (TextView)findViewById(R.id.textWaitTime);
		
		mCheckAutomaticLocate = (CheckBox)findViewById(R.id.checkAutomaticLocate);
		
		mGroupTheme.setOnClickListener(this);
		mGroupCountryFeasts.setOnClickListener(this);
		mGroupWaitTime.setOnClickListener(this);
		mGroupRemind.setOnClickListener(this);
		mGroupHomeAnimation.setOnClickListener(this);
		mGroupAutomaticLocate.setOnClickListener(this);
		
		mConfiguration = Configuration.getInstance(this);
		mCheckRemind.setOnCheckedChangeListener(mOnCheckedListener);
		mCheckHomeAnimation.setOnCheckedChangeListener(mOnCheckedListener);
		mCheckAutomaticLocate.setOnCheckedChangeListener(mOnCheckedListener);
        
		// The application context is used rather than this activity; the client is stopped again
		// in onDestroy.
		mLocationClient = new LocationClient(
				getApplicationContext());   
		//声明LocationClient类
		mLocationClient.registerLocationListener(mMyListener);    
		//注册监听函数
		
		LocationClientOption option = new LocationClientOption();

		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);

		option.setCoorType("bd09ll");
		
		// A scan span of 5000 ms asks the client for a new fix about every five seconds while
		// started, so the listener runs repeatedly, not once.
		option.setScanSpan(5000);

		option.setIsNeedAddress(true);
		
		option.setNeedDeviceDirect(true);

		mLocationClient.setLocOption(option);
		
		// Runs after the checked-change listeners are attached, so setChecked calls in initData
		// that change a box's state also go through mOnCheckedListener and write the same value
		// back to Configuration.
		initData();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops periodic updates, which would otherwise keep reaching a listener that writes to
		// views of a finished activity.
		if(mLocationClient.isStarted()){
			mLocationClient.stop();
		}
	}

	
	/**
	 * Fills the widgets from Configuration; if automatic location is on, it also starts locating.
	 */
	private void initData() {
		boolean hasRemind = mConfiguration.canRemind();
		boolean showHomeAnimation = mConfiguration.showHomeAnimation();
		boolean autoLocation = mConfiguration.isAutoLocation();
		String city = mConfiguration.getLocationCity();
		mCheckRemind.setChecked(hasRemind);
		mCheckHomeAnimation.setChecked(showHomeAnimation);
		mCheckAutomaticLocate.setChecked(autoLocation);
		if(mCheckAutomaticLocate.isChecked()){
			mTextCity.setVisibility(View.VISIBLE);
			mTextCity.setText(city);
			mLocationClient.start();
			// Once the client reports started, the placeholder text replaces the stored city and
			// mStillHint is reset, so a no-network toast can show again during this locating run.
			if (mLocationClient != null && mLocationClient.isStarted()) {
				mTextCity.setText(R.string.localing_label);
				mStillHint = true;
				mLocationClient.requestLocation();
			}
		} else {
			mTextCity.setVisibility(View.GONE);
		}
		
		mFeastsCountryLabel = mConfiguration.getFeastsCountryLabel();
		mFeastsCountryValue = mConfiguration.getFeastsCountryValue();
		mTextCountry.setText(mFeastsCountryLabel);
		
		mWaitMomentLabel = mConfiguration.getWaitMomentLabel();
		mWaitMomentValue = mConfiguration.getWaitMomentValue();
		mTextWaitTime.setText(mWaitMomentLabel);
	}
	
	/**
	 * Limits the no-network toast to once per locating run; it is set back to true whenever
	 * locating starts.
	 */
	private boolean mStillHint = true;
	/**
	 * One listener serves all three checkboxes, told apart by comparing the view reference.
	 */
	private CompoundButton.OnCheckedChangeListener mOnCheckedListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			if(buttonView == mCheckRemind){
				mConfiguration.setCanRemind(isChecked);
			} else if(buttonView == mCheckAutomaticLocate){
				mConfiguration.setAutoLocation(isChecked);
				// Locating starts only when the client is not already running, so checking the box
				// twice does not restart it.
				if(mCheckAutomaticLocate.isChecked()){
					mTextCity.setVisibility(View.VISIBLE);
					if (!mLocationClient.isStarted()) {
						mLocationClient.start();
						if (mLocationClient != null && mLocationClient.isStarted()) {
							mTextCity.setText(R.string.localing_label);
							mStillHint = true;
							mLocationClient.requestLocation();
						}
					}
				} else {
					mTextCity.setVisibility(View.GONE);
					// Unchecking hides the city and stops the client; the address and coordinate
					// texts keep their last values.
					if (mLocationClient.isStarted()) {
						mLocationClient.stop();
					}
				}
			} else if(buttonView == mCheckHomeAnimation){
				mConfiguration.setHomeAnimation(isChecked);
			}
		}
		
	};
	
	
	/**
     * 实现实位回调监听
     */
    public class MyLocationListener implements BDLocationListener {

        /**
         * Called once per fix, about every five seconds while the client runs.
         */
        @Override
        public void onReceiveLocation(BDLocation location) {
            //Receive Location
        	if (location != null) {
        		// A GPS-type result shows no city or address, only the coordinates set below.
        		if(location.getLocType() == BDLocation.TypeGpsLocation){
        			mTextCity.setVisibility(View.VISIBLE);
        			mTextCity.setText(R.string.unavailable_label);
        			mTextAddr.setText(R.string.unavailable_label);
        		} else if(location.getLocType() == BDLocation.TypeNetWorkLocation){
        			// Only a network-type result supplies the city and address shown here.
        			String city = location.getCity();
            		city = formatCity(city);
            		String addr = location.getAddrStr();
            		mTextCity.setVisibility(View.VISIBLE);
            		// The city is saved only when formatCity returns text; a name without the
            		// expected suffix comes back null, shows as unavailable and leaves the stored
            		// city unchanged.
            		if(!TextUtils.isEmpty(city)){
            			mTextCity.setText(city);
            			mConfiguration.setLocationCity(city);
            		} else {
            			mTextCity.setText(R.string.unavailable_label);
            		}
            		if(!TextUtils.isEmpty(addr)){
            			mTextAddr.setText(addr);
            		} else {
            			mTextAddr.setText(R.string.unavailable_label);
            		}
        		} else {
        			// Any other result type hides the city until the next GPS or network result; the
        			// toast appears only when there is also no network.
        			mTextCity.setVisibility(View.GONE);
        			if(!DBUtils.hasNetwork(getApplicationContext()) && mStillHint) {
        				Toast.makeText(getApplicationContext(), R.string.not_network_not_location, Toast.LENGTH_LONG).show();
        				mStillHint = false;
        			}
        		}
        		// Runs for every non-null result, including GPS and other types, so the
        		// coordinates update even when city and address do not.
        		StringBuffer sb = new StringBuffer();
        		sb.append("Latitude:" + String.valueOf(location.getLatitude()));
        		sb.append(",");
        		sb.append("Longitude:" + String.valueOf(location.getLongitude()));
        		mTextLocation.setText(sb.toString());
			}
        }

        public void onReceivePoi(BDLocation poiLocation) {
        	
        }
        
    }
	
	
	@Override
	public void onClick(View v) {
		// Only the back button, the holiday row and the wait-time row act on a click; the checkbox
		// rows save through their checkboxes.
		if (v == mLeftButton) {
			finish();
		} else if (v == mGroupTheme) {
			
		} else if (v == mGroupCountryFeasts) {
			showHolidaysOptions();
		} else if (v == mGroupRemind) {
			
		} else if (v == mGroupWaitTime) {
			showWaitMomentOptions();
		} else if (v == mGroupAutomaticLocate) {
			
		}
	}

	
	/**
	 * Strips the R.string.china_city suffix: with suffix S, "AbcS" becomes "Abc".
	 */
	private String formatCity(String city){
		if(!TextUtils.isEmpty(city)){
			String cityFormat = getResources().getString(R.string.china_city);
			if(city.endsWith(cityFormat)){
				return city.substring(0, city.length() - cityFormat.length());
			}
		}
		// Reached for null, empty or suffix-less names, so callers must handle null.
		return null;
	}
	
	/**
	 * The first call builds the popup and caches it; each later call shows it if hidden or
	 * dismisses it if showing.
	 */
	private void showHolidaysOptions() {
		PopupWindow window = mHolidayWindows;
		if (null == window) {
			final View view = mLayoutInflater.inflate(R.layout.event_editor_options, null);
			// MATCH_PARENT both ways, so the window covers the whole screen and the touch listener
			// below decides when a touch means close.
			window = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
			mHolidayWindows = window;
			ColorDrawable windowBackground = new ColorDrawable(0xb0000000);
			window.setBackgroundDrawable(windowBackground);
			// With outside touch and focus on, a touch outside the window or the back key can
			// dismiss it.
			window.setOutsideTouchable(true);
			window.setFocusable(true);

			final EventEditorMenu eventEditorMenu = new EventEditorMenu(this, view);
			final PopupWindow finalWindow = window;
			final String[] options = getResources().getStringArray(R.array.feasts_country_options);
			final String[] values = getResources().getStringArray(R.array.feasts_country_values);
			eventEditorMenu.setTitle(R.string.feasts_country_options_label);
			eventEditorMenu.setItems(R.array.feasts_country_options,
					new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> adapterView,
								View itemView, int position, long id) {
							eventEditorMenu.setChecked(position);
						}
			});
			eventEditorMenu.setCancelClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finalWindow.dismiss();
				}
			});
			eventEditorMenu.setOkClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int position = eventEditorMenu.getChecked();
					// Nothing is saved and the popup stays open when no valid item is selected.
					if (position >= 0 && position < options.length) {
						String title = eventEditorMenu.getValue(position);
						// Options and values are read by the same index, so both resource arrays
						// must list their entries in the same order.
						String value = values[position];
						mFeastsCountryLabel = title;
						mFeastsCountryValue = value;
						mConfiguration.setFeastsCountryLabel(mFeastsCountryLabel);
						mConfiguration.setFeastsCountryValue(mFeastsCountryValue);
						mTextCountry.setText(mFeastsCountryLabel);
						// Broadcast only after both values are stored, so a receiver reading
						// Configuration sees the new country.
						Intent intent = new Intent(ACTION_FEAST_CHANGED);
						sendBroadcast(intent);
						finalWindow.dismiss();
					}
				}
			});
			// Runs once, at creation, to select the item matching the saved label; on later
			// openings the menu keeps whatever item was last tapped, even after Cancel.
			eventEditorMenu.setChecked(R.array.feasts_country_options, mFeastsCountryLabel);

			view.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// getTop and the other bounds are in the coordinates of groupMain's parent,
					// while the event's x and y are relative to this popup view.
					int top = view.findViewById(R.id.groupMain).getTop();
					int bottom = view.findViewById(R.id.groupMain).getBottom();
					int left = view.findViewById(R.id.groupMain).getLeft();
					int right = view.findViewById(R.id.groupMain).getRight();
					int x = (int)event.getX();
					int y = (int)event.getY();

					if (event.getAction() == MotionEvent.ACTION_UP) {
						// The comparisons are strict, so a touch on an edge counts as inside: with
						// left 40 and right 680, x = 20 closes the popup and x = 40 does not.
						if (x < left || x > right || y < top || y > bottom) {
							finalWindow.dismiss();
						}
					}
					// Every touch is consumed, so nothing under the dim background reacts while
					// the popup is open.
					return true;
				}
			});
		}
		// window is never null here, since the branch above has just created it when it was
		// missing.
		if (null != window && window.isShowing()) {
			window.dismiss();
		} else {
			window.showAtLocation(mGroupCountryFeasts, Gravity.CENTER, 0, 0);
		}
	}
	
	
	/**
	 * Same pattern as showHolidaysOptions, with its own cached window and menu, but with integer
	 * values and no broadcast.
	 */
	private void showWaitMomentOptions() {
		PopupWindow window = mWaitMomentWindows;
		if (null == window) {
			final View view = mLayoutInflater.inflate(R.layout.event_editor_options, null);
			window = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
			mWaitMomentWindows = window;
			ColorDrawable windowBackground = new ColorDrawable(0xb0000000);	
			window.setBackgroundDrawable(windowBackground);
			window.setOutsideTouchable(true);
			window.setFocusable(true);

			final EventEditorMenu eventEditorMenu = new EventEditorMenu(this, view);
			final PopupWindow finalWindow = window;
			final String[] options = getResources().getStringArray(R.array.wait_moment_options);
			// Read as integers, so the value stored for the chosen position is an int from the
			// resource array, not text.
			final int[] values = getResources().getIntArray(R.array.wait_moment_values);
			eventEditorMenu.setTitle(R.string.wait_moment_options_label);
			eventEditorMenu.setItems(R.array.wait_moment_options,
					new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> adapterView,
								View itemView, int position, long id) {
							eventEditorMenu.setChecked(position);
						}
			});
			eventEditorMenu.setCancelClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finalWindow.dismiss();
				}
			});
			eventEditorMenu.setOkClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = eventEditorMenu.getChecked();
					// A selection outside the options range saves nothing and leaves the popup
					// open.
					if (position >= 0 && position < options.length) {
						String title = eventEditorMenu.getValue(position);
						int value = values[position];
						mWaitMomentLabel = title;
						mWaitMomentValue = value;
						mConfiguration.setWaitMomentLabel(mWaitMomentLabel);
						mConfiguration.setWaitMomentValue(mWaitMomentValue);
						mTextWaitTime.setText(mWaitMomentLabel);
						finalWindow.dismiss();
					}
				}
			});
			// Selects the item whose label equals the saved wait-time label, only when the popup
			// is first built.
			eventEditorMenu.setChecked(R.array.wait_moment_options, mWaitMomentLabel);
			view.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int top = view.findViewById(R.id.groupMain).getTop();
					int bottom = view.findViewById(R.id.groupMain).getBottom();
					int left = view.findViewById(R.id.groupMain).getLeft();
					int right = view.findViewById(R.id.groupMain).getRight();
					int x = (int)event.getX();
					int y = (int)event.getY();
					if (event.getAction() == MotionEvent.ACTION_UP) {
						if (x < left || x > right || y < top || y > bottom) {
							finalWindow.dismiss();
						}
					}
					return true;
				}
			});
		}
		// Tapping the row again while the popup is showing closes it instead of opening another.
		if (null != window && window.isShowing()) {
			window.dismiss();
		} else {
			window.showAtLocation(mGroupWaitTime, Gravity.CENTER, 0, 0);
		}
	}
	
	
}
