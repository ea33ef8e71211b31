/*
 * Binds five WheelView instances found in a picker view to adapters and keeps the day wheel's item
 * count in step with the year and month. Every wheel reports to one internal listener, which
 * refreshes the days when the year or month moves and then passes the change on to the outside
 * listener. initDateTimePicker loads a date into the wheels while holding that forwarding back,
 * and switching between solar and lunar swaps the month and day adapters. getTimeMillis and
 * getDate read the wheel indices back, turning each index into a year, a 0-based month or a
 * 1-based day by fixed offsets.
 */
package net.lorretor.calendar.view;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;

import java.util.Calendar;
import java.util.Locale;

import net.lorretor.calendar.R;
import net.lorretor.calendar.util.CalendarUtils;
import net.lorretor.calendar.util.DateUtils.Lunar;
import net.lorretor.calendar.util.DateUtils.Solar;

/**
 * Drives the year, month, day, hour and minute wheels of a time_picker layout. In lunar mode the
 * wheels hold a lunar date, and getTimeMillis packs it into the Calendar fields (YEAR, MONTH =
 * lunar month - 1, DAY_OF_MONTH) as the lunar events store it.
 */
public class WheelMain {

	public static final int START_YEAR = 1901;
	public static final int END_YEAR = 2049;

	private WheelView mWheelYear;
	private WheelView mWheelMonth;
	private WheelView mWheelDay;
	private WheelView mWheelHour;
	private WheelView mWheelMinute;

	private boolean mIsChina = false;

	private String mMonthLabel;
	private String mDayLabel;
	/** Lunar month names, 正月 to 腊月, and lunar day names, 初一 to 三十. */
	private String[] mLunarMonths;
	private String[] mLunarDays;

	private OnWheelChangedListener mChangedListener;

	/**
	 * While initDateTimePicker sets the wheels, the last change is only recorded and told once at
	 * the end.
	 */
	private boolean mInitializing = false;
	private WheelView mChangedWheel;
	private int mChangedOldValue;
	private int mChangedNewValue;

