/*
 * Shows the details of one birthday event. onCreate accepts only an ACTION_VIEW intent whose
 * "data" extra is an EventData and starts a cursor loader for it; any other intent shows an error
 * toast and finishes. When the row arrives, onLoadFinished copies each column back into mData,
 * decodes the linked contact's photo near the size of the default contact icon, and fills the
 * name, the solar or lunar birthday, the note, the reminder labels and the time the event was
 * added. The edit, remove and share buttons all act on that same mData, so after the load they see
 * the refreshed values.
 */
package net.lorretor.calendar;

import android.app.LoaderManager;
import android.content.ContentUris;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import net.lorretor.calendar.data.BaseData;
import net.lorretor.calendar.data.CalendarTypeData;
import net.lorretor.calendar.data.EventData;
import net.lorretor.calendar.provider.CalendarColumn;
import net.lorretor.calendar.util.DateUtils;
import net.lorretor.calendar.util.ImageUtils;
import net.lorretor.calendar.util.ScreenShot;

public class ViewBirthdayActivity extends BaseActivity implements View.OnClickListener,LoaderManager.LoaderCallbacks<Cursor> {
	
	/**
	 * Loader id used by initLoader, onCreateLoader and onDestroy; these three must stay in step.
	 */
	private static final int QUERY_DATA_ID = 1;
	
	/**
	 * Starts as the object passed in the intent, then is overwritten field by field from the
	 * loaded row.
	 */
	private EventData      mData;
	
	/**
	 * Taken from the "type" extra without a check and passed on to editEvent.
	 */
	private CalendarTypeData mTypeData;
	
	private ImageView      mImgIcon;
	
	private ImageView      mImgContacts;
	
	private TextView       mTextName;
	
	private TextView       mTextBirthday;
	
	private View           mGroupBirthdayText;
	
	private TextView       mBirthdayText;
	
	private TextView       mTextRemindTime;
	
	private TextView       mTextRemindRepeat;
	
	private TextView       mTextRemindRing;
	
	private TextView       mTextAddTime;
	
	private ImageButton    mImgEdit;
	
	private ImageButton    mImgRemove;
	
	private ImageButton    mImgShare;
	
	private ImageButton    mImgShareScreen;
	
	/**
	 * Pixel size of the default contact icon, measured at the end of onCreate and used as the
	 * target when downsampling the contact photo.
	 */
	private int            mContactWidth  = 0;

	private int            mContactHeight = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentTitle(R.string.detailed_label,mLeftButton,null);
	    setContentBody(R.layout.birthday_detailed);
	    
	    mLeftButton.setOnClickListener(this);
	    
	    mImgIcon             = (ImageView) findViewById(R.id.imgIcon);
	    mImgContacts         = (ImageView) findViewById(R.id.imgContacts);
	    mTextName            = (TextView)  findViewById(R.id.textName);
	    mTextBirthday        = (TextView)  findViewById(R.id.textBirthday);
	    mBirthdayText        = (TextView)  findViewById(R.id.birthdayText);
	    mGroupBirthdayText   = findViewById(R.id.groupBirthdayText);
	    mTextRemindTime      = (TextView)  findViewById(R.id.textRemindTime);
	    mTextRemindRepeat    = (TextView)  findViewById(R.id.textRemindRepeat);
	    mTextRemindRing      = (TextView)  findViewById(R.id.textRemindRing);
	    mTextAddTime         = (TextView)  findViewById(R.id.textAddTime);
	    
	    mImgEdit             = (ImageButton)findViewById(R.id.imgEdit);
	    mImgRemove           = (ImageButton)findViewById(R.id.imgRemove);
	    mImgShare            = (ImageButton)findViewById(R.id.imgShare);
	    mImgShareScreen      = (ImageButton)findViewById(R.id.imgShareScreen);
	    
	    // The screen-share button is made visible here for this screen only.
	    mImgShareScreen.setVisibility(View.VISIBLE);
	    
	    mImgEdit.setOnClickListener(this);
	    mImgRemove.setOnClickListener(this);
	    mImgShare.setOnClickListener(this);
	    mImgShareScreen.setOnClickListener(this);
	    
		Intent intent = getIntent();
		final String action = intent.getAction();
		// Only a view intent carrying an EventData starts the loader; everything else ends with
		// the error toast.
		if (android.content.Intent.ACTION_VIEW.equals(action)) {
            final BaseData data = (BaseData)intent.getSerializableExtra("data");
            mTypeData = (CalendarTypeData)intent.getSerializableExtra("type");
            if(data != null && data instanceof EventData){
                mData = (EventData) data;
                getLoaderManager().initLoader(QUERY_DATA_ID, null, this);
            }else{
                 Toast.makeText(ViewBirthdayActivity.this, R.string.happen_error_label, Toast.LENGTH_LONG).show();
                 finish();
            }
        }else{
            // No loader is started for other actions; the screen shows the error and closes.
            Toast.makeText(ViewBirthdayActivity.this, R.string.happen_error_label, Toast.LENGTH_LONG).show();
            finish();
        }
		
