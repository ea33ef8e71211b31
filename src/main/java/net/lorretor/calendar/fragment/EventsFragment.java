/*
 * Lists calendar events and notes newest first on a timeline, loading them page by page through a
 * CursorLoader. The loader's offset comes from the inherited mPage. A scroll that stops on the
 * last row bumps the page and restarts the loader. onLoadFinished appends that page's rows to the
 * shared mAllData, marks the first entry of each day, and hands the whole list to the adapter. A
 * ContentObserver on the events URI resets everything to page zero whenever the provider's data
 * changes. The loader and the observer both live from onCreateView to onDestroyView.
 */
package net.lorretor.calendar.fragment;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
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

public class EventsFragment extends BaseFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, AbsListView.OnScrollListener {

    /**
     * The Handler binds to the creating thread's looper, so onChange and the reload it triggers
     * run on that thread.
     */
    private ContentObserver mContentObserver = new ContentObserver(
            new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            reloadData();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.events_fragment, container, false);

        mTimeLine = (ListView) v.findViewById(R.id.timeLine);
        mTextEmpty = (TextView) v.findViewById(R.id.textEmpty);

        // The true flag also reports changes to URIs below the events URI, such as a single row.
        getActivity()
                .getContentResolver()
                .registerContentObserver(CalendarColumn.Events.CONTENT_URI,
                        true, mContentObserver);
        // initLoader reuses an existing loader with this id instead of starting a new query.
        getLoaderManager().initLoader(QUERY_DATA_ID, null, this);

