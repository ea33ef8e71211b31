/*
 * Lets the user create or edit a travel event with separate start and end date-time wheels,
 * reminder time, repeat and ring-mode choices, a title, notes and an importance toggle, then
 * writes it through the ContentResolver into CalendarColumn.Events. onCreate binds views and
 * listeners, then initData seeds the wheels and reminder labels either from an EventData extra
 * (ACTION_EDIT) or from string-resource defaults and an optional start date. Checkbox and wheel
 * listeners keep the two date labels formatted to match the wheels and the shared ignore-year
 * flag. Each reminder row opens a lazily built popup that stores the chosen machine value in its
 * TextView's tag and the visible label in its text; the ring-mode popup can also launch a ringtone
 * or audio picker whose result sets mMediaUri in onActivityResult. The OK button validates the
 * name and time order, then calls insertData or editData, which read those tags, wheels and flags.
 */
package net.lorretor.calendar;

import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import net.lorretor.calendar.animation.LorretorAnimations;
import net.lorretor.calendar.app.EventEditorMenu;
import net.lorretor.calendar.data.CalendarTypeData;
import net.lorretor.calendar.data.EventData;
import net.lorretor.calendar.provider.CalendarColumn;
import net.lorretor.calendar.util.DBUtils;
import net.lorretor.calendar.view.OnWheelChangedListener;
import net.lorretor.calendar.view.WheelMain;
import net.lorretor.calendar.view.WheelView;

