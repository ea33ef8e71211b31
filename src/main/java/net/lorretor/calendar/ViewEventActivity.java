/*
 * Shows the details of one dated event: the EventData from the Intent is re-queried by id through
 * a CursorLoader, and onLoadFinished copies the row into mData and fills the title, date, icon,
 * text, reminder labels and add date. Whether the year is ignored decides which date format is
 * used. The bottom buttons hand mData and the type data to edit, remove and share helpers, one of
 * which shares a screenshot file.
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

/**
 * 有具体某天的信息
 */
public class ViewEventActivity extends BaseActivity implements
		View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Event from the Intent's "data" extra, refreshed from the query row; the button handlers use
	 * it.
	 */
	private EventData mData;
	/**
	 * Passed as-is to editEvent.
	 */
	private CalendarTypeData mTypeData;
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
	 * 查询数据
	 */
	private static final int QUERY_DATA_ID = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentTitle(R.string.detailed_label, mLeftButton, null);
		setContentBody(R.layout.event_detailed);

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
		mImgShareScreen.setVisibility(View.VISIBLE);

		mImgEdit.setOnClickListener(this);
		mImgRemove.setOnClickListener(this);
		mImgShare.setOnClickListener(this);
		mImgShareScreen.setOnClickListener(this);
		mLeftButton.setOnClickListener(this);

		Intent i = getIntent();
		final String action = i.getAction();
		// When the action is not ACTION_VIEW, only the toast is shown here; mData stays null, so
		// no loader is started.
		if (Intent.ACTION_VIEW.equals(action)) {
			BaseData data = (BaseData) i.getSerializableExtra("data");
			mTypeData = (CalendarTypeData) i.getSerializableExtra("type");

			if (data != null && data instanceof EventData) {
				mData = (EventData) data;
				getLoaderManager().initLoader(QUERY_DATA_ID, null, this);
			} else {
				Toast.makeText(this,
						R.string.happen_error_label, Toast.LENGTH_LONG)
						.show();
				finish();
			}
		} else {
			Toast.makeText(this,
					R.string.happen_error_label, Toast.LENGTH_LONG)
					.show();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Destroys the loader only if initLoader created one.
		Loader<Cursor> loader = getLoaderManager().getLoader(QUERY_DATA_ID);
		if (loader != null) {
			getLoaderManager().destroyLoader(QUERY_DATA_ID);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader<Cursor> loader = null;
		// Any type except "riji" is queried by id; for "riji" this returns null.
		if (QUERY_DATA_ID == id && mData != null) {
			String type = mData.getType();
			if (!"riji".equals(type)) {
				Uri uri = ContentUris.withAppendedId(CalendarColumn.Events.CONTENT_URI,
						mData.getId());
				String where = null;
				String[] whereArgs = null;
				loader = new CursorLoader(this, uri, null, where, whereArgs,
						null);
			}
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Nothing is updated when the cursor is null or has no rows.
		if (mData != null && cursor != null && cursor.moveToFirst()) {
			long _id = cursor.getLong(cursor
					.getColumnIndexOrThrow("_id"));
			String title = cursor.getString(cursor
					.getColumnIndexOrThrow("title"));
			String text = cursor.getString(cursor
					.getColumnIndexOrThrow("text"));
			// Seconds in the provider become milliseconds here, as the date formats below expect;
			// addTime is converted the same way.
			long alarmTime = cursor.getLong(cursor
					.getColumnIndexOrThrow("alarmTime")) * 1000L;
			boolean ignoredYear = cursor
					.getInt(cursor
							.getColumnIndexOrThrow("ignoredYear")) != 0;
			boolean isChinaTime = cursor
					.getInt(cursor
							.getColumnIndexOrThrow("isChinaTime")) != 0;
			int alarmPeriod = cursor.getInt(cursor
					.getColumnIndexOrThrow("alarmPeriod"));
			String repeatPeriod = cursor
					.getString(cursor
							.getColumnIndexOrThrow("repeatPeriod"));
			String remindMode = cursor.getString(cursor
					.getColumnIndexOrThrow("remindMode"));
			String remindModeData = cursor
					.getString(cursor
							.getColumnIndexOrThrow("remindModeData"));
			String animation = cursor.getString(cursor
					.getColumnIndexOrThrow("animation"));
			boolean important = cursor.getInt(cursor
					.getColumnIndexOrThrow("important")) != 0;
			// Only a stored 1 marks the event completed, while important treats any nonzero value
			// as true.
			boolean completed = cursor
					.getInt(cursor
							.getColumnIndexOrThrow("completed")) == 1;
			long addTime = cursor.getLong(cursor
					.getColumnIndexOrThrow("addTime")) * 1000L;
			String alarmPeriodLabel = cursor
					.getString(cursor
							.getColumnIndexOrThrow("alarmPeriodLabel"));
			String repeatPeriodLabel = cursor
					.getString(cursor
							.getColumnIndexOrThrow("repeatPeriodLabel"));
			String remindModeLabel = cursor.getString(cursor
					.getColumnIndexOrThrow("remindModeLabel"));

			// mData takes the stored values so later edit, remove and share calls use the current
			// row.
			mData.setId(_id);
			mData.setTitle(title);
			mData.setText(text);
			mData.setAlarmTime(alarmTime);
			mData.setIgnoredYear(ignoredYear);
			mData.setChinaCalendar(isChinaTime);
			mData.setAlarmPeriod(alarmPeriod);
			mData.setRepeatPeriod(repeatPeriod);
			mData.setRemindMode(remindMode);
			mData.setRemindData(remindModeData);
			mData.setAnimation(animation);
			mData.setImportant(important);
			mData.setCompleted(completed);
			mData.setAddTime(addTime);
			mData.setAlarmPeriodLabel(alarmPeriodLabel);
			mData.setRepeatPeriodLabel(repeatPeriodLabel);
			mData.setRemindModeLabel(remindModeLabel);

			mTextTitle.setText(title);
			SimpleDateFormat format;
			// When the year is ignored, birthday_date_format2 is used for the alarm date;
			// otherwise birthday_date_format1.
			if (ignoredYear) {
				format = new SimpleDateFormat(
						getString(R.string.birthday_date_format2),
						Locale.CHINESE);
				mTextAlarmTime.setText(format.format(alarmTime));
			} else {
				format = new SimpleDateFormat(
						getString(R.string.birthday_date_format1),
						Locale.CHINESE);
				mTextAlarmTime.setText(format.format(alarmTime));
			}
			// The icon resource comes from the refreshed EventData.
			mImgIcon.setImageResource(mData.getIconRes());
			mEventText.setText(text);
			// Null or empty text hides the whole text section.
			if (TextUtils.isEmpty(text)) {
				mGroupEventText.setVisibility(View.GONE);
			} else {
				mGroupEventText.setVisibility(View.VISIBLE);
			}
			mTextRemindTime.setText(alarmPeriodLabel);
			mTextRemindRepeat.setText(repeatPeriodLabel);
			mTextRemindRing.setText(remindModeLabel);
			// The add time uses its own format, separate from the alarm-date format chosen above.
			format = new SimpleDateFormat(
					getString(R.string.add_date_format), Locale.CHINESE);
			mTextAddTime.setText(format.format(addTime));
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	@Override
	public void onClick(View v) {
		if (v == mLeftButton) {
			finish();
		} else if (v == mImgEdit) {
			editEvent(mTypeData, mData);
		} else if (v == mImgRemove) {
			removeEvent(this, mData);
		} else if (v == mImgShare) {
			shareEvent(mData, null);
		} else if (v == mImgShareScreen) {
			// The screenshot file path is passed to shareEvent; the plain share button passes
			// null.
			String filePath = ScreenShot.shootCalendar(this);
			shareEvent(mData, filePath);
		}
	}

}
