/*
 * Holds a city's weather as a city name plus five forecast items and stores them on a binary
 * stream as one string followed by five nine-string item records, 46 strings in all. The outer
 * saveData and loadData hand each item to that item's own methods, so the outer and inner layouts
 * must change together. The record size is fixed whatever number of items are set, which lets
 * loadData read it without a count.
 */
package net.lorretor.calendar.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class WeatherData implements IDataCache {
    public String mCity;
    /**
     * Public and replaceable. loadData always swaps in a new five-element array, so a reference
     * taken before a load keeps the old items.
     */
    public WeatherItem[] mItems               = new WeatherItem[5];

    @Override
    public String toString() {
        return "Weather [mCity=" + mCity + ", mItems="
                + Arrays.toString(mItems) + "]";
    }

    @Override
    public void saveData(DataOutputStream aCache) {
        try {
            // A null city is written as "", as writeUTF throws NullPointerException on null.
            aCache.writeUTF(mCity == null ? "" : mCity);
            WeatherItem temp = null;
            // loadData always reads five items, so five are written: an empty item for a null or
            // missing slot, and slots past the fifth are left out.
            for(int i = 0; i < 5; i++) {
                temp = mItems != null && i < mItems.length ? mItems[i] : null;
                if(temp == null) {
                    temp = new WeatherItem();
                }
                temp.saveData(aCache);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void loadData(DataInputStream aCache) {
        // Reads the city and then five items in the order saveData wrote them. Because the array
        // is freshly allocated, every slot gets a new WeatherItem.
        try {
            mCity = aCache.readUTF();
            mItems = new WeatherItem[5];
            int index = 0;
            WeatherItem item = null;
            for(WeatherItem tempItem : mItems) {
                item = tempItem;
                if(item == null) {
                    item = new WeatherItem();
                }
                item.loadData(aCache);
                mItems[index] = item;
                index++;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * One day's forecast as nine strings: icon, weather, temperature and wind for day and for
     * night, plus a date. saveData and loadData handle them in the same fixed order.
     */
    public static final class WeatherItem implements IDataCache {
        public String mDayIcon;
        public String mDayWeather;
        public String mDayTemp;
        public String mDayWind;
        public String mNightIcon;
        public String mNightWeather;
        public String mNightTemp;
        public String mNightWind;
        public String mDate;

        /**
         * Lists seven of the nine fields; the two wind values are not included.
         */
        @Override
        public String toString() {
            return "WeatherItem [mDayIcon=" + mDayIcon + ", mDayWeather="
                    + mDayWeather + ", mDayTemp=" + mDayTemp + ", mNightIcon="
                    + mNightIcon + ", mNightWeather=" + mNightWeather
                    + ", mNightTemp=" + mNightTemp + ", mDate=" + mDate + "]";
        }

        @Override
        public void saveData(DataOutputStream aCache) {
            try {
                // Null fields are written as "", as writeUTF throws NullPointerException on null.
                // Each item catches its own IOException, so the outer loop continues with the next
                // item.
                aCache.writeUTF(mDayIcon == null ? "" : mDayIcon);
                aCache.writeUTF(mDayWeather == null ? "" : mDayWeather);
                aCache.writeUTF(mDayTemp == null ? "" : mDayTemp);
                aCache.writeUTF(mDayWind == null ? "" : mDayWind);
                aCache.writeUTF(mNightIcon == null ? "" : mNightIcon);
                aCache.writeUTF(mNightWeather == null ? "" : mNightWeather);
                aCache.writeUTF(mNightTemp == null ? "" : mNightTemp);
                aCache.writeUTF(mNightWind == null ? "" : mNightWind);
                aCache.writeUTF(mDate == null ? "" : mDate);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void loadData(DataInputStream aCache) {
            try {
                mDayIcon = aCache.readUTF();
                mDayWeather = aCache.readUTF();
                mDayTemp = aCache.readUTF();
                mDayWind = aCache.readUTF();
                mNightIcon = aCache.readUTF();
                mNightWeather = aCache.readUTF();
                mNightTemp = aCache.readUTF();
                mNightWind = aCache.readUTF();
                mDate = aCache.readUTF();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
