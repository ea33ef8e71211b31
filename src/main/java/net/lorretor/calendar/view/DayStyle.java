/*
 * Holds one shared set of localized weekday names, looked up by Calendar's day-of-week constants.
 */
package net.lorretor.calendar.view;

import android.content.Context;

import java.util.Calendar;

import net.lorretor.calendar.R;

/**
 * 星期名称
 */
public class DayStyle {

	private static DayStyle mInstance;

	/** 按 Calendar.DAY_OF_WEEK 排列的星期名称，下标 0 不用 */
	private String[] mWeekDayNames;

	private DayStyle(Context context) {
		// Sized SATURDAY + 1 so the 1-based constants index the array directly; index 0 stays
		// null.
		mWeekDayNames = new String[Calendar.SATURDAY + 1];
		mWeekDayNames[Calendar.SUNDAY] = context.getString(R.string.sunday);
		mWeekDayNames[Calendar.MONDAY] = context.getString(R.string.monday);
		mWeekDayNames[Calendar.TUESDAY] = context.getString(R.string.tuesday);
		mWeekDayNames[Calendar.WEDNESDAY] = context.getString(R.string.wednesday);
		mWeekDayNames[Calendar.THURSDAY] = context.getString(R.string.thursday);
		mWeekDayNames[Calendar.FRIDAY] = context.getString(R.string.friday);
		mWeekDayNames[Calendar.SATURDAY] = context.getString(R.string.saturday);
	}

	/**
	 * The first caller's context fills the names; later contexts are ignored, so the names stay as
	 * they were resolved at first use.
	 */
	public static DayStyle getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new DayStyle(context);
		}
		return mInstance;
	}

	/**
	 * @param dayOfWeek Calendar.SUNDAY 到 Calendar.SATURDAY
	 */
	public String getWeekDayName(int dayOfWeek) {
		return mWeekDayNames[dayOfWeek];
	}
}
