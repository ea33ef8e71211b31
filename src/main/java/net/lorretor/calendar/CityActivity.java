/*
 * Lets the user pick a city and stores it as the location city in the shared Configuration. There
 * are three ways to pick one: type a name and choose from suggestions drawn from a CityManager
 * search cursor, tap an entry in the hot-city grid, or take a network location fix. Each
 * successful choice stores the city, clears the text field, sets result 0 and finishes. The
 * hot-city grid is rebuilt on every resume. The location client is configured in onCreate, started
 * by the location button and stopped in onDestroy.
 */
package net.lorretor.calendar;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import java.util.List;

import net.lorretor.calendar.config.Configuration;
import net.lorretor.calendar.data.CityData;
import net.lorretor.calendar.util.CityManager;

/**
 * Handles clicks for all three buttons itself and watches the city field's text to rebuild its
 * suggestion list.
 */
public class CityActivity extends Activity implements View.OnClickListener, TextWatcher {

    private AutoCompleteTextView mEditCity;
    private Button mBtnAddCity;
    private Button mBtnBack;
    private ImageButton mBtnLocation;

    private GridView mHotCitys;

    private Configuration mConfiguration;

    private CityManager mCityManager;

    /**
     * Null until the first non-empty edit, then replaced on each later one; onDestroy releases
     * whichever adapter is current.
     */
    private CityCursorAdapter mCursorAdapter;

