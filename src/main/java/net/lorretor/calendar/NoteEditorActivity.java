/*
 * Lets the user write or edit a note, with a title and a rich-text body that can hold face icons
 * and pictures, and stores it through the calendar content provider. initData fills the editors
 * according to the intent action: a serialized note refreshed by a CursorLoader for ACTION_EDIT,
 * shared text and an image for ACTION_SEND, or a page fetched and parsed on a background thread
 * for ACTION_VIEW. Faces and pictures go into the body as img spans whose src is either a
 * digit-only drawable id or a file path. Saving turns the body into HTML and parses it again
 * through mImageGetter to collect every src. It then inserts or updates the note row and rebuilds
 * its photo rows in one batch. The flags mHasRelease and mOnCancel decide whether onDestroy saves
 * on the way out.
 */
package net.lorretor.calendar;

import android.app.LoaderManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import net.lorretor.calendar.app.CalendarDialog;
import net.lorretor.calendar.data.CalendarTypeData;
import net.lorretor.calendar.data.NoteData;
import net.lorretor.calendar.provider.CalendarColumn;
import net.lorretor.calendar.util.DBUtils;
import net.lorretor.calendar.view.CalendarGridView;

import org.htmlparser.Node;
import org.htmlparser.NodeFilter;
import org.htmlparser.Parser;
import org.htmlparser.filters.AndFilter;
import org.htmlparser.filters.HasAttributeFilter;
import org.htmlparser.filters.TagNameFilter;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;

