/*
 * Shows one selected day with its weekday, Chinese date and a live clock, and lets the user step a
 * day back or forward or jump to today. onCreateView finds the views, registers a receiver for
 * time, date and time-zone changes, and draws the first day. onActivityCreated then starts a
 * ticker on the main Handler that fires once a second. Every change of the selected day goes
 * through initDate, which redraws the labels and, through updateQuery, hands the CalendarCallback
 * a query for that day's rows. onDestroyView stops the ticker and unregisters the receiver.
 */
package net.lorretor.calendar.fragment;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Calendar;
import java.util.TimeZone;

import net.lorretor.calendar.R;
import net.lorretor.calendar.util.CalendarUtils;
import net.lorretor.calendar.view.DayStyle;

public class DayCalendarFragment extends Fragment implements View.OnClickListener {

    /**
     * The ticker reads this before each tick. Setting it in onDestroyView makes the next scheduled
     * tick return without reposting, which ends the loop.
     */
    private boolean mTickerStopped = false;
    private final Handler mHandler = new Handler();
    /**
     * Snapshot of the moment the view was created. The receiver refreshes only the clock and zone
     * text, so the today check and the Today button both compare against this captured day.
     */
    private Calendar mNowCalendar;
    /**
     * The day currently shown. The arrow buttons move it, and Today replaces it with a clone of
     * mNowCalendar.
     */
    private Calendar mCalendar;
    private Runnable mTicker;
    private TextView mDateDay;
    private TextView mDateYearMonth;
    private TextView mDateWeek;
    private TextView mDateChina;
    private TextView mTimeZone;
    private TextView mNowTime;
    private CalendarUtils mChinaCalendar;
    private ImageButton mImgPreDay; // previous day
    private ImageButton mImgNextDay; // next day
    private Button mBtnToday;
    private Typeface mTypefaceRobotoBold;
    /**
     * May be null. updateQuery checks it on each call, so a callback set after the view exists
     * takes effect from the next day change.
     */
    private CalendarFragment.CalendarCallback mCalendarCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(
                R.layout.day_calendar_layout, null);

        mTypefaceRobotoBold = Typeface.createFromAsset(
                getActivity().getAssets(), "fonts/Roboto-Bold.ttf");

        mNowTime = (TextView) v.findViewById(R.id.nowTime);
        mTimeZone = (TextView) v.findViewById(R.id.timeZone);
        mDateDay = (TextView) v.findViewById(R.id.dateDay);
        mDateDay.setTypeface(mTypefaceRobotoBold);
        mDateYearMonth = (TextView) v.findViewById(R.id.dateYearMonth);
        mDateWeek = (TextView) v.findViewById(R.id.dateWeek);
        mDateChina = (TextView) v.findViewById(R.id.dateChina);
        mImgPreDay = (ImageButton) v.findViewById(R.id.imgPreDay);
        mImgNextDay = (ImageButton) v.findViewById(R.id.imgNextDay);
        mBtnToday = (Button) v.findViewById(R.id.btnToday);

        mImgPreDay.setOnClickListener(this);
        mImgNextDay.setOnClickListener(this);
        mBtnToday.setOnClickListener(this);

        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        mFilter.addAction(Intent.ACTION_DATE_CHANGED);
        mFilter.addAction(Intent.ACTION_TIME_CHANGED);

        // Must stay paired with the unregister call in onDestroyView. Unregistering a receiver
        // that was never registered throws IllegalArgumentException.
        getActivity().registerReceiver(mTimeChangeReceiver, mFilter);

        mChinaCalendar = CalendarUtils.getInstance(getActivity());
        mCalendar = Calendar.getInstance();
        mCalendar.setTimeInMillis(System.currentTimeMillis());
        // A Monday start affects only week-based fields. The DAY_OF_WEEK value read in initDate
        // does not change.
        mCalendar.setFirstDayOfWeek(Calendar.MONDAY);
        // A clone, so moving mCalendar never moves the captured today.
        mNowCalendar = (Calendar) mCalendar.clone();

        // Needs the views and both calendars above to exist already.
        initDate();

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        displayTimeZone();

