/*
 * Shows one countdown event: the Intent's EventData is re-read from the events provider by id
 * through a CursorLoader, and the fresh row is copied into mData and the detail views. A Handler
 * ticker started in onCreate reruns initTime at each whole second of uptime. initTime uses
 * getRemain to split the gap between now and the alarm time into days, hours and minutes, and
 * shows each as a row of icon images. getRemain also rewrites the title line with the event title
 * colored. onDestroy stops the ticker and the loader, and onClick routes the buttons to edit,
 * remove and share helpers.
 */
package net.lorretor.calendar;

import android.app.LoaderManager;
import android.content.ContentUris;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import net.lorretor.calendar.data.BaseData;
import net.lorretor.calendar.data.CalendarTypeData;
import net.lorretor.calendar.data.EventData;
import net.lorretor.calendar.provider.CalendarColumn;
import net.lorretor.calendar.util.ImageUtils;
import net.lorretor.calendar.util.ScreenShot;

/**
 * 倒计时详细信息
 */
public class ViewCountDownActivity extends BaseActivity implements
		View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Event taken from the Intent, then overwritten field by field from the query row; the ticker,
	 * title line and button handlers all read it, and the ticker does nothing while it is null.
	 */
	private EventData mData;
	/**
	 * Calendar type from the Intent's "type" extra, passed unchanged to editEvent.
	 */
	private CalendarTypeData mTypeData;
	private TextView mTextTitle;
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
	 * Containers for the day, hour and minute digit images; initTime empties and refills them on
	 * every tick.
	 */
	private LinearLayout mGroupDay;
	private LinearLayout mGroupHour;
	private LinearLayout mGroupMinute;
	
	/**
	 * Set in onDestroy so a run already in progress does not post itself again.
	 */
	private boolean mTickerStopped = false;
	private final Handler mHandler = new Handler();
	private Runnable mTicker;

	/**
	 * 查询数据
	 */
	private static final int QUERY_DATA_ID = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentTitle(R.string.detailed_label, mLeftButton, null);
		setContentBody(R.layout.countdown_detailed);

		mTextTitle = (TextView) findViewById(R.id.textTitle);
		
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

		mGroupDay = (LinearLayout) findViewById(R.id.groupDay);
		mGroupHour = (LinearLayout) findViewById(R.id.groupHour);
		mGroupMinute = (LinearLayout) findViewById(R.id.groupMinute);

		mImgEdit.setOnClickListener(this);
		mImgRemove.setOnClickListener(this);
		mImgShare.setOnClickListener(this);
		mImgShareScreen.setOnClickListener(this);
		mLeftButton.setOnClickListener(this);

		// Only ACTION_VIEW with an EventData "data" extra starts the query; any other action
		// shows the error and closes the screen.
		Intent i = getIntent();
		final String action = i.getAction();
		if (Intent.ACTION_VIEW.equals(action)) {
			BaseData data = (BaseData) i.getSerializableExtra("data");
			mTypeData = (CalendarTypeData) i.getSerializableExtra("type");

			if (data != null && data instanceof EventData) {
				mData = (EventData) data;
				// The query results arrive in onLoadFinished, which refreshes mData and the views.
				getLoaderManager().initLoader(QUERY_DATA_ID, null, this);
			} else {
				Toast.makeText(this,
						R.string.happen_error_label,
						Toast.LENGTH_LONG).show();
				finish();
			}
		} else {
			Toast.makeText(this,
					R.string.happen_error_label,
					Toast.LENGTH_LONG).show();
			finish();
		}
		
		
		// The ticker keeps going only while mData is set; if the Intent check above failed, the
		// first run posts nothing more.
		mTickerStopped = false;
		mTicker = new Runnable() {
			public void run() {
				// 没有数据时不刷新
				if (mTickerStopped == false && mData != null) {
					initTime();
					long now = SystemClock.uptimeMillis();
					// Rounds up to the next whole second of uptime: now = 12,345 gives next =
					// 13,000, and now = 13,000 gives 14,000, so each update lands on a second
					// boundary.
					long next = now + (1000 - now % 1000);
					mHandler.postAtTime(mTicker, next);
				} 
			}
		};
		// First run happens at once, so the countdown shows the Intent's alarm time before the
		// query returns.
		mTicker.run();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mTickerStopped = true;
		// Clearing the posted Runnable as well as setting the flag keeps the Handler from holding
		// the destroyed activity until the next second.
		mHandler.removeCallbacks(mTicker);
		// The loader is destroyed only if initLoader created one, which happens only on the
		// valid-Intent path.
		Loader<Cursor> loader = getLoaderManager().getLoader(QUERY_DATA_ID);
		if (loader != null) {
			getLoaderManager().destroyLoader(QUERY_DATA_ID);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader<Cursor> loader = null;
		// Only events whose type is "daojishi" get a loader; for any other type this returns null.
		if (QUERY_DATA_ID == id && mData != null) {
			String type = mData.getType();
			if ("daojishi".equals(type)) {
				// Row URI for the event id; the null projection asks for every column, so each
				// getColumnIndexOrThrow lookup below can find its name.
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
		// An empty cursor fails moveToFirst, leaving mData and the views as they were.
		if (mData != null && cursor != null && cursor.moveToFirst()) {
			long _id = cursor.getLong(cursor
					.getColumnIndexOrThrow("_id"));
			String title = cursor.getString(cursor
					.getColumnIndexOrThrow("title"));
			String text = cursor.getString(cursor
					.getColumnIndexOrThrow("text"));
			// The stored value is multiplied by 1000 to get milliseconds, the unit Calendar and
			// SimpleDateFormat use; addTime is converted the same way.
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
			// Only a stored 1 counts as completed, while important accepts any nonzero value.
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

			// Copying the row into mData means edit, remove and share work on the current stored
			// values, not on the Intent's copy.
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
			
			SimpleDateFormat format = new SimpleDateFormat(
					getString(R.string.add_date_format),
					Locale.CHINESE);
			mEventText.setText(text);
			// The text section is hidden when the text is null or empty.
			if (TextUtils.isEmpty(text)) {
				mGroupEventText.setVisibility(View.GONE);
			} else {
				mGroupEventText.setVisibility(View.VISIBLE);
			}
			mTextRemindTime.setText(alarmPeriodLabel);
			mTextRemindRepeat.setText(repeatPeriodLabel);
			mTextRemindRing.setText(remindModeLabel);
			mTextAddTime.setText(format.format(addTime));
			// Redraws at once with the new alarm time instead of waiting for the next tick.
			initTime();
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}
	
	
	/**
	 * Returns {days, hours, minutes} until mData's alarm time and, as a side effect, sets the
	 * title line to the past or remaining wording.
	 */
	private int[] getRemain() {
		int[] time = new int[3];

		long alarmTime = mData.getAlarmTime();
		Calendar currentTime = Calendar.getInstance();
		long currentTimeMills = currentTime.getTimeInMillis();
		long delt = alarmTime - currentTimeMills;
		// 天
		int day = (int) (delt / (1000L * 60 * 60 * 24));
		// 小时
		int hour = (int) (delt % (1000L * 60 * 60 * 24) / (1000L * 60 * 60));
		// 分钟
		int minute = (int) (delt % (1000L * 60 * 60) / (1000L * 60));

		time[0] = day;
		time[1] = hour;
		time[2] = minute;

		if (mData != null) {
			String title = mData.getTitle();
			int res;
			// A negative gap picks the past wording, otherwise the remaining-time wording; both
			// are filled with the title.
			if (delt < 0) {
				res = R.string.countdown_past_label;
			} else {
				res = R.string.countdown_interval_label;
			}
			String titleText = getString(res, title);
			SpannableStringBuilder style = new SpannableStringBuilder(titleText);
			// The span colors the first place the title text appears in the formatted string.
			int start = titleText.indexOf(title);
			int end = start + title.length();
			style.setSpan(
					new ForegroundColorSpan(Color.parseColor("#ff5b3c")), start,
					end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			mTextTitle.setText(style);
		}
		return time;
	}

	/**
	 * Rebuilds the three digit rows from getRemain, making one ImageView for each resource id
	 * ImageUtils.getTimeIcons returns.
	 */
	private void initTime() {
		int[] time = getRemain();
		int day = time[0];
		int hour = time[1];
		int minute = time[2];

		int[] res = ImageUtils.getTimeIcons(day);
		// All three groups are emptied before any views are added, so each tick replaces the old
		// digits rather than appending to them.
		mGroupDay.removeAllViews();
		mGroupHour.removeAllViews();
		mGroupMinute.removeAllViews();
		for (int i = 0, z = res.length; i < z; i++) {
			ImageView view = new ImageView(this);
			view.setImageResource(res[i]);
			mGroupDay.addView(view);
		}

		res = ImageUtils.getTimeIcons(hour);
		for (int i = 0, z = res.length; i < z; i++) {
			ImageView view = new ImageView(this);
			view.setImageResource(res[i]);
			mGroupHour.addView(view);
		}

		res = ImageUtils.getTimeIcons(minute);
		for (int i = 0, z = res.length; i < z; i++) {
			ImageView view = new ImageView(this);
			view.setImageResource(res[i]);
			mGroupMinute.addView(view);
		}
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
			// The screenshot path goes to shareEvent; the plain share button passes null instead.
			String filePath = ScreenShot.shootCalendar(this);
			shareEvent(mData, filePath);
		}
	}
	
}