        return v;
    }

    private void reloadData() {
        // Clearing the list and resetting to page zero makes onLoadFinished start over,
        // placeholder first. Setting mAlsoHasData lets paging resume.
        if (mAllData != null) {
            mAllData.clear();
        }
        mPage = 0;
        mAlsoHasData = true;
        getLoaderManager().restartLoader(QUERY_DATA_ID, null, this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mAdapter = new TimeLineAdapter(getActivity(),
                getString(R.string.add_event_label));

        mTimeLine.setAdapter(mAdapter);
        mTimeLine.setOnItemClickListener(this);
        mTimeLine.setOnScrollListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Paired with the initLoader and registerContentObserver calls in onCreateView.
        getLoaderManager().destroyLoader(QUERY_DATA_ID);
        getActivity().getContentResolver().unregisterContentObserver(
                mContentObserver);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
            // The next page is requested only once scrolling stops with the last row visible, and
            // only while the previous page returned rows. The flag stays off until the requested
            // page arrives, so a second stop meanwhile asks for nothing.
            if (view.getLastVisiblePosition() == view.getCount() - 1) {
                if (mAlsoHasData) {
                    mAlsoHasData = false;
                    mPage++;
                    getLoaderManager().restartLoader(QUERY_DATA_ID, null, this);
                }
            }
            break;
        case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
            break;
        case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
            break;
        default:
            break;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String selection = null;
        String[] selectionArgs = null;
        // Offset of page mPage. Page 0 starts at row 0, and page 2 starts at row 2 ×
        // MAX_PAGE_COUNT.
        int start = mPage * MAX_PAGE_COUNT + 0;
        // The LIMIT is appended to the sort order, so this works only if the provider passes
        // orderBy through to SQL. "LIMIT start , count" skips start rows and returns at most count
        // rows, newest tagTime first.
        CursorLoader cursorLoader = new CursorLoader(getActivity(),
                CalendarColumn.Events.CONTENT_URI, null, selection,
                selectionArgs, "tagTime desc LIMIT "
                        + start + " , " + MAX_PAGE_COUNT);
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Page 0 begins with a placeholder EventData with id -1, so the list holds one entry even
        // when the table is empty.
        if (mPage == 0) {
            BaseData addData = new EventData();
            addData.setId(-1);
            mAllData.add(addData);
        }

        if (data != null) {
            while (data.moveToNext()) {
                long id = data.getLong(data
                        .getColumnIndexOrThrow("_id"));
                String title = data.getString(data
                        .getColumnIndexOrThrow("title"));
                String text = data
                        .getString(data
                                .getColumnIndexOrThrow("description"));
                String resName = data
                        .getString(data
                                .getColumnIndexOrThrow("iconResName"));
                String resType = data
                        .getString(data
                                .getColumnIndexOrThrow("iconResType"));
                // addTime and tagTime are stored in seconds and are turned into milliseconds here
                // for DateFormat and the view.
                long addTime = data
                        .getLong(data
                                .getColumnIndexOrThrow("addTime")) * 1000;
                long tagTime = data
                        .getLong(data
                                .getColumnIndexOrThrow("tagTime")) * 1000;
                String type = data
                        .getString(data
                                .getColumnIndexOrThrow("type"));
                int hasPhoto = data
                        .getInt(data
                                .getColumnIndexOrThrow("hasPhoto"));
                String data1 = data
                        .getString(data
                                .getColumnIndexOrThrow("data1"));
                String data2 = data
                        .getString(data
                                .getColumnIndexOrThrow("data2"));
                String data3 = data
                        .getString(data
                                .getColumnIndexOrThrow("data3"));
                String data4 = data
                        .getString(data
                                .getColumnIndexOrThrow("data4"));

                BaseData baseData;
                // Rows of type "riji" become NoteData. Every other type, including a null type,
                // becomes EventData.
                if ("riji".equals(type)) {
                    baseData = new NoteData();
                } else {
                    baseData = new EventData();
                }
                baseData.setId(id);
                baseData.setTitle(title);
                baseData.setText(text);
                baseData.setAddTime(addTime);
                baseData.setTagTime(tagTime);
                // getIdentifier returns 0 when no resource matches, so an unknown icon name yields
                // icon 0 rather than an exception.
                baseData.setIconRes(mRes.getIdentifier(resName, resType, null));
                baseData.setType(type);
                baseData.setHasPhoto(hasPhoto != 0 ? true : false);

                baseData.setData1(data1);
                baseData.setData2(data2);
                baseData.setData3(data3);
                baseData.setData4(data4);

                // Appended after the earlier pages, so the list keeps growing across pages until
                // reloadData clears it.
                mAllData.add(baseData);
            }

            // An empty page turns paging off, so scrolling to the end no longer restarts the
            // loader. A null cursor leaves the flag as it was, which is false after a scroll
            // request.
            if (data.getCount() > 0) {
                mAlsoHasData = true;
            } else {
                mAlsoHasData = false;
            }
        }
        
        // Walks the whole list, not just the new page, so day headers stay right when a day spans
        // two pages. Rows arrive in descending tagTime, so entries of one day are adjacent, and
        // only a change in the formatted date starts a new group. Entries with tagTime 0 are
        // skipped and keep their flag. Example: tags on the 5th, 5th and 4th mark the first and
        // third entries as first.
        String dateTag = null;
        for (BaseData baseData : mAllData){
            if (baseData != null && baseData.getTagTime() != 0) {
                String baseTag = DateFormat.format(
                        getString(R.string.today_date_format),
                        baseData.getTagTime()).toString();
                if (dateTag==null) {
                    baseData.setFirst(true);
                    dateTag = baseTag;
                } else {
                    if (!dateTag.equals(baseTag)) {
                        baseData.setFirst(true);
                        dateTag = baseTag;
                    } else {
                        baseData.setFirst(false);
                    }
                }
            }
        }

        // The threshold is greater than 1 because the placeholder counts as one entry. A list
        // holding only the placeholder means there are no real rows.
        if (mAllData.size() > 1) {
            mTextEmpty.setVisibility(View.GONE);
        } else {
            mTextEmpty.setVisibility(View.VISIBLE);
        }

        mAdapter.setAllData(mAllData);
        mAdapter.notifyDataSetChanged();

        // Started after every page, once the adapter has the updated list.
        new LoadImageTask().execute();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}
