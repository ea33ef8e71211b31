/*
 * Shows notes in a list sorted by tagTime, newest first, loading 20 rows per page through a
 * CursorLoader on the ViewNotes URI. When scrolling stops on the last row, the page number goes up
 * and the loader restarts. onLoadFinished appends the new rows to mAllData, marks the first item
 * of each date and hands the whole list to the adapter. A content observer on the Notes URI calls
 * reloadData when notes change, which resets to page 0 and rebuilds the list. The observer and
 * loader are set up in onCreateView and released in onDestroyView.
 */
package net.lorretor.calendar.fragment;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import net.lorretor.calendar.R;
import net.lorretor.calendar.TimeLineAdapter;
import net.lorretor.calendar.data.BaseData;
import net.lorretor.calendar.data.EventData;
import net.lorretor.calendar.data.NoteData;
import net.lorretor.calendar.provider.CalendarColumn;

public class NotesFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, AbsListView.OnScrollListener{
	
	
	/**
	 * The Handler binds to the looper of the thread that builds the fragment, so onChange and the
	 * loader restart it triggers run on that thread.
	 */
	private ContentObserver mContentObserver = new ContentObserver(new Handler()) {

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			reloadData();
		}
	};
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.notes_fragment, container, false);
		
		mTimeLine = (ListView) view.findViewById(R.id.timeLine);	
		mTextEmpty = (TextView) view.findViewById(R.id.textEmpty);
		
		// With notifyForDescendants set to true, a change to any URI under Notes also triggers a
		// reload, not only a change to the exact URI.
		getActivity().getContentResolver().registerContentObserver(CalendarColumn.Notes.CONTENT_URI, true, mContentObserver);
		getLoaderManager().initLoader(0, null, this);
		
		return view;
	}
	
	/**
	 * Clearing the rows and resetting the page means the next onLoadFinished starts from page 0
	 * again, so it adds the placeholder once more and does not append to stale rows.
	 */
	private void reloadData() {
		if(mAllData != null) {
			mAllData.clear();
		}
		mPage = 0;
		mAlsoHasData = true;
		getLoaderManager().restartLoader(0, null, this);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
				
		mAdapter = new TimeLineAdapter(getActivity(), getString(R.string.add_note_label));		
		mTimeLine.setAdapter(mAdapter);
		mTimeLine.setOnItemClickListener(this);
		mTimeLine.setOnScrollListener(this);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// Both are released here so no load result or change notice arrives after the views from
		// onCreateView are gone.
		getLoaderManager().destroyLoader(0);
		getActivity().getContentResolver().unregisterContentObserver(mContentObserver);
	}
	
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			// Ask for the next page only when the last row is visible and the previous page
			// returned rows. The flag stays off until the requested page arrives, so a second
			// stop meanwhile asks for nothing.
			if(view.getLastVisiblePosition() == view.getCount() -1
					&& mAlsoHasData)
			{
				/*根据页数加载数据*/
				mAlsoHasData = false;
				mPage ++;
				getLoaderManager().restartLoader(0, null, this);
			}
			break;
		}
		
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String selection = null;
		String[] selectionArgs = null;			
		// Pages hold 20 rows, and the limit uses SQL "LIMIT offset, count" form: page 2 gives an
		// offset of 40 and "LIMIT 40 , 20", which is rows 41 to 60.
		final int start = (mPage)*20;
		CursorLoader cursorLoader = new CursorLoader(getActivity(),
				CalendarColumn.ViewNotes.CONTENT_URI , null, selection, selectionArgs,
				"tagTime DESC LIMIT "+start+" , 20");
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		/*第一页时在列表顶部添加一个占位项*/
		if(mPage == 0) {
			BaseData addData = new NoteData();
			addData.setId(-1L);
			mAllData.add(addData);
		}		
		if(data != null) {
			while(data.moveToNext()) {
				final long id = data.getLong(data.getColumnIndexOrThrow("_id"));
				final String title = data.getString(data.getColumnIndexOrThrow("title"));
				String text = data.getString(data.getColumnIndexOrThrow("description"));
				final String resName = data.getString(data.getColumnIndexOrThrow("iconResName"));
				final String resType = data.getString(data.getColumnIndexOrThrow("iconResType"));
				// The stored times are in seconds and are scaled to milliseconds for DateFormat,
				// so 1700000000 becomes 1700000000000.
				final long addTime = data.getLong(data.getColumnIndexOrThrow("addTime"))*1000;
				final long tagTime = data.getLong(data.getColumnIndexOrThrow("tagTime"))*1000;	
				final String path = data.getString(data.getColumnIndexOrThrow("path"));
				final String type = data.getString(data.getColumnIndexOrThrow("type"));
				final int hasPhoto = data.getInt(data.getColumnIndexOrThrow("hasPhoto"));
				final String data1 = data.getString(data.getColumnIndexOrThrow("data1"));
				final String data2 = data.getString(data.getColumnIndexOrThrow("data2"));
				final String data3 = data.getString(data.getColumnIndexOrThrow("data3"));
				final String data4 = data.getString(data.getColumnIndexOrThrow("data4"));
				BaseData baseData;
				// Only the type "riji" becomes a NoteData; any other type, null included, becomes
				// an EventData.
				if("riji".equals(type)) {
					baseData = new NoteData();
				}else{
					baseData = new EventData();
				}
				baseData.setId(id);
				baseData.setTitle(title);
				// A null description becomes empty so that Html.fromHtml gets a string. The markup
				// is then stripped to plain text.
				if(text == null) {
					text = "";
				}
				baseData.setText(Html.fromHtml(text,null,null).toString());
				baseData.setAddTime(addTime);
				baseData.setTagTime(tagTime);
				// getIdentifier returns 0 when no resource has that name and type.
				baseData.setIconRes(mRes.getIdentifier(resName, resType, null));
				baseData.setPath(path);
				baseData.setType(type);
				baseData.setHasPhoto((hasPhoto==0?false:true));
				baseData.setData1(data1);
				baseData.setData2(data2);
				baseData.setData3(data3);
				baseData.setData4(data4);
				mAllData.add(baseData);
			}
			// An empty page turns paging off until reloadData resets it. If the cursor is null,
			// the flag stays as the scroll handler left it.
			if(data.getCount()>0) { 
				mAlsoHasData = true;
			}else {
				mAlsoHasData = false;
			}
		}
				

		//每个日期的第一个条目标记为首项
		String todayDate = null;
		// The whole list is walked on every load, not just the new page, so a date that spans two
		// pages is marked only once. Because the rows are sorted by tagTime, equal dates sit next
		// to each other: dates A, A, B give true, false, true. Items whose tagTime is 0 are left
		// unchanged and do not break a run.
		for(BaseData baseData : mAllData) {
			if(baseData == null) {
				continue;
			}
			final long t = baseData.getTagTime();
			
			if(t!=0) {
				String date = 
					DateFormat.format(getString(R.string.today_date_format),t).toString();
				if(todayDate == null) {
					todayDate = date;
					baseData.setFirst(true);
				}else if(!todayDate.equals(date)) {
					todayDate = date;
					baseData.setFirst(true);
				}else{
					baseData.setFirst(false);
				}
			}

		}
				

		//更新时间轴
		if(mAllData.size() >1) {
			mTextEmpty.setVisibility(View.GONE);
		}else{
			mTextEmpty.setVisibility(View.VISIBLE);
		}
		mAdapter.setAllData(mAllData);
		mAdapter.notifyDataSetChanged();
		/*加载图片*/
		new LoadImageTask().execute();
	}
	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		
	}

}
