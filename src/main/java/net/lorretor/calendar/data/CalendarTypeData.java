/*
 * Describes one calendar type, such as a built-in diary or event kind, and can be serialized. The
 * negative ID constants mark pseudo-entries for the add and manage buttons in a displayed type
 * list. The TYPE_ string constants name the built-in kinds that the base-resource fields refer to.
 */
package net.lorretor.calendar.data;

import java.io.Serializable;

public class CalendarTypeData implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * These IDs are compared against getId to tell real types from the display-only button
	 * entries.
	 */
	public static long ID_NONE_TYPE = 0L;/* 当该值为显示类型数据时，无用 */
	public static long ID_ADD_EVENT_TYPE = -1L;/* 显示类型数据之显示时添加按钮 */
	public static long ID_MANAGE_EVENT_TYPE = -2L;/* 显示类型数据之显示时管理按钮 */

	public static final String TYPE_RIJI = "riji";/* 系统自带日记类型 */
	public static final String TYPE_EVENT_JINIAN = "jinian";/* 系统自带纪念类型 */
	public static final String TYPE_EVENT_DINGYI = "dingyi";/* 系统自带定义类型 */
	public static final String TYPE_EVENT_BEIWANG = "beiwang";/* 系统自带备忘类型 */
	public static final String TYPE_EVENT_CHUCHAI = "chuchai";/* 系统自带出差类型 */
	public static final String TYPE_EVENT_HUIYI = "huiyi";/* 系统自带会议类型 */
	public static final String TYPE_EVENT_DAOJISHI = "daojishi";/* 系统自带倒计时类型 */
	public static final String TYPE_EVENT_JIERI = "jieri";/* 系统自带节日类型 */
	public static final String TYPE_EVENT_SHENGRI = "shengri";/* 系统自带生日类型 */

	private long mId;
	private String mName;
	private int mIconRes;

	// baseRes means this type handle by program
	private String mBaseResType;/* TYPE_XXXX */
	private String mBaseResName;

	private String mMimeType;
	private boolean mEditable;
	private boolean mVisible;

	/**
	 * When types are listed in order, they are sorted by this value.
	 */
	private long mAddTime;/* Used to order display */

	/**
	 * Leaves every field at its default: IDs and times at zero, strings null, flags false.
	 */
	public CalendarTypeData() {
	}

	/**
	 * Fills every field except mBaseResType and mBaseResName, which must be set afterwards through
	 * their setters when needed.
	 */
	public CalendarTypeData(long aId, String aName, int aIconRes, String aMimeType, boolean aEditable, boolean aVisible, long aAddTime) {
		this.mId = aId;
		this.mName = aName;
		this.mIconRes = aIconRes;
		this.mMimeType = aMimeType;
		this.mEditable = aEditable;
		this.mVisible = aVisible;
		this.mAddTime = aAddTime;
	}

	public long getId() {
		return mId;
	}

	public void setId(long aId) {
		mId = aId;
	}

	public String getName() {
		return mName;
	}

	public void setName(String aName) {
		mName = aName;
	}

	public int getIconRes() {
		return mIconRes;
	}

	public void setIconRes(int aIconRes) {
		mIconRes = aIconRes;
	}

	public String getMimeType() {
		return mMimeType;
	}

	public void setMimeType(String aMimeType) {
		mMimeType = aMimeType;
	}

	public boolean isEditable() {
		return mEditable;
	}

	public void setEditable(boolean aEditable) {
		mEditable = aEditable;
	}

	public String getBaseResName() {
		return mBaseResName;
	}

	public void setBaseResName(String aBaseResName) {
		mBaseResName = aBaseResName;
	}

	public String getBaseResType() {
		return mBaseResType;
	}

	public void setBaseResType(String aBaseResType) {
		mBaseResType = aBaseResType;
	}

	public long getAddTime() {
		return mAddTime;
	}

	public void setAddTime(long aAddTime) {
		mAddTime = aAddTime;
	}

	public boolean isVisible() {
		return mVisible;
	}

	public void setVisible(boolean aVisible) {
		mVisible = aVisible;
	}

}
