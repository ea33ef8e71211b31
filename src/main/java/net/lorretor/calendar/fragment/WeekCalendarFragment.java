/*
 * Shows a WeekCalendarView under a header with today's date, its week of the year and its Chinese
 * calendar date. The buttons move the view back or forward one week, or back to today. The
 * callback has to be set through setCalendarCallback before onCreateView, because it is passed to
 * the view only there. A receiver registered while the view exists redraws the calendar on the
 * FEAST_CHANGED broadcast. insertData opens an insert screen for a data type and date.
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
import net.lorretor.calendar.view.WeekCalendarView;

public class WeekCalendarFragment extends Fragment implements View.OnClickListener{

    private WeekCalendarView mCalendarView;
    private ImageButton mImgPreMonth;
    private ImageButton mImgNextMonth;
    public TextView mCalendarDate;
    public Button mBtnBackToday;
    private TextView mTodayDate;
    private TextView mChineseTodayDate;
	private CalendarUtils mChinaCalendar;
    private CalendarFragment.CalendarCallback mCalendarCallback;
    
    /**
     * Registered without a Handler, so onReceive runs on the main thread and can touch the view
     * directly.
     */
    private BroadcastReceiver mFeastChangedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			mCalendarView.updateCalendar();
		}
	};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null root, the layout params of the XML root are not resolved against the
        // container.
        View view = inflater.inflate(R.layout.week_calendar_layout, null);
        mImgPreMonth = (ImageButton) view.findViewById(R.id.imgPreMonth);
        mImgNextMonth = (ImageButton) view.findViewById(R.id.imgNextMonth);
        mCalendarDate = (TextView) view.findViewById(R.id.calendarDate);
        mBtnBackToday = (Button) view.findViewById(R.id.btnBackToday);
        mCalendarView = (WeekCalendarView) view.findViewById(R.id.weekCalendarView);
        mTodayDate = (TextView) view.findViewById(R.id.todayDate);
        mChineseTodayDate = (TextView) view.findViewById(R.id.chineseTodayDate);
        mCalendarView.setCalendarFragment(this);
        mChinaCalendar = CalendarUtils.getInstance(getActivity());
        // The view gets whatever callback is set at this moment; a later setCalendarCallback call
        // only changes the field.
        mCalendarView.setCalendarCallback(mCalendarCallback);
        
        final IntentFilter filter = new IntentFilter("net.lorretor.calendar.action.FEAST_CHANGED");
		// Each view creation registers the receiver once and onDestroyView unregisters it, so
		// recreating the view keeps the pair balanced.
		getActivity().registerReceiver(mFeastChangedReceiver, filter);
        return view;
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
        // The header is built once from the current time when the activity is created.
        Calendar nowCalendar = Calendar.getInstance();
        nowCalendar.setTimeInMillis(System.currentTimeMillis());
        int y = nowCalendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so March gives 2 and m becomes 3 before it is passed to
        // getChinaDate.
        int m = nowCalendar.get(Calendar.MONTH) + 1;
        int d = nowCalendar.get(Calendar.DAY_OF_MONTH);
        CharSequence calendarDate = DateFormat.format(getString(R.string.calendar_date_format), nowCalendar);
        // WEEK_OF_YEAR depends on the locale's first day of the week and on the minimum number of
        // days in the first week.
        int weekOfYearIndex = nowCalendar.get(Calendar.WEEK_OF_YEAR);
        String weekOfYear = getString(R.string.which_week, weekOfYearIndex);
        CharSequence todayDate = DateFormat.format(getString(R.string.today_date_format), nowCalendar);
        mTodayDate.setText(todayDate);
        Object[] formatArgs = mChinaCalendar.getChinaDate(y, m, d);
        CharSequence chinaDate = getString(R.string.chinese_today_format, formatArgs);
        mChineseTodayDate.setText(chinaDate);
        mCalendarDate.setText(calendarDate + weekOfYear);
        mImgPreMonth.setOnClickListener(this);
        mImgNextMonth.setOnClickListener(this);
        mBtnBackToday.setOnClickListener(this);
        mCalendarView.initCalendar();
    }

	@Override
	public void onClick(View v) {
		// Compares object identity against the three views that were given this listener in
		// initLayout.
		if(mImgPreMonth == v) {
            mCalendarView.preWeek();
        } else if(mImgNextMonth == v) {
            mCalendarView.nextWeek();
        } else if(mBtnBackToday == v) {
            mCalendarView.backToToday();
        }
	}
	
	/**
	 * Can be called before onCreateView or without a view, which is why mCalendarView is checked
	 * for null.
	 */
	public void updateCalendar() {
		if(mCalendarView != null) {
			mCalendarView.updateCalendar();
		}
	}
	
	public void insertData(String dataType, Calendar calendar) {
		CalendarApplication app = (CalendarApplication) getActivity().getApplication();
		CalendarTypeData typeData = app.getTypeData(dataType);
		Intent intent = new Intent(Intent.ACTION_INSERT);
		intent.setData(Uri.parse("lorretor://" + dataType));
		intent.putExtra("type", typeData);
		intent.putExtra("date", calendar);
		try {
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
