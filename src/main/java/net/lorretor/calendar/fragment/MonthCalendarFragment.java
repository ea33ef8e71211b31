/*
 * Shows a month grid, leaving navigation and drawing to a CalendarView held inside a
 * MonthCalendarLayout. Above the grid sit today's date, its Chinese date and the shown month. The
 * arrow and back-to-today buttons forward to CalendarView, and the public update and week methods
 * let callers redraw the grid once the view exists. A FEAST_CHANGED broadcast redraws the grid
 * while the view is alive, and insertData starts an insert activity for a given type and date.
 */
package net.lorretor.calendar.fragment;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Calendar;

import net.lorretor.calendar.R;
import net.lorretor.calendar.app.CalendarApplication;
import net.lorretor.calendar.data.CalendarTypeData;
import net.lorretor.calendar.util.CalendarUtils;
import net.lorretor.calendar.view.CalendarView;
import net.lorretor.calendar.view.MonthCalendarLayout;

public class MonthCalendarFragment extends Fragment implements View.OnClickListener {
    private MonthCalendarLayout mMonthCalendarLayout;
    private ImageButton mImgPreMonth; // previous month
    private ImageButton mImgNextMonth; // next month
    /**
     * Public, so code holding this fragment can reach these views. CalendarView is handed this
     * fragment in onCreateView.
     */
    public Button mBtnBackToday;
    public TextView mCalendarDate;
    private TextView mTodayDate;
    private TextView mChineseTodayDate;
    private CalendarView mCalendarView;
    private CalendarUtils mChinaCalendar;
    private CalendarFragment.CalendarCallback mCalendarCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(
                R.layout.month_calendar_layout, null);

        // The layout's root must be a MonthCalendarLayout, or this cast throws.
        mMonthCalendarLayout = (MonthCalendarLayout) v;
        mImgPreMonth = (ImageButton) v.findViewById(R.id.imgPreMonth);
        mImgNextMonth = (ImageButton) v.findViewById(R.id.imgNextMonth);
        mCalendarDate = (TextView) v.findViewById(R.id.calendarDate);
        mBtnBackToday = (Button) v.findViewById(R.id.btnBackToday);
        mCalendarView = (CalendarView) v.findViewById(R.id.calendarView);
        mTodayDate = (TextView) v.findViewById(R.id.todayDate);
        mChineseTodayDate = (TextView) v.findViewById(R.id.chineseTodayDate);
        mCalendarView.setCalendarFragment(this);

        mChinaCalendar = CalendarUtils.getInstance(getActivity());

        // The callback reaches CalendarView only here. setCalendarCallback must therefore be
        // called before the view is created; a later call changes only this fragment's field.
        mCalendarView.setCalendarCallback(mCalendarCallback);
        mMonthCalendarLayout.setCalendarView(mCalendarView);

        IntentFilter filter = new IntentFilter("net.lorretor.calendar.action.FEAST_CHANGED");
        // Registered only while the view exists and unregistered in onDestroyView, so the receiver
        // never runs without mCalendarView.
        getActivity().registerReceiver(mFeastChangedReceiver, filter);

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(mFeastChangedReceiver);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initLayout();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void setCalendarCallback(CalendarFragment.CalendarCallback callback) {
        mCalendarCallback = callback;
    }

    private void initLayout() {
        Calendar nowCalendar = Calendar.getInstance();
        nowCalendar.setTimeInMillis(System.currentTimeMillis());

        int y = nowCalendar.get(Calendar.YEAR);
        int m = nowCalendar.get(Calendar.MONTH) + 1;
        int d = nowCalendar.get(Calendar.DAY_OF_MONTH);

        // The month header starts at the current month, formatted with the same pattern
        // DayCalendarFragment uses for its year-month label.
        CharSequence calendarDate = DateFormat.format(
                getString(R.string.calendar_date_format),
                System.currentTimeMillis());
        CharSequence todayDate = DateFormat.format(
                getString(R.string.today_date_format), System.currentTimeMillis());

        mTodayDate.setText(todayDate);

        // m is 1-based here, matching the call in DayCalendarFragment.
        Object[] formatArgs = mChinaCalendar.getChinaDate(y, m, d);
        CharSequence chinaDate = getString(R.string.chinese_today_format,
                formatArgs);
        mChineseTodayDate.setText(chinaDate);
        mCalendarDate.setText(calendarDate);

        // Listeners are attached here, after the activity is created, rather than when the views
        // are found in onCreateView.
        mImgPreMonth.setOnClickListener(this);
        mImgNextMonth.setOnClickListener(this);
        mBtnBackToday.setOnClickListener(this);
        // Called last, after the header labels are set.
        mCalendarView.initCalendar();
    }

    @Override
    public void onClick(View v) {
        if (mImgPreMonth == v) {
            mCalendarView.preMonth();
        } else if (mImgNextMonth == v) {
            mCalendarView.nextMonth();
        } else if (mBtnBackToday == v) {
            mCalendarView.backToToday();
        }
    }

    public void updateCalendar() {
        // mCalendarView is null until onCreateView runs, so calls made before then are ignored.
        // The same guard applies to showThisWeek and showAllWeek.
        if (mCalendarView != null) {
            mCalendarView.updateCalendar();
        }
    }
    
    public void showThisWeek() {
        if (mCalendarView != null) {
            mCalendarView.showThisWeek();
        }
    }

    public void showAllWeek() {
        if (mCalendarView != null) {
            mCalendarView.showAllWeek();
        }
    }

    public void insertData(String mimeType, Calendar calendar) {
        // mimeType selects both the type data from the application and the path of the intent's
        // URI.
        CalendarTypeData typeData = ((CalendarApplication) getActivity()
                .getApplication()).getTypeData(mimeType);
        Intent intent = new Intent(Intent.ACTION_INSERT);
        // The scheme is fixed as "lorretor", and mimeType becomes the rest of the URI.
        intent.setData(Uri.parse("lorretor://" + mimeType));
        intent.putExtra("type", typeData);
        intent.putExtra("date", calendar); // 把date的值传递给目标Activity

        // If no activity handles the insert intent, startActivity throws
        // ActivityNotFoundException. That and any other exception are only printed, so the request
        // does nothing.
        try {
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private BroadcastReceiver mFeastChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Redraws the grid so that changed feasts appear without navigating away and back.
            mCalendarView.updateCalendar();
        }
    };
}
