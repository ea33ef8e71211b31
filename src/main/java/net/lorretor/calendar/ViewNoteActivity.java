/*
 * Shows one note handed over in an ACTION_VIEW intent and lets the user edit, delete or share it.
 * onCreate takes the note and its calendar type from the intent extras, then starts a
 * CursorLoader. onCreateLoader queries the note's own row by id. onLoadFinished copies the row
 * back into mData and fills the title, date and HTML body views. The button handlers then work on
 * that refreshed mData: they start an edit intent, batch-delete the note with its photos after a
 * confirm dialog, or send the title, optionally with a screenshot.
 */
package net.lorretor.calendar;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import net.lorretor.calendar.app.CalendarDialog;
import net.lorretor.calendar.data.BaseData;
import net.lorretor.calendar.data.CalendarTypeData;
import net.lorretor.calendar.data.NoteData;
import net.lorretor.calendar.provider.CalendarColumn;
import net.lorretor.calendar.util.ScreenShot;
import net.lorretor.calendar.view.NoteView;

public class ViewNoteActivity extends BaseActivity implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * The same id is used to start the loader in onCreate, to match it in onCreateLoader and to
	 * look it up for destruction in onDestroy.
	 */
	private final static int QUERY_DATA_ID = 1;

	private TextView mNoteTitle;
	private NoteView mNoteText;
	private TextView mTextAddTime;
	private ImageButton mImgEdit;
	private ImageButton mImgRemove;
	private ImageButton mImgShare;
	private ImageButton mImgShareScreen;
	/**
	 * Starts as the object from the intent. onLoadFinished overwrites it with the stored row, so
	 * edit, remove and share see database values once loading has finished.
	 */
	private NoteData mData;
	/**
	 * Only passed on to editNote, where its MIME type picks the editor.
	 */
	private CalendarTypeData mTypeData;
	private BaseActivity.CalendarImageGetter mDecodeImageGetter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentTitle(R.string.detailed_label, mLeftButton, null);
		setContentBody(R.layout.note_detailed);
		mLeftButton.setOnClickListener(this);

		mNoteTitle = (TextView) findViewById(R.id.noteTitle);
		mNoteText = (NoteView) findViewById(R.id.noteText);
		mImgEdit = (ImageButton) findViewById(R.id.imgEdit);
		mImgRemove = (ImageButton) findViewById(R.id.imgRemove);
		mImgShare = (ImageButton) findViewById(R.id.imgShare);
		mImgShareScreen = (ImageButton) findViewById(R.id.imgShareScreen);
		mTextAddTime = (TextView) findViewById(R.id.textAddTime);

		mImgShareScreen.setVisibility(View.VISIBLE);
		mImgEdit.setOnClickListener(this);
		mImgRemove.setOnClickListener(this);
		mImgShare.setOnClickListener(this);
		mImgShareScreen.setOnClickListener(this);

		mLeftButton.setOnClickListener(this);

		// Used by Html.fromHtml in onLoadFinished to resolve images in the note's HTML.
		mDecodeImageGetter = new BaseActivity.CalendarImageGetter(true);

		Intent intent = getIntent();
		String action = intent.getAction();
		// With any other action the error toast shows and the activity closes; no loader starts.
		if (Intent.ACTION_VIEW.equals(action)) {
			BaseData data = (BaseData) intent.getSerializableExtra("data");
			mTypeData = (CalendarTypeData) intent.getSerializableExtra("type");
			if (data != null && data instanceof NoteData) {
				// mData must be set before initLoader, because onCreateLoader returns null while
				// mData is null.
				mData = (NoteData) data;
				getLoaderManager().initLoader(QUERY_DATA_ID, null, this);
			} else {
				Toast.makeText(this, R.string.happen_error_label, Toast.LENGTH_LONG).show();
				finish();
			}
		} else {
			Toast.makeText(this, R.string.happen_error_label, Toast.LENGTH_LONG).show();
			finish();
		}
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

		// The lookup guards destroyLoader, so nothing is destroyed when onCreate finished before
		// the loader was started.
		Loader<Cursor> loader = getLoaderManager().getLoader(QUERY_DATA_ID);
		if (loader != null) {
			getLoaderManager().destroyLoader(QUERY_DATA_ID);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		// No loader is built for another id, a missing note or any type other than "riji".
		if (QUERY_DATA_ID == id && mData != null) {
			String type = mData.getType();
			if ("riji".equals(type)) {
				// For a note with id 42 this is the Notes content URI with "/42" appended, which
				// selects one row, so no selection is needed.
				Uri uri = ContentUris.withAppendedId(CalendarColumn.Notes.CONTENT_URI, mData.getId());
				String selection = null;
				String[] selectionArgs = null;
				return new CursorLoader(this, uri, null, selection, selectionArgs, null);
			}
		}

		return null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

		// An empty cursor leaves both mData and the views unchanged.
		if (mData != null && cursor != null && cursor.moveToFirst()) {

			long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
			String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
			String text = cursor.getString(cursor.getColumnIndexOrThrow("text"));
			// stored in seconds
			long addTime = cursor.getLong(cursor.getColumnIndexOrThrow("addTime")) * 1000L;

			mData.setId(id);
			mData.setTitle(title);
			mData.setText(text);
			// A stored value of 1500000000 becomes 1500000000000, which the formatter below reads
			// as epoch milliseconds.
			mData.setAddTime(addTime);

			mNoteTitle.setText(title);
			SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.add_date_format), Locale.CHINESE);
			mTextAddTime.setText(sdf.format(addTime));

			// The text is stored as HTML. The image getter turns its img tags into drawables, and
			// no custom tag handler is given.
			Spanned decodeNoteText = Html.fromHtml(text, mDecodeImageGetter, null);
			mNoteText.setText(decodeNoteText);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	@Override
	public void onClick(View v) {

		// Views are matched by identity, and the four buttons plus the title bar's left button all
		// share this one listener.
		if (v == mLeftButton) {
			finish();
		} else if (v == mImgEdit) {
			editNote(mTypeData, mData);
		} else if (v == mImgRemove) {
			removeNote(this, mData);
		} else if (v == mImgShare) {
			shareNote(mData, null);
		} else if (v == mImgShareScreen) {
			// The screenshot's file path decides, in shareNote, whether an image or plain text is
			// sent.
			String path = ScreenShot.shootCalendar(this);
			shareNote(mData, path);
		}
	}

	/**
	 * Builds an ACTION_EDIT intent whose data URI carries the type's MIME string, and passes both
	 * objects as serializable extras.
	 */
	public void editNote(CalendarTypeData type, NoteData data) {

		Intent intent = new Intent(Intent.ACTION_EDIT);
		// The editor is chosen by the "lorretor" scheme plus the type's MIME string. If nothing
		// matches, the exception is printed and ignored.
		Uri uri = Uri.parse("lorretor://" + type.getMimeType());
		intent.setData(uri);
		intent.putExtra("type", type);
		intent.putExtra("data", data);
		try {
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks for confirmation first. Only the OK listener deletes anything, and cancel just closes
	 * the dialog.
	 */
	public void removeNote(final Activity activity, final NoteData data) {

		CalendarDialog.OnClickListener okClickListener = new CalendarDialog.OnClickListener() {

			@Override
			public void onClick(CalendarDialog dialog) {

				// With null data the OK press does nothing, and the dialog stays open.
				if (data != null) {
					dialog.dismiss();

					final String selection = "noteId = ? ";
					final String[] selectionArgs = { String.valueOf(data.getId()) };

					// delete the note and its photos in one batch
					Uri uri = ContentUris.withAppendedId(CalendarColumn.Notes.CONTENT_URI, data.getId());
					ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
					ContentProviderOperation operation = ContentProviderOperation.newDelete(uri).build();
					operations.add(operation);

					// Photos are tied to the note through their noteId column, so every photo row
					// with the note's id goes in the same batch.
					operation = ContentProviderOperation.newDelete(CalendarColumn.Photos.CONTENT_URI).withSelection(selection, selectionArgs).build();
					operations.add(operation);

					try {
						// Success is judged only by the first operation, the note row, having
						// deleted at least one row. The photo count is not checked. On an
						// exception the trace is printed and no toast appears, but the dialog has
						// already been dismissed.
						ContentProviderResult[] results = ViewNoteActivity.this.getContentResolver().applyBatch("net.lorretor.calendar.provider.CalendarProvider", operations);
						if (results != null && results.length > 0 && results[0].count > 0) {
							Toast.makeText(activity, R.string.operate_successfully_label, Toast.LENGTH_LONG).show();
							activity.finish();
						} else {
							Toast.makeText(activity, R.string.operate_unsuccessfully_label, Toast.LENGTH_LONG).show();
						}
					} catch (Exception e) {
						e.printStackTrace();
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

		CalendarDialog dialog = new CalendarDialog(this, R.drawable.ic_dialog_confirm, R.string.confirm_remove_label, okClickListener, cancelClickListener);
		dialog.show();
	}

	/**
	 * A null or empty screenPath sends "text/plain". Otherwise a PNG file URI is attached as
	 * EXTRA_STREAM. Either way only the title goes into EXTRA_TEXT, never the note body.
	 */
	public void shareNote(NoteData data, String screenPath) {

		if (data != null) {

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType(TextUtils.isEmpty(screenPath) ? "text/plain" : "image/png");
			intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_label));
			if (!TextUtils.isEmpty(screenPath)) {
				intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(screenPath)));
			}
			intent.putExtra(Intent.EXTRA_TITLE, data.getTitle());
			intent.putExtra(Intent.EXTRA_TEXT, data.getTitle());
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The chooser lets the user pick the receiving app each time.
			startActivity(Intent.createChooser(intent, getString(R.string.select_label)));
		}
	}
}
