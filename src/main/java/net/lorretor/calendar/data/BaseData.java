package net.lorretor.calendar.data;

import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * All base Data
 * 
 */
public abstract class BaseData implements Serializable {

	/**
	 * Fixed so that instances serialized earlier still deserialize. Changing it breaks reading
	 * them back.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * If need data id
	 */
	protected long mId;

	/**
	 * If need title
	 */
	protected String mTitle;

	/**
	 * If need text
	 */
	protected String mText;

	/**
	 * Need data to display, may by date or order
	 */
	protected long mAddTime;

	/**
	 * Time used to tag this data
	 */
	protected long mTagTime;

	/**
	 * Drawable res id
	 */
	protected int mIconRes;

	/**
	 * If this data is first in a group when display in ListView
	 */
	protected boolean mFirst;

	/**
	 * Store the photo for future use. Transient, as a Bitmap cannot be serialized; a copy read back
	 * has none, and hasPhoto and mPath let it be decoded again.
	 */
	protected transient Bitmap mPhoto;

	/**
	 * If this data has a photo
	 */
	protected boolean mHasPhoto;

	/**
	 * The photo path for this data
	 */
	protected String mPath;

	/**
	 * The class type(tag type = calendar type) of this real data
	 */
	protected String mType;

	/**
	 * Extra data.
	 */
	protected String mData1;
	/**
	 * More general-purpose strings like mData1. Their meaning is not fixed by this class.
	 */
	protected String mData2;
	protected String mData3;
	protected String mData4;
	protected String mAnimation;

	/**
	 * Numeric kinds for the two data categories, event and note.
	 */
	public static final int DATA_TYPE_EVENT = 1;
	public static final int DATA_TYPE_NOTE = 2;

	public long getId() {
		return mId;
	}

	public void setId(long aId) {
		mId = aId;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String aTitle) {
		mTitle = aTitle;
	}

	public String getText() {
		return mText;
	}

	public void setText(String aText) {
		mText = aText;
	}

	public long getAddTime() {
		return mAddTime;
	}

	public void setAddTime(long aTime) {
		mAddTime = aTime;
	}

	public long getTagTime() {
		return mTagTime;
	}

	public void setTagTime(long aTime) {
		mTagTime = aTime;
	}

	public int getIconRes() {
		return mIconRes;
	}

	public void setIconRes(int aIconRes) {
		mIconRes = aIconRes;
	}

	public boolean isFirst() {
		return mFirst;
	}

	public void setFirst(boolean aFirst) {
		mFirst = aFirst;
	}

	public Bitmap getPhoto() {
		return mPhoto;
	}

	public void setPhoto(Bitmap aPhoto) {
		mPhoto = aPhoto;
	}

	public boolean hasPhoto() {
		return mHasPhoto;
	}

	public void setHasPhoto(boolean aHasPhoto) {
		mHasPhoto = aHasPhoto;
	}

	public String getPath() {
		return mPath;
	}

	public void setPath(String aPath) {
		mPath = aPath;
	}

	public String getType() {
		return mType;
	}

	public void setType(String aType) {
		mType = aType;
	}

	public String getData1() {
		return mData1;
	}

	public void setData1(String aData1) {
		mData1 = aData1;
	}

	public String getData2() {
		return mData2;
	}

	public void setData2(String aData2) {
		mData2 = aData2;
	}

	public String getData3() {
		return mData3;
	}

	public void setData3(String aData3) {
		mData3 = aData3;
	}

	public String getData4() {
		return mData4;
	}

	public void setData4(String aData4) {
		mData4 = aData4;
	}

	public String getAnimation() {
		return mAnimation;
	}

	public void setAnimation(String aAnimation) {
		mAnimation = aAnimation;
	}

	/**
	 * Equality depends only on mId and mType, with two null types counting as equal. Title, times
	 * and photo are ignored. The else branch always returns false, including for null, because aO
	 * cannot be this object when it is not a BaseData.
	 */
	@Override
	public boolean equals(Object aO) {

		if (aO instanceof BaseData) {

			String otherType = ((BaseData) aO).mType;
			return this.mId == ((BaseData) aO).mId
					&& (this.mType == null ? otherType == null : this.mType.equals(otherType));

		} else
			return super.equals(aO);

	}

	/**
	 * Built from mId and mType, as equals is, so equal objects hash alike.
	 */
	@Override
	public int hashCode() {
		return (int) (mId ^ (mId >>> 32)) * 31 + (mType == null ? 0 : mType.hashCode());
	}

	/**
	 * Print the real data
	 */
	@Override
	public String toString() {
		// Only the id, title and first-in-group flag are printed.
		return "id:" + mId + ",title:" + mTitle + ",first:" + mFirst;
	}

}
