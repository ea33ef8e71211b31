package net.lorretor.calendar.constant;

import android.util.SparseArray;

/**
 * Per-year tables of days, keyed by four-digit year. Each table has 13 rows: row 0 is an empty
 * placeholder, so the row index equals the calendar month (1 to 12). For example,
 * Holiday_China.get(2015)[2] is {18..24}, which is 18 to 24 February 2015.
 */
public class HolidayConstant {

	// ！！！！！计算节假日的数据来源需要每年更新！！！！！！
	public static SparseArray<Integer[][]> Holiday_China = null;

	// ！！！！！计算工作日（串休）的数据来源需要每年更新！！！！！！
	public static SparseArray<Integer[][]> Work_China = null;

	/**
	 * Days are listed in ascending order within each month. A break that crosses months is split
	 * between rows, as 2014 shows: January holds 31 and February holds 1 to 6. Months with no
	 * entries are empty arrays rather than null, so a month row can be iterated without a null
	 * check.
	 */
	private static Integer[][] Holiday_China_2013 = new Integer[][] {
			new Integer[] {},// 占位
			new Integer[] { 1, 2, 3 },// 一月
			new Integer[] { 9, 10, 11, 12, 13, 14, 15 },// 二月
			new Integer[] {},// 三月
			new Integer[] { 4, 5, 6, 29, 30 },// 四月
			new Integer[] { 1 },// 五月
			new Integer[] { 10, 11, 12 },// 六月
			new Integer[] {},// 七月
			new Integer[] {},// 八月
			new Integer[] { 19, 20, 21, 28 },// 九月
			new Integer[] { 1, 2, 3, 4, 5, 6, 7 },// 十月
			new Integer[] {},// 十一月
			new Integer[] {} };// 十二月

	private static Integer[][] Holiday_China_2014 = new Integer[][] {
			new Integer[] {},// 占位
			new Integer[] { 1, 31 },// 一月
			new Integer[] { 1, 2, 3, 4, 5, 6 },// 二月
			new Integer[] {},// 三月
			new Integer[] { 5, 6, 7 },// 四月
			new Integer[] { 1, 2, 3, 31 },// 五月
			new Integer[] { 1, 2 },// 六月
			new Integer[] {},// 七月
			new Integer[] {},// 八月
			new Integer[] { 6, 7, 8 },// 九月
			new Integer[] { 1, 2, 3, 4, 5, 6, 7 },// 十月
			new Integer[] {},// 十一月
			new Integer[] {} };// 十二月

	private static Integer[][] Holiday_China_2015 = new Integer[][] {
			new Integer[] {},// 占位
			new Integer[] { 1, 2, 3 },// 一月
			new Integer[] { 18, 19, 20, 21, 22, 23, 24 },// 二月
			new Integer[] {},// 三月
			new Integer[] { 4, 5, 6 },// 四月
			new Integer[] { 1, 2, 3 },// 五月
			new Integer[] { 20, 21, 22 },// 六月
			new Integer[] {},// 七月
			new Integer[] {},// 八月
			new Integer[] { 3, 4, 5, 26, 27 },// 九月
			new Integer[] { 1, 2, 3, 4, 5, 6, 7 },// 十月
			new Integer[] {},// 十一月
			new Integer[] {} };// 十二月

	private static Integer[][] Holiday_China_2016 = new Integer[][] {
			new Integer[] {},// 占位
			new Integer[] { 1, 2, 3 },// 一月
			new Integer[] { 7, 8, 9, 10, 11, 12, 13 },// 二月
			new Integer[] {},// 三月
			new Integer[] { 2, 3, 4, 30 },// 四月
			new Integer[] { 1, 2 },// 五月
			new Integer[] { 9, 10, 11 },// 六月
			new Integer[] {},// 七月
			new Integer[] {},// 八月
			new Integer[] { 15, 16, 17 },// 九月
			new Integer[] { 1, 2, 3, 4, 5, 6, 7 },// 十月
			new Integer[] {},// 十一月
			new Integer[] { 31 } };// 十二月

