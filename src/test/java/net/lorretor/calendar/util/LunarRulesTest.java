/*
 * Checks DateUtils and CalendarUtils against known calendar facts: lunar conversion in both
 * directions with leap months, relative day names, ganzhi dates, solar terms, movable festivals,
 * and which name a day cell shows first. The conversion test also walks every day from 1900 to
 * 2100, which guards the whole range of the tables. Configuration is a shared singleton, so the
 * cell test sets the region back to ALL_TYPE before it ends.
 */
package net.lorretor.calendar.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import net.lorretor.calendar.AppRunner;
import net.lorretor.calendar.R;
import net.lorretor.calendar.config.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Rules of the lunar calendar, solar terms and festivals that the calendar pages, the birthday
 * editor and the reminders rest on.
 */
@RunWith(AppRunner.class)
@Config(application = Application.class)
public class LunarRulesTest {

	/**
	 * Builds a Solar date whose month is 1-based.
	 */
	private static DateUtils.Solar solar(int y, int m, int d) {
		DateUtils.Solar s = new DateUtils.Solar();
		s.solarYear = y;
		s.solarMonth = m;
		s.solarDay = d;
		return s;
	}

	private static DateUtils.Lunar lunar(int y, int m, int d, boolean leap) {
		DateUtils.Lunar l = new DateUtils.Lunar();
		l.lunarYear = y;
		l.lunarMonth = m;
		l.lunarDay = d;
		l.isLeap = leap;
		return l;
	}

	/**
	 * Writes a lunar date as year-month-day, with r before the month of a leap month, for example
	 * 2023-r2-1.
	 */
	private static String text(DateUtils.Lunar l) {
		return l.lunarYear + "-" + (l.isLeap ? "r" : "") + l.lunarMonth + "-" + l.lunarDay;
	}

	private static String text(DateUtils.Solar s) {
		return s.solarYear + "-" + s.solarMonth + "-" + s.solarDay;
	}

	@Test
	public void solarAndLunarConvertBothWaysWithLeapMonths() {
		assertEquals("2024-1-1", text(DateUtils.SolarToLunar(solar(2024, 2, 10))));
		assertEquals("2024-12-29", text(DateUtils.SolarToLunar(solar(2025, 1, 28))));
		// The edges of the table: the first day of lunar 1900, and a day of lunar 1899 one month
		// earlier.
		assertEquals("1900-1-1", text(DateUtils.SolarToLunar(solar(1900, 1, 31))));
		assertEquals("1899-12-1", text(DateUtils.SolarToLunar(solar(1900, 1, 1))));
		// 2023 has 闰二月 after 二月; 2033 has 闰十一月
		assertEquals("2023-2-1", text(DateUtils.SolarToLunar(solar(2023, 2, 20))));
		assertEquals("2023-r2-1", text(DateUtils.SolarToLunar(solar(2023, 3, 22))));
		assertEquals("2023-3-1", text(DateUtils.SolarToLunar(solar(2023, 4, 20))));
		assertEquals("2033-r11-1", text(DateUtils.SolarToLunar(solar(2033, 12, 22))));
		assertEquals("2023-3-22", text(DateUtils.LunarToSolar(lunar(2023, 2, 1, true))));
		assertEquals("2023-2-20", text(DateUtils.LunarToSolar(lunar(2023, 2, 1, false))));
		assertEquals("2100-12-29", text(DateUtils.SolarToLunar(solar(2101, 1, 28))));
		// monthDays takes a lunar year and month: the twelfth month of 2024 has 29 days, and that
		// of 2023 has 30.
		assertEquals(29, CalendarUtils.monthDays(2024, 12));
		assertEquals(30, CalendarUtils.monthDays(2023, 12));

		// every day from 1900 to 2100 goes round unchanged, one lunar day per solar day
		Calendar day = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		day.clear();
		day.set(1900, Calendar.JANUARY, 1);
		DateUtils.Lunar last = null;
		while (day.get(Calendar.YEAR) <= 2100) {
			DateUtils.Solar s = solar(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH));
			DateUtils.Lunar l = DateUtils.SolarToLunar(s);
			assertEquals(text(s), text(DateUtils.LunarToSolar(l)));
			// Within a lunar month each day is the day before plus one; a day 1 starts a new month
			// and is not compared.
			if (last != null && l.lunarDay != 1) {
				assertEquals(text(s), last.lunarDay + 1, l.lunarDay);
			}
			// Together with the step check above, this fails any month longer than 30 days.
			assertTrue(text(s), l.lunarDay <= 30);
			last = l;
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
	}

	@Test
	public void timeIntervalNamesTheDayRelativeToToday() {
		Context context = RuntimeEnvironment.getApplication();
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		String[] expected = { "5天前", "前天", "昨天", "今天", "明天", "后天", "3天后" };
		int[] offsets = { -5, -2, -1, 0, 1, 2, 3 };
		for (int i = 0; i < offsets.length; i++) {
			Calendar c = (Calendar) calendar.clone();
			c.add(Calendar.DAY_OF_MONTH, offsets[i]);
			assertEquals(expected[i], DateUtils.getTimeInterval(context, c.getTimeInMillis()));
		}
		// A negative time gives an empty name.
		assertEquals("", DateUtils.getTimeInterval(context, -1));
	}