    /**
     * Created and configured in onCreate but only started when the location button is pressed.
     */
    public LocationClient mLocationClient = null;
    public BDLocationListener mMyListener = new MyLocationListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_city_layout);

        mEditCity = (AutoCompleteTextView) findViewById(R.id.editCity);
        // With a threshold of 1, suggestions drop down as soon as a single character is typed.
        mEditCity.setThreshold(1);

        mBtnAddCity = (Button) findViewById(R.id.btnAddCity);

        mBtnBack = (Button) findViewById(R.id.btnBack);

        mBtnLocation = (ImageButton) findViewById(R.id.btnLocation);

        mHotCitys = (GridView) findViewById(R.id.hotCitys);

        mBtnAddCity.setOnClickListener(this);
        mBtnBack.setOnClickListener(this);
        mBtnLocation.setOnClickListener(this);

        mConfiguration = Configuration.getInstance(this);

        mEditCity.addTextChangedListener(this);

        mCityManager = CityManager.getInstance(this);

        mEditCity.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // By the time this runs the field holds what convertToString returned for the
                // chosen row, which is the bare cityname column rather than the province-city text
                // shown in the list.
                String city = mEditCity.getText().toString();
                if(!TextUtils.isEmpty(city)){
                    mConfiguration.setLocationCity(city);
                    mEditCity.setText("");
                    setResult(0);
                    finish();
                }else{
                    Toast.makeText(CityActivity.this, R.string.city_is_empty, Toast.LENGTH_LONG).show();
                }
            }
        });

        mHotCitys.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // The list is fetched again and the position is bounds-checked, so an out-of-range
                // position or a null entry leaves city null and shows the empty-city toast.
                List<CityData> hotCityList = CityManager.getHotCitys(getBaseContext());
                String city  = null;
                if(position >= 0 && position < hotCityList.size()){
                    CityData cityObject = hotCityList.get(position);
                    if(cityObject != null){
                        city = cityObject.getName();
                    }
                }

                if(!TextUtils.isEmpty(city)){
                    mConfiguration.setLocationCity(city);
                    mEditCity.setText("");
                    setResult(0);
                    finish();
                }else{
                    Toast.makeText(CityActivity.this, R.string.city_is_empty, Toast.LENGTH_LONG).show();
                }
            }
        });

        mLocationClient = new LocationClient(getApplicationContext());
        mLocationClient.registerLocationListener(mMyListener);
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy); //设置定位模式
        option.setCoorType("bd09ll"); //返回的定位结果是百度经纬度
        // While the client runs it keeps producing fixes at this interval, but the listener
        // finishes the activity at the first network fix that yields a city.
        option.setScanSpan(5000); //设置发起定位请求的间隔时间为5000ms
        option.setIsNeedAddress(true); //返回的定位结果包含地址信息
        option.setNeedDeviceDirect(true); //返回的定位结果包含手机机头的方向
        mLocationClient.setLocOption(option);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the client if the location button started it, so fixes are not delivered after the
        // activity is gone.
        if(mLocationClient.isStarted()){
            mLocationClient.stop();
        }
        // Closes the cursor of the last suggestions.
        if(mCursorAdapter != null){
            mCursorAdapter.changeCursor(null);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each return to the foreground, so the grid reflects whatever
        // CityManager.getHotCitys returns at that time.
        loadData();
    }


    @Override
    public void onClick(View view) {
        if(view == mBtnAddCity){

            String city = mEditCity.getText().toString();
            // The emptiness check uses the raw text, but both the support check and the stored
            // value use the trimmed text; for example, " Xy " is checked and saved as "Xy".
            if(!TextUtils.isEmpty(city) && mCityManager.isSupportCity(city.trim())){
                mConfiguration.setLocationCity(city.trim());
                mEditCity.setText("");
                setResult(0);
                finish();
            }else{
                Toast.makeText(this, R.string.city_is_empty, Toast.LENGTH_LONG).show();
            }
        }else if(view == mBtnBack){
            finish();
        }else if(view == mBtnLocation){
            // The locating toast and the request are only issued if the client reports it has
            // started.
            mLocationClient.start();
            if (mLocationClient != null && mLocationClient.isStarted()){
                Toast.makeText(this, R.string.locating_city_label, Toast.LENGTH_LONG).show();
                mLocationClient.requestLocation();
            }

        }
    }

    private void loadData(){
        List<CityData> hotCityList = CityManager.getHotCitys(this);
        // ArrayAdapter renders each CityData through its toString into the hot_city_item layout.
        ArrayAdapter<CityData> hotCitysAdapter = new ArrayAdapter<CityData>(this, R.layout.hot_city_item, hotCityList);
        mHotCitys.setAdapter(hotCitysAdapter);
    }

    @Override
    public void afterTextChanged(Editable editable) {
        String cityStr = editable.toString();
        if(!TextUtils.isEmpty(cityStr)){
            // Each non-empty edit queries CityManager again with the whole current text.
            Cursor cursor = mCityManager.searchCityName(cityStr);
            // A fresh adapter is built on every non-empty edit, and the earlier one's cursor is
            // closed. Clearing the field leaves the last suggestions in place.
            if(mCursorAdapter != null){
                mCursorAdapter.changeCursor(null);
            }
            // This flag makes the adapter re-query when the cursor's underlying data reports a
            // change.
            mCursorAdapter = new CityCursorAdapter(this, cursor, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
            mEditCity.setAdapter(mCursorAdapter);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }


    /**
     * Turns rows of the search cursor into drop-down entries. Each row must have provincename and
     * cityname columns, because getColumnIndexOrThrow throws if either one is missing.
     */
    private final class CityCursorAdapter extends CursorAdapter{

        public CityCursorAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView text1 = (TextView) view;
            String province = cursor.getString(cursor.getColumnIndexOrThrow("provincename"));
            String city = cursor.getString(cursor.getColumnIndexOrThrow("cityname"));
            // Shows each suggestion as province, a hyphen, then city.
            text1.setText(province + "-"+ city);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            // The background is picked once, from the cursor position when the view is inflated:
            // row 0 gets style1 and row 1 gets style2. bindView does not change it afterwards.
            int position = cursor.getPosition();
            View view = layoutInflater.inflate(R.layout.auto_city_item, null);
            if(position%2 == 0){
                view.setBackgroundResource(R.drawable.auto_city_style1);
            }else{
                view.setBackgroundResource(R.drawable.auto_city_style2);
            }
            return view;
        }

        @Override
        public CharSequence convertToString(Cursor cursor) {
            // This text is what AutoCompleteTextView writes into the field when a suggestion is
            // chosen, so only the city part reaches the item click listener.
            String city = cursor.getString(cursor.getColumnIndexOrThrow("cityname"));
            return city;
        }
    }

    public class MyLocationListener implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            if (location != null){
                // Only network-based fixes are used to pick a city; a GPS fix just shows the
                // location error toast and stores nothing.
                if(location.getLocType() == BDLocation.TypeGpsLocation){
                    Toast.makeText(getBaseContext(), R.string.location_error_label, Toast.LENGTH_LONG).show();
                }else if(location.getLocType() == BDLocation.TypeNetWorkLocation){
                    String city = location.getCity();
                    // formatCity returns null unless the reported name ends with the china_city
                    // suffix, and a null result leads to the error toast instead of a stored city.
                    city = formatCity(city);
                    if(!TextUtils.isEmpty(city)){
                        String tmp = getString(R.string.location_city_label, city);
                        Toast.makeText(getBaseContext(), tmp, Toast.LENGTH_LONG).show();
                        mConfiguration.setLocationCity(city);
                        mEditCity.setText("");
                        setResult(0);
                        finish();
                    }else{
                        Toast.makeText(getBaseContext(), R.string.location_error_label, Toast.LENGTH_LONG).show();
                    }
                }

                // Builds a latitude and longitude string and prints the address string to standard
                // output on every non-null fix, whatever its type.
                StringBuffer sb = new StringBuffer();
                sb.append("Latitude:"+location.getLatitude());
                sb.append(",");
                sb.append("Longitude:"+location.getLongitude());

                System.out.println("address:"+location.getAddrStr());
            }
        }

        /**
         * Left empty, so point-of-interest results are ignored.
         */
        public void onReceivePoi(BDLocation poiLocation) {
        }
    }

    // Strips the city suffix from the name; returns null if the name does not end with it.
    private String formatCity(String city){
        // Null and empty names fall through to the null return.
        if(!TextUtils.isEmpty(city)){
           String cityFormat = getResources().getString(R.string.china_city);
           // For example, a 5-character name whose last character is a 1-character suffix gives
           // substring(0, 4), which is the first four characters.
           if(city.endsWith(cityFormat)){
               // Cuts the suffix off the end only, even if its text also appears earlier in the name.
               return city.substring(0, city.length() - cityFormat.length());
           }
        }
        return null;
    }

}