	private static Integer[][] Holiday_China_2017 = new Integer[][] {
			new Integer[] {},// 占位
			new Integer[] { 1, 2, 27, 28, 29, 30, 31 },// 一月
			new Integer[] { 1, 2 },// 二月
			new Integer[] {},// 三月
			new Integer[] { 2, 3, 4, 29, 30 },// 四月
			new Integer[] { 1, 28, 29, 30 },// 五月
			new Integer[] {},// 六月
			new Integer[] {},// 七月
			new Integer[] {},// 八月
			new Integer[] {},// 九月
			new Integer[] { 1, 2, 3, 4, 5, 6, 7, 8 },// 十月
			new Integer[] {},// 十一月
			new Integer[] {} };// 十二月

	private static Integer[][] Work_China_2013 = new Integer[][] {
			new Integer[] {},// 占位
			new Integer[] { 5, 6 },// 一月
			new Integer[] { 16, 17 },// 二月
			new Integer[] {},// 三月
			new Integer[] { 7, 27, 28 },// 四月
			new Integer[] {},// 五月
			new Integer[] { 8, 9 },// 六月
			new Integer[] {},// 七月
			new Integer[] {},// 八月
			new Integer[] { 22, 23, 24, 25, 26, 27, 29, 30 },// 九月
			new Integer[] { 12 },// 十月
			new Integer[] {},// 十一月
			new Integer[] {} };// 十二月

	private static Integer[][] Work_China_2014 = new Integer[][] {
			new Integer[] {},// 占位
			new Integer[] { 26 },// 一月
			new Integer[] { 7, 8 },// 二月
			new Integer[] {},// 三月
			new Integer[] {},// 四月
			new Integer[] { 4 },// 五月
			new Integer[] {},// 六月
			new Integer[] {},// 七月
			new Integer[] {},// 八月
			new Integer[] { 28 },// 九月
			new Integer[] { 11 },// 十月
			new Integer[] {},// 十一月
			new Integer[] {} };// 十二月

	private static Integer[][] Work_China_2015 = new Integer[][] {
			new Integer[] {},// 占位
			new Integer[] { 4 },// 一月
			new Integer[] { 15, 28 },// 二月
			new Integer[] {},// 三月
			new Integer[] {},// 四月
			new Integer[] {},// 五月
			new Integer[] {},// 六月
			new Integer[] {},// 七月
			new Integer[] {},// 八月
			new Integer[] { 6 },// 九月
			new Integer[] { 10 },// 十月
			new Integer[] {},// 十一月
			new Integer[] {} };// 十二月

	private static Integer[][] Work_China_2016 = new Integer[][] {
			new Integer[] {},// 占位
			new Integer[] {},// 一月
			new Integer[] { 6, 14 },// 二月
			new Integer[] {},// 三月
			new Integer[] {},// 四月
			new Integer[] {},// 五月
			new Integer[] { 12 },// 六月
			new Integer[] {},// 七月
			new Integer[] {},// 八月
			new Integer[] { 18 },// 九月
			new Integer[] { 8, 9 },// 十月
			new Integer[] {},// 十一月
			new Integer[] {} };// 十二月

	private static Integer[][] Work_China_2017 = new Integer[][] {
			new Integer[] {},// 占位
			new Integer[] { 22 },// 一月
			new Integer[] { 4 },// 二月
			new Integer[] {},// 三月
			new Integer[] { 1 },// 四月
			new Integer[] { 27 },// 五月
			new Integer[] {},// 六月
			new Integer[] {},// 七月
			new Integer[] {},// 八月
			new Integer[] { 30 },// 九月
			new Integer[] {},// 十月
			new Integer[] {},// 十一月
			new Integer[] {} };// 十二月

	static {

		// Both maps are filled once, when the class loads. A new year needs a table added to each
		// map. Otherwise get() on the map that lacks the year returns null.
		Holiday_China = new SparseArray<Integer[][]>();
		Work_China = new SparseArray<Integer[][]>();
		Holiday_China.put(2013, Holiday_China_2013);
		Holiday_China.put(2014, Holiday_China_2014);
		Holiday_China.put(2015, Holiday_China_2015);
		Holiday_China.put(2016, Holiday_China_2016);
		Holiday_China.put(2017, Holiday_China_2017);
		Work_China.put(2013, Work_China_2013);
		Work_China.put(2014, Work_China_2014);
		Work_China.put(2015, Work_China_2015);
		Work_China.put(2016, Work_China_2016);
		Work_China.put(2017, Work_China_2017);

	}
}
