/*
 * Lets the user create a calendar event or edit an existing one, and writes the result through the
 * content resolver: an insert for new events, or an update by id when the launching intent's
 * action is ACTION_EDIT. onCreate binds the views and hands off to initData, which fills a
 * date-time wheel, the name and text fields, and three reminder rows. Each reminder row shows a
 * label as its text and keeps the value to store as its tag. Three lazily built popup menus change
 * those rows, and the save methods read the tags back. The ring menu can also launch a ringtone or
 * music picker, whose result sets mMediaUri. Ring modes cannot be saved while mMediaUri is null.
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
import android.provider.ContactsContract.Contacts;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.Serializable;
import java.util.Calendar;

import net.lorretor.calendar.animation.LorretorAnimations;
import net.lorretor.calendar.app.EventEditorMenu;
import net.lorretor.calendar.data.CalendarTypeData;
import net.lorretor.calendar.data.EventData;
import net.lorretor.calendar.plug.HolidayPlug;
import net.lorretor.calendar.provider.CalendarColumn;
import net.lorretor.calendar.util.DBUtils;
import net.lorretor.calendar.view.WheelMain;

public class OtherEventEditorActivity extends BaseActivity implements
		View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Loader id handled by onCreateLoader and destroyed in onDestroy.
	 */
	private static final int QUERY_DATA_ID = 1;

	/**
	 * Request codes that ring-menu items pass to startActivityForResult; onActivityResult tells
	 * the two pickers apart by them.
	 */
	private static final int REQUEST_CODE_RINGTONE = 1;
	private static final int REQUEST_CODE_MUSIC = 2;

	/**
	 * Indexes into mMenuWindows and the menuId argument of showOptionsMenu, so each of the three
	 * menus keeps its own cached popup.
	 */
	private static final int INDEX_REMIND_TIME = 0;
	private static final int INDEX_REMIND_REPEAT = 1;
	private static final int INDEX_REMIND_MODE = 2;

	/**
	 * Media used by new events and restored when the ringtone picker returns without RESULT_OK.
	 */
	private static final Uri DEFAULT_RINGTONE = RingtoneManager
			.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

	/**
	 * Both stay null until an item of the ring menu is tapped, and are cleared again when a picker
	 * returns without RESULT_OK.
	 */
	private String mRemindLabel;
	private String mRemindValue;

	private ImageButton mImgPickToday;
	private CheckBox mIgnoredYear;
	private View mTimePicker;
	private WheelMain mWheelMain;
	private EditText mEditName, mEditText;

	/**
	 * Tapping a group opens its option menu; the matching TextView shows the chosen label and
	 * holds the stored value as its tag.
	 */
	private View mGroupRemindTime, mGroupRemindRepeat, mGroupRemindRing;
	private TextView mTextRemindTime, mTextRemindRepeat, mTextRemindRing;

	private Button mBtnOK, mBtnCancel;

	private Resources mResources;

	/**
	 * Starting date from the "date" extra; null makes the wheel start at the current time.
	 */
	private Calendar mInitCalendar;
	/**
	 * May stay null, in which case the save methods write no icon, type or calendarTypeId columns.
	 */
	private CalendarTypeData mTypeData;

	/**
	 * Per-menu defaults: taken from the event when editing, otherwise from string resources. They
	 * seed the reminder rows and the first check of each menu.
	 */
	private String mDefaultRemindTimeLabel, mDefaultRemindTimeValue,
			mDefaultRemindRepeatLabel, mDefaultRemindRepeatValue,
			mDefaultRemindRingLabel, mDefaultRemindRingValue;

	/**
	 * One popup per menu, built on first use and then reused, so its checked item persists between
	 * openings.
	 */
	private PopupWindow[] mMenuWindows;

	/**
	 * Media for the ring modes; null means none is chosen, and saving a ring mode then fails with
	 * a toast.
	 */
	private Uri mMediaUri;
	/**
	 * Animation key taken from holiday data; when null, insertData derives one from the type's
	 * mime type.
	 */
	private String mAnimation;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		String title = getString(R.string.add_event_label);

		if (intent != null) {

			mTypeData = (CalendarTypeData) intent.getSerializableExtra("type");
			if (mTypeData == null && intent.getData() != null) {
				// Without the extra, the type is the one the lorretor URI names.
				mTypeData = DBUtils.getInstance(this).getCalendarTypeData(intent.getData().getHost());
			}
			mInitCalendar = (Calendar) intent.getSerializableExtra("date");

			title = getTitle(mTypeData, title);
		}

		setContentTitle(title, mLeftButton, mRightButton);
		setContentBody(R.layout.event_editor);

		mImgPickToday = (ImageButton) findViewById(R.id.imgPickToday);
		mIgnoredYear = (CheckBox) findViewById(R.id.ignoredYear);
		mTimePicker = findViewById(R.id.timePicker);

		// Must exist before initData runs, because initData writes the starting date and time into
		// it.
		mWheelMain = new WheelMain(this, mTimePicker, true);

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
		// One slot for each INDEX_REMIND_* constant.
		mMenuWindows = new PopupWindow[3];

		mLeftButton.setOnClickListener(this);
		mImgPickToday.setOnClickListener(this);

		mGroupRemindTime.setOnClickListener(this);
		mGroupRemindRepeat.setOnClickListener(this);
		mGroupRemindRing.setOnClickListener(this);

		mBtnOK.setOnClickListener(this);
		mBtnCancel.setOnClickListener(this);

		// Keeps the wheel's year handling in step with the checkbox; initData sets both itself
		// when loading an event.
		mIgnoredYear.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				mWheelMain.setIgnoredYear(isChecked);
			}

		});

		// Flags the name field as soon as it becomes empty and clears the error on any text; the
		// save methods repeat the same check.
		mEditName.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				String input = s.toString();

				if (TextUtils.isEmpty(input)) {
					displayInputError();
				} else {
					mEditName.setError(null);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});

		// Runs last because it writes into the views bound above. Since the TextWatcher is already
		// attached, setting the name here also clears any error.
		initData(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only the pending ring choice is saved; initData reads it back under the same keys.
		if (mRemindLabel != null) {
			outState.putString("RemindLabel", mRemindLabel);
		}

		if (mRemindValue != null) {
			outState.putString("RemindValue", mRemindValue);
		}
	}

	/**
	 * Chooses between loading an existing event (ACTION_EDIT) and setting up defaults for a new
	 * one, then copies the chosen defaults into the three reminder rows.
	 */
	private void initData(Bundle savedInstanceState) {

		Intent intent = getIntent();
		final String action = intent.getAction();

		if (Intent.ACTION_EDIT.equals(action)) {

			Serializable data = intent.getSerializableExtra("data");
			if (data != null && data instanceof EventData) {
				EventData eventData = (EventData) data;

				// The event's alarm time is split into fields for the wheel. Calendar.MONTH is
				// zero-based, so a March event passes month 2.
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(eventData.getAlarmTime());

				int year = calendar.get(Calendar.YEAR);
				int month = calendar.get(Calendar.MONTH);
				int day = calendar.get(Calendar.DAY_OF_MONTH);
				int hour = calendar.get(Calendar.HOUR_OF_DAY);
				int minute = calendar.get(Calendar.MINUTE);

				mWheelMain.initDateTimePicker(year, month, day, hour, minute,
						false);

				mRightButton.setChecked(eventData.isImportant());

				mEditName.setText(eventData.getTitle());
				mEditName.setSelection(eventData.getTitle().length());

				mEditText.setText(eventData.getText());

				mIgnoredYear.setChecked(eventData.isIgnoredYear());
				mWheelMain.setIgnoredYear(eventData.isIgnoredYear());

				mDefaultRemindTimeLabel = eventData.getAlarmPeriodLabel();
				// Turned into a string so it can be matched against the remind_time_values array
				// when the menu checks an item.
				mDefaultRemindTimeValue = String.valueOf(eventData
						.getAlarmPeriod());

				mDefaultRemindRepeatLabel = eventData.getRepeatPeriodLabel();
				mDefaultRemindRepeatValue = eventData.getRepeatPeriod();

				mDefaultRemindRingLabel = eventData.getRemindModeLabel();
				mDefaultRemindRingValue = eventData.getRemindMode();

				// Without remind data, mMediaUri stays null, so saving a ring mode is refused
				// until a picker returns a URI.
				if (eventData.getRemindData() != null) {
					mMediaUri = Uri.parse(eventData.getRemindData());
				}
			}
		}

		else {

			mDefaultRemindTimeLabel = getString(R.string.ontime_label);
			mDefaultRemindTimeValue = getString(R.string.remind_time_default_value);

			mDefaultRemindRepeatLabel = getString(R.string.repeat_label);
			mDefaultRemindRepeatValue = getString(R.string.remind_repeat_default_value);

			mDefaultRemindRingLabel = getString(R.string.ring_label);
			mDefaultRemindRingValue = getString(R.string.remind_model_default_value);

			// Starts the wheel at the "date" extra, or at the current time when that is null.
			initCalendar(mInitCalendar);

			// New events begin with the default ringtone, so a ring mode can be saved without
			// opening a picker.
			mMediaUri = DEFAULT_RINGTONE;

			if (intent != null) {
				Serializable data = intent.getSerializableExtra("data");
                // A holiday extra prefills the name and overrides the date set just above, with
                // the time set to 00:00.
                if (data != null && data instanceof HolidayPlug.HolidayData) {
                    HolidayPlug.HolidayData holidayData = (HolidayPlug.HolidayData) data;
                    if (holidayData != null) {
                        mEditName.setText(holidayData.getTitle());
                        mEditName.setSelection(holidayData.getTitle().length());

                        Calendar time = holidayData.getTime();

                        int year = time.get(Calendar.YEAR);
                        int month = time.get(Calendar.MONTH);
                        int day = time.get(Calendar.DAY_OF_MONTH);

                        mAnimation = holidayData.getAnimation();

                        mWheelMain.initDateTimePicker(year, month, day, 0, 0, false);
                    }
                }
			}
		}

		// The tag, not the text, is what the menus check against and what the save methods store.
		mTextRemindTime.setText(mDefaultRemindTimeLabel);
		mTextRemindTime.setTag(mDefaultRemindTimeValue);

		mTextRemindRepeat.setText(mDefaultRemindRepeatLabel);
		mTextRemindRepeat.setTag(mDefaultRemindRepeatValue);

		mTextRemindRing.setText(mDefaultRemindRingLabel);
		mTextRemindRing.setTag(mDefaultRemindRingValue);

		// Restored only into the fields; the ring row is updated when the ring menu opens or a
		// picker returns.
		if (savedInstanceState != null) {
			mRemindLabel = savedInstanceState.getString("RemindLabel");
			mRemindValue = savedInstanceState.getString("RemindValue");
		}
	}

	/*
	 * 今天
	 */
	private void todayCalendar() {
		initCalendar(null);
	}

	/**
	 * A null argument means now; at 14:35 the wheel gets hour 14 and minute 35 on today's date.
	 */
	private void initCalendar(Calendar calendar) {
		Calendar today = Calendar.getInstance();

		if (calendar == null) {
			calendar = today;
		}

		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);

		mWheelMain.initDateTimePicker(year, month, day, hour, minute, false);
	}

	/**
	 * Dispatches every click registered in onCreate. OK picks update or insert with the same
	 * action test as initData. The activity closes only after a successful save; after a failed
	 * save it stays open with a failure toast.
	 */
	@Override
	public void onClick(View view) {
		if (mLeftButton == view) {
			finish();
		}

		else if (mImgPickToday == view) {

			todayCalendar();
		}

		else if (mGroupRemindTime == view) {
			showRemindTimeMenu();
		}

		else if (mGroupRemindRepeat == view) {
			showRemindRepeatMenu();
		}

		else if (mGroupRemindRing == view) {
			showRemindRingMenu();
		}

		else if (mBtnOK == view) {
			Intent intent = getIntent();
			final String action = intent.getAction();

			if (Intent.ACTION_EDIT.equals(action)) {

				Serializable data = intent.getSerializableExtra("data");
				// If an edit intent lacks an EventData extra, OK does nothing.
				if (data != null && data instanceof EventData) {
					EventData eventData = (EventData) data;

					if (editData(eventData.getId())) {
						Toast.makeText(this, R.string.operate_successfully_label,
								Toast.LENGTH_LONG).show();
						finish();
					}

					else {
						Toast.makeText(this,
								R.string.operate_unsuccessfully_label,
								Toast.LENGTH_LONG).show();
					}
				}
			}

			else {
				if (insertData()) {
					Toast.makeText(this, R.string.operate_successfully_label,
							Toast.LENGTH_LONG).show();
					finish();
				}

				else {
					Toast.makeText(this, R.string.operate_unsuccessfully_label,
							Toast.LENGTH_LONG).show();
				}
			}
		}

		else if (mBtnCancel == view) {
			finish();
		}
	}

	/**
	 * Passes no intent actions, so tapping an item only changes the check.
	 */
	private void showRemindTimeMenu() {
		showOptionsMenu(INDEX_REMIND_TIME, mTextRemindTime,
				R.string.selected_remind_time_label,
				R.array.remind_time_options, R.array.remind_time_values,
				mDefaultRemindTimeLabel, mDefaultRemindTimeValue, null);
	}

	private void showRemindRepeatMenu() {
		showOptionsMenu(INDEX_REMIND_REPEAT, mTextRemindRepeat,
				R.string.selected_remind_repeat_label,
				R.array.remind_repeat_options, R.array.remind_repeat_values,
				mDefaultRemindRepeatLabel, mDefaultRemindRepeatValue, null);
	}

	private void showRemindRingMenu() {
		// Positions line up with the items of remind_model_options: positions 1 and 4 open the
		// ringtone picker, position 2 opens the music library, and 0 and 3 only select. Positions
		// past the array get no action, because showOptionsMenu checks the length.
		IntentAction[] intentActions = new IntentAction[5];

		intentActions[0] = null;
		Intent ringtoneIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		ringtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.selected_ringtone_title));
		intentActions[1] = new IntentAction(REQUEST_CODE_RINGTONE, ringtoneIntent);
		intentActions[4] = new IntentAction(REQUEST_CODE_RINGTONE, ringtoneIntent);
		
		Intent musicIntent = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
		intentActions[2] = new IntentAction(REQUEST_CODE_MUSIC, musicIntent);
		
		intentActions[3] = null; 

		// A pending choice replaces the defaults. This matters only the first time, because
		// showOptionsMenu applies defaults only when it builds the popup.
		if (mRemindLabel != null) {
			mDefaultRemindRingLabel = mRemindLabel;
		}

		if (mRemindValue != null) {
			mDefaultRemindRingValue = mRemindValue;
		}

		showOptionsMenu(INDEX_REMIND_MODE, mTextRemindRing,
				R.string.selected_remind_model_label,
				R.array.remind_model_options, R.array.remind_model_values,
				mDefaultRemindRingLabel, mDefaultRemindRingValue, intentActions);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Uri mediaUri;

		// With RESULT_OK, the picked URI becomes the media. A null extra leaves mMediaUri null,
		// which the save methods treat as no media.
		if (REQUEST_CODE_RINGTONE == requestCode) {
			if (resultCode == RESULT_OK) {
				mediaUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				mMediaUri = mediaUri;
			}
			
			else {

				mMediaUri = DEFAULT_RINGTONE;
				
				mRemindLabel = null;
				mRemindValue = null;
			}

		} else if (REQUEST_CODE_MUSIC == requestCode) {
			if (resultCode == RESULT_OK) {
				mediaUri = data.getData();
				mMediaUri = mediaUri;
			}
			
			else {
				
				mMediaUri = null;
				
				mRemindLabel = null;
				mRemindValue = null;
			}

		}
		
		// Applies the pending choice to the ring row. After a cancel both fields are null, so the
		// row keeps its previous text and tag.
		if (mRemindLabel != null) {
			mTextRemindRing.setText(mRemindLabel);
		}

		if (mRemindValue != null) {
			mTextRemindRing.setTag(mRemindValue);
		}

	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader loader = null;

		// Queries the URI passed as "data" in args, with no projection or selection, so every
		// column of every matching row is returned. Any other id yields null.
		if (QUERY_DATA_ID == id) {
			Uri mSelectedContactUri = args.getParcelable("data");

			String selection = null;
			String[] selectionArgs = null;

			loader = new CursorLoader(this, mSelectedContactUri, null,
					selection, selectionArgs, null);
		}

		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Copies the first row's DISPLAY_NAME into the name field; getColumnIndexOrThrow throws if
		// the cursor lacks that column.
		if (data != null && data.moveToFirst()) {
			String name = data.getString(data
					.getColumnIndexOrThrow(Contacts.DISPLAY_NAME));
			mEditName.setText(name);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	/**
	 * Builds the popup for menuId on first use, and then toggles it on every call. On creation it
	 * writes defLabel and defValue into the row and wires the item, cancel, OK and outside-tap
	 * handlers. Item taps only change the check; the row changes only on OK.
	 */
	public void showOptionsMenu(int menuId, TextView textView, int titleId,
			int itemsId, int valuesId, String defLabel, String defValue,
			final IntentAction[] intentActions) {

		PopupWindow window = mMenuWindows[menuId];

		if (window == null) {
			View view = mLayoutInflater.inflate(R.layout.event_editor_options,
					null);
			// A focusable popup that fills the screen, so its root view receives every touch,
			// including taps around the menu.
			window = new PopupWindow(view, LayoutParams.FILL_PARENT,
					LayoutParams.FILL_PARENT, false);
			mMenuWindows[menuId] = window;

			ColorDrawable dw = new ColorDrawable(0xb0000000);
			window.setBackgroundDrawable(dw);
			window.setOutsideTouchable(true);
			window.setFocusable(true);

			// Defaults reach the row only here, when the popup is first built.
			textView.setTag(defValue);
			textView.setText(defLabel);

			final String[] items = mResources.getStringArray(itemsId);
			final String[] values = mResources.getStringArray(valuesId);
			final EventEditorMenu eventEditorMenu = new EventEditorMenu(this,
					view);
			final PopupWindow finalWindow = window;

			eventEditorMenu.setTitle(titleId);
			eventEditorMenu.setItems(itemsId, new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view,
						int position, long id) {
					// Checks the tapped item, launches the item's picker if one is given, and for
					// the ring menu records the tap as the pending choice.
					eventEditorMenu.setChecked(position);

					if (intentActions != null) {
						if (position < intentActions.length) {
							IntentAction ia = intentActions[position];

							if (ia != null) {
								Intent intent = ia.getIntent();
								int requestCode = ia.getRequestCode();

								if (intent != null) {
									startActivityForResult(intent, requestCode);
								}
							}
						}
					}

					// These fields hold the last tapped item of the ring menu, before OK is
					// pressed. They survive rotation through onSaveInstanceState and are read
					// again by showRemindRingMenu and onActivityResult.
					if (menuId == INDEX_REMIND_MODE) {
						mRemindLabel = items[position];
						mRemindValue = values[position];
					}
				}

			});

			eventEditorMenu.setCancelClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Cancel re-checks the item whose value is in the row's tag, so the next
					// opening shows the last confirmed choice.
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
					int selectedItem = eventEditorMenu.getChecked();
					// A negative or out-of-range index leaves the row and the popup unchanged.
					if (selectedItem >= 0 && selectedItem < values.length) {
						String value = eventEditorMenu.getValue(selectedItem);
						String remindValue = values[selectedItem];

						// The label comes from the menu and the stored value from the values array
						// at the same index.
						textView.setText(value);
						textView.setTag(remindValue);

						// Ring-type modes need media. Without it the popup stays open with a
						// toast, so the user can still pick a source.
						if (getString(R.string.remind_model_ring_value).equals(
								remindValue)
								|| getString(
										R.string.remind_model_music_value)
										.equals(remindValue)
								|| getString(
										R.string.remind_model_vibration_and_ring_value)
										.equals(remindValue)) {

							if (mMediaUri != null) {
								finalWindow.dismiss();
							}

							else {
								Toast.makeText(OtherEventEditorActivity.this,
										R.string.empty_media_label,
										Toast.LENGTH_LONG).show();
							}

						}

						else {
							finalWindow.dismiss();
						}

					}
				}
			});

			// A pending unconfirmed ring value takes priority over the default for the initial check.
			if (menuId == INDEX_REMIND_MODE && mRemindValue != null) {
				eventEditorMenu.setChecked(valuesId, mRemindValue);
			} else {
				eventEditorMenu.setChecked(valuesId, defValue);
			}

			// Treats an ACTION_UP outside groupMain's bounds as a cancel. For example, with
			// groupMain spanning x 40 to 680, a tap at x=20 restores the check and dismisses the
			// popup. Returning true consumes every touch on the backdrop.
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
								eventEditorMenu.setChecked(valuesId,
										tag.toString());
							}
							finalWindow.dismiss();
						}
					}
					return true;
				}
			});
		}

		// A second call while the popup is showing closes it instead of opening it.
		if (window != null && window.isShowing()) {
			window.dismiss();
		} else {
			window.showAtLocation(mEditName, Gravity.CENTER, 0, 0);
		}
	}

	/**
	 * Dismisses without restoring the check, unlike cancel and the outside tap.
	 */
	public void hiddenMenu(int menuId) {
		PopupWindow window = mMenuWindows[menuId];

		if (window != null && window.isShowing()) {
			window.dismiss();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Destroys the loader and dismisses any showing popup, so no popup stays attached after
		// the activity is gone.
		LoaderManager loaderManager = getLoaderManager();
		loaderManager.destroyLoader(QUERY_DATA_ID);

		for (PopupWindow mw : mMenuWindows) {
			if (mw != null && mw.isShowing()) {
				mw.dismiss();
			}
		}
	}

	/**
	 * Returns true only when the insert yields a row id greater than 0. An empty name shows the
	 * field error and writes nothing. A ring mode with no media shows a toast and returns false.
	 */
	private boolean insertData() {
		boolean result = false;

		String title = mEditName.getText().toString();
		String text = mEditText.getText().toString();

		if (!TextUtils.isEmpty(title)) {
			mEditName.setError(null);

			ContentResolver cr = getContentResolver();

			ContentValues values = new ContentValues();

			values.put("title", title);
			values.put("description", text);
			values.put("text", text);
			values.put("hasPhoto", false);

			// Icon and type columns come from the calendar type. data2 is filled only for the type
			// "daojishi".
			if (mTypeData != null) {
				String baseResName = mTypeData.getBaseResName();
				String baseResType = mTypeData.getBaseResType();
				
				// For a baseResName of "x", this gives "net.lorretor.calendar:drawable/x_item".
				String strIconItem = new StringBuilder("net.lorretor.calendar:drawable/").append(baseResName).append("_item").toString();

				values.put("iconResName", strIconItem);
				values.put("iconResType", baseResType);

				if ("daojishi".equals(mTypeData.getMimeType())) {
					values.put("data2", mWheelMain.getTimeMillis() / 1000);
				}
				
				values.put("type", mTypeData.getMimeType());
				values.put("calendarTypeId", mTypeData.getId());
			}
			
			
			// Stored in seconds: a wheel time of 1,000,000,123 ms is written as 1,000,000.
			values.put("alarmTime", mWheelMain.getTimeMillis() / 1000);
			values.put("tagTime", mWheelMain.getTimeMillis() / 1000);

			values.put("ignoredYear", mIgnoredYear.isChecked());
			values.put("isChinaTime", false);

			values.put("alarmPeriodLabel", mTextRemindTime.getText().toString());
			values.put("repeatPeriodLabel", mTextRemindRepeat.getText().toString());
			values.put("remindModeLabel", mTextRemindRing.getText().toString());

			// Each reminder value comes from its row's tag, with the resource default if the tag
			// is null. The time tag must parse as an integer.
			Object objAlarmPeriod = mTextRemindTime.getTag();
			int alarmPeriod = Integer.parseInt(getString(R.string.remind_time_default_value));
			if (objAlarmPeriod != null) {
				alarmPeriod = Integer.parseInt(objAlarmPeriod.toString());
			}
			values.put("alarmPeriod", alarmPeriod);

			Object objRepeatPeriod = mTextRemindRepeat.getTag();
			String repeatPeriod = getString(R.string.remind_repeat_default_value);
			if (objRepeatPeriod != null) {
				repeatPeriod = objRepeatPeriod.toString();
			}
			values.put("repeatPeriod", repeatPeriod);

			Object objRemindMode = mTextRemindRing.getTag();
			String remindMode = getString(R.string.remind_model_default_value);
			if (objRemindMode != null) {
				remindMode = objRemindMode.toString();
			}
			values.put("remindMode", remindMode);

			// Same three ring modes as the OK handler in showOptionsMenu. Their media URI is
			// stored as remindModeData.
			if (getString(R.string.remind_model_ring_value).equals(remindMode)
					|| getString(R.string.remind_model_music_value).equals(remindMode)
					|| getString(R.string.remind_model_vibration_and_ring_value).equals(remindMode)) {

				if (mMediaUri == null) {

					Toast.makeText(this, R.string.empty_media_label, Toast.LENGTH_LONG).show();
					return false;
				}

				values.put("remindModeData", mMediaUri.toString());
			}

			// Uses the holiday animation when there is one, otherwise the key for the type's mime
			// type.
			values.put("animation", mAnimation == null ? 
			        LorretorAnimations.getAnimationKey(mTypeData.getMimeType()): mAnimation);
			
			values.put("important", mRightButton.isChecked());
			values.put("completed", 0);
			values.put("addTime", System.currentTimeMillis() / 1000);

			Uri uri = cr.insert(CalendarColumn.Events.CONTENT_URI, values);
			long resultId = ContentUris.parseId(uri);

			if (resultId > 0) {
				result = true;
			}
		}
		
		else {
            displayInputError();
		}

		return result;

	}

	/**
	 * Builds the same values as insertData except the animation, which it leaves untouched. It
	 * also resets completed to 0 and addTime to now. Returns true only if the update by id changes
	 * at least one row.
	 */
	private boolean editData(long id) {

		boolean result = false;

		String title = mEditName.getText().toString();
		String text = mEditText.getText().toString();

		if (!TextUtils.isEmpty(title)) {
			mEditName.setError(null);
			
			ContentResolver cr = getContentResolver();

			ContentValues values = new ContentValues();

			values.put("title", title);
			values.put("description", text);
			values.put("text", text);
			values.put("hasPhoto", false);

			if (mTypeData != null) {
				String baseResName = mTypeData.getBaseResName();
				String baseResType = mTypeData.getBaseResType();
				
				String strIconItem = new StringBuilder("net.lorretor.calendar:drawable/").append(baseResName).append("_item").toString();

				values.put("iconResName", strIconItem);
				values.put("iconResType", baseResType);

				if ("daojishi".equals(mTypeData.getMimeType())) {
					values.put("data2", mWheelMain.getTimeMillis() / 1000);
				}

				values.put("type", mTypeData.getMimeType());
				values.put("calendarTypeId", mTypeData.getId());
			}
			
			values.put("alarmTime", mWheelMain.getTimeMillis() / 1000);
			values.put("tagTime", mWheelMain.getTimeMillis() / 1000);

			values.put("ignoredYear", mIgnoredYear.isChecked());
			values.put("isChinaTime", false);

			values.put("alarmPeriodLabel", mTextRemindTime.getText().toString());
			values.put("repeatPeriodLabel", mTextRemindRepeat.getText().toString());
			values.put("remindModeLabel", mTextRemindRing.getText().toString());

			Object objAlarmPeriod = mTextRemindTime.getTag();
			int alarmPeriod = Integer.parseInt(getString(R.string.remind_time_default_value));
			if (objAlarmPeriod != null) {
				alarmPeriod = Integer.parseInt(objAlarmPeriod.toString());
			}
			values.put("alarmPeriod", alarmPeriod);

			Object objRepeatPeriod = mTextRemindRepeat.getTag();
			String repeatPeriod = getString(R.string.remind_repeat_default_value);
			if (objRepeatPeriod != null) {
				repeatPeriod = objRepeatPeriod.toString();
			}
			values.put("repeatPeriod", repeatPeriod);

			Object objRemindMode = mTextRemindRing.getTag();
			String remindMode = getString(R.string.remind_model_default_value);
			if (objRemindMode != null) {
				remindMode = objRemindMode.toString();
			}
			values.put("remindMode", remindMode);

			if (getString(R.string.remind_model_ring_value).equals(remindMode)
					|| getString(R.string.remind_model_music_value).equals(remindMode)
					|| getString(R.string.remind_model_vibration_and_ring_value).equals(remindMode)) {

				if (mMediaUri == null) {

					Toast.makeText(this, R.string.empty_media_label, Toast.LENGTH_LONG).show();
					return false;
				}

				values.put("remindModeData", mMediaUri.toString());
			}

			values.put("important", mRightButton.isChecked());
			values.put("completed", 0);
			values.put("addTime", System.currentTimeMillis() / 1000);

			// Targets the single event row by appending its id to the events content URI.
			Uri uri = ContentUris.withAppendedId(CalendarColumn.Events.CONTENT_URI , id);
			int effectedRow = cr.update(uri, values, null, null);

			if (effectedRow > 0) {
				result = true;
			}
		}
		
		else {
            displayInputError();
		}

		return result;

	}

	/**
	 * Focuses the name field first, so the error shows next to it, and colours the whole message
	 * with a black span.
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
	 * Pairs a picker intent with the request code that onActivityResult expects; null entries in
	 * the ring menu's array mean no picker.
	 */
	private static final class IntentAction {
		private int mRequestCode;
		private Intent mIntent;

		public IntentAction(int requestCode, Intent intent) {
			this.mRequestCode = requestCode;
			this.mIntent = intent;
		}

		public int getRequestCode() {
			return mRequestCode;
		}

		public Intent getIntent() {
			return mIntent;
		}
	}
}
