/*
 * Holds one day's almanac entry as read from a database cursor: the date plus text fields for that
 * day. The constructor copies every column of the cursor's current row into public fields, and
 * toString prints them all for logging.
 */
package net.lorretor.calendar.data;

import android.database.Cursor;

public class AlmanacData {

	public int mYear;
	public int mMonth;
	public int mDay;

	public String mNongli;		/*农历信息*/
	public String mTiangan;		/*天干:乙未 */
	public String mYi;			/*宜*/
	public String mJi;			/*忌*/

	public String mTaishen;		/*胎神*/
	public String mChongxiao;	/*冲肖*/
	public String mChongfang;	/*冲方*/
	public String mZhengchong;	/*正冲*/

	public String mZhixing;		/*值星*/
	public String mJishen;		/*吉神*/
	public String mXiongshen;	/*凶神*/
	public String mPengzu;		/*彭祖百忌*/
	public String mWuxing;		/*五行纳音*/

	/**
	 * The cursor must already be positioned on a row; this reads that row only and neither moves
	 * nor closes the cursor.
	 */
	public AlmanacData(Cursor cursor) {

		// getColumnIndexOrThrow throws IllegalArgumentException if a column is missing, so the
		// query must select all sixteen named columns.
		mYear = cursor.getInt(cursor.getColumnIndexOrThrow("year"));
		mMonth = cursor.getInt(cursor.getColumnIndexOrThrow("month"));
		mDay = cursor.getInt(cursor.getColumnIndexOrThrow("day"));

		// A NULL column comes back from getString as null, so these text fields may be null.
		mNongli = cursor.getString(cursor.getColumnIndexOrThrow("nong_li"));
		mTiangan = cursor.getString(cursor.getColumnIndexOrThrow("tian_gan"));
		mYi = cursor.getString(cursor.getColumnIndexOrThrow("yi"));
		mJi = cursor.getString(cursor.getColumnIndexOrThrow("ji"));

		mTaishen = cursor.getString(cursor.getColumnIndexOrThrow("tai_shen"));
		mChongxiao = cursor.getString(cursor.getColumnIndexOrThrow("chong_xiao"));
		mChongfang = cursor.getString(cursor.getColumnIndexOrThrow("chong_fang"));
		mZhengchong = cursor.getString(cursor.getColumnIndexOrThrow("zheng_chong"));

		mZhixing = cursor.getString(cursor.getColumnIndexOrThrow("zhi_xing"));
		mJishen = cursor.getString(cursor.getColumnIndexOrThrow("ji_shen"));
		mXiongshen = cursor.getString(cursor.getColumnIndexOrThrow("xiong_shen"));
		mPengzu = cursor.getString(cursor.getColumnIndexOrThrow("peng_zu"));
		mWuxing = cursor.getString(cursor.getColumnIndexOrThrow("wu_xing"));

	}

	@Override
	public String toString() {

		// The fields are appended in declaration order, and the closing bracket is added after the
		// last one.
		StringBuffer sb = new StringBuffer();

		sb.append("AlmanacData [mYear=" + mYear);
		sb.append(", mMonth=" + mMonth);
		sb.append(", mDay=" + mDay);
		sb.append(", mNongli=" + mNongli);
		sb.append(", mTiangan=" + mTiangan);
		sb.append(", mYi=" + mYi);
		sb.append(", mJi=" + mJi);
		sb.append(", mTaishen=" + mTaishen);
		sb.append(", mChongxiao=" + mChongxiao);
		sb.append(", mChongfang=" + mChongfang);
		sb.append(", mZhengchong=" + mZhengchong);
		sb.append(", mZhixing=" + mZhixing);
		sb.append(", mJishen=" + mJishen);
		sb.append(", mXiongshen=" + mXiongshen);
		sb.append(", mPengzu=" + mPengzu);
		sb.append(", mWuxing=" + mWuxing + "]");

		return sb.toString();

	}
}
