/*
 * Holds the lunar year table and the day-count helpers that DateUtils builds on: month, leap-month
 * and year lengths. As a per-process singleton it also turns a Gregorian date into display text:
 * the sexagenary year, the zodiac animal, the lunar month and day names, and one day's list of
 * festivals and solar terms. Festival dates come from FestivalUtils and are cached per pair of
 * Gregorian and lunar year. The static part computes solar-term moments from a truncated VSOP87
 * series and the dates of floating Western holidays. getInstance must run with a Context before
 * any instance method is used; the static methods need no instance.
 */
package net.lorretor.calendar.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import net.lorretor.calendar.R;
import net.lorretor.calendar.config.Configuration;

/**
 * 农历年表、干支生肖、节日节气
 */
public class CalendarUtils {

	/** 农历年表的首末年份 */
	static final int FIRST_YEAR = 1899;
	/**
	 * LUNAR_INFO holds one entry per year from FIRST_YEAR to LAST_YEAR, and every lookup indexes
	 * it by lunarYear - FIRST_YEAR, so a lunar year outside that range falls outside the array.
	 */
	static final int LAST_YEAR = 2100;

	/**
	 * 农历年表，每年一项：第 16 位为闰月大小（1 为 30 天），第 15 - 4 位依次为正月至腊月的大小（1 为 30 天），
	 * 第 3 - 0 位为闰月月份（0 为无闰月）。按定朔、无中气置闰推算，时刻取北京时间（1929 年前为北京地方平时）；
	 * 朔在子夜前后几分钟的 1906 年四月、2057 年九月初一取通行历表的日期
	 */
	private static final int[] LUNAR_INFO = {
			0x0ab50, 0x04bd8, 0x04ae0, 0x0a570, 0x054d5, 0x0d260, 0x0d950, 0x16554, 0x056a0, 0x09ad0, // 1899-1908
			0x055d2, 0x04ae0, 0x0a5b6, 0x0a4d0, 0x0d250, 0x1d255, 0x0b540, 0x0d6a0, 0x0ada2, 0x095b0, // 1909-1918
			0x14977, 0x04970, 0x0a4b0, 0x0b4b5, 0x06a50, 0x06d40, 0x1ab54, 0x02b60, 0x09570, 0x052f2, // 1919-1928
			0x04970, 0x06566, 0x0d4a0, 0x0ea50, 0x16a95, 0x05ad0, 0x02b60, 0x186e3, 0x092e0, 0x1c8d7, // 1929-1938
			0x0c950, 0x0d4a0, 0x1d8a6, 0x0b550, 0x056a0, 0x1a5b4, 0x025d0, 0x092d0, 0x0d2b2, 0x0a950, // 1939-1948
			0x0b557, 0x06ca0, 0x0b550, 0x15355, 0x04da0, 0x0a5b0, 0x14573, 0x052b0, 0x0a9a8, 0x0e950, // 1949-1958
			0x06aa0, 0x0aea6, 0x0ab50, 0x04b60, 0x0aae4, 0x0a570, 0x05260, 0x0f263, 0x0d950, 0x05b57, // 1959-1968
			0x056a0, 0x096d0, 0x04dd5, 0x04ad0, 0x0a4d0, 0x0d4d4, 0x0d250, 0x0d558, 0x0b540, 0x0b6a0, // 1969-1978
			0x195a6, 0x095b0, 0x049b0, 0x0a974, 0x0a4b0, 0x0b27a, 0x06a50, 0x06d40, 0x0af46, 0x0ab60, // 1979-1988
			0x09570, 0x04af5, 0x04970, 0x064b0, 0x074a3, 0x0ea50, 0x06b58, 0x05ac0, 0x0ab60, 0x096d5, // 1989-1998
			0x092e0, 0x0c960, 0x0d954, 0x0d4a0, 0x0da50, 0x07552, 0x056a0, 0x0abb7, 0x025d0, 0x092d0, // 1999-2008
			0x0cab5, 0x0a950, 0x0b4a0, 0x0baa4, 0x0ad50, 0x055d9, 0x04ba0, 0x0a5b0, 0x15176, 0x052b0, // 2009-2018
			0x0a930, 0x07954, 0x06aa0, 0x0ad50, 0x05b52, 0x04b60, 0x0a6e6, 0x0a4e0, 0x0d260, 0x0ea65, // 2019-2028
			0x0d530, 0x05aa0, 0x076a3, 0x096d0, 0x04afb, 0x04ad0, 0x0a4d0, 0x1d0b6, 0x0d250, 0x0d520, // 2029-2038
			0x0dd45, 0x0b5a0, 0x056d0, 0x055b2, 0x049b0, 0x0a577, 0x0a4b0, 0x0aa50, 0x1b255, 0x06d20, // 2039-2048
			0x0ada0, 0x14b63, 0x09370, 0x049f8, 0x04970, 0x064b0, 0x168a6, 0x0ea50, 0x06b20, 0x1a6c4, // 2049-2058
			0x0aae0, 0x092e0, 0x0d2e3, 0x0c960, 0x0d557, 0x0d4a0, 0x0da50, 0x05d55, 0x056a0, 0x0a6d0, // 2059-2068
			0x055d4, 0x052d0, 0x0a9b8, 0x0a950, 0x0b4a0, 0x0b6a6, 0x0ad50, 0x055a0, 0x0aba4, 0x0a5b0, // 2069-2078
			0x052b0, 0x0b273, 0x06930, 0x07337, 0x06aa0, 0x0ad50, 0x14b55, 0x04b60, 0x0a570, 0x054e4, // 2079-2088
			0x0d160, 0x0e968, 0x0d520, 0x0daa0, 0x16aa6, 0x056d0, 0x04ae0, 0x0a9d4, 0x0a2d0, 0x0d150, // 2089-2098
			0x0f252, 0x0d520, // 2099-2100
	};

