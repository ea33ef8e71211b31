/*
 * Stores a constellation's names, date range and ranked items, and writes them to or reads them
 * from a cache stream. saveData writes the Chinese name, English name and date as UTF strings,
 * then each non-null item as title, rank and value; loadData reads the fields back in the same
 * order. The read side always expects exactly ten items to follow the three strings.
 */
package net.lorretor.calendar.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class ConstellationData implements IDataCache {

	public ConstellationItem[] mItems;

	/**
	 * 星座日期：09-22~10-22
	 */
	public String mDate = "";
	/**
	 * Initialised to an empty string so saveData's writeUTF receives a non-null value unless a
	 * caller sets it to null.
	 */
	public String mCnName = "";
	public String mEnName = "";

	@Override
	public String toString() {
		return "ConstellationData [mItems=" + Arrays.toString(mItems) + ", mDate=" + mDate + ", mCnName=" + mCnName + ", mEnName=" + mEnName + "]";
	}

	@Override
	public void saveData(DataOutputStream aCache) {

		try {

			aCache.writeUTF(mCnName);
			aCache.writeUTF(mEnName);
			aCache.writeUTF(mDate);

			if (mItems != null) {

				for (ConstellationItem data : mItems) {
					if (data != null)
						data.saveData(aCache);
				}

			}

		} catch (IOException e) {
			// The error is printed and not rethrown, so the caller cannot tell that the write
			// stopped partway.
			e.printStackTrace();
		}

	}

	@Override
	public void loadData(DataInputStream aCache) {

		try {
			mCnName = aCache.readUTF();
			mEnName = aCache.readUTF();
			mDate = aCache.readUTF();
			// Ten slots are always read, so the stream lines up only if saveData wrote ten
			// non-null items.
			mItems = new ConstellationItem[10];
			int i = 0;
			for (ConstellationItem data : mItems) {
				// Each slot of the fresh array is null at this point, so every item is newly
				// created before it is read.
				if (data == null)
					data = new ConstellationItem();
				data.loadData(aCache);
				mItems[i++] = data;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public static final class ConstellationItem implements IDataCache {
		public String mTitle;
		public int mRank;
		public String mValue;

		public ConstellationItem() {
		}

		public ConstellationItem(String aTitle, int aRank, String aValue) {
			mTitle = aTitle;
			mRank = aRank;
			mValue = aValue;
		}

		@Override
		public String toString() {
			return "ConstellationItem [mTitle=" + mTitle + ", mRank=" + mRank + ", mValue=" + mValue + "]";
		}

		@Override
		public void saveData(DataOutputStream aCache) {

			try {
				// A null mTitle or mValue is written as "", as writeUTF(null) throws
				// NullPointerException, which the IOException catch does not handle.
				aCache.writeUTF(mTitle == null ? "" : mTitle);
				aCache.writeInt(mRank);
				aCache.writeUTF(mValue == null ? "" : mValue);
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		@Override
		public void loadData(DataInputStream aCache) {

			try {
				mTitle = aCache.readUTF();
				mRank = aCache.readInt();
				mValue = aCache.readUTF();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

	}

}
