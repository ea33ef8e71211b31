/*
 * Builds one holiday entry from an inflated layout, fills it with the holiday's title, formatted
 * date, days remaining from now and description, and hands it out through getView. The same object
 * handles clicks for three views: the header group and the icon show or hide the description panel
 * and swap the icon image, and the add button starts an insert intent carrying the type and
 * holiday data.
 */
package net.lorretor.calendar.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

import net.lorretor.calendar.R;
import net.lorretor.calendar.data.CalendarTypeData;
import net.lorretor.calendar.plug.HolidayPlug;

public class HolidayItemView implements View.OnClickListener {
    private Context mContext;
    private Resources mResources;
    /**
     * When null, initData leaves every text view as inflated.
     */
    private HolidayPlug.HolidayData mHolidayData;
    private CalendarTypeData mTypeData;
    private LayoutInflater mLayoutInflater;
    
    private View mContent;
    private View mGroupHoliday;
    private TextView mTextHoliday;
    private TextView mTextDate;
    private TextView mTextDay;
    private ImageView mImgIcon;
    private LinearLayout mGroupDescription;
    private TextView mTextDescription;
    private Button mBtnAddEvent;
    
    public HolidayItemView(Context context, 
      HolidayPlug.HolidayData holidayData, CalendarTypeData typeData) {
        mContext = context;
        mHolidayData = holidayData;
        mTypeData = typeData;
        mLayoutInflater = LayoutInflater.from(context);
        // Inflated with no parent, so the caller places the root view obtained from getView.
        mContent = mLayoutInflater.inflate(R.layout.holiday_plug_item, null);
        
        mGroupHoliday = mContent.findViewById(R.id.groupHoliday);
        mTextHoliday = (TextView) mContent.findViewById(R.id.textHoliday);
        mTextDate = (TextView) mContent.findViewById(R.id.textDate);
        mTextDay = (TextView) mContent.findViewById(R.id.textDay);
        mImgIcon = (ImageView) mContent.findViewById(R.id.imgIcon);
        mGroupDescription = (LinearLayout) mContent.findViewById(R.id.groupDescription);
        mTextDescription = (TextView) mContent.findViewById(R.id.textDescription);
        mBtnAddEvent = (Button) mContent.findViewById(R.id.btnAddEvent);
        
        mResources = mContext.getResources();
        
        // One listener serves all three views, and onClick tells them apart by reference.
        mGroupHoliday.setOnClickListener(this);
        mImgIcon.setOnClickListener(this);
        mBtnAddEvent.setOnClickListener(this);
        
        initData();
    }
    
    private void initData() {
        if (mHolidayData != null) {
            String holidayDateFormat = mResources.getString(R.string.holiday_plug_date_format);
            
            mTextHoliday.setText(mHolidayData.getTitle());   
            mTextDate.setText(DateFormat.format(holidayDateFormat,
                mHolidayData.getTime()));
            
            Calendar nowCalendar = Calendar.getInstance();
            // The difference in milliseconds is divided by 86,400,000 and truncated toward zero:
            // 36 hours ahead shows 1, 12 hours ahead shows 0, and more than a day past shows a
            // negative number. It counts from the current moment, not from midnight.
            int day = (int) ((mHolidayData.getTime().getTimeInMillis() - nowCalendar.getTimeInMillis())
              / (1000l * 60 * 60 * 24));
            mTextDay.setText(String.valueOf(day));                              
            mTextDescription.setText(mHolidayData.getDescription());
        }
    }

    @Override
    public void onClick(View v) {
        if ((mGroupHoliday == v || mImgIcon == v)) {
            // GONE and INVISIBLE both count as closed; closing uses GONE, so the hidden panel
            // takes no space.
            if (mGroupDescription.getVisibility() == View.GONE 
              || mGroupDescription.getVisibility() == View.INVISIBLE) {
                mGroupDescription.setVisibility(View.VISIBLE);
                mImgIcon.setImageResource(R.drawable.btn_holiday_plug_unextends_style);
            } else if (mGroupDescription.getVisibility() == View.VISIBLE) {
                mGroupDescription.setVisibility(View.GONE);
                mImgIcon.setImageResource(R.drawable.btn_holiday_plug_extends_style);
            }
        } else if (mBtnAddEvent == v) {
            this.insertData(mTypeData, mHolidayData);
        }
    }
    
    public View getView() {
        return mContent;
    }
    
    private void insertData(CalendarTypeData typeData, HolidayPlug.HolidayData holidayData) {
        Intent intent = new Intent(Intent.ACTION_INSERT);
        // The custom-scheme URI with ACTION_INSERT picks which activity handles the insert; the
        // type and holiday objects travel as extras under the keys "type" and "data".
        intent.setData(Uri.parse("lorretor://dingyi"));
        intent.putExtra("type", typeData);
        intent.putExtra("data", holidayData);
        
        // If no activity matches, startActivity throws; the exception is caught and printed, so
        // the click has no visible effect.
        try {
            mContext.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
