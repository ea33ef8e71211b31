/*
 * Edits one birthday-type calendar event: the user picks a date and time on a wheel that can show
 * solar or lunar dates, enters a name (typed, or filled from a picked contact along with the
 * contact's photo), a note, and three reminder settings. With ACTION_EDIT the screen is seeded
 * from the EventData extra and saved as an update to that row; any other action starts from string
 * defaults and saves as an insert. Each reminder row keeps its display label as the TextView text
 * and its stored value as the TextView tag, and the save methods read those tags. Popup option
 * menus, system pickers (contacts, ringtone, music) and one contact loader feed that state through
 * onActivityResult and onLoadFinished. A tapped ring-menu item is held as a pending label and
 * value pair until confirmed, and that pair survives recreation.
 */
package net.lorretor.calendar;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.util.Calendar;

import net.lorretor.calendar.app.EventEditorMenu;
import net.lorretor.calendar.data.CalendarTypeData;
import net.lorretor.calendar.data.EventData;
import net.lorretor.calendar.provider.CalendarColumn;
import net.lorretor.calendar.util.DBUtils;
import net.lorretor.calendar.util.DateUtils;
import net.lorretor.calendar.util.DateUtils.Lunar;
import net.lorretor.calendar.util.DateUtils.Solar;
import net.lorretor.calendar.util.ImageUtils;
import net.lorretor.calendar.view.WheelMain;
import net.lorretor.calendar.view.WheelMain.WheelDate;

/**
 * Handles clicks for the title bar, buttons and reminder rows in one onClick and owns the
 * contact-query loader callbacks.
 */