	private OnWheelChangedListener mWheelListener = new OnWheelChangedListener() {
		@Override
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			if (mInitializing) {
				mChangedWheel = wheel;
				mChangedOldValue = oldValue;
				mChangedNewValue = newValue;
				return;
			}
			// A new year or month can have another number of days.
			if (wheel == mWheelYear || wheel == mWheelMonth) {
				updateDays();
			}
			if (mChangedListener != null) {
				mChangedListener.onChanged(wheel, oldValue, newValue);
			}
		}
	};

	public WheelMain(Activity activity, View timePicker, boolean hasSelectTime) {
		Resources res = activity.getResources();
		mMonthLabel = res.getString(R.string.wheel_month_label);
		mDayLabel = res.getString(R.string.wheel_day_label);
		mLunarMonths = res.getStringArray(R.array.Month_Array);
		mLunarDays = res.getStringArray(R.array.China_Big_Month);

		mWheelYear = (WheelView) timePicker.findViewById(R.id.year);
		mWheelMonth = (WheelView) timePicker.findViewById(R.id.month);
		mWheelDay = (WheelView) timePicker.findViewById(R.id.day);
		mWheelHour = (WheelView) timePicker.findViewById(R.id.hour);
		mWheelMinute = (WheelView) timePicker.findViewById(R.id.min);

		mWheelYear.setAdapter(new NumericAdapter(START_YEAR, END_YEAR, null));
		mWheelYear.setLabel(res.getString(R.string.wheel_year_label));
		// Month and day wrap around; the year does not, so it stops at START_YEAR and END_YEAR.
		mWheelMonth.setCyclic(true);
		mWheelDay.setCyclic(true);
		mWheelHour.setAdapter(new NumericAdapter(0, 23, "%02d"));
		mWheelHour.setLabel(res.getString(R.string.wheel_hour_label));
		mWheelHour.setCyclic(true);
		mWheelMinute.setAdapter(new NumericAdapter(0, 59, "%02d"));
		mWheelMinute.setLabel(res.getString(R.string.wheel_minute_label));
		mWheelMinute.setCyclic(true);
		setMonthAdapter();

		mWheelYear.addChangingListener(mWheelListener);
		mWheelMonth.addChangingListener(mWheelListener);
		mWheelDay.addChangingListener(mWheelListener);
		mWheelHour.addChangingListener(mWheelListener);
		mWheelMinute.addChangingListener(mWheelListener);

		// The picker opens on the current solar date and time; going through initDateTimePicker
		// also fills the day wheel for the current month.
		Calendar calendar = Calendar.getInstance();
		initDateTimePicker(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE), false);
		setHasSelectTime(hasSelectTime);
	}

	/**
	 * month is 0-based. For a solar date an hour or minute out of range carries over, so hour 24
	 * gives 0:00 of the next day. For a lunar date (isChina) year, month + 1 and day are the lunar
	 * ones.
	 */
	public void initDateTimePicker(int year, int month, int day, int hour, int minute,
			boolean isChina) {
		if (!isChina) {
			Calendar calendar = Calendar.getInstance();
			// clear drops the current time, seconds and milliseconds so only the given fields
			// count; set then normalises overflow, e.g. month 11, day 31, hour 24 reads back as
			// the next year, month 0, day 1, hour 0.
			calendar.clear();
			calendar.set(year, month, day, hour, minute);
			year = calendar.get(Calendar.YEAR);
			month = calendar.get(Calendar.MONTH);
			day = calendar.get(Calendar.DAY_OF_MONTH);
			hour = calendar.get(Calendar.HOUR_OF_DAY);
			minute = calendar.get(Calendar.MINUTE);
		}

		// While the flag is set, the shared listener neither refreshes the days nor forwards, so
		// the explicit updateDays below is required.
		mInitializing = true;
		mChangedWheel = null;
		if (mIsChina != isChina) {
			mIsChina = isChina;
			setMonthAdapter();
		}
		mWheelYear.setCurrentItem(year - START_YEAR);
		mWheelMonth.setCurrentItem(month);
		// Runs after the year and month are set and before the day, so the day index is clamped
		// against the new month's length.
		updateDays();
		mWheelDay.setCurrentItem(day - 1);
		mWheelHour.setCurrentItem(hour);
		mWheelMinute.setCurrentItem(minute);
		mInitializing = false;

		// At most one change is forwarded, the last one recorded, and only if some wheel actually
		// reported a change during loading.
		if (mChangedWheel != null && mChangedListener != null) {
			mChangedListener.onChanged(mChangedWheel, mChangedOldValue, mChangedNewValue);
		}
	}

	public void initDateTimePicker(WheelDate date) {
		if (date.isChina()) {
			Lunar lunar = date.getLunar();
			// Lunar keeps months 1-based but the wheel is 0-based, hence the - 1.
			initDateTimePicker(lunar.lunarYear, lunar.lunarMonth - 1, lunar.lunarDay,
					date.getHourOfDay(), date.getMinute(), true);
		} else {
			Solar solar = date.getSolar();
			initDateTimePicker(solar.solarYear, solar.solarMonth - 1, solar.solarDay,
					date.getHourOfDay(), date.getMinute(), false);
		}
	}

	/**
	 * Hides the year wheel. The year it holds still counts in getTimeMillis.
	 */
	public void setIgnoredYear(boolean ignoredYear) {
		mWheelYear.setVisibility(ignoredYear ? View.GONE : View.VISIBLE);
	}

	/**
	 * Shows or hides the hour and minute wheels. Hidden, they still keep their values.
	 */
	public void setHasSelectTime(boolean hasSelectTime) {
		int visibility = hasSelectTime ? View.VISIBLE : View.GONE;
		mWheelHour.setVisibility(visibility);
		mWheelMinute.setVisibility(visibility);
	}

	public void setChangedListener(OnWheelChangedListener listener) {
		mChangedListener = listener;
	}

	/**
	 * The wheels' date and time with seconds 0; a lunar date is packed into the Calendar fields.
	 */
	public long getTimeMillis() {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		// Wheel index i maps to year START_YEAR + i, month i (0-based) and day i + 1. In lunar
		// mode these are the lunar numbers, so the result is not the instant of that lunar date,
		// and the lenient Calendar rolls a day past the solar month's end into the next month.
		calendar.set(START_YEAR + mWheelYear.getCurrentItem(), mWheelMonth.getCurrentItem(),
				mWheelDay.getCurrentItem() + 1, mWheelHour.getCurrentItem(),
				mWheelMinute.getCurrentItem(), 0);
		return calendar.getTimeInMillis();
	}

	/**
	 * The wheels' values: a solar date, or in lunar mode a lunar date with no solar one.
	 */
	public WheelDate getDate() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(getTimeMillis());
		// Built from the packed instant so the hour, the minute and a second of 0 come through; in
		// lunar mode the solar part is then dropped.
		WheelDate date = new WheelDate(calendar);
		if (mIsChina) {
			Lunar lunar = new Lunar();
			// Read straight from the wheel indices rather than from the Calendar, which may have
			// rolled over.
			lunar.lunarYear = START_YEAR + mWheelYear.getCurrentItem();
			lunar.lunarMonth = mWheelMonth.getCurrentItem() + 1;
			lunar.lunarDay = mWheelDay.getCurrentItem() + 1;
			date.setChina(true);
			date.setLunar(lunar);
			date.setSolar(null);
		}
		return date;
	}

	private void setMonthAdapter() {
		if (mIsChina) {
			// The lunar wheel shows the first 12 month names and no label, since the names carry
			// their own.
			mWheelMonth.setAdapter(new TextAdapter(mLunarMonths, 12));
			mWheelMonth.setLabel(null);
		} else {
			mWheelMonth.setAdapter(new NumericAdapter(1, 12, null));
			mWheelMonth.setLabel(mMonthLabel);
		}
	}

	/**
	 * Gives the day wheel the days of the shown month, keeping the day where the month has it.
	 */
	private void updateDays() {
		int year = START_YEAR + mWheelYear.getCurrentItem();
		int month = mWheelMonth.getCurrentItem();
		int count;
		if (mIsChina) {
			// monthDays is given the 1-based lunar month.
			count = CalendarUtils.monthDays(year, month + 1);
			mWheelDay.setAdapter(new TextAdapter(mLunarDays, count));
			mWheelDay.setLabel(null);
		} else {
			Calendar calendar = Calendar.getInstance();
			calendar.clear();
			// Day 1 keeps the probe inside the month so getActualMaximum gives its length, e.g. 29
			// for year 2024, month 1.
			calendar.set(year, month, 1);
			count = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
			mWheelDay.setAdapter(new NumericAdapter(1, count, null));
			mWheelDay.setLabel(mDayLabel);
		}
		// Keeps the old index when it fits, else the last day: index 30, the 31st, becomes 27 when
		// the month has 28 days.
		mWheelDay.setCurrentItem(Math.min(mWheelDay.getCurrentItem(), count - 1));
	}

	/**
	 * The numbers from min to max, each written with format (or plainly for a null format).
	 */
	private static class NumericAdapter implements WheelAdapter {
		private int mMinValue;
		private int mMaxValue;
		private String mFormat;

		public NumericAdapter(int minValue, int maxValue, String format) {
			mMinValue = minValue;
			mMaxValue = maxValue;
			mFormat = format;
		}

		@Override
		public int getItemsCount() {
			// An inclusive range; 1901 to 2049 gives 149 items.
			return mMaxValue - mMinValue + 1;
		}

		@Override
		public String getItem(int index) {
			// Out-of-range indices give null rather than a number beyond the range.
			if (index < 0 || index >= getItemsCount()) {
				return null;
			}
			int value = mMinValue + index;
			// Locale.US keeps ASCII digits; "%02d" turns 5 into "05".
			return mFormat == null ? String.valueOf(value) : String.format(Locale.US, mFormat,
					value);
		}

		@Override
		public int getMaximumLength() {
			// Checks only the ends, which holds for these non-negative ascending ranges; at least
			// one item is expected, since getItem(0) is null otherwise.
			return Math.max(getItem(0).length(), getItem(getItemsCount() - 1).length());
		}
	}

	/**
	 * The first count texts of an array.
	 */
	private static class TextAdapter implements WheelAdapter {
		private String[] mItems;
		private int mCount;

		/**
		 * count must not exceed items.length, because getItem and getMaximumLength index the array
		 * up to count - 1.
		 */
		public TextAdapter(String[] items, int count) {
			mItems = items;
			mCount = count;
		}

		@Override
		public int getItemsCount() {
			return mCount;
		}

		@Override
		public String getItem(int index) {
			if (index < 0 || index >= mCount) {
				return null;
			}
			return mItems[index];
		}

		@Override
		public int getMaximumLength() {
			int length = 0;
			for (int i = 0; i < mCount; i++) {
				length = Math.max(length, mItems[i].length());
			}
			return length;
		}
	}

	/**
	 * A picked date: a solar one, or with isChina a lunar one, and the time of day.
	 */
	public static class WheelDate {
		/**
		 * Tells callers which of mSolar and mLunar holds the date; getDate sets mSolar to null in
		 * lunar mode.
		 */
		private boolean mChina = false;
		private Solar mSolar;
		private Lunar mLunar;
		private int mHourOfDay;
		private int mMinute;
		private int mSecond;

		/**
		 * The calendar's date becomes the solar date, with its time of day.
		 */
		public WheelDate(Calendar calendar) {
			mSolar = new Solar();
			mSolar.solarYear = calendar.get(Calendar.YEAR);
			// Calendar months are 0-based, Solar months 1-based.
			mSolar.solarMonth = calendar.get(Calendar.MONTH) + 1;
			mSolar.solarDay = calendar.get(Calendar.DAY_OF_MONTH);
			mHourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
			mMinute = calendar.get(Calendar.MINUTE);
			mSecond = calendar.get(Calendar.SECOND);
		}

		public boolean isChina() {
			return mChina;
		}

		public void setChina(boolean china) {
			mChina = china;
		}

		public Solar getSolar() {
			return mSolar;
		}

		public void setSolar(Solar solar) {
			mSolar = solar;
		}

		public Lunar getLunar() {
			return mLunar;
		}

		public void setLunar(Lunar lunar) {
			mLunar = lunar;
		}

		public int getHourOfDay() {
			return mHourOfDay;
		}

		public void setHourOfDay(int hourOfDay) {
			mHourOfDay = hourOfDay;
		}

		public int getMinute() {
			return mMinute;
		}

		public void setMinute(int minute) {
			mMinute = minute;
		}

		public int getSecond() {
			return mSecond;
		}
	}
}
