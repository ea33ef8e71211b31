package net.lorretor.calendar.data;

/**
 * Describes one city, with its province, pinyin full and short names, a code and a hot-city flag.
 */
public class CityData {

	private String mProvinceId;
	private String mProvinceName;
	private String mName;
	private String mPYName;
	private String mPYShortName;
	private String mCode;
	private boolean mIsHot;/* Hot city */

	/**
	 * Sets only the name; the province, pinyin and code fields stay null and mIsHot stays false.
	 */
	public CityData(String aName) {
		mName = aName;
	}

	public CityData(String aProvinceId, String aProvinceName, String aName, String aPY, String aPYShort, String aCode, boolean aIsHot) {

		mProvinceId = aProvinceId;
		mProvinceName = aProvinceName;
		mName = aName;
		mPYName = aPY;
		mPYShortName = aPYShort;
		mCode = aCode;
		mIsHot = aIsHot;

	}

	public String getProvinceId() {
		return mProvinceId;
	}

	public void setProvinceId(String aProvinceId) {
		mProvinceId = aProvinceId;
	}

	public String getProvinceName() {
		return mProvinceName;
	}

	public void setProvinceName(String aProvinceName) {
		mProvinceName = aProvinceName;
	}

	public String getName() {
		return mName;
	}

	public void setName(String aName) {
		mName = aName;
	}

	public String getPYName() {
		return mPYName;
	}

	public void setPYName(String aPY) {
		mPYName = aPY;
	}

	public String getPYShortName() {
		return mPYShortName;
	}

	public void setPYShortName(String aPYShort) {
		mPYShortName = aPYShort;
	}

	public String getCode() {
		return mCode;
	}

	public void setCode(String aCode) {
		this.mCode = aCode;
	}

	public boolean isIsHot() {
		return mIsHot;
	}

	public void setIsHot(boolean aIsHot) {
		this.mIsHot = aIsHot;
	}

	/**
	 * Returns only the name, so a view that renders items through toString shows just the city
	 * name.
	 */
	@Override
	public String toString() {
		return mName;
	}

}
