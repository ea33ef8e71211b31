/*
 * Fetches and shows a forecast for one city. loadWeather reads the city from Configuration.
 * Without a city it shows the empty child at once; otherwise it cancels the previous
 * LoadWeatherTask and starts a new one. The task looks up the city code with CityManager and
 * fetches through WeatherUtils. It hands a forecast whose first day is present to showWeather and
 * anything else to showEmpty. showWeather fills the top block from the first item and builds day
 * and night columns around WeatherChartsView from the same item array. Returning from CityActivity
 * runs loadWeather again.
 */
package net.lorretor.calendar.plug;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import net.lorretor.calendar.CityActivity;
import net.lorretor.calendar.R;
import net.lorretor.calendar.config.Configuration;
import net.lorretor.calendar.data.WeatherData;
import net.lorretor.calendar.util.CityManager;
import net.lorretor.calendar.util.WeatherUtils;
import net.lorretor.calendar.view.WeatherChartsView;

/**
 * Shows the forecast of the city kept in Configuration: today's weather on top, then one column
 * per day with the day's weather above the temperature chart and the night's below it. The city
 * button opens CityActivity and the forecast is fetched again when it returns.
 */
public class WeatherPlug extends Activity implements View.OnClickListener {

    /**
     * Request code for CityActivity, matched in onActivityResult.
     */
    private static final int REQUEST_CODE_CITY = 1;

    /**
     * Children of the flipper, in layout order.
     */
    private static final int CHILD_LOADING = 0;
    private static final int CHILD_WEATHER = 1;
    private static final int CHILD_EMPTY = 2;