public class BirthdayEventEditorActivity extends BaseActivity implements OnClickListener,
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Slots in mMenuWindows, so each reminder menu reuses its own popup. INDEX_REMIND_MODE also
     * marks the ring menu inside showOptionsMenu, where taps set the pending pair.
     */
    private static final int INDEX_REMIND_TIME = 0;

    private static final int INDEX_REMIND_REPEAT = 1;

    private static final int INDEX_REMIND_MODE = 2;

    /**
     * Loader id shared by initLoader, restartLoader and destroyLoader, so all three act on the
     * same contact query.
     */
    private static final int QUERY_DATA_ID = 1;

    /**
     * Request codes let onActivityResult tell the contact, ringtone and music pickers apart. The
     * ring menu attaches the ringtone and music codes to its items.
     */
    private static final int REQUEST_CODE_SELECTED_CONTACT = 0;

    private static final int REQUEST_CODE_RINGTONE = 1;

    private static final int REQUEST_CODE_MUSIC = 2;

    /**
     * Used as the media for new events and restored when the ringtone picker is cancelled.
     */
    private static final Uri DEFAULT_RINGTONE = RingtoneManager
            .getDefaultUri(RingtoneManager.TYPE_RINGTONE);

    private ImageButton mImgPickToday;

    private CheckBox mIgnoredYear;

    private CheckBox mChinaCalendar;

    private View mTimePicker;

    private WheelMain mWheelMain;

    private LinearLayout mEditGroup;

    private ImageView mImgIcon;

    private EditText mEditName;

    private EditText mEditText;

    private ImageButton mBtnContacts;

    private View mGroupRemindTime;

    private View mGroupRemindRepeat;

    private View mGroupRemindRing;

    private TextView mTextRemindTime;

    private TextView mTextRemindRepeat;

    private TextView mTextRemindRing;

    private Button mBtnOK;

    private Button mBtnCancel;

    /**
     * Three lazily built popups, one per INDEX_* constant. A slot stays null until its menu is
     * first opened.
     */
    private PopupWindow[] mMenuWindows;

    /**
     * Pixel size of the ic_contacts drawable, measured in onCreate. Contact photos are downsampled
     * toward this size.
     */
    private int mContactWidth = 0;

    private int mContactHeight = 0;

    /**
     * Date passed in by the caller for new events. When it is null, initCalendar falls back to
     * now.
     */
    private Calendar mInitCalendar;

    /**
     * Event type whose resource name, MIME type and id are copied into every saved row.
     */
    private CalendarTypeData mTypeData;

    /**
     * Audio chosen for ring-type modes. Saving a ring-type mode fails while it is null.
     */
    private Uri mMediaUri;

    private Resources mResources;

    /**
     * Label and value pairs for the three reminder rows. They come from the edited event or from
     * string resources, seed the TextViews and are the first values of a menu when its popup is
     * built.
     */
    private String mDefaultRemindTimeLabel;

    private String mDefaultRemindTimeValue;

    private String mDefaultRemindRepeatLabel;

    private String mDefaultRemindRepeatValue;

    private String mDefaultRemindRingLabel;

    private String mDefaultRemindRingValue;

    /**
     * Last item tapped in the ring menu, not yet confirmed with OK; null when nothing is
     * pending.
     */
    private String mRemindLabel;

    /**
     * Value half of the pending ring pair, taken from the values array at the same position as
     * mRemindLabel.
     */
    private String mRemindValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A null intent leaves mTypeData and mInitCalendar null and keeps the plain add title,
        // although initData calls getIntent().getAction() again later.
        Intent intent = getIntent();
        String title = getString(R.string.add_event_label);
        if (intent != null) {
            // Either extra may be missing; a missing type is looked up, and a null date means the
            // editor starts at the current time.
            mTypeData = (CalendarTypeData) intent.getSerializableExtra("type");
            if (mTypeData == null) {
                mTypeData = DBUtils.getInstance(this).getCalendarTypeData("shengri");
            }
            // Read for new events only. Edit mode takes the date from the EventData alarm time
            // instead.
            mInitCalendar = (Calendar) intent.getSerializableExtra("date");
            title = getTitle(mTypeData, title);
        }

        setContentTitle(title, mLeftButton, mRightButton);

        setContentBody(R.layout.birthday_event_editor);

        mImgPickToday = (ImageButton) findViewById(R.id.imgPickToday);

        mIgnoredYear = (CheckBox) findViewById(R.id.ignoredYear);

        mChinaCalendar = (CheckBox) findViewById(R.id.chinaCalendar);

        mTimePicker = findViewById(R.id.timePicker);

        // Wraps the inflated picker view. The wheel holds the date and time that insertData and
        // editData read back through getTimeMillis and getDate.
        mWheelMain = new WheelMain(this, mTimePicker, true);

        mEditGroup = (LinearLayout) findViewById(R.id.editGroup);

        mImgIcon = (ImageView) findViewById(R.id.imgIcon);

        mEditName = (EditText) findViewById(R.id.editName);

        mEditText = (EditText) findViewById(R.id.editText);

        mBtnContacts = (ImageButton) findViewById(R.id.btnContacts);

        mGroupRemindTime = findViewById(R.id.groupRemindTime);

        mGroupRemindRepeat = findViewById(R.id.groupRemindRepeat);

        mGroupRemindRing = findViewById(R.id.groupRemindRing);

        mTextRemindTime = (TextView) findViewById(R.id.textRemindTime);

        mTextRemindRepeat = (TextView) findViewById(R.id.textRemindRepeat);

        mTextRemindRing = (TextView) findViewById(R.id.textRemindRing);

        mBtnOK = (Button) findViewById(R.id.btnOK);

        mBtnCancel = (Button) findViewById(R.id.btnCancel);

        mResources = getResources();
        // One slot per reminder menu, filled on first use by showOptionsMenu.
        mMenuWindows = new PopupWindow[3];

        mLeftButton.setOnClickListener(this);
        mBtnContacts.setOnClickListener(this);
        mImgPickToday.setOnClickListener(this);
        mGroupRemindTime.setOnClickListener(this);
        mGroupRemindRepeat.setOnClickListener(this);
        mGroupRemindRing.setOnClickListener(this);
        mBtnOK.setOnClickListener(this);
        mBtnCancel.setOnClickListener(this);

        // Keeps the wheel's year handling in step with the checkbox. In edit mode, setChecked in
        // initData fires this listener before initData also calls setIgnoredYear directly.
        mIgnoredYear.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mWheelMain.setIgnoredYear(isChecked);

            }
        });

        mChinaCalendar.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Converts the wheel's current date between calendars instead of reinterpreting
                // the shown numbers. A solar date becomes its lunar equivalent when checked, and
                // back when unchecked.
                WheelDate date = mWheelMain.getDate();
                // Skips the work when the wheel already matches the checkbox. This happens when
                // initData calls setChecked after building the wheel with the same flag.
                if (isChecked != date.isChina()) {
                    if (isChecked) {
                        Solar solar = date.getSolar();
                        if (solar != null) {
                            Lunar lunar = DateUtils.SolarToLunar(solar);
                            date.setChina(isChecked);
                            date.setLunar(lunar);
                        }
                    } else {
                        Lunar lunar = date.getLunar();
                        if (lunar != null) {
                            Solar solar = DateUtils.LunarToSolar(lunar);
                            date.setChina(isChecked);
                            date.setSolar(solar);
                        }
                    }

                    // Redraws the wheel from the date object even when the needed half was null
                    // and the flag was left unchanged.
                    mWheelMain.initDateTimePicker(date);
                }
            }
        });

        mEditName.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mEditGroup.setBackgroundResource(R.drawable.input_small_pressed);
                } else {
                    mEditGroup.setBackgroundResource(R.drawable.input_small_normal);
                }
            }
        });

        mEditName.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every change, including setText from initData and onLoadFinished, so an
                // empty stored or picked name shows the error at once.
                String input = s.toString();
                if (TextUtils.isEmpty(input)) {
                    displayInputError();
                } else {
                    mEditName.setError(null);
                }
            }
        });

        // With inJustDecodeBounds set, decodeResource allocates no pixels and only fills outWidth
        // and outHeight. That is enough to size contact photos.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeResource(mResources, R.drawable.ic_contacts, options);

        mContactWidth = options.outWidth;
        mContactHeight = options.outHeight;

        // Runs only after every view and listener above exists, because it fills those views and
        // toggles checkboxes whose listeners touch mWheelMain.
        initData(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the pending ring pair is saved. The reminder TextViews, the wheel and mMediaUri are
        // rebuilt by initData from the intent.
        if (mRemindLabel != null) {
            outState.putString("RemindLabel", mRemindLabel);
        }
        if (mRemindValue != null) {
            outState.putString("RemindValue", mRemindValue);
        }
    }

    /**
     * Seeds the screen either from the EventData being edited or from defaults, then copies the
     * chosen label and value pairs into the three reminder TextViews. The pending ring pair is
     * restored last, after the defaults are written, so it is not overwritten.
     */
    private void initData(Bundle savedInstanceState) {
        Intent intent = getIntent();
        String action = intent.getAction();
        // Assumes the edit intent carries extras; a missing "data" object leaves the rows'
        // defaults null.
        if (Intent.ACTION_EDIT.equals(action)) {
            Bundle extras = intent.getExtras();
            EventData data = (EventData) extras.getSerializable("data");
            if (data != null) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(data.getAlarmTime());
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int minute = calendar.get(Calendar.MINUTE);

                // Builds the wheel with the event's calendar flag first, so the later setChecked
                // on mChinaCalendar finds the flags equal and does no conversion.
                mWheelMain.initDateTimePicker(year, month, day, hour, minute, data.isChinaCalendar());

                mRightButton.setChecked(data.isImportant());

                mEditName.setText(data.getTitle());

                // The stored data1 goes into the tag so that saving writes the same contact id
                // back unless a new contact is picked.
                mEditName.setTag(data.getData1());

                mEditText.setText(data.getText());

                // Raises the checkbox's own listener, which also calls setIgnoredYear.
                mIgnoredYear.setChecked(data.isIgnoredYear());

                mWheelMain.setIgnoredYear(data.isIgnoredYear());

                mChinaCalendar.setChecked(data.isChinaCalendar());

                // Edit mode shows the labels saved with the event and uses its stored values as
                // tags. The alarm period is converted from its number to a string tag here.
                mDefaultRemindTimeLabel = data.getAlarmPeriodLabel();
                mDefaultRemindTimeValue = String.valueOf(data.getAlarmPeriod());

                mDefaultRemindRepeatLabel = data.getRepeatPeriodLabel();
                mDefaultRemindRepeatValue = data.getRepeatPeriod();

                mDefaultRemindRingLabel = data.getRemindModeLabel();
                mDefaultRemindRingValue = data.getRemindMode();

                // Stays null when the event has no stored media. A ring-type mode then cannot be
                // saved until new media is picked.
                if (data.getRemindData() != null) {
                    mMediaUri = Uri.parse(data.getRemindData());
                }

                // Only an all-digit data1 is treated as a contact id. Other values keep the
                // default icon from the layout.
                if (data.getData1() != null && TextUtils.isDigitsOnly(data.getData1())) {
                    long contactId = Long.parseLong(data.getData1());

                    // Two-pass decode: the first pass reads only the bounds, and the stream is
                    // reopened for the second pass because the first read consumed it.
                    InputStream input = openDisplayPhoto(contactId);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    Rect outPadding = new Rect();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(input, outPadding, options);
                    closePhoto(input);

                    // The sample size is worked out from the measured photo bounds and the
                    // ic_contacts size.
                    options.inSampleSize = ImageUtils.calculateInSampleSize(options,
                            mContactWidth,
                            mContactHeight);

                    options.inJustDecodeBounds = false;

                    // The second pass decodes real pixels with the sample size. A null result, for
                    // example when there is no photo, falls back to ic_contacts.
                    input = openDisplayPhoto(contactId);

                    Bitmap icon = BitmapFactory.decodeStream(input, outPadding, options);
                    closePhoto(input);

                    if (icon != null) {
                        mImgIcon.setImageBitmap(icon);
                    } else {
                        mImgIcon.setImageResource(R.drawable.ic_contacts);
                    }
                }
            }
        } else {
            // Every label and value pair comes from string resources, so new events start with the
            // same reminder settings each time.
            mDefaultRemindTimeLabel = getString(R.string.ontime_label);
            mDefaultRemindTimeValue = getString(R.string.remind_time_default_value);
            mDefaultRemindRepeatLabel = getString(R.string.repeat_label);
            mDefaultRemindRepeatValue = getString(R.string.remind_repeat_default_value);
            mDefaultRemindRingLabel = getString(R.string.ring_label);
            mDefaultRemindRingValue = getString(R.string.remind_model_default_value);

            // Uses the date passed by the caller, or now when none was passed.
            initCalendar(mInitCalendar);

            // New events start with the device's default ringtone, so a ring-type default mode can
            // be saved without picking media.
            mMediaUri = DEFAULT_RINGTONE;
        }

        // Each row shows its label and carries its value as the tag. insertData and editData read
        // the tag, not the label.
        mTextRemindTime.setText(mDefaultRemindTimeLabel);
        mTextRemindTime.setTag(mDefaultRemindTimeValue);

        mTextRemindRepeat.setText(mDefaultRemindRepeatLabel);
        mTextRemindRepeat.setTag(mDefaultRemindRepeatValue);

        mTextRemindRing.setText(mDefaultRemindRingLabel);
        mTextRemindRing.setTag(mDefaultRemindRingValue);

        // Restores a ring choice that was pending before recreation. It reaches the row's text
        // only when the ring menu is next built or a picker returns.
        if (savedInstanceState != null) {
            mRemindLabel = savedInstanceState.getString("RemindLabel");
            mRemindValue = savedInstanceState.getString("RemindValue");
        }
    }

    /**
     * Resets the wheel to now, keeping the current calendar mode from the checkbox.
     */
    private void todayCalendar() {
        initCalendar(null);
    }

    /**
     * Fills the wheel from a Calendar, or from now when it is null. When the lunar box is checked,
     * the date is converted before the wheel is built.
     */
    private void initCalendar(Calendar initCalendar) {
        Calendar todayCalendar = Calendar.getInstance();
        if (initCalendar == null) {
            initCalendar = todayCalendar;
        }

        int year = initCalendar.get(Calendar.YEAR);
        int month = initCalendar.get(Calendar.MONTH);
        int day = initCalendar.get(Calendar.DAY_OF_MONTH);
        int hour = initCalendar.get(Calendar.HOUR_OF_DAY);
        int minute = initCalendar.get(Calendar.MINUTE);

        // The mode comes from the checkbox at the time of the call. "Pick today" therefore keeps
        // lunar display if it is on.
        boolean isChecked = mChinaCalendar.isChecked();

        if (isChecked) {
            Solar solar = new Solar();
            solar.solarYear = year;
            // Calendar.MONTH is zero-based while Solar expects one-based months. May is MONTH 4
            // and becomes solarMonth 5.
            solar.solarMonth = month + 1;
            solar.solarDay = day;

            Lunar lunar = DateUtils.SolarToLunar(solar);

            // The WheelDate is built from the full Calendar, so hour and minute carry over, and
            // then its lunar part is replaced.
            WheelDate date = new WheelDate(initCalendar);
            date.setChina(isChecked);
            date.setLunar(lunar);

            mWheelMain.initDateTimePicker(date);
        } else {
            mWheelMain.initDateTimePicker(year, month, day, hour, minute, isChecked);
        }
    }

    /**
     * Dispatches by view identity. OK saves by update or insert depending on the intent action,
     * and closes only after a successful save.
     */
    @Override
    public void onClick(View view) {
        if (mLeftButton == view) {
            finish();
        } else if (mBtnContacts == view) {
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            startActivityForResult(intent, REQUEST_CODE_SELECTED_CONTACT);
        } else if (mImgPickToday == view) {
            todayCalendar();
        } else if (mGroupRemindTime == view) {
            showRemindTimeMenu();
        } else if (mGroupRemindRepeat == view) {
            showRemindRepeatMenu();
        } else if (mGroupRemindRing == view) {
            showRemindRingMenu();
        } else if (mBtnOK == view) {
            // The action is read again here instead of being stored, so the save path always
            // matches the mode initData used.
            Intent intent = getIntent();
            String action = intent.getAction();
            if (Intent.ACTION_EDIT.equals(action)) {
                Bundle extras = intent.getExtras();
                EventData data = (EventData) extras.getSerializable("data");
                if (data != null) {
                    // Updates the row by the id carried in the original EventData. When editData
                    // fails validation, it has already shown its own toast or field error, and the
                    // failure toast follows.
                    boolean result = editData(data.getId());

                    if (result) {
                        Toast.makeText(this, R.string.operate_successfully_label,
                                Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        Toast.makeText(this, R.string.operate_unsuccessfully_label,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                // A false result covers an empty name, ring-type mode without media and a failed
                // insert. All three keep the screen open.
                boolean result = insertData();

                if (result) {
                    Toast.makeText(this, R.string.operate_successfully_label, Toast.LENGTH_LONG)
                            .show();
                    finish();
                } else {
                    Toast.makeText(this, R.string.operate_unsuccessfully_label, Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else if (mBtnCancel == view) {
            finish();
        }
    }

    /**
     * Time and repeat menus pass no intent actions, so tapping their items only moves the check
     * mark.
     */
    private void showRemindTimeMenu() {
        showOptionsMenu(INDEX_REMIND_TIME, mTextRemindTime, R.string.selected_remind_time_label,
                R.array.remind_time_options, R.array.remind_time_values,
                mDefaultRemindTimeLabel, mDefaultRemindTimeValue, null);
    }

    private void showRemindRepeatMenu() {
        showOptionsMenu(INDEX_REMIND_REPEAT, mTextRemindRepeat,
                R.string.selected_remind_repeat_label,
                R.array.remind_repeat_options, R.array.remind_repeat_values,
                mDefaultRemindRepeatLabel, mDefaultRemindRepeatValue, null);
    }

    /**
     * Builds the ring menu, whose items may launch pickers. Array positions line up with
     * R.array.remind_model_options: items 1 and 4 open the ringtone picker, item 2 opens the music
     * picker, and items 0 and 3 launch nothing.
     */
    private void showRemindRingMenu() {
        // Must hold at least as many entries as the options array for every item to be looked up.
        // showOptionsMenu skips positions past its length.
        IntentAction[] intentActions = new IntentAction[5];
        intentActions[0] = null;

        Intent ringIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        ringIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        ringIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE,
                getString(R.string.selected_ringtone_title));

        // Both ringtone entries share one Intent object. The request code is what onActivityResult
        // uses to tell the result apart.
        intentActions[1] = new IntentAction(REQUEST_CODE_RINGTONE, ringIntent);
        intentActions[4] = new IntentAction(REQUEST_CODE_RINGTONE, ringIntent);

        Intent musicIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);

        intentActions[2] = new IntentAction(REQUEST_CODE_MUSIC, musicIntent);
        intentActions[3] = null;

        // A pending pair replaces the ring defaults. This only changes what a popup shows when it
        // is built; an existing window ignores these arguments.
        if (mRemindLabel != null) {
            mDefaultRemindRingLabel = mRemindLabel;
        }

        if (mRemindValue != null) {
            mDefaultRemindRingValue = mRemindValue;
        }

        // After the first call the popup exists, so later calls only toggle it, and the intent
        // actions and defaults captured the first time stay in use.
        showOptionsMenu(INDEX_REMIND_MODE, mTextRemindRing, R.string.selected_remind_model_label,
                R.array.remind_model_options, R.array.remind_model_values,
                mDefaultRemindRingLabel, mDefaultRemindRingValue, intentActions);

    }

    /**
     * Handles three pickers. A contact result starts a query, and media results set mMediaUri or,
     * on cancel, reset it and drop the pending ring pair.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_SELECTED_CONTACT) {
            if (resultCode == Activity.RESULT_OK) {
                // The result's data URI points at the picked contact, and onCreateLoader queries
                // it directly.
                Uri contactData = data.getData();

                Bundle args = new Bundle();
                args.putParcelable("data", contactData);

                // initLoader would reuse an existing loader and its old arguments. restartLoader
                // is needed so a second pick queries the newly chosen contact.
                Loader<Cursor> loader = getLoaderManager().getLoader(QUERY_DATA_ID);
                if (loader == null) {
                    getLoaderManager().initLoader(QUERY_DATA_ID, args, this);
                } else {
                    getLoaderManager().restartLoader(QUERY_DATA_ID, args, this);
                }

            }
        } else if (REQUEST_CODE_RINGTONE == requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                // If the picker returns no URI, mMediaUri becomes null and a ring-type mode is
                // then refused on OK and on save.
                Uri uri = data
                        .getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                mMediaUri = uri;
            } else {
                // A cancelled ringtone pick reverts to the default ringtone and discards the
                // tapped ring item, so the row keeps its last confirmed label.
                mMediaUri = DEFAULT_RINGTONE;
                mRemindLabel = null;
                mRemindValue = null;
            }
        } else if (REQUEST_CODE_MUSIC == requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = data.getData();
                mMediaUri = uri;
            } else {
                // A cancelled music pick leaves no media at all, so a ring-type mode stays blocked
                // until something is picked.
                mMediaUri = null;
                mRemindLabel = null;
                mRemindValue = null;
            }
        }

        // Runs for every request code. A pending ring pair that is still set after a picker
        // returns is shown on the row at once, before OK is pressed.
        if (mRemindLabel != null) {
            mTextRemindRing.setText(mRemindLabel);
        }

        if (mRemindValue != null) {
            mTextRemindRing.setTag(mRemindValue);
        }
    }

    /**
     * Only QUERY_DATA_ID is handled; any other id yields a null loader.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;
        if (QUERY_DATA_ID == id) {
            Uri contactData = args.getParcelable("data");
            loader = new CursorLoader(this, contactData, null, null, null, null);
        }

        return loader;
    }

    /**
     * Fills the name and photo from the first row of the contact query. An empty or null cursor
     * leaves the screen unchanged.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (data != null && data.moveToFirst()) {
            String name = data.getString(data
                    .getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
            // The contact's _ID becomes the name field's tag, stored as a Long. insertData and
            // editData parse its toString into data1.
            long contactId = data.getLong(data.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
            InputStream input = openDisplayPhoto(contactId);

            BitmapFactory.Options options = new BitmapFactory.Options();
            Rect outPadding = new Rect();
            options.inJustDecodeBounds = true;
            // Same two-pass decode as initData: read bounds, close, reopen, then decode with the
            // computed sample size.
            BitmapFactory.decodeStream(input, outPadding, options);
            closePhoto(input);

            options.inSampleSize = ImageUtils.calculateInSampleSize(options, mContactWidth,
                    mContactHeight);

            options.inJustDecodeBounds = false;

            input = openDisplayPhoto(contactId);

            Bitmap icon = BitmapFactory.decodeStream(input, outPadding, options);
            closePhoto(input);

            mEditName.setText(name);
            // The tag is set after setText, so the text watcher's checks run before the new
            // contact id is attached.
            mEditName.setTag(contactId);

            if (icon != null) {
                mImgIcon.setImageBitmap(icon);
            } else {
                mImgIcon.setImageResource(R.drawable.ic_contacts);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Shows or hides one option popup, building it on the first call for its index. The build
     * wires item taps, cancel, OK and outside taps, and every later call only toggles visibility.
     * The arguments are therefore captured once per index.
     */
    public void showOptionsMenu(int index, final TextView textView, int titleId, int itemsId,
            int valuesId, String defaultLabel, String defaultValue, IntentAction[] intentActions) {
        // A non-null slot means the listeners below already exist for this index.
        PopupWindow window = mMenuWindows[index];

        // Building also resets the row's text and tag to the defaults passed in. This runs once
        // per index.
        if (window == null) {
            View view = mLayoutInflater.inflate(R.layout.event_editor_options, null);

            // Not focusable at creation and made focusable just below. The window fills the screen
            // so its dimmed background can catch outside taps.
            window = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
                    false);

            mMenuWindows[index] = window;
            // Translucent black fill behind the menu. A background drawable is also what lets a
            // PopupWindow react to outside touches.
            ColorDrawable windowBackground = new ColorDrawable(0xb0000000);
            window.setBackgroundDrawable(windowBackground);
            window.setOutsideTouchable(true);
            window.setFocusable(true);

            // The row is set to the passed defaults so the menu and row agree when the popup is
            // first shown.
            textView.setTag(defaultValue);
            textView.setText(defaultLabel);

            final String[] items = mResources.getStringArray(itemsId);

            final String[] values = mResources.getStringArray(valuesId);

            final EventEditorMenu eventEditorMenu = new EventEditorMenu(this, view);
            final PopupWindow finalWindow = window;
            eventEditorMenu.setTitle(titleId);

            eventEditorMenu.setItems(itemsId, new OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                    // Tapping only moves the check mark. The row changes when OK is pressed.
                    eventEditorMenu.setChecked(position);

                    // A position past the array, or a null entry, opens no picker. The tap still
                    // counts as a ring choice below.
                    if (intentActions != null && position < intentActions.length) {
                        IntentAction intentAction = intentActions[position];

                        if (intentAction != null) {
                            Intent intent = intentAction.getIntent();
                            int requestCode = intentAction.getRequestCode();

                            if (intent != null) {
                                startActivityForResult(intent, requestCode);
                            }
                        }
                    }
                    // Records the ring menu's tapped item at once, before OK or cancel. The pair
                    // survives recreation through onSaveInstanceState.
                    if (index == INDEX_REMIND_MODE) {
                        mRemindLabel = items[position];
                        mRemindValue = values[position];
                    }
                }
            });

            // Cancel rechecks the item matching the row's current tag, which discards an
            // unconfirmed tap visually. It does not clear the pending ring pair.
            eventEditorMenu.setCancelClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A null tag leaves the check mark where it is.
                    Object tag = textView.getTag();
                    if (tag != null) {
                        eventEditorMenu.setChecked(valuesId, tag.toString());
                    }
                    finalWindow.dismiss();
                }
            });

            // OK copies the checked item's label and value into the row. For ring-type values it
            // keeps the popup open, with a toast, until media has been chosen.
            eventEditorMenu.setOkClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A negative index or one at or past values.length changes nothing and keeps
                    // the popup open.
                    int index = eventEditorMenu.getChecked();
                    if (index >= 0 && index < values.length) {
                        String label = eventEditorMenu.getValue(index);
                        String value = values[index];
                        textView.setText(label);
                        textView.setTag(value);
                        // The same three ring-type values gate saving in insertData and editData,
                        // so OK and save apply one rule.
                        if (getString(R.string.remind_model_ring_value).equals(value)
                                || getString(R.string.remind_model_music_value).equals(value)
                                || getString(R.string.remind_model_vibration_and_ring_value)
                                        .equals(value)) {

                            // The row's label and value are already updated here even when media
                            // is missing. Only the dismiss is held back.
                            if (mMediaUri != null) {
                                finalWindow.dismiss();
                            } else {
                                Toast.makeText(BirthdayEventEditorActivity.this,
                                        R.string.empty_media_label, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            finalWindow.dismiss();
                        }
                    }
                }
            });

            // Preselects the pending ring choice if there is one, otherwise the default.
            if (index == INDEX_REMIND_MODE && mRemindValue != null) {
                eventEditorMenu.setChecked(valuesId, mRemindValue);
            } else {
                eventEditorMenu.setChecked(valuesId, defaultValue);
            }

            // Touches anywhere on the full-screen view are consumed, and an ACTION_UP outside
            // groupMain acts like cancel.
            view.setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The bounds of groupMain are read at touch time, in the coordinates of the
                    // root view, so they follow layout changes.
                    int top = view.findViewById(R.id.groupMain).getTop();
                    int bottom = view.findViewById(R.id.groupMain).getBottom();
                    int left = view.findViewById(R.id.groupMain).getLeft();
                    int right = view.findViewById(R.id.groupMain).getRight();
                    int x = (int) event.getX();
                    int y = (int) event.getY();

                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // With groupMain spanning x 40 to 680, a release at x 20 is outside and
                        // dismisses. A release at x 300 inside the box does nothing here.
                        if (x < left || x > right || y < top || y > bottom) {
                            Object tag = textView.getTag();
                            if (tag != null) {
                                eventEditorMenu.setChecked(valuesId, tag.toString());
                            }
                            finalWindow.dismiss();
                        }
                    }

                    // Returning true consumes all touches on the root view, including those inside
                    // the box, at this listener.
                    return true;
                }
            });
        }

        // Calling again while shown closes the popup, so the same row tap toggles the menu.
        if (window != null && window.isShowing()) {
            window.dismiss();
        } else {
            window.showAtLocation(mEditGroup, Gravity.CENTER, 0, 0);
        }
    }

    /**
     * Closes the popup at the given index when it is showing; it does nothing for a slot that was
     * never built.
     */
    public void hiddenMenu(int index) {
        PopupWindow window = mMenuWindows[index];
        if (window != null && window.isShowing()) {
            window.dismiss();
        }
    }

    /**
     * Stops the contact loader and closes any popup still showing; a PopupWindow left showing when
     * its activity goes away leaks its window.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Safe to call when the loader was never started, because destroyLoader ignores unknown
        // ids.
        getLoaderManager().destroyLoader(QUERY_DATA_ID);

        for (PopupWindow window : mMenuWindows) {
            if (window != null && window.isShowing()) {
                window.dismiss();
            }
        }
    }

    /**
     * Validates the name, gathers every field into ContentValues and inserts a new event row. It
     * returns true only when the returned URI ends in an id above zero. A missing name or missing
     * media returns false before any insert.
     */
    private boolean insertData() {
        String title = mEditName.getText().toString();
        String text = mEditText.getText().toString();
        long contactId = -1;

        // The tag is either the Long set in onLoadFinished or the string data1 from edit mode, and
        // toString makes both parseable. Without a tag, -1 is stored as "no contact".
        Object tag = mEditName.getTag();

        if (tag != null) {
            contactId = Long.parseLong(tag.toString());
        }

        // An empty name skips all saving and shows the field error instead.
        if (!TextUtils.isEmpty(title)) {
            mEditName.setError(null);

            Uri uri = null;
            ContentResolver contentResolver = getContentResolver();

            ContentValues values = new ContentValues();

            values.put("title", title);
            values.put("description", text);
            values.put("text", text);
            values.put("hasPhoto", false);

            if (mTypeData != null) {
                String baseResName = mTypeData.getBaseResName();
                String baseResType = mTypeData.getBaseResType();
                // For a base name cake this builds "net.lorretor.calendar:drawable/cake_item", a
                // package-qualified resource name.
                String strIconItem = new StringBuilder("net.lorretor.calendar:drawable/")
                        .append(baseResName).append("_item").toString();
                values.put("iconResName", strIconItem);
                values.put("iconResType", baseResType);
                values.put("type", mTypeData.getMimeType());
                values.put("calendarTypeId", mTypeData.getId());
            }

            // Written even when no contact was picked, as -1.
            values.put("data1", contactId);

            // Stored in whole seconds by integer division, so 1,500,000,000,999 ms becomes
            // 1,500,000,000.
            values.put("alarmTime", mWheelMain.getTimeMillis() / 1000);

            long tagTime = mWheelMain.getTimeMillis() / 1000;

            // For lunar dates, the tag time is taken from the equivalent solar date
            boolean china = mChinaCalendar.isChecked();
            if (china) {
                WheelDate date = mWheelMain.getDate();
                Lunar lunar = date.getLunar();
                if (lunar != null) {
                    Calendar calendar = Calendar.getInstance();
                    Solar solar = DateUtils.LunarToSolar(lunar);
                    // Solar months are one-based and Calendar months are zero-based, so solarMonth
                    // 5 goes back to Calendar.MONTH 4.
                    calendar.set(Calendar.YEAR, solar.solarYear);
                    calendar.set(Calendar.MONTH, solar.solarMonth - 1);
                    calendar.set(Calendar.DATE, solar.solarDay);

                    // The time of day comes from the wheel, so only the date part is converted.
                    // Milliseconds keep their value from getInstance.
                    calendar.set(Calendar.HOUR_OF_DAY, date.getHourOfDay());
                    calendar.set(Calendar.MINUTE, date.getMinute());
                    calendar.set(Calendar.SECOND, date.getSecond());

                    // Without a lunar part, tagTime keeps the wheel's own seconds value from
                    // above.
                    tagTime = calendar.getTimeInMillis() / 1000;
                }
            }

            values.put("tagTime", tagTime);

            // data2 carries the same value as tagTime.
            values.put("data2", tagTime);

            values.put("ignoredYear", mIgnoredYear.isChecked());
            values.put("isChinaTime", mChinaCalendar.isChecked());

            // Labels are stored as displayed, and the matching values are stored from the tags
            // below.
            values.put("alarmPeriodLabel", mTextRemindTime.getText().toString());
            values.put("repeatPeriodLabel", mTextRemindRepeat.getText().toString());
            values.put("remindModeLabel", mTextRemindRing.getText().toString());

            // The tag variable is reused for each reminder row. A null tag falls back to the row's
            // resource default.
            tag = mTextRemindTime.getTag();

            // Parsing assumes both the default string and the tag hold a decimal integer.
            int alarmPeriod = Integer.parseInt(getString(R.string.remind_time_default_value));

            if (tag != null) {
                alarmPeriod = Integer.parseInt(tag.toString());
            }

            values.put("alarmPeriod", alarmPeriod);

            tag = mTextRemindRepeat.getTag();

            String remindRepeat = getString(R.string.remind_repeat_default_value);

            if (tag != null) {
                remindRepeat = tag.toString();
            }

            values.put("repeatPeriod", remindRepeat);

            tag = mTextRemindRing.getTag();

            String remindRing = getString(R.string.remind_model_default_value);

            if (tag != null) {
                remindRing = tag.toString();
            }
            values.put("remindMode", remindRing);

            // Only ring-type modes store remindModeData. Other modes insert without it.
            if (getString(R.string.remind_model_ring_value).equals(remindRing)
                    || getString(R.string.remind_model_music_value).equals(remindRing)
                    || getString(R.string.remind_model_vibration_and_ring_value).equals(
                            remindRing)) {

                // The toast comes from here. onClick then adds the generic failure toast because
                // false is returned.
                if (mMediaUri == null) {
                    Toast.makeText(this, R.string.empty_media_label, Toast.LENGTH_LONG).show();
                    return false;
                } else {
                    values.put("remindModeData", mMediaUri.toString());
                }
            }

            // Fixed animation key for every inserted event. editData does not write this column.
            values.put("animation", "shengri_animation_key");

            values.put("important", mRightButton.isChecked());

            values.put("completed", 0);

            // Creation time in seconds, the same unit as alarmTime and tagTime.
            values.put("addTime", System.currentTimeMillis() / 1000);

            // The insert goes through the content resolver to CalendarColumn.Events, and parseId
            // reads the id from the last path segment of the returned URI.
            uri = contentResolver.insert(CalendarColumn.Events.CONTENT_URI, values);

            long id = ContentUris.parseId(uri);
            if (id > 0) {
                return true;
            }

        } else {
            displayInputError();
        }

        return false;
    }

    /**
     * Builds the same ContentValues as insertData, minus the animation key, and updates the row
     * with the given id. It returns true only when at least one row changed.
     */
    private boolean editData(long id) {
        String title = mEditName.getText().toString();
        String text = mEditText.getText().toString();
        long contactId = -1;

        Object tag = mEditName.getTag();

        if (tag != null) {
            contactId = Long.parseLong(tag.toString());
        }

        if (!TextUtils.isEmpty(title)) {
            mEditName.setError(null);

            ContentResolver contentResolver = getContentResolver();

            ContentValues values = new ContentValues();

            values.put("title", title);
            values.put("description", text);
            values.put("text", text);

            // Writing -1 here replaces any stored contact id when the name field has no tag.
            values.put("data1", contactId);

            values.put("hasPhoto", false);

            if (mTypeData != null) {
                String baseResName = mTypeData.getBaseResName();
                String baseResType = mTypeData.getBaseResType();
                String strIconItem = new StringBuilder("net.lorretor.calendar:drawable/")
                        .append(baseResName).append("_item").toString();
                values.put("iconResName", strIconItem);
                values.put("iconResType", baseResType);
                values.put("type", mTypeData.getMimeType());
                values.put("calendarTypeId", mTypeData.getId());
            }

            values.put("alarmTime", mWheelMain.getTimeMillis() / 1000);

            long tagTime = mWheelMain.getTimeMillis() / 1000;

            // For lunar dates, the tag time is taken from the equivalent solar date
            boolean china = mChinaCalendar.isChecked();
            if (china) {
                WheelDate date = mWheelMain.getDate();
                Lunar lunar = date.getLunar();
                if (lunar != null) {
                    Calendar calendar = Calendar.getInstance();
                    Solar solar = DateUtils.LunarToSolar(lunar);
                    calendar.set(Calendar.YEAR, solar.solarYear);
                    calendar.set(Calendar.MONTH, solar.solarMonth - 1);
                    calendar.set(Calendar.DATE, solar.solarDay);

                    calendar.set(Calendar.HOUR_OF_DAY, date.getHourOfDay());
                    calendar.set(Calendar.MINUTE, date.getMinute());
                    calendar.set(Calendar.SECOND, date.getSecond());

                    tagTime = calendar.getTimeInMillis() / 1000;
                }
            }

            values.put("tagTime", tagTime);

            values.put("data2", tagTime);

            values.put("ignoredYear", mIgnoredYear.isChecked());

            values.put("isChinaTime", mChinaCalendar.isChecked());

            values.put("alarmPeriodLabel", mTextRemindTime.getText().toString());
            values.put("repeatPeriodLabel", mTextRemindRepeat.getText().toString());
            values.put("remindModeLabel", mTextRemindRing.getText().toString());

            tag = mTextRemindTime.getTag();

            int alarmPeriod = Integer.parseInt(getString(R.string.remind_time_default_value));

            if (tag != null) {
                alarmPeriod = Integer.parseInt(tag.toString());
            }

            values.put("alarmPeriod", alarmPeriod);

            tag = mTextRemindRepeat.getTag();

            String remindRepeat = getString(R.string.remind_repeat_default_value);

            if (tag != null) {
                remindRepeat = tag.toString();
            }

            values.put("repeatPeriod", remindRepeat);

            tag = mTextRemindRing.getTag();

            String remindRing = getString(R.string.remind_model_default_value);

            if (tag != null) {
                remindRing = tag.toString();
            }
            values.put("remindMode", remindRing);

            if (getString(R.string.remind_model_ring_value).equals(remindRing)
                    || getString(R.string.remind_model_music_value).equals(remindRing)
                    || getString(R.string.remind_model_vibration_and_ring_value).equals(
                            remindRing)) {

                if (mMediaUri == null) {
                    Toast.makeText(this, R.string.empty_media_label, Toast.LENGTH_LONG).show();
                    return false;
                } else {
                    // Because only listed columns are updated, a non-ring mode leaves any existing
                    // remindModeData in the row as it was.
                    values.put("remindModeData", mMediaUri.toString());
                }
            }

            // The important flag is taken from the checked state of mRightButton, the same as on
            // insert.
            values.put("important", mRightButton.isChecked());

            values.put("completed", 0);

            // The edit also rewrites addTime with the current time in seconds.
            values.put("addTime", System.currentTimeMillis() / 1000);

            // Targets one row by appending the id to the events URI, so the update needs no
            // selection arguments.
            Uri uri = ContentUris.withAppendedId(CalendarColumn.Events.CONTENT_URI, id);

            // A count of zero, for example when the id no longer exists, makes onClick show the
            // failure toast and keep the screen open.
            int count = contentResolver.update(uri, values, null, null);

            if (count > 0) {
                return true;
            }

        } else {
            displayInputError();
        }

        return false;
    }

    /**
     * Focuses the name field and attaches an error message colored black across its whole length,
     * from 0 to estring.length().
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
     * Pairs an Intent with the request code it is started under. A ring-menu item holding one
     * launches its picker through startActivityForResult.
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