		// This still runs after finish() above, because finish does not return early. With
		// inJustDecodeBounds set, only the icon's width and height are read and no bitmap is kept.
		BitmapFactory.Options options = new BitmapFactory.Options();
		
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(getResources(), R.drawable.detailed_default_contact_icon, options);
		
		mContactWidth  = options.outWidth;
		mContactHeight = options.outHeight;
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// The loader is destroyed only if one was created, which does not happen when onCreate
		// finished early.
		if(getLoaderManager().getLoader(QUERY_DATA_ID) != null){
			getLoaderManager().destroyLoader(QUERY_DATA_ID);
		}
	}
	
	@Override
	public void onClick(View view) {
		if(view == mLeftButton){
			finish();
		}else if(view == mImgEdit){
			editEvent(mTypeData,mData);
		}else if(view == mImgRemove){
			removeEvent(this,mData);
		}else if(view == mImgShare){
			shareEvent(mData, null);
		}else if(view == mImgShareScreen){
			// The screenshot's path is passed to shareEvent; the plain share button passes null.
			String path = ScreenShot.shootCalendar(this);
			shareEvent(mData, path);
		}
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// A loader is built only for this id and only when the event's type is "shengri"; any
		// other case returns null.
		if(QUERY_DATA_ID == id && mData != null){
       	 String typeCode  = mData.getType();
      	 if("shengri".equals(typeCode)){
      		Uri dataUri = null;
      		// The event's id is appended to the events URI, so no selection is needed and the
      		// query yields that single row.
      		dataUri = ContentUris.withAppendedId(CalendarColumn.Events.CONTENT_URI, mData.getId());
             final String selection  = null;
             final String[] selectionArgs  = null;
             return new CursorLoader(this, dataUri, null, selection,selectionArgs , null);
       	 }
        }
		return null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Only the first row is used; with no row, the views keep what the layout set.
		if(mData != null && cursor != null && cursor.moveToFirst()){
			long addTime;
			long id;
	        String title;
	        String text;
	        long alarmTs;
	        boolean ignoredYear;
	        boolean isChinaCalendar;
	        int alarmPeriod;
	        String repeatPeriod;
	        String remindMode;
	        String remindData;
	        String animation;
	        boolean important;
	        boolean completed;
	        String alarmPeriodLabel;
	        String repeatPeriodLabel;
	        String remindModeLabel;
	        long contactsId;
	        
	        id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
	        title =  cursor.getString(cursor.getColumnIndexOrThrow("title"));
	        text = cursor.getString(cursor.getColumnIndexOrThrow("text"));
	        // Times are stored in seconds and converted to milliseconds here, as addTime is below.
	        alarmTs = cursor.getLong(cursor.getColumnIndexOrThrow("alarmTime")) * 1000;
	        ignoredYear = (cursor.getInt(cursor.getColumnIndexOrThrow("ignoredYear")) != 0);
	        isChinaCalendar = (cursor.getInt(cursor.getColumnIndexOrThrow("isChinaTime")) != 0);
	        alarmPeriod = cursor.getInt(cursor.getColumnIndexOrThrow("alarmPeriod"));
	        repeatPeriod = cursor.getString(cursor.getColumnIndexOrThrow("repeatPeriod"));
	        remindMode =  cursor.getString(cursor.getColumnIndexOrThrow("remindMode"));
	        remindData = cursor.getString(cursor.getColumnIndexOrThrow("remindModeData"));
	        animation =  cursor.getString(cursor.getColumnIndexOrThrow("animation"));
	        important = (cursor.getInt(cursor.getColumnIndexOrThrow("important")) != 0);
	        // completed is true only for exactly 1, while the other flags treat any non-zero value
	        // as true.
	        completed = (cursor.getInt(cursor.getColumnIndexOrThrow("completed")) ==  1);
	        addTime =  cursor.getLong(cursor.getColumnIndexOrThrow("addTime")) * 1000;
	        alarmPeriodLabel = cursor.getString(cursor.getColumnIndexOrThrow("alarmPeriodLabel"));
	        repeatPeriodLabel = cursor.getString(cursor.getColumnIndexOrThrow("repeatPeriodLabel"));
	        remindModeLabel = cursor.getString(cursor.getColumnIndexOrThrow("remindModeLabel"));
	        String  strContactId = cursor.getString(cursor.getColumnIndexOrThrow("data1"));
	        
	        // Without a contact id in data1, -1 is used and is written back into mData as the
	        // string "-1".
	        contactsId = -1l;
	        if(strContactId != null){
	        	contactsId = Long.parseLong(strContactId);
	        }
	    	
	    	mData.setId(id);
	    	mData.setTitle(title);
	    	mData.setText(text);
	    	mData.setAlarmTime(alarmTs);
	    	mData.setIgnoredYear(ignoredYear);
	    	mData.setChinaCalendar(isChinaCalendar);
	    	mData.setAlarmPeriod(alarmPeriod);
	    	mData.setRepeatPeriod(repeatPeriod);
	    	mData.setRemindMode(remindMode);
	    	mData.setRemindData(remindData);
	    	mData.setAnimation(animation);
	    	mData.setImportant(important);
	    	mData.setCompleted(completed);
	    	mData.setAddTime(addTime);
	    	mData.setAlarmPeriodLabel(alarmPeriodLabel);
	        mData.setRepeatPeriodLabel(repeatPeriodLabel);
	        mData.setRemindModeLabel(remindModeLabel);
	        mData.setData1(String.valueOf(contactsId));
	        
	        BitmapFactory.Options options = new BitmapFactory.Options();
	        
	        Rect outPadding = new Rect();
	        
	        // The photo is decoded in two passes. The first pass reads only the bounds so that a
	        // sample size can be computed from the default icon's size. The stream is then opened
	        // again because the first decode has already consumed it.
	        options.inJustDecodeBounds = true;
	        InputStream input = openDisplayPhoto(contactsId);
	        BitmapFactory.decodeStream(input,outPadding,  options);
	        closePhoto(input);
			
			options.inSampleSize = ImageUtils.calculateInSampleSize(options, mContactWidth, mContactHeight);
			
			options.inJustDecodeBounds = false;
			
			input = openDisplayPhoto(contactsId);
			Bitmap icon = BitmapFactory.decodeStream(input,outPadding,options);
			closePhoto(input);
			
			// A null bitmap, meaning no photo or one that could not be decoded, falls back to the
			// default contact icon.
			if(icon != null){
				mImgContacts.setImageBitmap(icon);
			}else{
				mImgContacts.setImageResource(R.drawable.detailed_default_contact_icon);
			}
			
			mTextName.setText(title);
			
			String[] Month_Array     = getResources().getStringArray(R.array.Month_Array);
	    	String[] China_Big_Month = getResources().getStringArray(R.array.China_Big_Month);
			
			// For lunar birthdays, the year, month and day fields of alarmTs hold the lunar date.
			// It is converted to the solar date to get the weekday. set(y, m, d) leaves the hour
			// and minute from alarmTs in place, so ",E,HH:mm" shows the weekday and the alarm's
			// clock time.
			if(isChinaCalendar){
				final Calendar alarmCalendar = Calendar.getInstance();
				alarmCalendar.setTimeInMillis(alarmTs);
				int chinaYear  = alarmCalendar.get(Calendar.YEAR);
				int chinaMonth = alarmCalendar.get(Calendar.MONTH) + 1;
				int chinaDay   = alarmCalendar.get(Calendar.DAY_OF_MONTH);
				
				// The weekday is that of the solar day the lunar date falls on.
				DateUtils.Lunar lunar = new DateUtils.Lunar();
				lunar.lunarYear = chinaYear;
				lunar.lunarMonth = chinaMonth;
				lunar.lunarDay = chinaDay;
				DateUtils.Solar solar = DateUtils.LunarToSolar(lunar);
				alarmCalendar.set(solar.solarYear, solar.solarMonth - 1, solar.solarDay);
				SimpleDateFormat dateFormat = new SimpleDateFormat(",E,HH:mm",Locale.CHINESE);
				String time =  dateFormat.format(alarmCalendar.getTime());
				if(ignoredYear){
					// The month and day name arrays are indexed from zero. For example, lunar
					// month 8 and day 15 read Month_Array[7] and China_Big_Month[14].
					Object[] args = {Month_Array[chinaMonth-1],China_Big_Month[chinaDay-1],time};
					CharSequence birthday = getString(R.string.chinese_birthday_date_format2, args);
					mTextBirthday.setText(birthday);
				}else{
					Object[] args = {chinaYear,Month_Array[chinaMonth-1],China_Big_Month[chinaDay-1],time};
					CharSequence birthday = getString(R.string.chinese_birthday_date_format1, args);
					mTextBirthday.setText(birthday);
				}
			}else{
				// The ignoredYear flag picks a format without the year; both formats take the
				// alarm time in milliseconds.
				if(ignoredYear){
					SimpleDateFormat dateFormat = new SimpleDateFormat(getString(R.string.birthday_date_format2),Locale.CHINESE);
					mTextBirthday.setText(dateFormat.format(alarmTs));
				}else{
					SimpleDateFormat dateFormat = new SimpleDateFormat(getString(R.string.birthday_date_format1),Locale.CHINESE);
					mTextBirthday.setText(dateFormat.format(alarmTs));
				}
			}
			
			mImgIcon.setImageResource(mData.getIconRes());
			mBirthdayText.setText(text);
			// The note group is hidden when the text is null or empty.
			if(TextUtils.isEmpty(text)){
				mGroupBirthdayText.setVisibility(View.GONE);
			}else{
				mGroupBirthdayText.setVisibility(View.VISIBLE);
			}
			mTextRemindTime.setText(alarmPeriodLabel);
			mTextRemindRepeat.setText(repeatPeriodLabel);
			mTextRemindRing.setText(remindModeLabel);
			SimpleDateFormat dateFormat = new SimpleDateFormat(getString(R.string.add_date_format),Locale.CHINESE);
			mTextAddTime.setText(dateFormat.format(addTime));
		}
	}

	/**
	 * No cursor or data from the loader is kept, so there is nothing to release here.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		
	}
}