	/** 地球日心黄经的 VSOP87 主要项：振幅（1e-8 弧度）、相位、频率 */
	private static final double[][] EARTH_L0 = {
			{ 175347046, 0, 0 }, { 3341656, 4.6692568, 6283.07585 }, { 34894, 4.6261, 12566.1517 },
			{ 3497, 2.7441, 5753.3849 }, { 3418, 2.8289, 3.5231 }, { 3136, 3.6277, 77713.7715 },
			{ 2676, 4.4181, 7860.4194 }, { 2343, 6.1352, 3930.2097 }, { 1324, 0.7425, 11506.7698 },
			{ 1273, 2.0371, 529.691 }, { 1199, 1.1096, 1577.3435 }, { 990, 5.233, 5884.927 },
			{ 902, 2.045, 26.298 }, { 857, 3.508, 398.149 }, { 780, 1.179, 5223.694 },
			{ 753, 2.533, 5507.553 }, { 505, 4.583, 18849.228 }, { 492, 4.205, 775.523 },
			{ 357, 2.92, 0.067 }, { 317, 5.849, 11790.629 } };
	/**
	 * The L1, L2 and L3 series are multiplied by tau, tau squared and tau cubed in
	 * getSunLongitude; L0 is used as is.
	 */
	private static final double[][] EARTH_L1 = {
			{ 628331966747.0, 0, 0 }, { 206059, 2.678235, 6283.07585 }, { 4303, 2.6351, 12566.1517 },
			{ 425, 1.59, 3.523 }, { 119, 5.796, 26.298 }, { 109, 2.966, 1577.344 },
			{ 93, 2.59, 18849.23 }, { 72, 1.14, 529.69 } };
	private static final double[][] EARTH_L2 = {
			{ 52919, 0, 0 }, { 8720, 1.0721, 6283.0758 }, { 309, 0.867, 12566.152 } };
	private static final double[][] EARTH_L3 = {
			{ 289, 5.844, 6283.076 } };

	/**
	 * One day in milliseconds, used to turn GMT midnights into whole day numbers.
	 */
	private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;

	/**
	 * Created on the first getInstance call; later calls return it and ignore their context.
	 */
	private static CalendarUtils mInstance;