public class TravelEventEditorActivity extends BaseActivity
		implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * Loader id matched in onCreateLoader and released in onDestroy.
	 */
	private static final int QUERY_DATA_ID = 1;
	
	/**
	 * System default ringtone URI, resolved once in the static block; new events start with it as
	 * mMediaUri, and cancelling the ringtone picker restores it.
	 */
	private static final Uri DEFAULT_RINGTONE;
	
	/**
	 * Slots in mMenuWindows, so each reminder popup is built once and reused; INDEX_REMIND_MODE
	 * also decides when a row click is remembered in mRemindLabel and mRemindValue.
	 */
	private static final int INDEX_REMIND_TIME = 0;
	private static final int INDEX_REMIND_REPEAT = 1;
	private static final int INDEX_REMIND_MODE = 2;
	/**
	 * Request codes that let onActivityResult tell a ringtone-picker result from an audio-picker
	 * result.
	 */
	private static final int REQUEST_CODE_RINGTONE = 1;
	private static final int REQUEST_CODE_MUSIC = 2;
	
	
	static {
		DEFAULT_RINGTONE = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
	}
	
	private TextView mTextRemindTime;
	private TextView mTextRemindRepeat;
	private TextView mTextRemindRing;
	private View mGroupRemindTime;
	private View mGroupRemindRepeat;
	private View mGroupRemindRing;
	private EditText mEditText;
	private EditText mEditName;
	private Button mBtnOK;
	private Button mBtnCancel;
	
	/**
	 * When null, insertData falls back to the animation key derived from the type's MIME type.
	 */
	private String mAnimation;
	
	private Resources mResources;
	
	/**
	 * Three lazily created popups, indexed by the INDEX_REMIND_* constants; onDestroy dismisses
	 * any that are still showing.
	 */
	private PopupWindow[] mMenuWindows;
	
	/**
	 * Initial label and value for each reminder row, taken from the edited event or from string
	 * resources in initData; showOptionsMenu writes them into the row and preselects them only
	 * when it first builds that row's popup.
	 */
	private String mDefaultRemindTimeLabel;
	private String mDefaultRemindRepeatLabel;
	private String mDefaultRemindRingLabel;
	private String mDefaultRemindTimeValue;
	private String mDefaultRemindRepeatValue;
	private String mDefaultRemindRingValue;
	/**
	 * Label and value of the last row clicked in the ring-mode popup; kept across recreation by
	 * onSaveInstanceState and cleared when a launched picker is cancelled.
	 */
	private String mRemindLabel;
	private String mRemindValue;
	
	/**
	 * Sound used by the ring, music and vibration-and-ring modes; both the popup's OK button and
	 * the save methods refuse those modes while it is null.
	 */
	private Uri mMediaUri;
	
	/**
	 * Event type supplying the icon resource name, MIME type and type id that the save methods
	 * write.
	 */
	private CalendarTypeData mTypeData;
	
	/**
	 * Shared by both picker panels: one plays when a panel is shown, the other when it is hidden.
	 */
	private Animation mDisplayAnimation;
	private Animation mHiddenAnimation;
	
	private LinearLayout mGroupStartTime;
	private LinearLayout mGroupStartTimePicker;
	private LinearLayout mGroupEndTime;
	private LinearLayout mGroupEndTimePicker;
	private TextView mTxtStartDate;
	private TextView mTxtEndDate;
	private CheckBox mIgnoredStartYear;
	private CheckBox mIgnoredEndYear;
	private ImageButton mImgStartPickToday;
	private ImageButton mImgEndPickToday;
	
	private View mStartTimePicker;
	private View mEndTimePicker;
	private WheelMain mStartWheelMain;
	private WheelMain mEndWheelMain;
	private CheckBox mStartAllDay;
	private CheckBox mEndAllDay;
	
	/**
	 * One flag drives both ignore-year checkboxes and both wheels, and selects
	 * birthday_date_format2 over birthday_date_format1 for the date labels.
	 */
	private boolean mIgnoredYear = false;	// 日历显示模式
	/**
	 * Saved as data1 and data2; when an event is loaded, any stored value other than "0" counts as
	 * all-day.
	 */
	private boolean bStartAllDay = false;
	private boolean bEndAllDay = false;
	
	/**
	 * Optional "date" extra; for a new event it seeds the start wheel and an end wheel one hour
	 * later, and null means the current time.
	 */
	private Calendar mInitCalendar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		String typeTitle = getString(R.string.add_event_label);
		if (intent != null) {
			// Either extra may be absent; a missing type is looked up, a missing date stays null.
			mTypeData = (CalendarTypeData) intent.getSerializableExtra("type");
			if (mTypeData == null) {
				mTypeData = DBUtils.getInstance(this).getCalendarTypeData("chuchai");
			}
			mInitCalendar = (Calendar) intent.getSerializableExtra("date");
			
			typeTitle = this.getTitle(mTypeData, typeTitle);
		}
		
		setContentTitle(typeTitle, mLeftButton, mRightButton);
		setContentBody(R.layout.travel_event_editor);
		
		mGroupStartTime = (LinearLayout) findViewById(R.id.groupStartTime);
		mGroupStartTimePicker = (LinearLayout) findViewById(R.id.groupStartTimePicker);
		mGroupEndTime = (LinearLayout) findViewById(R.id.groupEndTime);
		mGroupEndTimePicker = (LinearLayout) findViewById(R.id.groupEndTimePicker);
		mTxtStartDate = (TextView) findViewById(R.id.txtStartDate);
		mTxtEndDate = (TextView) findViewById(R.id.txtEndDate);
		mImgStartPickToday = (ImageButton) findViewById(R.id.imgStartPickToday);
		mImgEndPickToday = (ImageButton) findViewById(R.id.imgEndPickToday);
		mIgnoredStartYear = (CheckBox) findViewById(R.id.ignoredStartYear);
		mIgnoredEndYear = (CheckBox) findViewById(R.id.ignoredEndYear);
		mStartAllDay = (CheckBox) findViewById(R.id.startAllDay);
		mEndAllDay = (CheckBox) findViewById(R.id.endAllDay);
		
		mStartTimePicker = findViewById(R.id.startTimePicker);
		mStartWheelMain = new WheelMain(this, mStartTimePicker, true);
		
		mEndTimePicker = findViewById(R.id.endTimePicker);
		mEndWheelMain = new WheelMain(this, mEndTimePicker, true);
		mEditName = (EditText) findViewById(R.id.editName);
		mEditText = (EditText) findViewById(R.id.editText);
		mGroupRemindTime = findViewById(R.id.groupRemindTime);
		mGroupRemindRepeat = findViewById(R.id.groupRemindRepeat);
		mGroupRemindRing = findViewById(R.id.groupRemindRing);
		mTextRemindTime = (TextView) findViewById(R.id.textRemindTime);
		mTextRemindRepeat = (TextView) findViewById(R.id.textRemindRepeat);
		mTextRemindRing = (TextView) findViewById(R.id.textRemindRing);
		mBtnOK = (Button) findViewById(R.id.btnOK);
		mBtnCancel = (Button) findViewById(R.id.btnCancel);
		
		mResources = getResources();
		// One slot per INDEX_REMIND_* constant (0 to 2).
		mMenuWindows = new PopupWindow[3];
		
		mLeftButton.setOnClickListener(this);
		mImgStartPickToday.setOnClickListener(this);
		mImgEndPickToday.setOnClickListener(this);
		mGroupRemindTime.setOnClickListener(this);
		mGroupRemindRepeat.setOnClickListener(this);
		mGroupRemindRing.setOnClickListener(this);
		
		mGroupStartTime.setOnClickListener(this);
		mGroupEndTime.setOnClickListener(this);
		mBtnOK.setOnClickListener(this);
		mBtnCancel.setOnClickListener(this);
		
		mIgnoredStartYear.setOnCheckedChangeListener(mIgnoredChangeListener);
		mIgnoredEndYear.setOnCheckedChangeListener(mIgnoredChangeListener);
		mStartAllDay.setOnCheckedChangeListener(mAllDayChangeListener);
		mEndAllDay.setOnCheckedChangeListener(mAllDayChangeListener);
		
		// Flags an empty name as soon as the field is cleared while typing, and clears the error
		// once any text is present.
		mEditName.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String input = s.toString();
				if (TextUtils.isEmpty(input)) {
					displayInputError();
				} else {
					mEditName.setError(null);
				}
			}
		});
		
		mDisplayAnimation = AnimationUtils.loadAnimation(this, R.anim.popupwindow_search_display_anim);
		mHiddenAnimation = AnimationUtils.loadAnimation(this, R.anim.popupwindow_search_hidden_anim);
		
		// Runs after the checkbox listeners are attached, so its setChecked calls fire them
		// whenever a checkbox state actually changes.
		initData(savedInstanceState);
	}
	
	/**
	 * Writes only the ring popup's last click; other editor state is not written by this method.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (mRemindLabel != null) {
			outState.putString("RemindLabel", mRemindLabel);
		}
		if (mRemindValue != null) {
			outState.putString("RemindValue", mRemindValue);
		}
	}
	
	/**
	 * Fills the editor from the intent: ACTION_EDIT loads every field from the "data" EventData
	 * extra, and any other action uses resource defaults and mInitCalendar. It then copies the
	 * default labels and values into the reminder rows, restores the last ring pick, writes both
	 * date labels, attaches the wheel listeners and shows the start picker.
	 */
	private void initData(Bundle savedInstanceState) {
		Intent intent = getIntent();
		String action = intent.getAction();
		
		if (Intent.ACTION_EDIT.equals(action)) {
			Bundle bundle = intent.getExtras();
			EventData data = (EventData) bundle.getSerializable("data");
			
			if (data != null) {
				Calendar startCalendar = Calendar.getInstance();
				startCalendar.setTimeInMillis(data.getAlarmTime());
				
				int year = startCalendar.get(Calendar.YEAR);
				int month = startCalendar.get(Calendar.MONTH);
				int day = startCalendar.get(Calendar.DATE);
				int hourOfDay = startCalendar.get(Calendar.HOUR_OF_DAY);
				int minute = startCalendar.get(Calendar.MINUTE);
				mStartWheelMain.initDateTimePicker(year, month, day, hourOfDay, minute, false);
				
				// The end time comes from data3 parsed as a long and falls back to the alarm time,
				// so a missing data3 makes end equal start; a non-numeric data3 throws
				// NumberFormatException.
				long data3 = data.getAlarmTime();
				if (data.getData3() != null) {
					data3 = Long.parseLong(data.getData3());
				}
				Calendar endCalendar = Calendar.getInstance();
				endCalendar.setTimeInMillis(data3);
				
				year = endCalendar.get(Calendar.YEAR);
				month = endCalendar.get(Calendar.MONTH);
				day = endCalendar.get(Calendar.DATE);
				hourOfDay = endCalendar.get(Calendar.HOUR_OF_DAY);
				minute = endCalendar.get(Calendar.MINUTE);
				mEndWheelMain.initDateTimePicker(year, month, day, hourOfDay, minute, false);
				
				mRightButton.setChecked(data.isImportant());
				
				mEditName.setText(data.getTitle());
				// Places the cursor after the loaded title.
				mEditName.setSelection(data.getTitle().length());
				mEditText.setText(data.getText());
				
				mIgnoredYear = data.isIgnoredYear();
				bStartAllDay = !"0".equals(data.getData1());
				bEndAllDay = !"0".equals(data.getData2());
				
				// Because the listeners are already attached, setChecked(true) on an all-day box
				// snaps the loaded start to 00:00 or the loaded end to 23:59.
				mIgnoredStartYear.setChecked(mIgnoredYear);
				mIgnoredEndYear.setChecked(mIgnoredYear);
				mStartWheelMain.setIgnoredYear(mIgnoredYear);
				mEndWheelMain.setIgnoredYear(mIgnoredYear);
				
				mStartAllDay.setChecked(bStartAllDay);
				mEndAllDay.setChecked(bEndAllDay);
				mStartWheelMain.setHasSelectTime(!bStartAllDay);
				mEndWheelMain.setHasSelectTime(!bEndAllDay);
				
				mDefaultRemindTimeLabel = data.getAlarmPeriodLabel();
				mDefaultRemindTimeValue = String.valueOf(data.getAlarmPeriod());
				mDefaultRemindRepeatLabel = data.getRepeatPeriodLabel();
				mDefaultRemindRepeatValue = data.getRepeatPeriod();
				mDefaultRemindRingLabel = data.getRemindModeLabel();
				mDefaultRemindRingValue = data.getRemindMode();
				// With no stored remind data, mMediaUri stays null, so ring-type modes are blocked
				// at save until a sound is picked.
				if (data.getRemindData() != null) {
					mMediaUri = Uri.parse(data.getRemindData());
				}
			}
		} else {
			mDefaultRemindTimeLabel = getString(R.string.ontime_label);
			mDefaultRemindTimeValue = getString(R.string.remind_time_default_value);
			mDefaultRemindRepeatLabel = getString(R.string.repeat_label);
			mDefaultRemindRepeatValue = getString(R.string.remind_repeat_default_value);
			mDefaultRemindRingLabel = getString(R.string.ring_label);
			mDefaultRemindRingValue = getString(R.string.remind_model_default_value);
			
			initCalendar(mInitCalendar);
			
			mMediaUri = DEFAULT_RINGTONE;
		}
		// The text is the visible label; the tag is the value that insertData and editData read
		// back.
		mTextRemindTime.setText(mDefaultRemindTimeLabel);
		mTextRemindTime.setTag(mDefaultRemindTimeValue);
		mTextRemindRepeat.setText(mDefaultRemindRepeatLabel);
		mTextRemindRepeat.setTag(mDefaultRemindRepeatValue);
		mTextRemindRing.setText(mDefaultRemindRingLabel);
		mTextRemindRing.setTag(mDefaultRemindRingValue);
		
		// Restored values are not written to the ring row here; they show once the ring popup is
		// built or a picker returns a result.
		if (savedInstanceState != null) {
			mRemindLabel = savedInstanceState.getString("RemindLabel");
			mRemindValue = savedInstanceState.getString("RemindValue");
		}
		
		// Both labels are formatted with Locale.CHINESE, using format2 when the year is ignored
		// and format1 otherwise; every other label refresh below uses the same choice.
		if (mIgnoredYear) {
			SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.birthday_date_format2), Locale.CHINESE);
			mTxtStartDate.setText(sdf.format(mStartWheelMain.getTimeMillis()));
			mTxtEndDate.setText(sdf.format(mEndWheelMain.getTimeMillis()));
		} else {
			SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.birthday_date_format1), Locale.CHINESE);
			mTxtStartDate.setText(sdf.format(mStartWheelMain.getTimeMillis()));
			mTxtEndDate.setText(sdf.format(mEndWheelMain.getTimeMillis()));
		}
		
		// Wheel listeners are attached only after the wheels have been seeded and the labels
		// written.
		mStartWheelMain.setChangedListener(mOnStartWheelChangedListener);
		mEndWheelMain.setChangedListener(mOnEndWheelChangedListener);
		
		// The start picker opens expanded and the end picker collapsed; onClick keeps at most one
		// of them open.
		mGroupStartTimePicker.setVisibility(View.VISIBLE);
		mGroupEndTimePicker.setVisibility(View.GONE);
	}
	
	/**
	 * Resets only the start wheel to the current moment.
	 */
	private void todayStartCalendar() {
		initStartCalendar(null);
	}
	
	/**
	 * Resets only the end wheel, to one hour after the current moment.
	 */
	private void todayEndCalendar() {
		initEndCalendar(null);
	}
	
	/**
	 * Seeds both wheels from the same moment, with the end one hour later: 14:30 gives a start of
	 * 14:30 and an end of 15:30.
	 */
	private void initCalendar(Calendar calendar) {
		initStartCalendar(calendar);
		initEndCalendar(calendar);
	}
	
	/**
	 * A null calendar means the current time. The date and time fields are copied into the start
	 * wheel.
	 */
	private void initStartCalendar(Calendar calendar) {
		Calendar tmpCalendar = Calendar.getInstance();
		if (calendar == null) {
			calendar = tmpCalendar;
		}
		
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DATE);
		
		int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		
		mStartWheelMain.initDateTimePicker(year, month, day, hourOfDay, minute, false);
	}
	
	private void initEndCalendar(Calendar calendar) {
		Calendar tmpCalendar = Calendar.getInstance();
		if (calendar == null) {
			calendar = tmpCalendar;
		}
		
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DATE);
		
		// The one-hour offset is added to the raw hour, so 23:40 passes hour 24 to the wheel
		// without rolling the date; WheelMain decides what that value means.
		int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY) + 1;
		int minute = calendar.get(Calendar.MINUTE);
		
		mEndWheelMain.initDateTimePicker(year, month, day, hourOfDay, minute, false);
	}

	/**
	 * Dispatches every registered click. The start and end time groups behave like an accordion,
	 * and OK chooses between editing and inserting by the intent action.
	 */
	@Override
	public void onClick(View v) {
		if (mLeftButton == v) {
			finish();
			
		} else if (mImgStartPickToday == v) {
			todayStartCalendar();
		} else if (mImgEndPickToday == v) {
			todayEndCalendar();
		} else if (mGroupStartTime == v) {
			// Visibility changes before the animation starts, so a panel being hidden is already
			// GONE when its hide animation begins.
			if (mGroupStartTimePicker.getVisibility() == View.GONE) {
				mGroupStartTimePicker.setVisibility(View.VISIBLE);
				mGroupStartTimePicker.startAnimation(mDisplayAnimation);
			}
			
			if (mGroupEndTimePicker.getVisibility() == View.VISIBLE) {
				mGroupEndTimePicker.setVisibility(View.GONE);
				mGroupEndTimePicker.startAnimation(mHiddenAnimation);
			}
		} else if (mGroupEndTime == v) {
			if (mGroupStartTimePicker.getVisibility() == View.VISIBLE) {
				mGroupStartTimePicker.setVisibility(View.GONE);
				mGroupStartTimePicker.startAnimation(mHiddenAnimation);
			}
			
			if (mGroupEndTimePicker.getVisibility() == View.GONE) {
				mGroupEndTimePicker.setVisibility(View.VISIBLE);
				mGroupEndTimePicker.startAnimation(mDisplayAnimation);
			}
		} else if (mGroupRemindTime == v) {
			showRemindTimeMenu();
		} else if (mGroupRemindRepeat == v) {
			showRemindRepeatMenu();
		} else if (mGroupRemindRing == v) {
			showRemindRingMenu();
		} else if (mBtnOK == v) {
			// The edited event's id is read again from the "data" extra; if that extra is null,
			// pressing OK does nothing.
			Intent intent = getIntent();
			String action = intent.getAction();
			
			if (Intent.ACTION_EDIT.equals(action)) {
				Bundle b = intent.getExtras();
				EventData data = (EventData) b.getSerializable("data");
				
				if (data != null) {
					long id = data.getId();
					// The activity finishes only after a successful write, so a failed save keeps
					// the user's input on screen.
					if (editData(id)) {
						Toast.makeText(this, R.string.operate_successfully_label, Toast.LENGTH_LONG).show();
						finish();
					} else {
						Toast.makeText(this, R.string.operate_unsuccessfully_label, Toast.LENGTH_LONG).show();
					}
				}
			} else if (insertData()) {
				Toast.makeText(this, R.string.operate_successfully_label, Toast.LENGTH_LONG).show();
				finish();
			} else {
				Toast.makeText(this, R.string.operate_unsuccessfully_label, Toast.LENGTH_LONG).show();
			}
		} else if (mBtnCancel == v) {
			finish();
		}
	}
	
	/**
	 * Handles both all-day boxes. Checking start snaps its wheel to 00:00 and checking end snaps
	 * its wheel to 23:59, so a 09:15 start becomes 00:00; setHasSelectTime(false) then disables
	 * time selection. Unchecking re-enables it but leaves the snapped time. The matching date
	 * label is then refreshed.
	 */
	private CompoundButton.OnCheckedChangeListener mAllDayChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (mStartAllDay == buttonView) {
				bStartAllDay = isChecked;
				
				if (isChecked) {
					WheelMain.WheelDate wheelDate = mStartWheelMain.getDate();
					
					wheelDate.setHourOfDay(0);
					wheelDate.setMinute(0);
					
					mStartWheelMain.initDateTimePicker(wheelDate);
				}
				mStartWheelMain.setHasSelectTime(isChecked ? false : true);
				
				if (mIgnoredYear) {
					SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.birthday_date_format2), Locale.CHINESE);
					mTxtStartDate.setText(sdf.format(mStartWheelMain.getTimeMillis()));
				} else {
					SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.birthday_date_format1), Locale.CHINESE);
					mTxtStartDate.setText(sdf.format(mStartWheelMain.getTimeMillis()));
				}
			} else if (mEndAllDay == buttonView) {
				bEndAllDay = isChecked;
				
				if (isChecked) {
					WheelMain.WheelDate wheelDate = mEndWheelMain.getDate();
					
					wheelDate.setHourOfDay(23);
					wheelDate.setMinute(59);
					
					mEndWheelMain.initDateTimePicker(wheelDate);
				}
				mEndWheelMain.setHasSelectTime(isChecked ? false : true);
				
				if (mIgnoredYear) {
					SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.birthday_date_format2), Locale.CHINESE);
					mTxtEndDate.setText(sdf.format(mEndWheelMain.getTimeMillis()));
				} else {
					SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.birthday_date_format1), Locale.CHINESE);
					mTxtEndDate.setText(sdf.format(mEndWheelMain.getTimeMillis()));
				}
			}
		}
	};
	
	/**
	 * Keeps the two ignore-year boxes mirrored. Checking one sets the flag and calls setChecked on
	 * the other, which re-enters this listener with the same value; both boxes then already match,
	 * so the guards stop the recursion. Both wheels and both labels are updated on each pass.
	 */
	private CompoundButton.OnCheckedChangeListener mIgnoredChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			mIgnoredYear = isChecked;
			if (mIgnoredStartYear.isChecked() != mIgnoredYear) {
				mIgnoredStartYear.setChecked(mIgnoredYear);
			}
			if (mIgnoredEndYear.isChecked() != mIgnoredYear) {
				mIgnoredEndYear.setChecked(mIgnoredYear);
			}
			
			if (isChecked) {
				mStartWheelMain.setIgnoredYear(true);
				mEndWheelMain.setIgnoredYear(true);
				
				SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.birthday_date_format2), Locale.CHINESE);
				mTxtStartDate.setText(sdf.format(mStartWheelMain.getTimeMillis()));
				mTxtEndDate.setText(sdf.format(mEndWheelMain.getTimeMillis()));
			} else {
				mStartWheelMain.setIgnoredYear(false);
				mEndWheelMain.setIgnoredYear(false);
				
				SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.birthday_date_format1), Locale.CHINESE);
				mTxtStartDate.setText(sdf.format(mStartWheelMain.getTimeMillis()));
				mTxtEndDate.setText(sdf.format(mEndWheelMain.getTimeMillis()));
			}
		}
	};
	
	/**
	 * Reformats the start label on any wheel movement, so the label always matches the wheel.
	 */
	private OnWheelChangedListener mOnStartWheelChangedListener = new OnWheelChangedListener() {
		@Override
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			if (mIgnoredYear) {
				SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.birthday_date_format2), Locale.CHINESE);
				mTxtStartDate.setText(sdf.format(mStartWheelMain.getTimeMillis()));
			} else {
				SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.birthday_date_format1), Locale.CHINESE);
				mTxtStartDate.setText(sdf.format(mStartWheelMain.getTimeMillis()));
			}
		}
	};
	
	/**
	 * Same as the start listener, for the end wheel and label.
	 */
	private OnWheelChangedListener mOnEndWheelChangedListener = new OnWheelChangedListener() {
		@Override
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			if (mIgnoredYear) {
				SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.birthday_date_format2), Locale.CHINESE);
				mTxtEndDate.setText(sdf.format(mEndWheelMain.getTimeMillis()));
			} else {
				SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.birthday_date_format1), Locale.CHINESE);
				mTxtEndDate.setText(sdf.format(mEndWheelMain.getTimeMillis()));
			}
		}
	};
	
	/**
	 * No intent actions, so no row of this popup launches a picker.
	 */
	private void showRemindTimeMenu() {
		showOptionsMenu(INDEX_REMIND_TIME, mTextRemindTime, R.string.selected_remind_time_label,
				R.array.remind_time_options, R.array.remind_time_values, mDefaultRemindTimeLabel,
				mDefaultRemindTimeValue, null);
	}
	
	private void showRemindRepeatMenu() {
		showOptionsMenu(INDEX_REMIND_REPEAT, mTextRemindRepeat, R.string.selected_remind_repeat_label,
				R.array.remind_repeat_options, R.array.remind_repeat_values, mDefaultRemindRepeatLabel,
				mDefaultRemindRepeatValue, null);
	}
	
	/**
	 * Slot i of intentActions goes with row i of remind_model_options. Rows 1 and 4 share one
	 * ringtone-picker intent, row 2 launches the MediaStore audio picker, and rows 0 and 3 launch
	 * nothing. Rows past index 4 are skipped by the length check in showOptionsMenu.
	 */
	private void showRemindRingMenu() {
		IntentAction[] intentActions = new IntentAction[5];
		
		intentActions[0] = null;
		
		// 手机铃声
		Intent intent2 = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		intent2.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		intent2.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.selected_ringtone_title));
		intentActions[1] = new IntentAction(REQUEST_CODE_RINGTONE, intent2);
		intentActions[4] = new IntentAction(REQUEST_CODE_RINGTONE, intent2);
		
		final Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
		intentActions[2] = new IntentAction(REQUEST_CODE_MUSIC, intent); // 音乐
		
		intentActions[3] = null;
		
		// The last ring pick replaces the defaults, but these defaults are used only when the
		// popup has to be built, such as after recreation.
		if (mRemindLabel != null) {
			mDefaultRemindRingLabel = mRemindLabel;
		}
		
		if (mRemindValue != null) {
			mDefaultRemindRingValue = mRemindValue;
		}
		
		showOptionsMenu(INDEX_REMIND_MODE, mTextRemindRing, R.string.selected_remind_model_label,
				R.array.remind_model_options, R.array.remind_model_values, mDefaultRemindRingLabel,
				mDefaultRemindRingValue, intentActions);
	}
	
	/**
	 * Picker results set mMediaUri. Ringtone OK takes EXTRA_RINGTONE_PICKED_URI, which can be null
	 * when silence is chosen, and cancel restores the default ringtone. Audio OK takes the
	 * returned data URI, and cancel clears it. A cancel also forgets the last ring pick. If that
	 * pick is still set, it is shown on the ring row immediately, before the popup's OK is
	 * pressed.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (REQUEST_CODE_RINGTONE == requestCode) {
			if (resultCode == RESULT_OK) {
				Uri pickedUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				mMediaUri = pickedUri;
			} else {
				mMediaUri = DEFAULT_RINGTONE;
				mRemindLabel = null;
				mRemindValue = null;
			}
		} else if (REQUEST_CODE_MUSIC == requestCode) {
			if (resultCode == RESULT_OK) {
				Uri pickedUri = data.getData();
				mMediaUri = pickedUri;
			} else {
				mMediaUri = null;
				mRemindLabel = null;
				mRemindValue = null;
			}
		}
		
		if (mRemindLabel != null) {
			mTextRemindRing.setText(mRemindLabel);
		}
		
		if (mRemindValue != null) {
			mTextRemindRing.setTag(mRemindValue);
		}
	}
	
	/**
	 * Builds a query over every column of the "data" URI in args; any other id yields a null
	 * loader.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader cursorLoader = null;
		
		if (QUERY_DATA_ID == id) {
			Uri data = (Uri) args.getParcelable("data");
			
			String selection = null;
			String[] selectionArgs = null;
			
			cursorLoader = new CursorLoader(this, data, null, selection, selectionArgs, null);
		}
		
		return cursorLoader;
	}
	
	/**
	 * Copies display_name from the first row into the name field. An empty cursor leaves the field
	 * as it is, and a cursor without that column throws IllegalArgumentException.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				String name = cursor.getString(cursor.getColumnIndexOrThrow("display_name"));
				
				mEditName.setText(name);
			}
		}
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}
	
	/**
	 * Toggles the popup for one reminder row. On first use it builds the popup, writes the default
	 * label and value into textView, and wires the handlers. A row click checks that row and
	 * launches its picker, if it has one. Cancel or a tap outside resets the check to textView's
	 * tag. OK copies the checked row into textView. Later calls show or dismiss the cached popup.
	 */
	public void showOptionsMenu(final int index, final TextView textView, int titleId, int itemsId, int valuesId,
			String defaultLabel, String defaultValue, IntentAction[] intentActions) {
		PopupWindow menuWindow = mMenuWindows[index];
		
		if (menuWindow == null) {
			View view = mLayoutInflater.inflate(R.layout.event_editor_options, null);
			
			menuWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT, false);
			mMenuWindows[index] = menuWindow;
			
			// A full-screen popup with a translucent black backdrop that dims the editor.
			ColorDrawable dw = new ColorDrawable(0xb0000000);
			menuWindow.setBackgroundDrawable(dw);
			menuWindow.setOutsideTouchable(true);
			menuWindow.setFocusable(true);
			// These writes happen only when the popup is built, so reopening a cached popup never
			// resets the row.
			textView.setTag(defaultValue);
			textView.setText(defaultLabel);
			
			String[] items = mResources.getStringArray(itemsId);
			// itemsId and valuesId must have matching order and length, because a row position
			// indexes both.
			final String[] values = mResources.getStringArray(valuesId);
			
			final EventEditorMenu eventEditorMenu = new EventEditorMenu(this, view);
			final PopupWindow finalWindow = menuWindow;
			eventEditorMenu.setTitle(titleId);
			eventEditorMenu.setItems(itemsId, new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					eventEditorMenu.setChecked(position);
					
					// Launch the picker bound to this option, if any
					if (intentActions != null) {
						if (position < intentActions.length) {
							IntentAction intentAction = intentActions[position];
							if (intentAction != null) {
								Intent intent = intentAction.getIntent();
								int requestCode = intentAction.getRequestCode();
								
								if (intent != null) {
									// The picker result arrives later through onActivityResult.
									startActivityForResult(intent, requestCode);
								}
							}
						}
						
					}
					
					// These two fields hold the ring menu's last click. They are assigned after
					// startActivityForResult returns, because the picker's result only arrives
					// later through onActivityResult, which can then clear them.
					if (index == INDEX_REMIND_MODE) {
						mRemindLabel = items[position];
						mRemindValue = values[position];
					}
				}
			});
			eventEditorMenu.setCancelClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Cancel restores the check to the row's committed value, so a click that was
					// never confirmed is discarded.
					Object tag = textView.getTag();
					if (tag != null) {
						eventEditorMenu.setChecked(valuesId, tag.toString());
					}
					
					finalWindow.dismiss();
				}
			});
			eventEditorMenu.setOkClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// This index is the checked row and shadows the popup's index parameter. A
					// negative result means no row is checked, and OK then leaves the popup open.
					int index = eventEditorMenu.getChecked();
					
					if (index < 0 || index >= values.length) {
						return;
					}
					
					String label = eventEditorMenu.getValue(index);
					String value = values[index];
					
					// The row is updated before the media check, so a ring-type choice with no
					// sound keeps its new label and tag while the toast asks for a sound and the
					// popup stays open.
					textView.setText(label);
					textView.setTag(value);
					
					if (getString(R.string.remind_model_ring_value).equals(value)
							|| getString(R.string.remind_model_music_value).equals(value)
							|| getString(R.string.remind_model_vibration_and_ring_value).equals(value)) {
						if (mMediaUri != null) {
							finalWindow.dismiss();
						} else {
							Toast.makeText(TravelEventEditorActivity.this, R.string.empty_media_label, Toast.LENGTH_LONG)
									.show();
						}
					} else {
						finalWindow.dismiss();
					}
				}
			});
			
			// Preselects the ring menu's last clicked value, or else the given default.
			if (index == INDEX_REMIND_MODE && mRemindValue != null) {
				eventEditorMenu.setChecked(valuesId, mRemindValue);
			} else {
				eventEditorMenu.setChecked(valuesId, defaultValue);
			}
			
			// Every touch on the full-screen content is consumed. An ACTION_UP outside groupMain
			// acts like Cancel. getLeft and getTop are relative to groupMain's parent, so the
			// bounds test matches the touch coordinates when that parent is this root view.
			view.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int top = view.findViewById(R.id.groupMain).getTop();
					int bottom = view.findViewById(R.id.groupMain).getBottom();
					int left = view.findViewById(R.id.groupMain).getLeft();
					int right = view.findViewById(R.id.groupMain).getRight();
					int x = (int) event.getX();
					int y = (int) event.getY();
					
					if (event.getAction() == MotionEvent.ACTION_UP) {
						if (x < left || x > right || y < top || y > bottom) {
							Object tag = textView.getTag();
							if (tag != null) {
								eventEditorMenu.setChecked(valuesId, tag.toString());
							}
							
							finalWindow.dismiss();
						}
					}
					return true;
				}
			});
		}
		
		if (menuWindow != null && menuWindow.isShowing()) {
			menuWindow.dismiss();
		} else {
			// mEditName is only the anchor that supplies the window; the popup itself is centered.
			menuWindow.showAtLocation(mEditName, Gravity.CENTER, 0, 0);
		}
	}
	
	/**
	 * Dismisses one popup if it is showing; an unbuilt slot is a no-op, and an index outside 0 to
	 * 2 throws.
	 */
	public void hiddenMenu(int index) {
		PopupWindow menuWindow = mMenuWindows[index];
		
		if (menuWindow != null && menuWindow.isShowing()) {
			menuWindow.dismiss();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		getLoaderManager().destroyLoader(QUERY_DATA_ID);
		
		// Dismisses any popup still showing so none outlives the activity's window.
		for (PopupWindow menuWindow : mMenuWindows) {
			if (menuWindow != null && menuWindow.isShowing()) {
				menuWindow.dismiss();
			}
		}
	}
	
	/**
	 * Validates, then inserts a new event row. An empty name shows the field error, and an end
	 * before the start shows a toast. An end equal to the start also fails, but with no message.
	 * Returns true only when the returned URI ends in a positive id.
	 */
	private boolean insertData() {
		String name = mEditName.getText().toString();
		String text = mEditText.getText().toString();
		
		if (TextUtils.isEmpty(name) || mEndWheelMain.getTimeMillis() <= mStartWheelMain.getTimeMillis()) {
			if (TextUtils.isEmpty(name)) {
				displayInputError();
			} else if (mEndWheelMain.getTimeMillis() < mStartWheelMain.getTimeMillis()) {
				Toast.makeText(this, R.string.travel_time_error, Toast.LENGTH_LONG).show();
			}
			return false;
		}
		mEditName.setError(null);
		
		ContentResolver resolver = getContentResolver();
		ContentValues values = new ContentValues();
		values.put("title", name);
		values.put("description", text);
		values.put("text", text);
		values.put("hasPhoto", false);
		
		if (mTypeData != null) {
			String baseResName = mTypeData.getBaseResName();
			String baseResType = mTypeData.getBaseResType();
			
			// Builds a fully qualified drawable name. For example, base name "travel" gives
			// "net.lorretor.calendar:drawable/travel_item".
			String strIconItem = new StringBuilder("net.lorretor.calendar:drawable/").append(baseResName).append("_item").toString();
			values.put("iconResName", strIconItem);
			values.put("iconResType", baseResType);
			
			values.put("type", mTypeData.getMimeType());
			values.put("calendarTypeId", mTypeData.getId());
		}
		
		// Wheel times are in milliseconds and are stored in whole seconds, so 90,500 ms becomes
		// 90. tagTime repeats the start time.
		values.put("alarmTime", mStartWheelMain.getTimeMillis() / 1000);
		values.put("data3", mEndWheelMain.getTimeMillis() / 1000);
		values.put("tagTime", mStartWheelMain.getTimeMillis() / 1000);
		values.put("ignoredYear", mIgnoredYear);
		values.put("data1", bStartAllDay);
		values.put("data2", bEndAllDay);
		values.put("isChinaTime", false);
		
		values.put("alarmPeriodLabel", mTextRemindTime.getText().toString());
		values.put("repeatPeriodLabel", mTextRemindRepeat.getText().toString());
		values.put("remindModeLabel", mTextRemindRing.getText().toString());
		
		Object alarmPeriodTag = mTextRemindTime.getTag();
		// Tags are parsed as integers, so a non-numeric remind-time value throws
		// NumberFormatException.
		int remindTime = Integer.parseInt(getString(R.string.remind_time_default_value));
		if (alarmPeriodTag != null) {
			remindTime = Integer.parseInt(alarmPeriodTag.toString());
		}
		values.put("alarmPeriod", remindTime);
		
		Object remindRepeatTag = mTextRemindRepeat.getTag();
		String remindRepeat = getString(R.string.remind_repeat_default_value);
		if (remindRepeatTag != null) {
			remindRepeat = remindRepeatTag.toString();
		}
		values.put("repeatPeriod", remindRepeat);
		
		Object remindModeTag = mTextRemindRing.getTag();
		String remindMode = getString(R.string.remind_model_default_value);
		if (remindModeTag != null) {
			remindMode = remindModeTag.toString();
		}
		values.put("remindMode", remindMode);
		
		// Only these three modes need a sound; any other mode leaves remindModeData unset.
		if (getString(R.string.remind_model_ring_value).equals(remindMode)
				|| getString(R.string.remind_model_music_value).equals(remindMode)
				|| getString(R.string.remind_model_vibration_and_ring_value).equals(remindMode)) {
			if (mMediaUri != null) {
				values.put("remindModeData", mMediaUri.toString());
			} else {
				Toast.makeText(this, R.string.empty_media_label, Toast.LENGTH_LONG).show();
				return false;
			}
		}
		// 动画
		values.put("animation", mAnimation == null ? LorretorAnimations.getAnimationKey(mTypeData
				.getMimeType()) : mAnimation);
		values.put("important", mRightButton.isChecked());
		values.put("completed", 0);
		values.put("addTime", System.currentTimeMillis() / 1000);
		
		Uri uri = resolver.insert(CalendarColumn.Events.CONTENT_URI, values);
		
		// parseId returns -1 when the last path segment is not a number, which fails the id > 0
		// test.
		long id = ContentUris.parseId(uri);
		if (id > 0) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Same validation and values as insertData, but it updates the row at Events/id instead of
	 * inserting. It writes no animation, resets completed to 0, and overwrites addTime with the
	 * current time. Succeeds when at least one row changed.
	 */
	private boolean editData(long id) {
		String name = mEditName.getText().toString();
		String text = mEditText.getText().toString();
		
		if (TextUtils.isEmpty(name) || mEndWheelMain.getTimeMillis() <= mStartWheelMain.getTimeMillis()) {
			if (TextUtils.isEmpty(name)) {
				displayInputError();
			} else if (mEndWheelMain.getTimeMillis() < mStartWheelMain.getTimeMillis()) {
				Toast.makeText(this, R.string.travel_time_error, Toast.LENGTH_LONG).show();
			}
			return false;
		}		
		mEditName.setError(null);
		
		ContentResolver resolver = getContentResolver();
		ContentValues values = new ContentValues();
		values.put("title", name);
		values.put("description", text);
		values.put("text", text);
		values.put("hasPhoto", false);
		
		if (mTypeData != null) {
			String baseResName = mTypeData.getBaseResName();
			String baseResType = mTypeData.getBaseResType();
			
			String strIconItem = new StringBuilder("net.lorretor.calendar:drawable/").append(baseResName).append("_item").toString();
			values.put("iconResName", strIconItem);
			values.put("iconResType", baseResType);
			
			values.put("type", mTypeData.getMimeType());
			values.put("calendarTypeId", mTypeData.getId());
		}
		
		values.put("alarmTime", mStartWheelMain.getTimeMillis() / 1000);
		values.put("data3", mEndWheelMain.getTimeMillis() / 1000);
		values.put("tagTime", mStartWheelMain.getTimeMillis() / 1000);
		values.put("ignoredYear", mIgnoredYear);
		values.put("data1", bStartAllDay);
		values.put("data2", bEndAllDay);
		values.put("isChinaTime", false);
		
		values.put("alarmPeriodLabel", mTextRemindTime.getText().toString());
		values.put("repeatPeriodLabel", mTextRemindRepeat.getText().toString());
		values.put("remindModeLabel", mTextRemindRing.getText().toString());
		
		Object alarmPeriodTag = mTextRemindTime.getTag();
		int remindTime = Integer.parseInt(getString(R.string.remind_time_default_value));
		if (alarmPeriodTag != null) {
			remindTime = Integer.parseInt(alarmPeriodTag.toString());
		}
		values.put("alarmPeriod", remindTime);
		
		Object remindRepeatTag = mTextRemindRepeat.getTag();
		String remindRepeat = getString(R.string.remind_repeat_default_value);
		if (remindRepeatTag != null) {
			remindRepeat = remindRepeatTag.toString();
		}
		values.put("repeatPeriod", remindRepeat);
		
		Object remindModeTag = mTextRemindRing.getTag();
		String remindMode = getString(R.string.remind_model_default_value);
		if (remindModeTag != null) {
			remindMode = remindModeTag.toString();
		}
		values.put("remindMode", remindMode);
		
		if (getString(R.string.remind_model_ring_value).equals(remindMode)
				|| getString(R.string.remind_model_music_value).equals(remindMode)
				|| getString(R.string.remind_model_vibration_and_ring_value).equals(remindMode)) {
			if (mMediaUri != null) {
				values.put("remindModeData", mMediaUri.toString());
			} else {
				Toast.makeText(this, R.string.empty_media_label, Toast.LENGTH_LONG).show();
				return false;
			}
		}
		values.put("important", mRightButton.isChecked());
		values.put("completed", 0);
		values.put("addTime", System.currentTimeMillis() / 1000);
		
		Uri uri = ContentUris.withAppendedId(CalendarColumn.Events.CONTENT_URI, id);
		int count = resolver.update(uri, values, null, null);
		
		if (count > 0) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Focuses the name field and shows the empty_label error, drawn in black by a span that covers
	 * the whole message.
	 */
	private void displayInputError() {
		mEditName.requestFocus();
		
		String estring = getString(R.string.empty_label);
		ForegroundColorSpan fgcspan = new ForegroundColorSpan(Color.BLACK);
		SpannableStringBuilder ssbuilder = new SpannableStringBuilder(estring);
		ssbuilder.setSpan(fgcspan, 0, estring.length(), 0);
		
		mEditName.setError(ssbuilder);
	}
	
	/**
	 * Pairs a picker intent with the request code that onActivityResult uses to route its result;
	 * a null slot in the array means the row launches nothing.
	 */
	private static final class IntentAction {
		private int mRequestCode;
		private Intent mIntent;
		
		public IntentAction(int requestCode, Intent intent) {
			mRequestCode = requestCode;
			mIntent = intent;
		}
		
		public int getRequestCode() {
			return mRequestCode;
		}
		
		public Intent getIntent() {
			return mIntent;
		}
	}
}
