/*
 * Builds a list screen of festivals from FestivalUtils. onCreate gathers them through
 * getComingHolidays, which turns each festival into a solar date in this year or the next and
 * sorts them. It then adds one HolidayItemView per entry to mGroupDays and uses the first nonzero
 * picture for the header. Each HolidayItemView gets its HolidayData together with the anniversary
 * type read from DBUtils.
 */
package net.lorretor.calendar.plug;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.lorretor.calendar.R;
import net.lorretor.calendar.data.CalendarTypeData;
import net.lorretor.calendar.util.DBUtils;
import net.lorretor.calendar.util.DateUtils;
import net.lorretor.calendar.util.FestivalUtils;
import net.lorretor.calendar.view.HolidayItemView;

/**
 * Lists the coming festivals, nearest first, each on the next date it falls on from today. The
 * picture of the nearest festival that has one is shown above the list.
 */
public class HolidayPlug extends Activity implements View.OnClickListener {

    private Button mBtnBack;
    private View mGroupHolidayIcon;
    private LinearLayout mGroupDays;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.holiday_plug_layout);
        mBtnBack = (Button) findViewById(R.id.btnBack);
        mGroupHolidayIcon = findViewById(R.id.groupHolidayIcon);
        mGroupDays = (LinearLayout) findViewById(R.id.groupDays);
        mBtnBack.setOnClickListener(this);

        // Festivals are saved as anniversaries, the built-in type for dates that come back.
        CalendarTypeData typeData = DBUtils.getInstance(this).getCalendarTypeData(CalendarTypeData.TYPE_EVENT_JINIAN);
        // 0 means no picture has been found yet; the loop keeps the first nonzero one, which
        // belongs to the nearest such festival because the list is sorted.
        int iconBackground = 0;
        for (HolidayData holidayData : getComingHolidays()) {
            HolidayItemView itemView = new HolidayItemView(this, holidayData, typeData);
            mGroupDays.addView(itemView.getView());
            if (iconBackground == 0) {
                iconBackground = holidayData.mIconBackground;
            }
        }
        if (iconBackground != 0) {
            mGroupHolidayIcon.setBackgroundResource(iconBackground);
        } else {
            // With no picture at all, the header takes no room.
            mGroupHolidayIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Every festival once, on its first date from today on (today included), in date order. Lunar
     * festivals are placed with the lunar year of today and solar ones with the solar year; one
     * already past this year is taken from the next year.
     */
    private List<HolidayData> getComingHolidays() {
        Calendar today = Calendar.getInstance();
        // Set to midnight so that a festival falling today is not before it and stays in this
        // year.
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);

        DateUtils.Solar solarToday = new DateUtils.Solar();
        solarToday.solarYear = today.get(Calendar.YEAR);
        // Calendar months start at 0, while the Solar fields start at 1.
        solarToday.solarMonth = today.get(Calendar.MONTH) + 1;
        solarToday.solarDay = today.get(Calendar.DAY_OF_MONTH);
        int solarYear = solarToday.solarYear;
        // Early in the solar year, before the lunar new year, the lunar year can be one less than
        // the solar year, so both years are taken from today.
        int chinaYear = DateUtils.SolarToLunar(solarToday).lunarYear;

        List<HolidayData> holidays = new ArrayList<HolidayData>();
        for (FestivalUtils.FestivalData festival : FestivalUtils.getAllFestivals(this)) {
            // Entries that isFestivals rejects are left out of the list.
            if (!festival.isFestivals()) {
                continue;
            }
            Calendar time = getTime(festival.getSolar(solarYear, chinaYear));
            // A null from getSolar means no date in that year, and the festival is dropped.
            if (time != null && time.before(today)) {
                // Both years move on together, so a festival whose date this year comes before
                // today is taken from the next year; a null there also drops it.
                time = getTime(festival.getSolar(solarYear + 1, chinaYear + 1));
            }
            if (time != null) {
                holidays.add(new HolidayData(festival.mName, time, festival.getDescription(),
                        festival.mAnimation, festival.getIconBackground()));
            }
        }
        Collections.sort(holidays, new Comparator<HolidayData>() {
            @Override
            public int compare(HolidayData lhs, HolidayData rhs) {
                // Calendar.compareTo orders by time in milliseconds, and Collections.sort is
                // stable, so festivals on the same date keep their order from FestivalUtils.
                return lhs.getTime().compareTo(rhs.getTime());
            }
        });
        return holidays;
    }

    /**
     * The date at 00:00, or null when the festival has no date.
     */
    private Calendar getTime(DateUtils.Solar solar) {
        if (solar == null) {
            return null;
        }
        Calendar time = Calendar.getInstance();
        // clear drops the current time of day, leaving 00:00:00.000 so that the result compares
        // evenly with today.
        time.clear();
        // Solar months are 1-based and Calendar's are 0-based.
        time.set(solar.solarYear, solar.solarMonth - 1, solar.solarDay);
        return time;
    }

    @Override
    public void onClick(View v) {
        if (v == mBtnBack) {
            finish();
        }
    }

    /**
     * One festival on one date, sent to the event editor as the extra "data". It keeps copies of
     * the festival's texts rather than the festival itself, which holds a Resources.
     */
    public static class HolidayData implements Serializable {

        private static final long serialVersionUID = 1L;

        private String mTitle;
        /**
         * Calendar is Serializable, so the whole entry can travel as an Intent extra.
         */
        private Calendar mTime;
        private String mDescription;
        private String mAnimation;
        /**
         * Only for the list's picture; 0 when the festival has none.
         */
        private transient int mIconBackground;

        public HolidayData(String title, Calendar time, String description, String animation, int iconBackground) {
            mTitle = title;
            mTime = time;
            mDescription = description;
            mAnimation = animation;
            // The field is transient, so a copy read back from an Intent has 0 here and no
            // picture.
            mIconBackground = iconBackground;
        }

        public String getTitle() {
            return mTitle;
        }

        public Calendar getTime() {
            return mTime;
        }

        public String getDescription() {
            return mDescription;
        }

        public String getAnimation() {
            return mAnimation;
        }
    }
}