	private Context mContext;
	private Resources mResources;
	private String[] mTianGan;
	private String[] mDiZhi;
	private String[] mAnimals;
	private String[] mMonths;
	private String[] mDays;
	private String mLeap;
	/**
	 * The order of this list fixes the index of each festival in the arrays cached in
	 * mFestivalSolars.
	 */
	private ArrayList<FestivalUtils.FestivalData> mFestivals;
	/** 各节日在某公历年、农历年（键为 公历年 * 10000 + 农历年）的公历日期，与 mFestivals 一一对应 */
	private SparseArray<DateUtils.Solar[]> mFestivalSolars = new SparseArray<DateUtils.Solar[]>();

	public static CalendarUtils getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new CalendarUtils(context);
		}
		return mInstance;
	}

	/**
	 * The name arrays are read once here, so every later lookup is a plain array index.
	 */
	private CalendarUtils(Context context) {
		mContext = context;
		mResources = context.getResources();
		mTianGan = mResources.getStringArray(R.array.TianGan_Array);
		mDiZhi = mResources.getStringArray(R.array.DiZhi_Array);
		mAnimals = mResources.getStringArray(R.array.Animals_Array);
		mMonths = mResources.getStringArray(R.array.Month_Array);
		mDays = mResources.getStringArray(R.array.China_Big_Month);
		mLeap = mResources.getString(R.string.prefix_day_leap);
		mFestivals = FestivalUtils.getAllFestivals(context);
	}

	/**
	 * 公历日期（月份 1 - 12）的农历说明，依次为：干支年、生肖、农历月、农历日，供 chinese_today_format 使用
	 */
	public Object[] getChinaDate(int year, int month, int day) {
		DateUtils.Lunar lunar = getLunar(year, month, day);
		// The cycle is counted from lunar year 4. For lunar 1984, index 1980 gives 1980 % 10 = 0
		// and 1980 % 12 = 0, which selects the first stem, the first branch and the first animal
		// of the resource arrays.
		int index = lunar.lunarYear - 4;
		String ganZhi = mTianGan[index % 10] + mDiZhi[index % 12];
		// lunarDay runs from 1 to 30, so mDays is indexed from 0.
		return new Object[] { ganZhi, mAnimals[index % 12], getMonthName(lunar), mDays[lunar.lunarDay - 1] };
	}

	/**
	 * 公历日期（月份 1 - 12）的节日、节气和农历日
	 */
	public CalendarData getCalendarData(int year, int month, int day) {
		return new CalendarData(year, month, day);
	}

	/**
	 * 一天的数据：先是节日（按设置的节日地区），再是节气等不分地区的条目，最后是农历日（初一为月名）
	 */
	public class CalendarData {
		private ArrayList<FestivalUtils.DayData> mAllDayData = new ArrayList<FestivalUtils.DayData>();

		private CalendarData(int year, int month, int day) {
			DateUtils.Lunar lunar = getLunar(year, month, day);
			String country = Configuration.getInstance(mContext).getFeastsCountryValue();
			ArrayList<FestivalUtils.DayData> terms = new ArrayList<FestivalUtils.DayData>();
			// Entry i of this cached array is the date of mFestivals.get(i) for this pair of
			// years; it may be null.
			DateUtils.Solar[] solars = getFestivalSolars(year, lunar.lunarYear);
			for (int i = 0; i < mFestivals.size(); i++) {
				FestivalUtils.FestivalData data = mFestivals.get(i);
				DateUtils.Solar solar = solars[i];
				// A festival's date can fall anywhere in the year, so only an exact match on year,
				// month and day counts.
				if (solar == null || solar.solarYear != year || solar.solarMonth != month
						|| solar.solarDay != day) {
					continue;
				}
				// Entries that are not festivals, such as the solar terms, ignore the region
				// setting and are held back so that they follow the festivals in the list.
				if (!data.isFestivals()) {
					terms.add(data);
				} else if (FestivalUtils.DayData.ALL_TYPE.equals(country) || data.mType.equals(country)) {
					mAllDayData.add(data);
				}
			}
			mAllDayData.addAll(terms);
			FestivalUtils.DayData lunarDay = new FestivalUtils.DayData(mResources);
			// On the first day of a lunar month the cell shows the month name, with the leap
			// prefix if the month is leap, instead of the day name.
			lunarDay.mName = lunar.lunarDay == 1 ? getMonthName(lunar) : mDays[lunar.lunarDay - 1];
			mAllDayData.add(lunarDay);
		}

		public ArrayList<FestivalUtils.DayData> getAllDayData() {
			return mAllDayData;
		}
	}

	/**
	 * 节日和节气的日期只随年份变化，一个月的各个格子共用同一份，每对年份只算一次
	 */
	private DateUtils.Solar[] getFestivalSolars(int year, int lunarYear) {
		// A January 2024 date falls in lunar 2023 and gets key 20242023, while a date after the
		// lunar new year gets 20242024, so one month grid can use two entries.
		int key = year * 10000 + lunarYear;
		DateUtils.Solar[] solars = mFestivalSolars.get(key);
		if (solars == null) {
			solars = new DateUtils.Solar[mFestivals.size()];
			for (int i = 0; i < solars.length; i++) {
				solars[i] = mFestivals.get(i).getSolar(year, lunarYear);
			}
			mFestivalSolars.put(key, solars);
		}
		return solars;
	}

	private DateUtils.Lunar getLunar(int year, int month, int day) {
		DateUtils.Solar solar = new DateUtils.Solar();
		solar.solarYear = year;
		solar.solarMonth = month;
		solar.solarDay = day;
		return DateUtils.SolarToLunar(solar);
	}

	private String getMonthName(DateUtils.Lunar lunar) {
		String name = mMonths[lunar.lunarMonth - 1];
		return lunar.isLeap ? mLeap + name : name;
	}

	/**
	 * 农历某年某月（非闰月）的天数
	 */
	public static int monthDays(int lunarYear, int lunarMonth) {
		// The shift maps month 1 to bit 0x8000 and month 12 to bit 0x10. Month 0 would read the
		// leap-size bit 0x10000, so lunarMonth must be 1 to 12.
		return (LUNAR_INFO[lunarYear - FIRST_YEAR] & (0x10000 >> lunarMonth)) != 0 ? 30 : 29;
	}

	/**
	 * 农历某年闰哪个月，0 为无闰月
	 */
	static int leapMonth(int lunarYear) {
		// The low four bits hold the leap month number.
		return LUNAR_INFO[lunarYear - FIRST_YEAR] & 0xf;
	}

	/**
	 * 农历某年闰月的天数，无闰月为 0
	 */
	static int leapDays(int lunarYear) {
		if (leapMonth(lunarYear) == 0) {
			return 0;
		}
		return (LUNAR_INFO[lunarYear - FIRST_YEAR] & 0x10000) != 0 ? 30 : 29;
	}

	/**
	 * 农历某年的天数
	 */
	static int yearDays(int lunarYear) {
		// Twelve regular months plus the leap month, which leapDays gives as 0 when the year has
		// none.
		int days = leapDays(lunarYear);
		for (int month = 1; month <= 12; month++) {
			days += monthDays(lunarYear, month);
		}
		return days;
	}

	/**
	 * 母亲节：某年该月（5 月）的第二个星期日
	 */
	public static int getMotherDay(int year, int month) {
		// The month is a parameter, so the result is the second Sunday of whatever month is
		// passed.
		return getWeekDay(year, month, Calendar.SUNDAY, 2);
	}

	/**
	 * 父亲节：某年该月（6 月）的第三个星期日
	 */
	public static int getFatherDay(int year, int month) {
		// The result is the third Sunday of the month that is passed.
		return getWeekDay(year, month, Calendar.SUNDAY, 3);
	}

	/**
	 * 复活节（格里历算法），返回 {月, 日}，月份 1 - 12
	 */
	public static int[] getEasterDay(int year) {
		// Worked for 2024: a = 10, b = 20, c = 24, h = 4 and l = 5, then m = 0, so (4 + 5 + 114) /
		// 31 = 3 and 123 % 31 + 1 = 31, giving March 31.
		int a = year % 19;
		int b = year / 100;
		int c = year % 100;
		int d = b / 4;
		int e = b % 4;
		int f = (b + 8) / 25;
		int g = (b - f + 1) / 3;
		int h = (19 * a + b - d - g + 15) % 30;
		int i = c / 4;
		int k = c % 4;
		int l = (32 + 2 * e + 2 * i - h - k) % 7;
		int m = (a + 11 * h + 22 * l) / 451;
		int month = (h + l - 7 * m + 114) / 31;
		int day = (h + l - 7 * m + 114) % 31 + 1;
		return new int[] { month, day };
	}

	/**
	 * 感恩节：11 月的第四个星期四，返回 {11, 日}
	 */
	public static int[] getThanksGivingDay(int year) {
		return new int[] { 11, getWeekDay(year, 11, Calendar.THURSDAY, 4) };
	}

	/**
	 * 某年某月（1 - 12）第 n 个星期几的日期
	 */
	private static int getWeekDay(int year, int month, int dayOfWeek, int n) {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(year, month - 1, 1);
		// May 2024 opens on a Wednesday (4). For Sunday (1), first = 1 + (1 - 4 + 7) % 7 = 5, so
		// the second Sunday is 5 + 7 = 12.
		int first = 1 + (dayOfWeek - calendar.get(Calendar.DAY_OF_WEEK) + 7) % 7;
		return first + (n - 1) * 7;
	}

	/**
	 * 某年第 index 个节气的北京时间（0 小寒，1 大寒 ... 23 冬至），即太阳视黄经到达 285° + 15° * index 的时刻
	 */
	public static Calendar getTermCalendar(int year, int index) {
		// Index 0 gives 285 degrees, index 5 gives 360 % 360 = 0, and index 23 gives 270.
		double longitude = (285 + 15 * index) % 360;
		// 从 1 月 6 日（小寒前后）起按每个节气约 15.2 天估算，再逐步逼近
		double jd = getDayNumber(year, 1, 6) + 2440587.5 + index * 365.2422 / 24;
		for (int i = 0; i < 10; i++) {
			double diff = longitude - getSunLongitude(jd);
			// Wraps the difference into [-180, 180), so the step follows the short way round. With
			// a target of 0 and the sun at 359.9, the raw difference is -359.9 and becomes +0.1.
			// This wrapping also absorbs getSunLongitude not reducing its result modulo 360.
			diff -= 360 * Math.floor((diff + 180) / 360);
			// Converts degrees to days at the mean rate of one tropical year per 360 degrees, so
			// the loop moves toward the moment the longitudes match.
			jd += diff * 365.2422 / 360;
			if (Math.abs(diff) < 1e-7) {
				break;
			}
		}
		// 力学时转世界时，再转北京时间（1929 年前用北京地方平时，东经 116°25'）
		long millis = Math.round((jd - 2440587.5) * DAY_MILLIS - getDeltaT(year) * 1000);
		// The pre-1929 offset is 116°25' at 4 minutes per degree, which is 465 minutes 40 seconds,
		// or 7h45m40s.
		millis += year < 1929 ? (7 * 3600 + 45 * 60 + 40) * 1000L : 8 * 3600 * 1000L;
		// The fields are read in GMT after the offset has been added, and then copied into a
		// default-zone Calendar. The returned object therefore shows Beijing wall-clock fields on
		// any device, although its instant differs from the true moment.
		Calendar beijing = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		beijing.setTimeInMillis(millis);
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(beijing.get(Calendar.YEAR), beijing.get(Calendar.MONTH),
				beijing.get(Calendar.DAY_OF_MONTH), beijing.get(Calendar.HOUR_OF_DAY),
				beijing.get(Calendar.MINUTE), beijing.get(Calendar.SECOND));
		return calendar;
	}

	/**
	 * 儒略日（力学时）时太阳的视黄经（度）：VSOP87 主要项，加 FK5 修正、章动和光行差
	 */
	private static double getSunLongitude(double jd) {
		// tau counts Julian millennia from J2000.0, the time unit these series are built on.
		double tau = (jd - 2451545.0) / 365250.0;
		double l = (sum(EARTH_L0, tau) + sum(EARTH_L1, tau) * tau + sum(EARTH_L2, tau) * tau * tau
				+ sum(EARTH_L3, tau) * tau * tau * tau) / 1e8;
		// The series gives the Earth's heliocentric longitude in radians; adding 180 degrees gives
		// the Sun's geocentric longitude, and the small arcsecond term is the FK5 frame
		// correction.
		double longitude = Math.toDegrees(l) + 180 - 0.09033 / 3600;
		// t counts Julian centuries, the unit used by the nutation arguments below.
		double t = tau * 10;
		double omega = Math.toRadians(125.04452 - 1934.136261 * t);
		double sunL = Math.toRadians(280.4665 + 36000.7698 * t);
		double moonL = Math.toRadians(218.3165 + 481267.8813 * t);
		// The nutation in longitude, in arcseconds, from the Moon's node (omega) and the mean
		// longitudes of the Sun and Moon.
		longitude += (-17.20 * Math.sin(omega) - 1.32 * Math.sin(2 * sunL)
				- 0.23 * Math.sin(2 * moonL) + 0.21 * Math.sin(2 * omega)) / 3600;
		// An approximate Earth-Sun distance in AU, used only to scale the aberration.
		double r = 1.00013989 + 0.01670700 * Math.cos(3.0984635 + 6283.07585 * tau);
		// Aberration shifts the apparent Sun back by about 20.49 arcseconds divided by the
		// distance.
		return longitude - 20.4898 / r / 3600;
	}

	private static double sum(double[][] terms, double tau) {
		double value = 0;
		for (double[] term : terms) {
			// Each row is an amplitude A, a phase B and a frequency C, and adds A cos(B + C tau).
			value += term[0] * Math.cos(term[1] + term[2] * tau);
		}
		return value;
	}

	/**
	 * 力学时与世界时之差（秒），Espenak - Meeus 多项式
	 */
	private static double getDeltaT(int year) {
		// Each branch is a polynomial in years from its own base year. For 2024, t = 24 gives
		// 62.92 + 7.73 + 3.22, about 73.87 seconds.
		double t;
		if (year < 1900) {
			t = year - 1860;
			return 7.62 + 0.5737 * t - 0.251754 * t * t + 0.01680668 * t * t * t
					- 0.0004473624 * t * t * t * t + t * t * t * t * t / 233174;
		} else if (year < 1920) {
			t = year - 1900;
			return -2.79 + 1.494119 * t - 0.0598939 * t * t + 0.0061966 * t * t * t - 0.000197 * t * t * t * t;
		} else if (year < 1941) {
			t = year - 1920;
			return 21.20 + 0.84493 * t - 0.076100 * t * t + 0.0020936 * t * t * t;
		} else if (year < 1961) {
			t = year - 1950;
			return 29.07 + 0.407 * t - t * t / 233 + t * t * t / 2547;
		} else if (year < 1986) {
			t = year - 1975;
			return 45.45 + 1.067 * t - t * t / 260 - t * t * t / 718;
		} else if (year < 2005) {
			t = year - 2000;
			return 63.86 + 0.3345 * t - 0.060374 * t * t + 0.0017275 * t * t * t
					+ 0.000651814 * t * t * t * t + 0.00002373599 * t * t * t * t * t;
		} else if (year < 2050) {
			t = year - 2000;
			return 62.92 + 0.32217 * t + 0.005589 * t * t;
		}
		t = (year - 1820) / 100.0;
		return -20 + 32 * t * t - 0.5628 * (2150 - year);
	}

	/**
	 * 公历日期自 1970-01-01 起的天数
	 */
	static long getDayNumber(int year, int month, int day) {
		// Midnight GMT is an exact multiple of DAY_MILLIS, so the division is exact for dates
		// before 1970 too; 1970-01-02 gives 1 and 1969-12-31 gives -1.
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		calendar.clear();
		calendar.set(year, month - 1, day);
		return calendar.getTimeInMillis() / DAY_MILLIS;
	}
}
