/*
 * Searches calendar notes and events by keyword and shows the matches in a paged timeline list.
 * Keywords arrive either as the host of a search intent's uri or from the search button, which
 * also records them in search history; both paths set mKeywords and then start the cursor loader.
 * onCreateLoader builds a LIKE query for one page of ten rows. onLoadFinished turns each row into
 * a note or event object, appends it to mAllData, marks day boundaries and hands the list to the
 * adapter, then starts a background task that loads photos. Scrolling to the end of the list and
 * stopping asks for the next page, and tapping an item opens it through a view intent.
 */
package net.lorretor.calendar;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.lorretor.calendar.app.CalendarApplication;
import net.lorretor.calendar.data.BaseData;
import net.lorretor.calendar.data.CalendarTypeData;
import net.lorretor.calendar.data.EventData;
import net.lorretor.calendar.data.NoteData;
import net.lorretor.calendar.provider.CalendarColumn;
import net.lorretor.calendar.util.ImageUtils;

public class SearchActivity extends Activity implements View.OnClickListener,
		LoaderManager.LoaderCallbacks<Cursor>, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
	/**
	 * Loader id shared by initLoader, restartLoader and destroyLoader, so each search or page
	 * request replaces the query already running under it.
	 */
	private static final int QUERY_DATA_ID = 1;
	/**
	 * Rows per page; the offset in the sort clause is mPage times this, so page 2 starts at row
	 * 20.
	 */
	private static final int MAX_PAGE_COUNT = 10;

	/**
	 * Pixel bounds for timeline photos, read from resources in onCreate and used by the background
	 * task when it scales images.
	 */
	protected static int TimeLine_Max_Image_Width;
	protected static int TimeLine_Max_Image_Height;
	
	private LayoutInflater mLayoutInflater;
	private EditText mInputKeywords;
	private ImageView mImgClear;
	private Button mBtnSearch;
	private TextView mTextSearchResult;
	private ListView mTimeLine;
	private TimeLineAdapter mAdapter;
	
	/**
	 * Zero-based index of the last requested page; search resets it to 0 and each scroll to the
	 * end raises it by one.
	 */
	private int mPage = 0;
	/**
	 * True when the last loaded page returned at least one row; it is the gate that lets scrolling
	 * request another page.
	 */
	private boolean mAlsoHasData = true;
	private View mLoadingView;
    private String mKeywords;
	/**
	 * Collects the rows of every loaded page of the current search; search clears it before a new
	 * query.
	 */
	private List<BaseData> mAllData;
	/**
	 * Pixel text size that onLoadFinished uses to estimate how many characters of an item's text
	 * fit in a row.
	 */
	private int mTextSize;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.search_layout);
		
		Resources res = getResources();
		TimeLine_Max_Image_Width = res.getDimensionPixelSize(R.dimen.timeline_max_image_width);
		TimeLine_Max_Image_Height = res.getDimensionPixelSize(R.dimen.timeline_max_image_height);
		
		mAllData = new ArrayList<BaseData>();
		mLayoutInflater = LayoutInflater.from(SearchActivity.this);
		mInputKeywords = (EditText) findViewById(R.id.inputKeywords);
		mImgClear = (ImageView) findViewById(R.id.imgClear);
		mBtnSearch = (Button) findViewById(R.id.btnSearch);
		mTextSearchResult = (TextView) findViewById(R.id.textSearchResult);
		mTimeLine = (ListView) findViewById(R.id.timeLine);
		mLoadingView = mLayoutInflater.inflate(R.layout.data_loading_layout, null);
		
		mBtnSearch.setOnClickListener(SearchActivity.this);
		mImgClear.setOnClickListener(SearchActivity.this);
		mInputKeywords.addTextChangedListener(mTextWatcher);
		
        Intent intent = getIntent();
        String action = intent.getAction();
        Uri uri = intent.getData();
        // Any other action, or a missing uri, shows an error toast and finishes the activity.
        if (Intent.ACTION_SEARCH.equals(action) && uri != null)  {
            // the search keywords are carried as the host part of the uri
            String keywords = uri.getHost();
            if (!TextUtils.isEmpty(keywords)) {
                mInputKeywords.setText(keywords);
                mInputKeywords.setSelection(keywords.length());
            	
            	mKeywords = keywords;
            	// mKeywords must be set before this call, because onCreateLoader reads it to build
            	// the query and returns no loader when it is empty.
            	getLoaderManager().initLoader(QUERY_DATA_ID, null, SearchActivity.this);
            } else {
    			Toast.makeText(SearchActivity.this,
    					R.string.happen_error_label,
    					Toast.LENGTH_LONG)
    					.show();
                finish();
            }
        } else {
			Toast.makeText(SearchActivity.this,
					R.string.happen_error_label,
					Toast.LENGTH_LONG)
					.show();
            finish();
        }
		
		mTextSearchResult.setVisibility(View.GONE);
		
		mAdapter = new TimeLineAdapter(SearchActivity.this, getString(R.string.add_event_note_label));
		mAdapter.setSearchMode(true);
		mTimeLine.setAdapter(mAdapter);
		mTimeLine.setOnItemClickListener(SearchActivity.this);
		mTimeLine.setOnScrollListener(SearchActivity.this);
		
		mTextSize = getResources().getDimensionPixelSize(R.dimen.timeline_time_message_text_size) ;
		
		// Keeps the soft keyboard hidden when the screen opens, even though the input field is
		// already filled.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                // load the next page once the end of the list is reached
                if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
                	// The page number only advances while the previous page returned rows. The flag
                	// stays off until the requested page arrives, so a second stop meanwhile asks
                	// for nothing.
                	if (mAlsoHasData) {
                		mAlsoHasData = false;
                		mPage++;
                    	getLoaderManager().restartLoader(QUERY_DATA_ID, null, SearchActivity.this);
                	}
                }
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                break;
        }
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Drops the query loader so no more cursors are delivered to this screen.
		getLoaderManager().destroyLoader(QUERY_DATA_ID);
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Returns null for any other id, or when no keywords are set.
		if (QUERY_DATA_ID == id) {
			if (!TextUtils.isEmpty(mKeywords)) {
				// The keywords as numeric character references, so a search also matches text
				// stored in that form. For example, "ab" becomes "&#97;&#98;".
				String uni_keywords = encodeKeywords(mKeywords);
				// The loading footer shows under the list while a page loads; onLoadFinished
				// removes it once a non-null cursor arrives.
				mTimeLine.addFooterView(mLoadingView);
				// Three placeholders: title and text are matched against the keywords as typed,
				// and text again against their encoded form. The keywords are bound as arguments,
				// so quotes in them need no escaping.
				String selection = "title LIKE ?"
						+ " OR text LIKE ?"
						+ " OR text LIKE ?";
				String[] selectionArgs = new String[] { "%" + mKeywords + "%",
						"%" + mKeywords + "%",
						"%" + uni_keywords + "%"};
				// Newest tagTime first, in the SQL "LIMIT offset , count" form: page 0 gives rows
				// 0 to 9 and page 1 gives rows 10 to 19.
				int start = mPage * MAX_PAGE_COUNT;
				return new CursorLoader(SearchActivity.this,
						CalendarColumn.SearchResult.CONTENT_URI,
						null,
						selection,
						selectionArgs,
						"tagTime DESC LIMIT " + start + " , " + MAX_PAGE_COUNT);
			}
		}
		return null;
	}
	
	// encodes every character as an HTML numeric character reference ("&#NNN;")
	private String encodeKeywords(String keywords) {
		// Null or empty input yields an empty string. Each char is one UTF-16 unit, so a character
		// outside the basic plane becomes two references, one per surrogate.
		StringBuffer sb = new StringBuffer();
		if (keywords != null && keywords.length() > 0) {
			for (int i = 0; i < keywords.length(); i++) {
				char ch = keywords.charAt(i);
				sb.append("&#");
				sb.append((int) ch);
				sb.append(";");
			}
		}
		return sb.toString();
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (cursor != null) {
			
			// Rough character budget for the preview text: list width over text size, doubled, in
			// integer division. A 720-pixel list with 36-pixel text gives 720 / 36 * 2 = 40
			// characters.
			int textLength = mTimeLine.getWidth() / mTextSize * 2;
			
			mTimeLine.removeFooterView(mLoadingView);
			// Rows are appended to mAllData, so each page adds to the earlier ones instead of
			// replacing them.
			while (cursor.moveToNext()) {
	            int _id_Index = cursor.getColumnIndexOrThrow("_id");
	            int title_Index = cursor.getColumnIndexOrThrow("title");
	            int description_Index = cursor.getColumnIndexOrThrow("description");
	            int iconResName_Index = cursor.getColumnIndexOrThrow("iconResName");
	            int iconResType_Index = cursor.getColumnIndexOrThrow("iconResType");
	            int addTime_Index = cursor.getColumnIndexOrThrow("addTime");
	            int path_Index = cursor.getColumnIndexOrThrow("path");
	            int type_Index = cursor.getColumnIndexOrThrow("type");
	            int hasPhoto_Index = cursor.getColumnIndexOrThrow("hasPhoto");
	            int data1_Index = cursor.getColumnIndexOrThrow("data1");
	            int data2_Index = cursor.getColumnIndexOrThrow("data2");
	            int data3_Index = cursor.getColumnIndexOrThrow("data3");
	            int data4_Index = cursor.getColumnIndexOrThrow("data4");
	            int tagTime_Index = cursor.getColumnIndexOrThrow("tagTime");
	            
	            long id = cursor.getLong(_id_Index);
	            String title = cursor.getString(title_Index);
	            String text = cursor.getString(description_Index);
	            String iconResName = cursor.getString(iconResName_Index);
	            String iconResType = cursor.getString(iconResType_Index);
	            // Stored times are in seconds; multiplying by 1000 gives the milliseconds that
	            // DateFormat.format expects further down.
	            long addTime = cursor.getLong(addTime_Index) * 1000;
	            String path = cursor.getString(path_Index);
	            String type = cursor.getString(type_Index);
	            int hasPhoto = cursor.getInt(hasPhoto_Index);
	            String data1 = cursor.getString(data1_Index);
	            String data2 = cursor.getString(data2_Index);
	            String data3 = cursor.getString(data3_Index);
	            String data4 = cursor.getString(data4_Index);
	            long tagTime = cursor.getLong(tagTime_Index) * 1000;
	            
	            BaseData data = null;
	            // Rows whose type is "riji" become notes; any other type, null included, becomes
	            // an event.
	            if ("riji".equals(type)) {
	            	data = new NoteData();
	            } else {
	            	data = new EventData();
	            }
	            data.setId(id);
	            data.setTitle(title);
	            text = text == null ? "" : text;
	            // The text is stored as HTML; fromHtml drops the markup and decodes character
	            // references, and the result is cut to textLength characters, so a 100-character
	            // text with a 40-character budget keeps its first 40.
	            Spanned spanned = Html.fromHtml(text, null, null);
	            CharSequence tmp = spanned;
	            if (textLength < spanned.length()) {
	            	tmp = spanned.subSequence(0, textLength);
	            }
	            data.setText(tmp.toString());
	            data.setAddTime(addTime);
	            data.setTagTime(tagTime);
	            // getIdentifier returns 0 when no resource matches the name and type.
	            data.setIconRes(getResources().getIdentifier(iconResName, iconResType, null));
	            data.setPath(path);
	            data.setType(type);
	            data.setHasPhoto(hasPhoto == 0 ? false : true);
	            data.setData1(data1);
	            data.setData2(data2);
	            data.setData3(data3);
	            data.setData4(data4);
	            mAllData.add(data);
			}
			// An empty page clears the flag, so later stops at the end of the list request no more
			// pages.
			if (cursor.getCount() > 0) {
				mAlsoHasData = true;
			} else {
				mAlsoHasData = false;
			}
		}
		
		// mark the first item of each day
		String lastDateTag = null;
		// Walks all loaded data each time, not only the new page, because a new page can continue
		// the last day of the previous one. Items arrive in tagTime order, so an item is first
		// when its formatted date differs from the item before it: two items on one day and one on
		// the next give true, false, true.
		for ( final BaseData data : mAllData ) {
			if (data != null) {
				String tmpLastDateTag = DateFormat.format(getString(R.string.today_date_format), data.getTagTime()).toString();
				if (lastDateTag == null) {
					data.setFirst(true);
					lastDateTag = tmpLastDateTag;
				} else if (!lastDateTag.equals(tmpLastDateTag)){
					data.setFirst(true);
					lastDateTag = tmpLastDateTag;
				} else {
					data.setFirst(false);
				}
			}
		}
		
		mAdapter.setKeywords(mKeywords);
		mAdapter.setAllData(mAllData);
		mAdapter.notifyDataSetChanged();
		
		// The count shown is the number of items loaded so far, not the total number of matches;
		// the digits are colored by a span placed where the count first appears in the label.
		mTextSearchResult.setVisibility(View.VISIBLE);
		String temp = String.valueOf(mAllData.size());
		String res = getString(R.string.search_result_label, temp);
        SpannableStringBuilder style=new SpannableStringBuilder(res);
        int pos = res.indexOf(temp);
        style.setSpan(new ForegroundColorSpan(Color.parseColor("#ff5b3c")),pos,pos + temp.length(),Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		mTextSearchResult.setText(style);
		
		// A new task runs after every load and fills in photos only for items that have none in
		// memory yet.
		new LoadImageTask().execute();
	}
	
	/**
	 * Loads photos off the main thread. For each item flagged with a photo and holding none, it
	 * scales the image at the item's path to the timeline bounds, stores it on the item, and
	 * publishes progress so the list redraws on the main thread.
	 */
	private class LoadImageTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			List<BaseData> allData = mAdapter.getAllData();
			if (allData != null && !allData.isEmpty()) {
				for ( final BaseData data : allData ) {
					if (data != null) {
						boolean hasPhoto = data.hasPhoto();
						if (hasPhoto) {
							Bitmap photo = data.getPhoto();
							if (photo == null) {
								String path = data.getPath();
								Bitmap tmp = ImageUtils.resetImage(path,
										TimeLine_Max_Image_Width,
										TimeLine_Max_Image_Height);
								data.setPhoto(tmp);
								publishProgress();
							}
						}
					}
				}
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			
			// Runs on the main thread once per loaded photo, so images appear one by one as they
			// are ready.
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	@Override
	public void onClick(View v) {
		// The button doubles as cancel: with empty input it finishes the activity, in line with
		// the label the text watcher sets.
		if (mBtnSearch == v) {
			String keywords = mInputKeywords.getText().toString();
			if (TextUtils.isEmpty(keywords)) {
				finish();
			} else {
				search(keywords);
			}
		} else if (mImgClear == v) {
			mInputKeywords.getEditableText().clear();
		}
	}
	
	/**
	 * Starts a new search from page 0, clearing earlier results and reenabling paging before
	 * restartLoader, because onCreateLoader reads mKeywords and mPage.
	 */
	private void search(final String keywords) {
		mKeywords = keywords;
		if (mAllData != null) {
			mAllData.clear();
		}
		mPage = 0;
		mAlsoHasData = true;
		insertKeywords(mKeywords);
		getLoaderManager().restartLoader(QUERY_DATA_ID, null, SearchActivity.this);
	}
	
	// updates the time of an existing search history entry, or adds a new one
	private void insertKeywords(String keywords) {
		if (keywords != null) {
			// The history entry uses the trimmed keywords, while the query uses them as typed.
			keywords = keywords.trim();
			ContentValues values = new ContentValues();
			values.put("addTime", System.currentTimeMillis() / 1000);
			String where = "keywords = ?";
			String[] selectionArgs = new String[] {keywords};
			// Update comes first, and a new entry is inserted only when no row matched, so
			// repeated searches for the same keywords keep one row carrying the latest time in
			// seconds.
			int row = getContentResolver().update(CalendarColumn.SearchHistory.CONTENT_URI, values, where, selectionArgs);
			if (row == 0) {
				values = new ContentValues();
				values.put("keywords", keywords);
				values.put("addTime", System.currentTimeMillis() / 1000);
				getContentResolver().insert(CalendarColumn.SearchHistory.CONTENT_URI, values);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		List<BaseData> allData = mAdapter.getAllData();
		// Positions at or past the end of the data, such as the loading footer, are ignored.
		if (allData != null && position < allData.size()) {
			BaseData data = allData.get(position);
			// Items with an id of 0 or less are not opened.
			if (data != null && (data.getId() > 0)) {
				CalendarTypeData typeData = ((CalendarApplication) getApplication()).getTypeData(data.getType());
				// Drops the loaded photo from the item before the item is put into the intent.
				data.setPhoto(null);
				viewData(typeData, data);
			}
		}
	}
	
	private TextWatcher mTextWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			final String keywords = mInputKeywords.getText().toString();
			if (TextUtils.isEmpty(keywords)) {
				mBtnSearch.setText(R.string.search_cancel_label);
			} else {
				mBtnSearch.setText(R.string.search_label);
			}
		}
	};
	
    protected void viewData(final CalendarTypeData typeData, final BaseData data) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The uri scheme "lorretor" together with the item type selects the activity that opens the
		// item.
		intent.setData(Uri.parse("lorretor://" + data.getType()));
		intent.putExtra("type", typeData);
		intent.putExtra("data", data);
		// A failure to start the activity, such as no activity handling the uri, is printed and
		// otherwise ignored.
		try {
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
}