        mTickerStopped = false;
        mTicker = new Runnable() {
            @Override
            public void run() {
                if (mTickerStopped)
                    return;
                onTimeChanged();

                long now = SystemClock.uptimeMillis();
                // Rounds up to the next whole second of uptime. At 12345 ms the next tick is at
                // 13000. At exactly 12000 it is also 13000, a full second later, so a tick is
                // never scheduled for the current instant.
                long next = now + (1000 - now % 1000);

                // postAtTime is measured on the uptime clock, which is why uptimeMillis is used
                // above rather than the wall clock.
                mHandler.postAtTime(mTicker, next);
            }
        };
        // The first call draws the clock at once and starts the self-reposting chain.
        mTicker.run();
    }

    public void setCalendarCallback(CalendarFragment.CalendarCallback callback) {
        mCalendarCallback = callback;
    }

    private void onTimeChanged() {
        // Formats the wall clock rather than the selected day, so the clock shows the current time
        // whichever day is on screen.
        CharSequence nowTime = DateFormat.format(
                getString(R.string.now_time_format), System.currentTimeMillis());
        mNowTime.setText(nowTime);
    }

    private void displayTimeZone() {
        TimeZone timeZone = TimeZone.getDefault();
        // Long display name of the default zone. The receiver calls this again, so a zone change
        // relabels it.
        String displayName = timeZone.getDisplayName();
        mTimeZone.setText(displayName);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A tick that is already posted may still run once; it sees the flag and stops.
        mTickerStopped = true;
        getActivity().unregisterReceiver(mTimeChangeReceiver);
    }

    private void initDate() {
        CharSequence dayMonth = DateFormat.format(
                getString(R.string.calendar_date_day_format), mCalendar);
        mDateDay.setText(dayMonth);

        CharSequence yearMonth = DateFormat.format(
                getString(R.string.calendar_date_format), mCalendar);
        mDateYearMonth.setText(yearMonth);

        String week = DayStyle
                .getInstance(getActivity())
                .getWeekDayName(mCalendar.get(Calendar.DAY_OF_WEEK));
        mDateWeek.setText(week);

        int selectedYear = mCalendar.get(Calendar.YEAR);
        int selectedMonth = mCalendar.get(Calendar.MONTH) + 1;
        int selectedDay = mCalendar.get(Calendar.DAY_OF_MONTH);

        int nowYear = mNowCalendar.get(Calendar.YEAR);
        int nowMonth = mNowCalendar.get(Calendar.MONTH) + 1;
        int nowDay = mNowCalendar.get(Calendar.DAY_OF_MONTH);

        // The month is passed 1-based, converted above from Calendar's 0-based MONTH.
        Object[] formatArgs = mChinaCalendar.getChinaDate(selectedYear,
                selectedMonth, selectedDay);
        CharSequence chinaDate = getString(R.string.chinese_today_format,
                formatArgs);

        mDateChina.setText(chinaDate);

        // Compares only year, month and day, so the time of day in either calendar does not
        // matter. The Today button is hidden when pressing it would change nothing.
        boolean isToday = false;
        if ((selectedYear == nowYear) && (selectedMonth == nowMonth)
                && (selectedDay == nowDay)) {
            isToday = true;
        }
        if (isToday) {
            mBtnToday.setVisibility(View.GONE);
        } else {
            mBtnToday.setVisibility(View.VISIBLE);
        }

        // Runs on every redraw, so each day change also reloads that day's rows.
        updateQuery();
    }

    private void updateQuery() {
        if (mCalendarCallback != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(mCalendar.getTimeInMillis());
            // Milliseconds are not cleared here. The division by 1000 below drops them, so start
            // is the day's midnight in whole seconds.
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);

            String startTime = String
                    .valueOf(calendar.getTimeInMillis() / 1000);
            // Adding one calendar day, rather than 86400 seconds, keeps the end at the next
            // midnight across month and year ends and on 23- or 25-hour daylight-saving days.
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            String endTime = String.valueOf(calendar.getTimeInMillis() / 1000);

            // Half-open range in seconds, the unit tagTime is stored in. A row tagged exactly at
            // the next midnight belongs to the following day.
            String selection = "tagTime >= ? AND tagTime < ?";
            String[] selectionArgs = new String[] { startTime, endTime };

            mCalendarCallback.reload(selection, selectionArgs);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mImgPreDay) {
            // Adding to DAY_OF_YEAR carries into the year, so stepping back from 1 January lands
            // on 31 December of the previous year.
            mCalendar.add(Calendar.DAY_OF_YEAR, -1);
            initDate();
        } else if (v == mImgNextDay) {
            mCalendar.add(Calendar.DAY_OF_YEAR, 1);
            initDate();
        } else if (v == mBtnToday) {
            // A clone, so later steps do not alter the captured today.
            mCalendar = (Calendar) mNowCalendar.clone();
            initDate();
        }
    }

    private BroadcastReceiver mTimeChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Refreshes only the clock and the zone label. The selected day and mNowCalendar stay
            // as they are.
            onTimeChanged();
            displayTimeZone();
        }
    };
}
