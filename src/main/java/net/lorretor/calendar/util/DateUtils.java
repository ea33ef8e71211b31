/*
 * Converts between Gregorian and lunar dates by counting days from BASE_DAY, the first day of
 * lunar 1899, and walking through the year and month lengths from CalendarUtils. Both directions
 * work in GMT day numbers, so the device time zone and daylight saving never shift a date.
 * getTimeInterval uses the same day numbers to phrase how far a moment lies from today.
 */
package net.lorretor.calendar.util;

import android.content.Context;

import java.util.Calendar;
import java.util.TimeZone;

import net.lorretor.calendar.R;

/**
 * 公历与农历互换，农历数据见 CalendarUtils 的农历年表（1899 - 2100 年）
 */
public class DateUtils {

	private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;

	/** 农历 1899 年正月初一为公历 1899 年 2 月 10 日 */
	private static final long BASE_DAY = CalendarUtils.getDayNumber(1899, 2, 10);

	/**
	 * 公历日期，月份 1 - 12
	 */
	public static class Solar {
		public int solarYear;
		public int solarMonth;
		public int solarDay;
	}

	/**
	 * 农历日期，月份 1 - 12
	 */
	public static class Lunar {
		/** 是否闰月，由 SolarToLunar 给出，LunarToSolar 据此换算闰月的日期 */
		public boolean isLeap;
		public int lunarYear;
		public int lunarMonth;
		public int lunarDay;
	}

	/**
	 * 农历转公历。日数超出当月天数时顺延到下个月
	 */
	public static Solar LunarToSolar(Lunar lunar) {
		int year = lunar.lunarYear;
		int leapMonth = CalendarUtils.leapMonth(year);
		long offset = 0;
		// Adds the length of every lunar year from FIRST_YEAR up to the target year, so the cost
		// grows with the distance from 1899.
		for (int i = CalendarUtils.FIRST_YEAR; i < year; i++) {
			offset += CalendarUtils.yearDays(i);
		}
		for (int i = 1; i < lunar.lunarMonth; i++) {
			offset += CalendarUtils.monthDays(year, i);
			// The leap month follows the regular month with the same number, so it counts once
			// month i has been passed.
			if (i == leapMonth) {
				offset += CalendarUtils.leapDays(year);
			}
		}
		// 闰月在同名的月份之后
		if (lunar.isLeap && lunar.lunarMonth == leapMonth) {
			offset += CalendarUtils.monthDays(year, leapMonth);
		}
		offset += lunar.lunarDay - 1;

		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		calendar.clear();
		// The offset is a whole number of days from a GMT midnight, and the fields are read in
		// GMT, so the result is the exact calendar day.
		calendar.setTimeInMillis((BASE_DAY + offset) * DAY_MILLIS);
		Solar solar = new Solar();
		solar.solarYear = calendar.get(Calendar.YEAR);
		solar.solarMonth = calendar.get(Calendar.MONTH) + 1;
		solar.solarDay = calendar.get(Calendar.DAY_OF_MONTH);
		return solar;
	}

	/**
	 * 公历转农历
	 */
	public static Lunar SolarToLunar(Solar solar) {
		// The solar date 1899-02-10 gives offset 0, which ends as year 1899, month 1, day 1.
		long offset = CalendarUtils.getDayNumber(solar.solarYear, solar.solarMonth, solar.solarDay) - BASE_DAY;
		int year = CalendarUtils.FIRST_YEAR;
		// The year stops at LAST_YEAR, so any remaining days stay inside that year.
		while (year < CalendarUtils.LAST_YEAR && offset >= CalendarUtils.yearDays(year)) {
			offset -= CalendarUtils.yearDays(year);
			year++;
		}
		int leapMonth = CalendarUtils.leapMonth(year);
		boolean isLeap = false;
		int month = 1;
		// Month 12 is never subtracted; whatever is left after month 11 and its leap month becomes
		// the day of month 12.
		while (month < 12) {
			int days = CalendarUtils.monthDays(year, month);
			if (offset < days) {
				break;
			}
			offset -= days;
			if (month == leapMonth) {
				days = CalendarUtils.leapDays(year);
				if (offset < days) {
					isLeap = true;
					break;
				}
				offset -= days;
			}
			month++;
		}
		Lunar lunar = new Lunar();
		lunar.isLeap = isLeap;
		lunar.lunarYear = year;
		lunar.lunarMonth = month;
		lunar.lunarDay = (int) offset + 1;
		return lunar;
	}

	/**
	 * 该时间与今天相隔的天数说明：今天、明天、后天、昨天、前天、N天后、N天前。millis 为 -1（没有时间）时返回空串
	 */
	public static String getTimeInterval(Context context, long millis) {
		// Any negative value, not only -1, gives the empty string.
		if (millis < 0) {
			return "";
		}
		Calendar today = Calendar.getInstance();
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(millis);
		// Both moments are reduced to local calendar dates before comparing, so 23:59 today and
		// 00:01 tomorrow differ by 1. A date three days ahead falls to the default branch with
		// interval 3.
		long todayNumber = CalendarUtils.getDayNumber(today.get(Calendar.YEAR),
				today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH));
		long dayNumber = CalendarUtils.getDayNumber(day.get(Calendar.YEAR),
				day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH));
		int interval = (int) (dayNumber - todayNumber);
		switch (interval) {
		case 0:
			return context.getString(R.string.today_label);
		case 1:
			return context.getString(R.string.tomorrow_label);
		case 2:
			return context.getString(R.string.after_tomorrow_label);
		case -1:
			return context.getString(R.string.yesterday_label);
		case -2:
			return context.getString(R.string.before_yesterday_label);
		default:
			if (interval > 0) {
				return context.getString(R.string.after_day_label, interval);
			}
			return context.getString(R.string.before_day_label, -interval);
		}
	}
}
