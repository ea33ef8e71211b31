/*
 * Shows one event of type "chuchai" handed over in an ACTION_VIEW intent, with its start and end
 * times, reminder labels, icon and add date. onCreate reads the event and its calendar type from
 * the intent extras and starts a CursorLoader on the event's row. onLoadFinished converts the
 * stored second-based times to milliseconds, copies every column into mData and fills the views.
 * The button handler passes the refreshed mData on to editEvent, removeEvent or shareEvent, and
 * the screenshot button adds a captured image path.
 */
package net.lorretor.calendar;

import android.app.LoaderManager;
import android.content.ContentUris;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Locale;

import net.lorretor.calendar.data.BaseData;
import net.lorretor.calendar.data.CalendarTypeData;
import net.lorretor.calendar.data.EventData;
import net.lorretor.calendar.provider.CalendarColumn;
import net.lorretor.calendar.util.ScreenShot;

public class ViewTravelActivity extends BaseActivity implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Shared by initLoader, onCreateLoader and onDestroy to refer to the one event query.
	 */
	private final static int QUERY_DATA_ID = 1;

	private TextView mTextTitle;
	private ImageView mImgIcon;
	private TextView mTextAlarmTime;

	private TextView mEventText;
	private View mGroupEventText;

	private TextView mTextRemindTime;
	private TextView mTextRemindRepeat;
	private TextView mTextRemindRing;
	private TextView mTextAddTime;

	private ImageButton mImgEdit;
	private ImageButton mImgRemove;
	private ImageButton mImgShare;
	private ImageButton mImgShareScreen;
	/**
	 * Replaced field by field from the cursor in onLoadFinished, so the button actions work on
	 * stored values rather than the intent's copy.
	 */
	private EventData mData;
	private CalendarTypeData mTypeData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentTitle(R.string.detailed_label, mLeftButton, null);

		setContentBody(R.layout.travel_detailed);

		mTextTitle = (TextView) findViewById(R.id.textTitle);
		mImgIcon = (ImageView) findViewById(R.id.imgIcon);
		mTextAlarmTime = (TextView) findViewById(R.id.textAlarmTime);

		mEventText = (TextView) findViewById(R.id.eventText);
		mGroupEventText = findViewById(R.id.groupEventText);

		mTextRemindTime = (TextView) findViewById(R.id.textRemindTime);
		mTextRemindRepeat = (TextView) findViewById(R.id.textRemindRepeat);
		mTextRemindRing = (TextView) findViewById(R.id.textRemindRing);

		mTextAddTime = (TextView) findViewById(R.id.textAddTime);

		mImgEdit = (ImageButton) findViewById(R.id.imgEdit);
		mImgRemove = (ImageButton) findViewById(R.id.imgRemove);
		mImgShare = (ImageButton) findViewById(R.id.imgShare);
		mImgShareScreen = (ImageButton) findViewById(R.id.imgShareScreen);

		// The screenshot-share button is made visible here.
		mImgShareScreen.setVisibility(View.VISIBLE);

		mImgEdit.setOnClickListener(this);
		mImgRemove.setOnClickListener(this);
		mImgShare.setOnClickListener(this);
		mImgShareScreen.setOnClickListener(this);

		mLeftButton.setOnClickListener(this);

		Intent intent = getIntent();
		String action = intent.getAction();
		if (Intent.ACTION_VIEW.equals(action)) {
			BaseData data = (BaseData) intent.getSerializableExtra("data");
			mTypeData = (CalendarTypeData) intent.getSerializableExtra("type");
			if (data != null && data instanceof EventData) {
				// Assigned before initLoader, since onCreateLoader needs a non-null mData to build
				// a query.
				mData = (EventData) data;
				getLoaderManager().initLoader(QUERY_DATA_ID, null, this);
			} else {
				Toast.makeText(this, R.string.happen_error_label, Toast.LENGTH_LONG).show();
				finish();
			}
		} else {
			Toast.makeText(this, R.string.happen_error_label, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

		Loader<Cursor> loader = getLoaderManager().getLoader(QUERY_DATA_ID);
		if (loader != null) {
			getLoaderManager().destroyLoader(QUERY_DATA_ID);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		if (QUERY_DATA_ID == id && mData != null) {
			String type = mData.getType();
			// Only the "chuchai" event type gets a loader, which queries the single row at the
			// Events URI plus the id.
			if ("chuchai".equals(type)) {
				Uri uri = ContentUris.withAppendedId(CalendarColumn.Events.CONTENT_URI, mData.getId());
				String selection = null;
				String[] selectionArgs = null;
				return new CursorLoader(this, uri, null, selection, selectionArgs, null);
			}
		}

		return null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

		if (mData != null && cursor != null && cursor.moveToFirst()) {

			// times are stored in seconds
			long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
			String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
			String text = cursor.getString(cursor.getColumnIndexOrThrow("text"));
			long alarmTime = cursor.getLong(cursor.getColumnIndexOrThrow("alarmTime")) * 1000L;
			// Flag columns count as true for any nonzero value.
			boolean ignoredYear = cursor.getInt(cursor.getColumnIndexOrThrow("ignoredYear")) != 0 ? true : false;
			boolean isChinaCalendar = cursor.getInt(cursor.getColumnIndexOrThrow("isChinaTime")) != 0 ? true : false;
			int alarmPeriod = cursor.getInt(cursor.getColumnIndexOrThrow("alarmPeriod"));
			String repeatPeriod = cursor.getString(cursor.getColumnIndexOrThrow("repeatPeriod"));
			String remindMode = cursor.getString(cursor.getColumnIndexOrThrow("remindMode"));
			String remindData = cursor.getString(cursor.getColumnIndexOrThrow("remindModeData"));
			String animation = cursor.getString(cursor.getColumnIndexOrThrow("animation"));
			boolean important = cursor.getInt(cursor.getColumnIndexOrThrow("important")) != 0 ? true : false;
			// completed is true only for exactly 1, so a stored 2 reads as not completed, although
			// the same value makes important true.
			boolean completed = cursor.getInt(cursor.getColumnIndexOrThrow("completed")) == 1 ? true : false;
			long addTime = cursor.getLong(cursor.getColumnIndexOrThrow("addTime")) * 1000L;

			String alarmPeriodLabel = cursor.getString(cursor.getColumnIndexOrThrow("alarmPeriodLabel"));
			String repeatPeriodLabel = cursor.getString(cursor.getColumnIndexOrThrow("repeatPeriodLabel"));
			String remindModeLabel = cursor.getString(cursor.getColumnIndexOrThrow("remindModeLabel"));
			// The generic data1 to data3 columns hold, in order, the start all-day value, the end
			// all-day value and the end time in seconds as text.
			String strStartAllDay = cursor.getString(cursor.getColumnIndexOrThrow("data1"));
			String strEndAllDay = cursor.getString(cursor.getColumnIndexOrThrow("data2"));
			String strEndTime = cursor.getString(cursor.getColumnIndexOrThrow("data3"));

			// A null data3 gives an end time of 0, which is then formatted as the epoch. A stored
			// "1500003600" becomes 1500003600000 ms, and any non-numeric text throws
			// NumberFormatException.
			long endTime = 0L;
			if (strEndTime != null) {
				endTime = Long.parseLong(strEndTime) * 1000L;
			}

			mData.setId(id);
			mData.setTitle(title);
			mData.setText(text);
			mData.setAlarmTime(alarmTime);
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
			mData.setData1(strStartAllDay);
			mData.setData2(strEndAllDay);
			// data3 is written back in milliseconds, not seconds, and becomes "0" when the column
			// was null.
			mData.setData3(String.valueOf(endTime));

			mTextTitle.setText(title);
			// ignoredYear picks birthday_date_format2 instead of format1. Both branches build two
			// lines of the form "start label, two spaces, date", newline, "end label, two spaces,
			// date".
			if (ignoredYear) {
				SimpleDateFormat sdf1 = new SimpleDateFormat(getString(R.string.birthday_date_format2), Locale.CHINESE);
				String formatDateField1 = getString(R.string.start_time_label);
				String formatDateField2 = getString(R.string.end_time_label);
				String tmp = new StringBuilder(formatDateField1).append("  ").append(sdf1.format(alarmTime)).append("\n").append(formatDateField2)
						.append("  ").append(sdf1.format(endTime)).toString();
				mTextAlarmTime.setText(tmp);
			} else {
				SimpleDateFormat sdf2 = new SimpleDateFormat(getString(R.string.birthday_date_format1), Locale.CHINESE);
				String formatDateField1 = getString(R.string.start_time_label);
				String formatDateField2 = getString(R.string.end_time_label);
				String tmp = new StringBuilder(formatDateField1).append("  ").append(sdf2.format(alarmTime)).append("\n").append(formatDateField2)
						.append("  ").append(sdf2.format(endTime)).toString();
				mTextAlarmTime.setText(tmp);
			}
			mImgIcon.setImageResource(mData.getIconRes());
			mEventText.setText(text);
			// The whole text group is hidden when the event text is null or empty.
			if (TextUtils.isEmpty(text)) {
				mGroupEventText.setVisibility(View.GONE);
			} else {
				mGroupEventText.setVisibility(View.VISIBLE);
			}
			// The three reminder rows show the label columns as stored, not the raw period or mode
			// values.
			mTextRemindTime.setText(alarmPeriodLabel);
			mTextRemindRepeat.setText(repeatPeriodLabel);
			mTextRemindRing.setText(remindModeLabel);

			// addTime was already scaled to milliseconds above.
			SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.add_date_format), Locale.CHINESE);
			mTextAddTime.setText(sdf.format(addTime));
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	@Override
	public void onClick(View v) {

		// The left button closes the screen. The other buttons hand mData, and for the edit button
		// mTypeData, to the event's edit, remove and share methods. The screenshot button also
		// passes the path returned by ScreenShot.shootCalendar.
		if (v == mLeftButton) {
			finish();
		} else if (v == mImgEdit) {
			editEvent(mTypeData, mData);
		} else if (v == mImgRemove) {
			removeEvent(this, mData);
		} else if (v == mImgShare) {
			shareEvent(mData, null);
		} else if (v == mImgShareScreen) {
			String path = ScreenShot.shootCalendar(this);
			shareEvent(mData, path);
		}
	}
}