	@Test
	public void chinaDateGivesGanzhiAnimalMonthAndDay() {
		Context context = RuntimeEnvironment.getApplication();
		CalendarUtils utils = CalendarUtils.getInstance(context);
		// The format is filled with the ganzhi year, the animal and the lunar month and day; a
		// leap month gets 闰 before its name.
		assertEquals("甲辰龙年 正月初一",
				context.getString(R.string.chinese_today_format, utils.getChinaDate(2024, 2, 10)));
		assertEquals("癸卯兔年 闰二月十五",
				context.getString(R.string.chinese_today_format, utils.getChinaDate(2023, 4, 5)));
		assertEquals("甲辰龙年 腊月廿九",
				context.getString(R.string.chinese_today_format, utils.getChinaDate(2025, 1, 28)));
	}

	@Test
	public void solarTermsAndComputedFestivalsFallRight() {
		// The cases show the term index running from 0 in January to 23 in December.
		assertTerm("2024-4-4", 2024, 6);
		assertTerm("2024-2-4", 2024, 2);
		assertTerm("2025-1-5", 2025, 0);
		assertTerm("2023-12-22", 2023, 23);
		assertTerm("2024-6-21", 2024, 11);
		// Mother's Day and Father's Day take a year and month and return a day of that month.
		// Easter and Thanksgiving return a pair of a 1-based month and a day.
		assertEquals(12, CalendarUtils.getMotherDay(2024, 5));
		assertEquals(16, CalendarUtils.getFatherDay(2024, 6));
		assertArrayEquals(new int[] { 3, 31 }, CalendarUtils.getEasterDay(2024));
		assertArrayEquals(new int[] { 4, 20 }, CalendarUtils.getEasterDay(2025));
		assertArrayEquals(new int[] { 11, 28 }, CalendarUtils.getThanksGivingDay(2024));
	}

	private static void assertTerm(String expected, int year, int index) {
		Calendar c = CalendarUtils.getTermCalendar(year, index);
		assertEquals(expected, c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH));
	}

	@Test
	public void cellDataPutsFestivalThenTermThenLunarDayAndFollowsTheRegion() {
		Context context = RuntimeEnvironment.getApplication();
		CalendarUtils utils = CalendarUtils.getInstance(context);
		Configuration configuration = Configuration.getInstance(context);
		// ALL_TYPE lets both Chinese and Western festivals come first in a cell.
		configuration.setFeastsCountryValue(FestivalUtils.DayData.ALL_TYPE);
		assertCell(utils, "春节", true, 2025, 1, 29);
		assertCell(utils, "除夕", true, 2025, 1, 28);
		assertCell(utils, "中秋节", true, 2024, 9, 17);
		assertCell(utils, "清明", true, 2024, 4, 4);
		assertCell(utils, "母亲节", true, 2024, 5, 12);
		assertCell(utils, "复活节", true, 2024, 3, 31);
		assertCell(utils, "感恩节", true, 2024, 11, 28);
		// A solar term can come first without being a festival.
		assertCell(utils, "冬至", false, 2024, 12, 21);
		assertCell(utils, "初七", false, 2024, 2, 16);
		// On the first day of a lunar month the cell shows the month's name, with 闰 for a leap
		// month.
		assertCell(utils, "闰二月", false, 2023, 3, 22);
		assertCell(utils, "二月", false, 2024, 3, 10);
		ArrayList<FestivalUtils.DayData> winter = utils.getCalendarData(2024, 12, 21).getAllDayData();
		// The lunar day is still in the full list, after the term, as its last entry.
		assertEquals("廿一", winter.get(winter.size() - 1).mName);

		// With the Western region the Chinese national day gives way to the lunar day, while solar
		// terms still show.
		configuration.setFeastsCountryValue(FestivalUtils.DayData.THE_WEST_TYPE);
		assertCell(utils, "圣诞节", true, 2024, 12, 25);
		assertCell(utils, "廿九", false, 2024, 10, 1);
		assertCell(utils, "冬至", false, 2024, 12, 21);
		configuration.setFeastsCountryValue(FestivalUtils.DayData.CHINA_TYPE);
		assertCell(utils, "国庆节", true, 2024, 10, 1);
		assertCell(utils, "廿五", false, 2024, 12, 25);
		// Sets the shared region back for the tests that run afterwards.
		configuration.setFeastsCountryValue(FestivalUtils.DayData.ALL_TYPE);
	}

	private static void assertCell(CalendarUtils utils, String name, boolean festival, int y, int m, int d) {
		// Only the first DayData decides the cell's label, and the message names the date that
		// failed.
		FestivalUtils.DayData first = utils.getCalendarData(y, m, d).getAllDayData().get(0);
		assertEquals(y + "-" + m + "-" + d, name, first.mName);
		assertEquals(y + "-" + m + "-" + d, festival, first.isFestivals());
	}
}