public class NoteEditorActivity extends BaseActivity implements View.OnClickListener,
		LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Positions in the picture options dialog, matched in onItemClickListener.
	 */
	private static final int ID_IMAGE = 0;
	private static final int ID_CAMERA = 1;
	/**
	 * Loader id shared by initData, onCreateLoader and onDestroy.
	 */
	private static final int QUERY_DATA_ID = 1;
	/**
	 * Request codes that let onActivityResult tell a gallery pick from a camera shot.
	 */
	private static final int REQUEST_CODE_IMAGE = 10;
	private static final int REQUEST_CODE_CAMERA = 11;
	/**
	 * Directory under SDCARD_ROOT_PATH where camera shots are written; the root is read once, when
	 * the class loads.
	 */
	public static final String SAVE_PATH_IN_SDCARD = "/.Lorretor/Calendar/";

	public static final String SDCARD_ROOT_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
	/**
	 * Drawable ids of the 15 faces shown in the face grid; each id itself becomes the src of the
	 * inserted img.
	 */
	private static final int[] FACES = new int[15];
	static {
		FACES[0] = R.drawable.ic_face_1;
		FACES[1] = R.drawable.ic_face_2;
		FACES[2] = R.drawable.ic_face_3;
		FACES[3] = R.drawable.ic_face_4;
		FACES[4] = R.drawable.ic_face_5;
		FACES[5] = R.drawable.ic_face_6;
		FACES[6] = R.drawable.ic_face_7;
		FACES[7] = R.drawable.ic_face_8;
		FACES[8] = R.drawable.ic_face_9;
		FACES[9] = R.drawable.ic_face_10;
		FACES[10] = R.drawable.ic_face_11;
		FACES[11] = R.drawable.ic_face_12;
		FACES[12] = R.drawable.ic_face_13;
		FACES[13] = R.drawable.ic_face_14;
		FACES[14] = R.drawable.ic_face_15;
	}

	private NoteData mData;
	private Button mBtnFace;
	private Button mBtnPicture;
	private Button mBtnRelease;
	private Button mBtnCancel;
	private EditText mEditName;
	private EditText mEditText;
	/**
	 * Set after a successful save; it blocks a second Release click and the save in onDestroy.
	 */
	private boolean mHasRelease = false;
	/**
	 * Set by the left button, Cancel and Back, so onDestroy leaves the note unsaved.
	 */
	private boolean mOnCancel = false;
	private CalendarTypeData mTypeData;
	private CalendarGridView mGridFace;
	private LinearLayout mGroupFace;
	private ImageAdapter mAdapter;
	/**
	 * Used only while saving: parsing the body through it gathers each img src for getAllData, and
	 * it is cleared after every save.
	 */
	private CalendarImageGetter mImageGetter;
	/**
	 * Used whenever HTML is rendered into the title or body fields.
	 */
	private CalendarImageGetter mDecodeImageGetter;
	private AsyncTask<String, Void, WeixinPage> mLoadHtmlTask;
	/**
	 * File the camera is told to write to, or null when external storage is not mounted;
	 * onActivityResult inserts it.
	 */
	private String mImagePath;

	/**
	 * Focus in the title hides the face grid and dims the face and picture buttons to half
	 * opacity; focus in the body restores them. onClick still checks focus itself.
	 */
	private View.OnFocusChangeListener mOnFocusChangeListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (mEditName == v && hasFocus) {
				// 包含标题输入框中
				mGroupFace.setVisibility(View.GONE);
				mBtnFace.setAlpha(0.5f);
				mBtnPicture.setAlpha(0.5f);
			} else if (mEditText == v && hasFocus) {
				mBtnFace.setAlpha(1f);
				mBtnPicture.setAlpha(1f);
			}
		}
	};

	private static final int MAX_FACE_GROUP_COUNT = 27;

	/**
	 * Grid adapter over drawable ids; getItemId returns the id stored at that position, so the id
	 * given to onItemClick is a drawable id, not a position.
	 */
	public class ImageAdapter extends BaseAdapter {
		private Context mContext;
		private int mAllData[];

		public ImageAdapter(Context context, int[] allData) {
			this.mContext = context;
			this.mAllData = allData;
		}

		public void setAllData(int[] allData) {
			this.mAllData = allData;
		}

		@Override
		public int getCount() {
			return mAllData.length;
		}

		@Override
		public Object getItem(int position) {
			// Out-of-range positions give 0, which insertFace ignores.
			return position >= 0 && position < mAllData.length ? mAllData[position] : 0;
		}

		@Override
		public long getItemId(int position) {
			return position >= 0 && position < mAllData.length ? mAllData[position] : 0L;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			if (convertView == null) {
				imageView = new ImageView(mContext);
			} else {
				imageView = (ImageView) convertView;
			}
			int iconRes = mAllData[position];
			if (position >= 0 && position < mAllData.length) {
				imageView.setImageResource(iconRes);
			}
			// The background is set on every call, so recycled views keep the same style.
			imageView.setBackgroundResource(R.drawable.icon_background_style);
			return imageView;
		}

	}

	/*
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String title = this.getString(R.string.riji_label);
		// The type record is looked up under the key "riji"; it supplies the screen title here and
		// the type, icon and calendarTypeId columns when saving.
		if (mTypeData == null) {
			mTypeData = DBUtils.getInstance(this).getCalendarTypeData("riji");
		}
		title = this.getTitle(mTypeData, title);
		setContentTitle(title, mLeftButton, null);
		setContentBody(R.layout.note_editor);
		// The two getters must exist before initData, which renders HTML through
		// mDecodeImageGetter.
		mDecodeImageGetter = new CalendarImageGetter(true);
		mImageGetter = new CalendarImageGetter(false);
		mEditName = (EditText) findViewById(R.id.editName);
		mEditText = (EditText) findViewById(R.id.editText);
		mGridFace = (CalendarGridView) findViewById(R.id.gridFace);
		mGroupFace = (LinearLayout) findViewById(R.id.groupFace);
		mBtnFace = (Button) findViewById(R.id.btnFace);
		mBtnPicture = (Button) findViewById(R.id.btnPicture);
		mBtnRelease = (Button) findViewById(R.id.btnRelease);
		mBtnCancel = (Button) findViewById(R.id.btnCancel);

		mLeftButton.setOnClickListener(this);
		mBtnFace.setOnClickListener(this);
		mBtnPicture.setOnClickListener(this);
		mBtnRelease.setOnClickListener(this);
		mBtnCancel.setOnClickListener(this);

		mEditName.setOnFocusChangeListener(mOnFocusChangeListener);
		mEditText.setOnFocusChangeListener(mOnFocusChangeListener);

		// An empty title shows the error at once; any text clears it.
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
		mAdapter = new ImageAdapter(this, FACES);
		mGridFace.setAdapter(mAdapter);
		mGridFace.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// id is the drawable id from ImageAdapter.getItemId.
				insertFace((int) id);
			}
		});
		// The face grid starts hidden; the face button toggles it.
		mGroupFace.setVisibility(View.GONE);
		// Runs last, because it writes into the fields wired above.
		initData();
	}

	private CalendarDialog.OnItemClickListener onItemClickListener = new CalendarDialog.OnItemClickListener() {
		@Override
		public void onItemClick(CalendarDialog dialog, int position) {
			// Gallery: the picked content URI comes back under REQUEST_CODE_IMAGE.
			if (position == ID_IMAGE) {
				Intent intent = new Intent(Intent.ACTION_PICK,
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(intent, REQUEST_CODE_IMAGE);
			} else if (ID_CAMERA == position) {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				if (isHasSdcard()) {
					// The file name is the current time in this pattern plus ".jpg".
					String name = DateFormat.format("yyyy-MM-dd_hh-mm-ss", System.currentTimeMillis())
							+ ".jpg";
					File rootFile = new File(SDCARD_ROOT_PATH + SAVE_PATH_IN_SDCARD);
					if (!rootFile.exists()) {
						rootFile.mkdirs();
					}
					File file = new File(rootFile, name);
					Uri imageUri = Uri.fromFile(file);
					// Kept in a field because the camera returns no path; onActivityResult needs
					// it.
					mImagePath = file.getPath();
					intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
				} else {
					// With no storage, no output URI is given, and the result is treated as a
					// failure.
					mImagePath = null;
				}
				startActivityForResult(intent, REQUEST_CODE_CAMERA);
			}
			// The dialog closes whichever option was chosen.
			dialog.dismiss();
		}
	};

	/*
	 * @see android.app.LoaderManager.LoaderCallbacks#onCreateLoader(int,
	 * android.os.Bundle)
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// A loader is built only for an existing note of type "riji"; every other case returns
		// null, and no load happens.
		if (QUERY_DATA_ID == id && mData != null) {
			String type = mData.getType();
			if ("riji".equals(type)) {
				Uri dataUri = ContentUris.withAppendedId(CalendarColumn.Notes.CONTENT_URI,
						mData.getId());
				String selection = null;
				String[] selectionArgs = null;
				return new CursorLoader(this, dataUri, null, selection, selectionArgs, null);
			}
		}
		return null;
	}

	/*
	 * @see android.app.LoaderManager.LoaderCallbacks#onLoadFinished(android.content.Loader,
	 * java.lang.Object)
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		if (mData != null && data != null && data.moveToFirst()) {
			long id = data.getLong(data.getColumnIndexOrThrow("_id"));
			String title = data.getString(data.getColumnIndexOrThrow("title"));
			String text = data.getString(data.getColumnIndexOrThrow("text"));
			// addTime is stored in seconds and kept in milliseconds, so 1400000000 becomes
			// 1400000000000; the save path divides by 1000 again.
			long addTime = data.getLong(data.getColumnIndexOrThrow("addTime")) * 1000;
			mData.setId(id);
			mData.setTitle(title);
			mData.setText(text);
			mData.setAddTime(addTime);
			// Only the body field is refreshed from the row; the title is copied into mData but
			// not into mEditName.
			Spanned textSpanned = Html.fromHtml(text, mDecodeImageGetter, null);
			mEditText.setText(textSpanned);
		}
	}

	/*
	 * @see android.app.LoaderManager.LoaderCallbacks#onLoaderReset(android.content.Loader)
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	private void initData() {
		Intent intent = getIntent();
		String action = intent.getAction();
		if (Intent.ACTION_EDIT.equals(action)) {
			// Needs the "data" extra; its title also places the cursor at the end of the title
			// field.
			mData = (NoteData) intent.getExtras().getSerializable("data");
			mEditName.setText(mData.getTitle());
			mEditName.setSelection(mData.getTitle().length());
			Spanned textSpanned = Html.fromHtml(mData.getText(), mDecodeImageGetter, null);
			mEditText.setText(textSpanned);
			// The serialized copy is shown at once, and the loader then replaces the body with the
			// stored row.
			getLoaderManager().initLoader(QUERY_DATA_ID, null, this);
		} else if (Intent.ACTION_SEND.equals(action)) {
			String title = intent.getStringExtra(Intent.EXTRA_TITLE);
			String text = intent.getStringExtra(Intent.EXTRA_TEXT);
			Uri stream = (Uri) intent.getExtras().getParcelable(Intent.EXTRA_STREAM);
			mEditName.setText(title);
			// Shared text is treated as HTML.
			if (!TextUtils.isEmpty(text)) {
				mEditText.setText(Html.fromHtml(text));
			}
			String type = intent.getType();
			// Only gif, jpeg and png streams are inserted; other types just fill the title and
			// text.
			if (stream != null
					&& ("image/gif".equals(type) || "image/jpeg".equals(type) || "image/png"
							.equals(type))) {
				// Focus is needed because insertImage does nothing unless the body has focus.
				mEditText.requestFocus();
				String path = stream.getPath();
				// A content URI names a media row, whose "_data" column holds the file path.
				if (ContentResolver.SCHEME_CONTENT.equals(stream.getScheme())) {
					Cursor cursor = getContentResolver().query(stream, null, null, null, null);
					// column stays -1 when the query returns no cursor, no row or no "_data"
					// column; path then becomes null, and no image is inserted.
					int column = cursor != null && cursor.moveToFirst() ? cursor.getColumnIndex("_data") : -1;
					path = column >= 0 ? cursor.getString(column) : null;
					if (cursor != null) {
						cursor.close();
					}
				}
				// For a non-content URI, such as a file URI, the URI path itself is used.
				if (path != null) {
					insertImage(path);
				}
			}
		} else if (Intent.ACTION_VIEW.equals(action)) {
			Uri uri = intent.getData();
			String url = uri.toString();
			// Only http or https links to that host are loaded; anything else shows a toast and
			// closes the editor.
			if (isWeixinUri(uri)) {
				// Any earlier fetch is cancelled, so only one task fills the fields.
				if (mLoadHtmlTask != null && !mLoadHtmlTask.isCancelled()) {
					mLoadHtmlTask.cancel(true);
				}
				// The thread pool lets the fetch run without waiting behind other tasks on the
				// serial executor.
				mLoadHtmlTask = new LoadHtmlTask().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, url);
			} else {
				toast(R.string.dont_support_other_link);
				finish();
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_IMAGE && resultCode == RESULT_OK) {
			Uri uri = data.getData();
			// The picked URI is queried for its "_data" column; getColumnIndexOrThrow throws if
			// that column is absent.
			Cursor cursor = getContentResolver().query(uri, null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				String path = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
				insertImage(path);
			} else {
				Toast.makeText(this, R.string.operate_unsuccessfully_label, Toast.LENGTH_LONG)
						.show();
			}
			// The cursor is closed whether or not a path was found.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		} else if (requestCode == REQUEST_CODE_CAMERA && resultCode == RESULT_OK) {
			if (mImagePath != null) {
				insertImage(mImagePath);
			} else {
				Toast.makeText(this, R.string.operate_unsuccessfully_label, Toast.LENGTH_LONG)
						.show();
			}
		}
	}

	private static boolean isWeixinUri(Uri uri) {
		String scheme = uri.getScheme();
		String host = uri.getHost();
		if (scheme == null || host == null) {
			return false;
		}
		if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
			return false;
		}
		// Lower-casing with a fixed locale makes the match case-insensitive: "Mp.Weixin.QQ.com"
		// passes through endsWith, while "notweixin.qq.com" fails because a dot must come before
		// the suffix.
		host = host.toLowerCase(Locale.US);
		return host.equals("weixin.qq.com") || host.endsWith(".weixin.qq.com");
	}

	private static boolean isHasSdcard() {
		String status = Environment.getExternalStorageState();
		// Only a mounted state counts; read-only and other states return false.
		return status.equals(Environment.MEDIA_MOUNTED);
	}

	@Override
	public void onClick(View view) {
		// Setting mOnCancel before finish makes onDestroy skip the save.
		if (mLeftButton == view) {
			mOnCancel = true;
			finish();
		} else if (mBtnFace == view) {
			// Faces toggle only while the body has focus; with the title focused a toast explains
			// why; with neither focused nothing happens.
			if (mEditText.hasFocus()) {
				if (mGroupFace.getVisibility() == View.VISIBLE) {
					mGroupFace.setVisibility(View.GONE);
				} else {
					mGroupFace.setVisibility(View.VISIBLE);
				}
			} else if (mEditName.hasFocus()) {
				Toast.makeText(this, R.string.cant_insert_face_label, Toast.LENGTH_LONG).show();
			}
		} else if (mBtnPicture == view) {
			if (mEditText.hasFocus()) {
				CalendarDialog dialog = new CalendarDialog(this, R.array.picture_options,
						onItemClickListener);
				dialog.show();
			} else if (mEditName.hasFocus()) {
				Toast.makeText(this, R.string.cant_insert_image_label, Toast.LENGTH_LONG).show();
			}
		} else if (mBtnCancel == view) {
			mOnCancel = true;
			finish();
		} else if (mBtnRelease == view) {
			// After a successful save, more clicks are ignored.
			if (mHasRelease) {
				return;
			}
			onRelease();
		}
	}

	private void onRelease() {
		Intent intent = getIntent();
		String action = intent.getAction();
		// ACTION_EDIT updates the row whose id comes from the intent extra; every other action,
		// including SEND, VIEW or none, inserts a new note.
		if (Intent.ACTION_EDIT.equals(action)) {
			NoteData data = (NoteData) intent.getExtras().getSerializable("data");
			// With no "data" extra, nothing is saved and no toast is shown.
			if (data != null) {
				if (editData(data.getId())) {
					Toast.makeText(this, R.string.operate_successfully_label, Toast.LENGTH_LONG)
							.show();
					mHasRelease = true;
					// The screen closes only on success; on failure it stays open with the user's
					// text.
					finish();
				} else {
					Toast.makeText(this, R.string.operate_unsuccessfully_label, Toast.LENGTH_LONG)
							.show();
				}
			}
		} else {
			if (insertData()) {
				Toast.makeText(this, R.string.operate_successfully_label, Toast.LENGTH_LONG)
						.show();
				mHasRelease = true;
				finish();
			} else {
				Toast.makeText(this, R.string.operate_unsuccessfully_label, Toast.LENGTH_LONG)
						.show();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Leaving without Release, Cancel, the left button or Back saves the note. If the title is
		// empty, onRelease shows the input error and nothing is stored. A screen destroyed only to
		// be recreated (rotation, or while the camera is open) saves nothing: the new one keeps the
		// text and saves it.
		if (!mHasRelease && !mOnCancel && isFinishing()) {
			onRelease();
		}
		// Cancelling keeps onPostExecute from writing into the views of a destroyed screen.
		if (mLoadHtmlTask != null && !mLoadHtmlTask.isCancelled()) {
			mLoadHtmlTask.cancel(true);
		}
		// The loader is destroyed only if initData created one.
		Loader<Cursor> loader = getLoaderManager().getLoader(QUERY_DATA_ID);
		if (loader != null) {
			getLoaderManager().destroyLoader(QUERY_DATA_ID);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back counts as a cancel, so leaving this way does not save.
			mOnCancel = true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Whether the note holds a picture; faces are digit-only resource ids and get no photo row.
	 */
	private boolean hasPicture() {
		// Reads the sources gathered by the latest fromHtml pass through mImageGetter, so it must
		// run after that pass and before clear.
		for (String source : mImageGetter.getAllData()) {
			if (source != null && !TextUtils.isDigitsOnly(source)) {
				return true;
			}
		}
		return false;
	}

	private boolean insertData() {
		String title = mEditName.getText().toString();
		if (!TextUtils.isEmpty(title)) {
			// The body is stored as HTML, with each image as an img tag whose src is a path or a
			// drawable id.
			String textHtml = Html.toHtml(mEditText.getText());
			String description = getDescription(mEditText.getText().toString());
			// The result is thrown away; the call is made only so mImageGetter records every img
			// src.
			Html.fromHtml(textHtml, mImageGetter, null);
			ContentResolver contentResolver = getContentResolver();
			ContentValues values = new ContentValues();
			values.put("title", title);
			values.put("description", description);
			values.put("text", textHtml);
			if (mTypeData != null) {
				values.put("type", mTypeData.getMimeType());
				String baseResName = mTypeData.getBaseResName();
				String baseResType = mTypeData.getBaseResType();
				// This builds a resource name such as "net.lorretor.calendar:drawable/riji_item"
				// when baseResName is "riji".
				String strIconItem = "net.lorretor.calendar:drawable/" + baseResName + "_item";
				values.put("iconResName", strIconItem);
				values.put("iconResType", baseResType);
				values.put("calendarTypeId", mTypeData.getId());
			}
			// Times are stored in whole seconds since the epoch.
			values.put("tagTime", System.currentTimeMillis() / 1000L);
			values.put("addTime", System.currentTimeMillis() / 1000L);
			values.put("hasPhoto", hasPicture());
			Uri uri = contentResolver.insert(CalendarColumn.Notes.CONTENT_URI, values);
			// The id of the new row is parsed from the URI that insert returns.
			long id = ContentUris.parseId(uri);
			ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
			// The batch first deletes every photo row with this noteId and then adds one per
			// picture, so the photo rows match the images in the saved text.
			ContentProviderOperation operation = ContentProviderOperation
					.newDelete(CalendarColumn.Photos.CONTENT_URI)
					.withSelection("noteId = ? ",
							new String[] { String.valueOf(id) }).build();
			operations.add(operation);
			for (String path : mImageGetter.getAllData()) {
				// Face sources such as "12345" are skipped; file paths get a photo row.
				if (path == null || TextUtils.isDigitsOnly(path)) continue;
				ContentValues photoValues = new ContentValues();
				photoValues.put("description", title);
				photoValues.put("noteId", id);
				photoValues.put("path", path);
				photoValues.put("addTime", System.currentTimeMillis() / 1000L);
				operation = ContentProviderOperation.newInsert(CalendarColumn.Photos.CONTENT_URI)
						.withValues(photoValues).build();
				operations.add(operation);
			}
			try {
				// A failed batch is only logged; success is judged by the note row alone.
				contentResolver.applyBatch("net.lorretor.calendar.provider.CalendarProvider", operations);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Cleared even on failure, so the next save does not carry old sources.
				mImageGetter.clear();
			}
			// Success means the provider returned a positive row id.
			if (id > 0L) {
				return true;
			}
		} else {
			displayInputError();
		}
		return false;
	}

	/**
	 * Works like insertData, but updates the existing row, and its result depends on the
	 * updated-row count.
	 */
	private boolean editData(long id) {
		String title = mEditName.getText().toString();
		if (!TextUtils.isEmpty(title)) {
			String textHtml = Html.toHtml(mEditText.getText());
			String description = getDescription(mEditText.getText().toString());
			Html.fromHtml(textHtml, mImageGetter, null);
			ContentResolver contentResolver = getContentResolver();
			ContentValues values = new ContentValues();
			values.put("title", title);
			values.put("description", description);
			values.put("text", textHtml);
			if (mTypeData != null) {
				values.put("type", mTypeData.getMimeType());
				String baseResName = mTypeData.getBaseResName();
				String baseResType = mTypeData.getBaseResType();
				String strIconItem = "net.lorretor.calendar:drawable/" + baseResName + "_item";
				values.put("iconResName", strIconItem);
				values.put("iconResType", baseResType);
				values.put("calendarTypeId", mTypeData.getId());
			}
			values.put("tagTime", System.currentTimeMillis() / 1000L);
			// addTime is overwritten with the time of this edit.
			values.put("addTime", System.currentTimeMillis() / 1000L);
			values.put("hasPhoto", hasPicture());
			Uri uri = ContentUris.withAppendedId(CalendarColumn.Notes.CONTENT_URI, id);
			// count is 0 when no row has this id, and the save is then reported as failed.
			int count = contentResolver.update(uri, values, null, null);
			ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
			ContentProviderOperation operation = ContentProviderOperation
					.newDelete(CalendarColumn.Photos.CONTENT_URI)
					.withSelection("noteId = ? ",
							new String[] { String.valueOf(id) }).build();
			operations.add(operation);
			for (String path : mImageGetter.getAllData()) {
				if (path == null || TextUtils.isDigitsOnly(path)) continue;
				ContentValues photoValues = new ContentValues();
				photoValues.put("description", title);
				photoValues.put("noteId", id);
				photoValues.put("path", path);
				photoValues.put("addTime", System.currentTimeMillis() / 1000L);
				operation = ContentProviderOperation.newInsert(CalendarColumn.Photos.CONTENT_URI)
						.withValues(photoValues).build();
				operations.add(operation);
			}
			try {
				contentResolver.applyBatch("net.lorretor.calendar.provider.CalendarProvider", operations);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				mImageGetter.clear();
			}
			if (count > 0) {
				return true;
			}
		} else {
			displayInputError();
		}
		return false;
	}

	private void displayInputError() {
		// Focus goes to the title first, so the error popup appears on it.
		mEditName.requestFocus();
		String estring = this.getString(R.string.empty_label);
		// The whole error message is colored black through a span.
		ForegroundColorSpan fgcspan = new ForegroundColorSpan(Color.BLACK);
		SpannableStringBuilder ssbuilder = new SpannableStringBuilder(estring);
		ssbuilder.setSpan(fgcspan, 0, estring.length(), 0);
		mEditName.setError(ssbuilder);
	}

	public void insertFace(int faceResId) {
		// 0 is what the adapter returns for an out-of-range position, so it is ignored.
		if (faceResId != 0) {
			insertImage(String.valueOf(faceResId));
		}
	}

	public void insertImage(String path) {
		if (mEditText.hasFocus()) {
			// The path goes as-is into the src attribute, and the span is rendered through
			// mDecodeImageGetter.
			Spanned text = Html.fromHtml("<img src='" + path + "'/>", mDecodeImageGetter, null);
			int index = mEditText.getSelectionStart();
			Editable edit = mEditText.getEditableText();
			// With no selection (-1), or the cursor at the end, the image is appended; otherwise
			// it is inserted at the cursor. In a 10-character body, a cursor at 4 inserts at 4 and
			// a cursor at 10 appends.
			if (index < 0 || index >= edit.length()) {
				edit.append(text);
			} else {
				edit.insert(index, text);
			}
		}
	}

	private class LoadHtmlTask extends AsyncTask<String, Void, WeixinPage> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A progress dialog covers the fetch and is dismissed in onPostExecute.
			showProgressDialog(R.string.loading_label);
		}

		@Override
		protected WeixinPage doInBackground(String... params) {
			WeixinPage page = null;
			if (params != null && params.length > 0) {
				String url = params[0];
				// Runs on a background thread; a null page means the fetch or parse failed.
				page = parserWeixin(url);
			}
			return page;
		}

		@Override
		protected void onPostExecute(WeixinPage result) {
			super.onPostExecute(result);
			dismissProgressDialog();
			if (result != null) {
				// The title is also run through fromHtml, so any entities in it are decoded.
				Spanned titleSpanned = Html.fromHtml(result.title, mDecodeImageGetter, null);
				mEditName.setText(titleSpanned);
				Spanned textSpanned = Html.fromHtml(result.content, mDecodeImageGetter, null);
				mEditText.setText(textSpanned);
			} else {
				// On failure the editor stays open with empty fields.
				toast(R.string.get_data_failed);
			}
		}

	}

	/**
	 * Holds the parsed page: a plain-text title and the HTML of the content block.
	 */
	public static class WeixinPage {
		public String title;
		public String content;

		public WeixinPage() {
		}

		public WeixinPage(String title, String content) {
			this.title = title;
			this.content = content;
		}

		/*
		 * (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			return "WeixinPage [title=" + title + ", content=" + content + "]";
		}

	}

	private WeixinPage parserWeixin(String url) {
		WeixinPage weixinPage = null;
		try {
			// The title is the first h2 with class rich_media_title, and the content is the first
			// div with id js_content.
			NodeFilter titleFilter = new AndFilter(new TagNameFilter("h2"), new HasAttributeFilter(
					"class", "rich_media_title"));
			NodeFilter contentFilter = new AndFilter(new TagNameFilter("div"),
					new HasAttributeFilter("id", "js_content"));
			Parser parser = new Parser(url);
			NodeList titleList = parser.parse(titleFilter);
			// The parser must be reset before the second parse, so it reads the page again from
			// the start.
			parser.reset();
			NodeList contentList = parser.parse(contentFilter);

			// "N/A" stands in when a block is not found; a ParserException makes the method return
			// null instead.
			String title = "N/A";
			if (titleList != null && titleList.size() > 0) {
				Node titleNode = titleList.elementAt(0);
				title = titleNode.toPlainTextString();
			}
			String content = "N/A";
			if (contentList != null && contentList.size() > 0) {
				Node contentNode = contentList.elementAt(0);
				content = contentNode.toHtml();
			}

			weixinPage = new WeixinPage(title, content);
		} catch (ParserException e) {
			e.printStackTrace();
		}
		return weixinPage;
	}

	private void toast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
	}
}
