/*
 * Shows a small edit, remove and share popup over a list item and acts on the item passed to show.
 * Edit opens an editor activity through an ACTION_EDIT intent. For the "riji" type it uses the
 * item as given, while other types are first reloaded from the events provider by a CursorLoader
 * whose result is copied into the item before the editor starts. Remove asks for confirmation and
 * deletes the row through the content resolver, and share sends the item's title and plain text to
 * a chooser. release destroys the loader.
 */
package net.lorretor.calendar.app;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.ContentUris;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.Toast;

import net.lorretor.calendar.R;
import net.lorretor.calendar.data.BaseData;
import net.lorretor.calendar.data.CalendarTypeData;
import net.lorretor.calendar.data.EventData;
import net.lorretor.calendar.provider.CalendarColumn;

public class ItemMenu implements View.OnClickListener,
		LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * The loader id for reloading the selected event, shared by onClick, onCreateLoader and
	 * release.
	 */
	private final static int QUERY_DATA_ID = 1;

	private Activity mActivity;

	/**
	 * Set by show and read by the click handlers and the loader callbacks. Both stay null until
	 * show runs, and the buttons do nothing while either is null.
	 */
	private CalendarTypeData mType;
	private BaseData mData;

	/**
	 * This is true only between creating a loader and its first delivered result, so a later
	 * re-delivery from the same loader does not reopen the editor.
	 */
	private boolean mIsLauncherEditable = false;

	private LayoutInflater mLayoutInflater;

	private View mContent;

	private PopupWindow mItemMenu;

	private Button mBtnMenuEdit;
	private Button mBtnMenuRemove;
	private Button mBtnMenuShare;

	private Drawable mBackground;

	private int mMenuWidth;
	private int mMenuHeight;

	public ItemMenu(Activity activity,
			PopupWindow.OnDismissListener onDismissListener) {

		mActivity = activity;
		mLayoutInflater = LayoutInflater.from(mActivity);

		mContent = mLayoutInflater.inflate(R.layout.item_menu_layout, null);

		mBtnMenuEdit = (Button) mContent.findViewById(R.id.btnMenuEdit);
		mBtnMenuRemove = (Button) mContent.findViewById(R.id.btnMenuRemove);
		mBtnMenuShare = (Button) mContent.findViewById(R.id.btnMenuShare);

		mBackground = mActivity.getResources().getDrawable(
				R.drawable.item_menu_background);

		// The width is four and a half background widths, for example 180 px from a 40 px
		// background; the height is one background high.
		mMenuWidth = (int) (4.5f * mBackground.getIntrinsicWidth());
		mMenuHeight = mBackground.getIntrinsicHeight();

		mItemMenu = new PopupWindow(mContent, mMenuWidth, mMenuHeight, false);
		mItemMenu.setBackgroundDrawable(new BitmapDrawable(mActivity
				.getResources()));
		mItemMenu.setFocusable(true);
		mItemMenu.setOutsideTouchable(true);
		mItemMenu.setAnimationStyle(R.style.popupwindow_search_anim_style);

		mBtnMenuEdit.setOnClickListener(this);
		mBtnMenuRemove.setOnClickListener(this);
		mBtnMenuShare.setOnClickListener(this);

		mItemMenu.setOnDismissListener(onDismissListener);
	}

	public void show(View anchor, CalendarTypeData type, BaseData data) {
		if (mItemMenu == null || !mItemMenu.isShowing()) {
			mType = type;
			mData = data;

			// x centers the popup over the anchor horizontally, and y lifts it by half its own
			// height so it straddles the anchor's bottom edge: a 60 px tall menu moves up 30 px.
			int x = (mMenuWidth - anchor.getWidth()) / 2;
			int y = mMenuHeight / 2;

			mItemMenu.showAsDropDown(anchor, -x, -y);

		}
	}

	public void dismiss() {
		if (mItemMenu != null && mItemMenu.isShowing()) {
			mItemMenu.dismiss();
		}
	}

	@Override
	public void onClick(View v) {
		if (mBtnMenuEdit == v) {
			if (mType != null && mData != null) {
				if ("riji".equals(mType.getMimeType())) {
					editEvent(mType, mData);
				} else {
					// A loader that already exists under this id is restarted so it queries again
					// with the current item; initLoader alone would hand back the old result.
					Loader<Cursor> loader = mActivity.getLoaderManager()
							.getLoader(QUERY_DATA_ID);

					if (loader == null) {
						mActivity.getLoaderManager().initLoader(QUERY_DATA_ID,
								null, this);
					} else {
						mActivity.getLoaderManager().restartLoader(
								QUERY_DATA_ID, null, this);
					}
				}
				// The popup closes at once; for reloaded items the editor opens later, in
				// onLoadFinished.
				dismiss();
			}
		} else if (mBtnMenuRemove == v) {
			if (mType != null && mData != null) {
				removeEvent(mActivity, mData);
				dismiss();
			}
		} else if (mBtnMenuShare == v) {
			if (mType != null && mData != null) {
				shareEvent(mData);
				dismiss();
			}
		}
	}

	public void editEvent(CalendarTypeData type, BaseData data) {
		Intent intent = new Intent(Intent.ACTION_EDIT);

		// The editor is chosen by the "lorretor" scheme plus the mime type. A failed start, such as
		// when no activity matches, is only printed.
		intent.setData(Uri.parse("lorretor://" + type.getMimeType()));
		// type and data travel as extras, so each must match one of the putExtra overloads, such
		// as Serializable or Parcelable.
		intent.putExtra("type", type);
		intent.putExtra("data", data);
		try {
			mActivity.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void removeEvent(final Activity activity, final BaseData data) {
		CalendarDialog.OnClickListener okClickListener = new CalendarDialog.OnClickListener() {
			@Override
			public void onClick(CalendarDialog dialog) {
				if (data != null) {
					dialog.dismiss();
					String type = data.getType();
					// Items of type "riji" live in the notes table and all others in the events
					// table, both addressed by the item's id.
					Uri uri = ContentUris.withAppendedId(CalendarColumn.Events.CONTENT_URI,
							data.getId());
					if ("riji".equals(type)) {
						uri = ContentUris.withAppendedId(CalendarColumn.Notes.CONTENT_URI,
								data.getId());
					}
					// A result of zero is reported as failure, and any positive count as success.
					int affected = activity.getContentResolver().delete(uri,
							null, null);
					if (affected > 0) {
						Toast.makeText(activity,
								R.string.operate_successfully_label,
								Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(activity,
								R.string.operate_unsuccessfully_label,
								Toast.LENGTH_LONG).show();
					}
				}
			}
		};
		CalendarDialog.OnClickListener cancelClickListener = new CalendarDialog.OnClickListener() {
			@Override
			public void onClick(CalendarDialog dialog) {
				dialog.dismiss();
			}
		};
		CalendarDialog dialog = new CalendarDialog(mActivity,
				R.drawable.ic_dialog_confirm, R.string.confirm_remove_label,
				okClickListener, cancelClickListener);
		dialog.show();
	}

	public void shareEvent(BaseData data) {
		if (data != null) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");

			intent.putExtra(Intent.EXTRA_SUBJECT,
					mActivity.getString(R.string.share_label));
			String text = data.getText();
			// The text is treated as HTML and reduced to plain text; a null text sends no body,
			// only the subject and title.
			if (text != null) {
				intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(text)
						.toString());
			}
			intent.putExtra(Intent.EXTRA_TITLE, data.getTitle());
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mActivity.startActivity(Intent.createChooser(intent,
					mActivity.getString(R.string.share_to)));
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader loader = null;
		// The row is fetched by id from the events table with all columns; any other id, or a
		// missing item, returns null.
		if (QUERY_DATA_ID == id && mData != null) {
			mIsLauncherEditable = true;
			Uri dataUri = ContentUris.withAppendedId(CalendarColumn.Events.CONTENT_URI,
					mData.getId());
			String selection = null;
			String[] selectionArgs = null;
			loader = new CursorLoader(mActivity, dataUri, null, selection,
					selectionArgs, null);
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (mData != null && cursor != null && cursor.moveToFirst()) {
			String type = mData.getType();

			long id = cursor
					.getLong(cursor.getColumnIndexOrThrow("_id"));
			String title = cursor.getString(cursor
					.getColumnIndexOrThrow("title"));
			String text = cursor.getString(cursor
					.getColumnIndexOrThrow("text"));
			// Times are stored in seconds and turned into milliseconds here: 60 becomes 60000.
			long alarmTime = cursor.getLong(cursor
					.getColumnIndexOrThrow("alarmTime")) * 1000;
			boolean ignoredYear = cursor.getInt(cursor
					.getColumnIndexOrThrow("ignoredYear")) != 0;
			boolean isChinaCalendar = cursor.getInt(cursor
					.getColumnIndexOrThrow("isChinaTime")) != 0;
			int alarmPeriod = cursor.getInt(cursor
					.getColumnIndexOrThrow("alarmPeriod"));
			String repeatPeriod = cursor.getString(cursor
					.getColumnIndexOrThrow("repeatPeriod"));
			String remindMode = cursor.getString(cursor
					.getColumnIndexOrThrow("remindMode"));
			String remindModeData = cursor.getString(cursor
					.getColumnIndexOrThrow("remindModeData"));
			String animation = cursor.getString(cursor
					.getColumnIndexOrThrow("animation"));
			boolean important = cursor.getInt(cursor
					.getColumnIndexOrThrow("important")) != 0;
			// completed is true only for exactly 1, while the other flags treat any nonzero value
			// as true.
			boolean completed = cursor.getInt(cursor
					.getColumnIndexOrThrow("completed")) == 1;
			long addTime = cursor.getLong(cursor
					.getColumnIndexOrThrow("addTime")) * 1000;

			String alarmPeriodLabel = cursor.getString(cursor
					.getColumnIndexOrThrow("alarmPeriodLabel"));
			String repeatPeriodLabel = cursor.getString(cursor
					.getColumnIndexOrThrow("repeatPeriodLabel"));
			String remindModeLabel = cursor.getString(cursor
					.getColumnIndexOrThrow("remindModeLabel"));

			// Every type but "riji" must be backed by an EventData, or this cast fails; for "riji"
			// items no field is copied.
			if (!"riji".equals(type)) {
				EventData event = (EventData) mData;
				event.setId(id);
				event.setTitle(title);
				event.setText(text);
				event.setAlarmTime(alarmTime);
				event.setIgnoredYear(ignoredYear);
				event.setChinaCalendar(isChinaCalendar);
				event.setAlarmPeriod(alarmPeriod);
				event.setRepeatPeriod(repeatPeriod);
				event.setRemindMode(remindMode);
				event.setRemindData(remindModeData);
				event.setAnimation(animation);
				event.setImportant(important);
				event.setCompleted(completed);
				event.setAddTime(addTime);
				event.setAlarmPeriodLabel(alarmPeriodLabel);
				event.setRepeatPeriodLabel(repeatPeriodLabel);
				event.setRemindModeLabel(remindModeLabel);
				// data1 holds a contact id as text. A null is stored as "-1", and text that is not
				// a number makes parseLong throw.
				if ("shengri".equals(type)) {
					String strContactId = cursor.getString(cursor
							.getColumnIndexOrThrow("data1"));
					long contactId = -1;
					if (strContactId != null) {
						contactId = Long.parseLong(strContactId);
					}
					event.setData1(String.valueOf(contactId));
				} else if ("chuchai".equals(type)) {
					String strStartAllDay = cursor.getString(cursor
							.getColumnIndexOrThrow("data1"));
					String strEndAllDay = cursor.getString(cursor
							.getColumnIndexOrThrow("data2"));
					String strEndTime = cursor.getString(cursor
							.getColumnIndexOrThrow("data3"));
					long endTime = 0;
					if (strEndTime != null) {
						endTime = Long.parseLong(strEndTime) * 1000;
					}
					event.setData1(strStartAllDay);
					event.setData2(strEndAllDay);
					event.setData3(String.valueOf(endTime));
				}
			}
			// Opens the editor with mType from show and the refreshed item, then resets the flag
			// set in onCreateLoader.
			if (mIsLauncherEditable) {
				editEvent(mType, mData);
				mIsLauncherEditable = false;
			}
		}
	}

	/**
	 * The cursor's values are copied out in onLoadFinished and no reference to it is kept, so
	 * there is nothing to drop here.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	/**
	 * Destroys the reload loader if one exists, which also stops any pending result from reaching
	 * onLoadFinished.
	 */
	public void release() {
		Loader<Cursor> loader = mActivity.getLoaderManager().getLoader(
				QUERY_DATA_ID);
		if (loader != null) {
			mActivity.getLoaderManager().destroyLoader(QUERY_DATA_ID);
		}
	}
}