    private View mGroupWeather;
    private Button mBtnBack;
    private TextView mCityView;
    private Button mBtnCity;
    private ViewFlipper mViewFlipper;
    private ImageView mImgWeatherIcon;
    private TextView mTextTemp;
    private TextView mTextWeather;
    private TextView mTextMaxTemp;
    private TextView mTextMinTemp;
    private LinearLayout mGroupDayWeather;
    private LinearLayout mGroupNightWeather;
    private WeatherChartsView mWeatherChartsView;
    private TextView mTextEmpty;
    /**
     * The latest fetch, kept so that a reload can cancel it.
     */
    private AsyncTask<String, Void, WeatherData> mLoadWeatherTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.weather_plug_layout);
        mGroupWeather = findViewById(R.id.groupWeather);
        mBtnBack = (Button) findViewById(R.id.btnBack);
        mCityView = (TextView) findViewById(R.id.cityView);
        mBtnCity = (Button) findViewById(R.id.btnCity);
        mViewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
        mImgWeatherIcon = (ImageView) findViewById(R.id.imgWeatherIcon);
        mTextTemp = (TextView) findViewById(R.id.textTemp);
        mTextWeather = (TextView) findViewById(R.id.textWeather);
        mTextMaxTemp = (TextView) findViewById(R.id.textMaxTemp);
        mTextMinTemp = (TextView) findViewById(R.id.textMinTemp);
        mGroupDayWeather = (LinearLayout) findViewById(R.id.groupDayWeather);
        mGroupNightWeather = (LinearLayout) findViewById(R.id.groupNightWeather);
        mWeatherChartsView = (WeatherChartsView) findViewById(R.id.weatherChartsView);
        mTextEmpty = (TextView) findViewById(R.id.textEmpty);
        mBtnBack.setOnClickListener(this);
        mBtnCity.setOnClickListener(this);
        // First fetch, made as the screen opens.
        loadWeather();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // CityActivity always answers with result code 0, whether or not a city was chosen, so
        // the city kept in Configuration is read again in both cases.
        if (requestCode == REQUEST_CODE_CITY) {
            loadWeather();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mBtnBack) {
            finish();
        } else if (v == mBtnCity) {
            startActivityForResult(new Intent(this, CityActivity.class), REQUEST_CODE_CITY);
        }
    }

    private void loadWeather() {
        String city = Configuration.getInstance(this).getLocationCity();
        if (TextUtils.isEmpty(city)) {
            // Without a saved city no fetch starts, and the label shows the default text.
            mCityView.setText(R.string.city_default_label);
            showEmpty();
            return;
        }
        mCityView.setText(getString(R.string.weather_city_format, city));
        // The loading child shows until the task answers.
        mViewFlipper.setDisplayedChild(CHILD_LOADING);
        // A slower answer for the previous city must not overwrite this one.
        if (mLoadWeatherTask != null && !mLoadWeatherTask.isCancelled()) {
            // A cancelled task never reaches onPostExecute, so only the newest city's answer is
            // drawn.
            mLoadWeatherTask.cancel(true);
        }
        // The city goes in as the task's parameter, read once when loading starts.
        mLoadWeatherTask = new LoadWeatherTask().executeOnExecutor(LoadWeatherTask.THREAD_POOL_EXECUTOR, city);
    }

    private void showEmpty() {
        mTextEmpty.setText(R.string.weather_empty_label);
        // -1 is the code formatIcon gives for an unreadable code, so the empty screen gets the
        // unknown-weather background.
        mGroupWeather.setBackgroundResource(WeatherUtils.getWeatherBackground(-1));
        mViewFlipper.setDisplayedChild(CHILD_EMPTY);
    }

    /**
     * The first item is today. Its day or night half is shown on top, as the hour decides.
     */
    private void showWeather(WeatherData data) {
        // Callers make sure mItems[0] exists and is not null; onPostExecute checks both.
        WeatherData.WeatherItem today = data.mItems[0];
        // isNight is read once here, and it decides which half of today fills the top block.
        boolean night = WeatherUtils.isNight();
        int icon = formatIcon(night ? today.mNightIcon : today.mDayIcon);
        mGroupWeather.setBackgroundResource(WeatherUtils.getWeatherBackground(icon));
        mImgWeatherIcon.setImageResource(WeatherUtils.getWeatherIcon(icon));
        // The temperature text is shown as it arrived, with °C appended.
        mTextTemp.setText((night ? today.mNightTemp : today.mDayTemp) + "°C");
        mTextWeather.setText(getString(R.string.weather_detailed, today.mDate,
                night ? today.mNightWeather : today.mDayWeather, night ? today.mNightWind : today.mDayWind));
        // The maximum is today's day temperature and the minimum the night one, since the forecast
        // gives one value for each.
        mTextMaxTemp.setText(getString(R.string.weather_max_temp_detailed, today.mDayTemp));
        mTextMinTemp.setText(getString(R.string.weather_min_temp_detailed, today.mNightTemp));

        // Both rows are emptied so that a reload does not append columns after the old ones.
        mGroupDayWeather.removeAllViews();
        mGroupNightWeather.removeAllViews();
        for (int i = 0; i < data.mItems.length; i++) {
            WeatherData.WeatherItem item = data.mItems[i];
            // A day the answer broke off before stays an empty column, as it is a gap in the chart.
            if (item == null) {
                // Empty text and icon 0 give a column with no drawable at all.
                mGroupDayWeather.addView(newDayView("", 0, true));
                mGroupNightWeather.addView(newDayView("", 0, false));
                continue;
            }
            // Today's day icon is the orange one, as today's line in the chart has its own color.
            int dayIcon = i == 0 ? WeatherUtils.getOrangeSmallWeatherIcon(formatIcon(item.mDayIcon))
                    : WeatherUtils.getDaySmallWeatherIcon(formatIcon(item.mDayIcon));
            // The day column shows the date above the weather, split by a newline.
            mGroupDayWeather.addView(newDayView(item.mDate + "\n" + item.mDayWeather, dayIcon, true));
            mGroupNightWeather.addView(newDayView(item.mNightWeather,
                    WeatherUtils.getNightSmallWeatherIcon(formatIcon(item.mNightIcon)), false));
        }
        // The chart gets the same array, nulls included, so its points line up with the columns
        // above and below it.
        mWeatherChartsView.setWeatherItems(data.mItems);
        mViewFlipper.setDisplayedChild(CHILD_WEATHER);
    }

    /**
     * One column of the day or night row; the columns share the row's width evenly so that they
     * stand over the chart's points.
     */
    private TextView newDayView(String text, int icon, boolean iconOnTop) {
        TextView view = new TextView(this);
        view.setTextAppearance(this, R.style.WeatherDayTextStyle);
        view.setGravity(Gravity.CENTER);
        view.setText(text);
        if (iconOnTop) {
            view.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
        } else {
            view.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, icon);
        }
        // Width 0 with weight 1 splits the row evenly; with 7 items, each column gets a seventh of
        // the width.
        view.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return view;
    }

    /**
     * Weather codes arrive as text; one that is not a number gets the unknown-weather icons.
     */
    private int formatIcon(String icon) {
        try {
            return Integer.parseInt(icon);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private class LoadWeatherTask extends AsyncTask<String, Void, WeatherData> {

        private CityManager mCityManager;

        public LoadWeatherTask() {
            // The base context is taken on the UI thread when the task is made, before
            // doInBackground runs.
            mCityManager = CityManager.getInstance(getBaseContext());
        }

        @Override
        protected WeatherData doInBackground(String... params) {
            String city = params[0];
            // A city the weather database does not know has no code and no forecast.
            String cityNum = mCityManager.getCityNum(city);
            if (TextUtils.isEmpty(cityNum)) {
                return null;
            }
            // Both the name and the code go to WeatherUtils; a null answer ends in showEmpty.
            return WeatherUtils.getWeather(city, cityNum);
        }

        @Override
        protected void onPostExecute(WeatherData result) {
            super.onPostExecute(result);
            // Checks exactly what showWeather reads first; later days may still be null and become
            // empty columns.
            if (result != null && result.mItems != null && result.mItems.length > 0 && result.mItems[0] != null) {
                showWeather(result);
            } else {
                showEmpty();
            }
        }
    }
}
