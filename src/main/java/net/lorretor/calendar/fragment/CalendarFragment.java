/*
 * Shows a calendar (month, week or day child fragment) above a timeline list of records, both fed
 * by one query. The loader reads every record whose tagTime (in seconds) falls in the current
 * window, newest first. It turns each row into a list item, then builds per-day lookups: the first
 * list position of each day, the cell icons for each day, and travel date ranges. Child calendars
 * read these lookups through CalendarCallback and ask for new windows through it. Changes to
 * events or notes, and window changes, restart the loader; requests that arrive during a load are
 * merged into one later reload.
 */
package net.lorretor.calendar.fragment;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import net.lorretor.calendar.R;
import net.lorretor.calendar.TimeLineAdapter;
import net.lorretor.calendar.animation.AbstractAnimation;
import net.lorretor.calendar.animation.LorretorAnimations;
import net.lorretor.calendar.app.AnimationDialog;
import net.lorretor.calendar.config.Configuration;
import net.lorretor.calendar.data.BaseData;
import net.lorretor.calendar.data.EventData;
import net.lorretor.calendar.data.NoteData;
import net.lorretor.calendar.provider.CalendarColumn;
import net.lorretor.calendar.util.DBUtils;

public class CalendarFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>,
		AbsListView.OnScrollListener {

	/**
	 * Width of the calendar container, read once it has been laid out; static, so every instance
	 * shares the last value written.
	 */
	public static int CalendarGroup_Width = 0;

	/**
	 * 月模式
	 */
	public static final int Calendar_Mode_Month = 0;
	/**
	 * 周模式
	 */
	public static final int Calendar_Mode_Week = 1;
	/**
	 * 日模式
	 */
	public static final int Calendar_Mode_Day = 2;
	
	/** 添加纪录的占位符 */
	public static final int ID_ADD_ITEM = -1;
	
	/** 万年历的占位符 */
	public static final int ID_ALMANAC = -2;

	/**
	 * Child calendars are created on first use and kept, so switching modes reuses the same
	 * instance and its callback.
	 */
	private MonthCalendarFragment mMonthCalendarFragment;
	private WeekCalendarFragment mWeekCalendarFragment;
	private DayCalendarFragment mDayCalendarFragment;

	private FragmentManager mFragmentManager;

	private LinearLayout mCalendarGroup;

	/**
	 * Current where clause and arguments for the loader; setSelection fills them before the first
	 * load, and reload replaces them.
	 */
	private String mSelection = null;
	private String[] mSelectionArgs = null;

	/**
	 * Counts reload requests not yet served; mRunning is true from onCreateLoader until
	 * onLoadFinished, so requests made during a load stay counted and are replayed when it ends.
	 */
	private int mQueryCount = 0;
	private boolean mRunning = false;

	public boolean mFirstAnimation = true;
	/**
	 * Icons to draw in each day's cell, keyed by date only, so any CalendarDate for that day finds
	 * the list.
	 */
	private HashMap<CalendarDate, ArrayList<CellIcon>> mMapOfDate;
	/**
	 * One entry per day that has records, in list order; each entry's mIndex is the list position
	 * of that day's first item.
	 */
	private ArrayList<CalendarDate> mListOfDate;
	/**
	 * Pairs of from and to dates for travel records; the second slot stays null when the end time
	 * is not a plain digit string.
	 */
	private ArrayList<CalendarDate[]> mTravelOfDate;

	/**
	 * Any change under the events or notes URIs, including descendants, triggers a reload of the
	 * current window.
	 */
	private ContentObserver mContentObserver = new ContentObserver(new Handler()) {
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			reloadData();
		}
	};

	/**
	 * Reads the container width before showing the month view; it is posted from onActivityCreated
	 * so the read happens after layout has run, when the width is no longer 0.
	 */
	private Runnable mViewMonthTask = new Runnable() {
		public void run() {
			CalendarGroup_Width = mCalendarGroup.getWidth();
			viewMonth();
		}
	};

	private CalendarCallback mCalendarCallback = new CalendarCallback() {

		@Override
		public void reload(String selection, String[] selectionArgs) {
			// A null current selection always reloads; otherwise the loader restarts only when the
			// clause or its arguments differ, so repeated calls with the same window cause no
			// query.
			if (mSelection == null || !mSelection.equals(selection) || !DBUtils.arrayIsEqual(selectionArgs, mSelectionArgs)) {
				mSelection = selection;
				mSelectionArgs = selectionArgs;
				reloadData();
			}
		}

		@Override
		public void changeSelected(CalendarDate key) {
			// indexOf relies on CalendarDate.equals, which compares year, month and day only, so a
			// new key finds the stored entry and its list position.
			int index = -1;
			if (mListOfDate != null && key != null && !mListOfDate.isEmpty()) {
				index = mListOfDate.indexOf(key);
			}
			if (index >= 0) {
				CalendarDate tmp = mListOfDate.get(index);
				mTimeLine.setSelection(tmp.mIndex);
			}
		}

		@Override
		public boolean hasRecord(CalendarDate key) {
			// True only for days that received at least one item with a nonzero tag time in the
			// last load.
			int index = -1;
			if (mListOfDate != null && key != null && !mListOfDate.isEmpty()) {
				index = mListOfDate.indexOf(key);
			}
			return index >= 0;
		}

		@Override
		public ArrayList<CellIcon> getRecordIcons(CalendarDate key) {
			// Null when nothing is loaded or the day has no records.
			return (mMapOfDate != null && key != null && !mMapOfDate.isEmpty()) ? mMapOfDate.get(key) : null;
		}

		@Override
		public Drawable getAnimationIcon(CalendarDate key) {
			// The stored entry carries the animation name of that day's first record; an unknown
			// key keeps its own mAnimation.
			if (mListOfDate != null && key != null && !mListOfDate.isEmpty()) {
				int index = mListOfDate.indexOf(key);
				if (index != -1) {
					key = mListOfDate.get(index);
				}
			}
			Drawable drawable = LorretorAnimations.getAnimation(getActivity(), key.mAnimation);
			return drawable;
		}
		
		@Override
		public boolean isTravel(CalendarDate day) {
			// Both ends are inclusive: compareTo returns this date minus the other in milliseconds
			// at midnight. For example, a trip from the 3rd to the 5th gives off1 = 0 and off2 < 0
			// for the 3rd, so the 3rd is inside it; the 6th gives off2 > 0, so it is outside.
			boolean result = false;
			for (CalendarDate[] date : mTravelOfDate) {
				CalendarDate from = date[0];
				CalendarDate to = date[1];
				if(from == null || to == null) {
					continue;
				}
				long off1 = day.compareTo(from);
				long off2 = day.compareTo(to);
				
				if(off1>=0 && off2<=0) {
					result = true;
					break;
				}
			}
			return result;
		}
	};

	private Handler mHandler = new Handler();
	


	/**
	 * Registers the two content observers and starts the first query; onDestroyView undoes both.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.calendar_fragment, container, false);
		mTimeLine = (ListView) view.findViewById(R.id.timeLine);
		mTextEmpty = (TextView) view.findViewById(R.id.textEmpty);
		mCalendarGroup = (LinearLayout) view.findViewById(R.id.calendarGroup);
		mMapOfDate = new HashMap<CalendarDate, ArrayList<CellIcon>>();
		mListOfDate = new ArrayList<CalendarDate>();
		mTravelOfDate = new ArrayList<CalendarDate[]>();
		mFragmentManager = getFragmentManager();
		// 注册内容监听
		getActivity().getContentResolver().registerContentObserver(CalendarColumn.Events.CONTENT_URI, true, mContentObserver);
		getActivity().getContentResolver().registerContentObserver(CalendarColumn.Notes.CONTENT_URI, true, mContentObserver);

		// Must run before initLoader, because onCreateLoader reads mSelection and mSelectionArgs.
		setSelection();
		getLoaderManager().initLoader(QUERY_DATA_ID, null, this);
		return view;

	}

	/**
	 * Sets the window to the current calendar month in local time, as whole seconds. For example,
	 * a call on the 15th of a month gives minTime as the 1st at 00:00 and maxTime as the 1st of
	 * the next month at 00:00; the upper bound is exclusive.
	 */
	private void setSelection() {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.DAY_OF_MONTH, 1);

		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		String minTime = String.valueOf(calendar.getTimeInMillis() / 1000);
		calendar.add(Calendar.MONTH, 1);
		String maxTime = String.valueOf(calendar.getTimeInMillis() / 1000);

		String selection = "tagTime >= ? AND tagTime < ?";
		String[] selectionArgs = new String[] { minTime, maxTime };
		this.mSelection = selection;
		this.mSelectionArgs = selectionArgs;
	}

	/**
	 * 加载制定日期范围内的数据
	 */
	private void reloadData() {
		// Each call adds one request; when no load is running, all pending requests are served by
		// one restart and the counter returns to 0.
		mQueryCount++;
		if (mQueryCount > 0 && !mRunning) {
			// The lookups are cleared together with mAllData so positions and day keys are rebuilt
			// from scratch; page 0 makes onLoadFinished add the placeholder row again.
			if (mAllData != null) {
				mAllData.clear();
				mMapOfDate.clear();
				mListOfDate.clear();
				mTravelOfDate.clear();
			}
			mPage = 0;
			mAlsoHasData = true;
			getLoaderManager().restartLoader(QUERY_DATA_ID, null, this);
			mQueryCount = 0;
		}
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		String addEventNoteLabel = getString(R.string.add_event_note_label);
		// The adapter must exist before the first onLoadFinished, which passes it the loaded data.
		mAdapter = new TimeLineAdapter(getActivity(), addEventNoteLabel);
		mTimeLine.setAdapter(mAdapter);
		mTimeLine.setOnScrollListener(this);
		// 延时把视图改成月视图
		mHandler.postDelayed(mViewMonthTask, 10);

	}

	public void onResume() {
		super.onResume();
		
	}

	public void onDestroyView() {
		super.onDestroyView();
		// Undoes the loader and observer set up in onCreateView, so a destroyed view receives no
		// further reloads.
		getLoaderManager().destroyLoader(QUERY_DATA_ID);
		getActivity().getContentResolver().unregisterContentObserver(mContentObserver);

	}

	/**
	 * 选择月视图
	 */
	public void viewMonth() {
		// The callback is attached before the first transaction, so the child can query the day
		// lookups as soon as it is shown.
		if (mMonthCalendarFragment == null) {
			mMonthCalendarFragment = new MonthCalendarFragment();
			mMonthCalendarFragment.setCalendarCallback(mCalendarCallback);
		}
		if (mFragmentManager != null) {
			FragmentTransaction transaction = mFragmentManager.beginTransaction();
			transaction.replace(R.id.calendarGroup, mMonthCalendarFragment);
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			transaction.commit();
		}
	}

	/**
	 * 选择周视图
	 */
	public void viewWeek() {
		if (mWeekCalendarFragment == null) {
			mWeekCalendarFragment = new WeekCalendarFragment();
			mWeekCalendarFragment.setCalendarCallback(mCalendarCallback);
		}
		if (mFragmentManager != null) {
			FragmentTransaction transaction = mFragmentManager.beginTransaction();
			transaction.replace(R.id.calendarGroup, mWeekCalendarFragment);
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			transaction.commit();
		}
	}

	/**
	 * 选择日视图
	 */
	public void viewDay() {
		if (mDayCalendarFragment == null) {
			mDayCalendarFragment = new DayCalendarFragment();
			mDayCalendarFragment.setCalendarCallback(mCalendarCallback);
		}
		if (mFragmentManager != null) {
			FragmentTransaction transaction = mFragmentManager.beginTransaction();
			transaction.replace(R.id.calendarGroup, mDayCalendarFragment);
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			transaction.commit();
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader ret = null;
		if (id == QUERY_DATA_ID) {
			// Marks a load as running, so reloadData only counts requests until onLoadFinished
			// clears the flag.
			mRunning = true;
			showProgressDialog(R.string.loading_label);
			String selection = this.mSelection;
			String[] selectionArgs = this.mSelectionArgs;

			// A null projection returns all columns; rows come newest first, so items of one day
			// are next to each other.
			ret = new CursorLoader(getActivity(), CalendarColumn.SearchResult.CONTENT_URI, null, selection, selectionArgs,
					"tagTime DESC");
		}
		return ret;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// On the first page, position 0 holds a placeholder item with ID_ADD_ITEM; this is why the
		// empty text is hidden only when there are more than 1 item.
		if (mPage == 0) {
			// 添加快速添加纪录的占位条目
			EventData tmp = new EventData();
			tmp.setId(ID_ADD_ITEM);
			mAllData.add(tmp);
		}
		Resources res = getResources();

		if (data != null) {
			while (data.moveToNext()) {
				long id = data.getLong(data.getColumnIndexOrThrow("_id"));
				String title = data.getString(data.getColumnIndexOrThrow("title"));
				String text = data.getString(data.getColumnIndexOrThrow("description"));
				String iconResName = data.getString(data.getColumnIndexOrThrow("iconResName"));
				String iconResType = data.getString(data.getColumnIndexOrThrow("iconResType"));
				// Times are stored in seconds and converted here to milliseconds; tagTime below is
				// converted the same way.
				long addTime = data.getLong(data.getColumnIndexOrThrow("addTime")) * 1000;
				String path = data.getString(data.getColumnIndexOrThrow("path"));
				String type = data.getString(data.getColumnIndexOrThrow("type"));
				int hasPhoto = data.getInt(data.getColumnIndexOrThrow("hasPhoto"));

				String data1 = data.getString(data.getColumnIndexOrThrow("data1"));
				String data2 = data.getString(data.getColumnIndexOrThrow("data2"));
				String data3 = data.getString(data.getColumnIndexOrThrow("data3"));
				String data4 = data.getString(data.getColumnIndexOrThrow("data4"));
				String animation = data.getString(data.getColumnIndexOrThrow("animation"));
				long tagTime = data.getLong(data.getColumnIndexOrThrow("tagTime")) * 1000;

				BaseData item;
				// Rows typed "riji" become notes; every other type becomes an event.
				if ("riji".equals(type)) {
					item = new NoteData();
				} else {
					item = new EventData();
				}

				item.setId(id);
				item.setTitle(title);
				// Null descriptions become empty before HTML parsing; toString keeps only the
				// text, without markup.
				text = text == null ? "" : text;
				item.setText(Html.fromHtml(text, null, null).toString());
				item.setAddTime(addTime);
				item.setTagTime(tagTime);

				// getIdentifier returns 0 when the name and type give no resource.
				item.setIconRes(mRes.getIdentifier(iconResName, iconResType, null));
				item.setPath(path);
				item.setType(type);
				item.setHasPhoto(hasPhoto == 0 ? false : true);

				item.setData1(data1);
				item.setData2(data2);
				item.setData3(data3);
				item.setData4(data4);

				item.setAnimation(animation);

				mAllData.add(item);
			}

			// 设置是否还有更多数据
			if (data.getCount() > 0) {
				mAlsoHasData = true;
			} else {
				mAlsoHasData = false;
			}
		}

		// Keeps the tag time of the current day's first item; 0 means no day has been seen yet.
		long dateTmp = 0;
		int index = 0;
		for (BaseData item : mAllData) {
			// Skipped items still advance index, so each mIndex matches the item's position in
			// mAllData and in the adapter.
			if (item == null) {
				index++;
				continue;
			}
			long tmp = item.getTagTime();
			if (tmp == 0) {
				index++;
				continue;
			}
			String today = DateFormat.format(getString(R.string.today_date_format), tmp).toString();

			CalendarDate dateKey = new CalendarDate(item.getTagTime());
			dateKey.setAnimation(item.getAnimation());
			dateKey.mIndex = index;
			// An item starts a new day when its date, formatted with the today_date_format
			// resource, differs from the current day's; that item is marked first and its key is
			// added with its position.
			if (dateTmp == 0) {
				dateTmp = item.getTagTime();
				item.setFirst(true);
				mListOfDate.add(dateKey);
			} else {
				String tmpString = DateFormat.format(getString(R.string.today_date_format), dateTmp).toString();
				if (!tmpString.equals(today)) {
					dateTmp = item.getTagTime();
					item.setFirst(true);
					mListOfDate.add(dateKey);
				} else {
					item.setFirst(false);
				}
			}
			// Travel records start on their tag date and end at data3, read as seconds; a
			// non-numeric or null data3 leaves the end null, and isTravel then skips the pair.
			if ("chuchai".equals(item.getType())) {
				CalendarDate[] range = new CalendarDate[2];
				range[0] = dateKey;

				String tmp1 = item.getData3();
				
				if(tmp1 != null && TextUtils.isDigitsOnly(tmp1)) {
					long toTime = Long.parseLong(tmp1);
					range[1] = new CalendarDate(toTime*1000);
				}
				mTravelOfDate.add(range);
			}
			// 封装按天分组数据
			ArrayList<CellIcon> icons = mMapOfDate.get(dateKey);
			if (icons == null) {
				icons = new ArrayList<CellIcon>();
				mMapOfDate.put(dateKey, icons);
			}
			// Cell icons come from the record icon's base name plus "_cell" and "_cell_today"; a
			// missing drawable gives id 0. Pairs equal by CellIcon.equals are added once per day.
			String resName = DBUtils.getBaseName(res, item.getIconRes());
			String cellName = "net.lorretor.calendar:drawable/" + resName + "_cell";
			String cellTodayName = "net.lorretor.calendar:drawable/" + resName + "_cell_today";
			int cellId = res.getIdentifier(cellName, "drawable", null);
			int cellTodayId = res.getIdentifier(cellTodayName, "drawable", null);
			CellIcon cellIcon = new CellIcon(cellId, cellTodayId);
			if (icons.indexOf(cellIcon) == -1) {
				icons.add(cellIcon);
			}
			index++;
		}

		if (mAllData.size() > 1) {
			mTextEmpty.setVisibility(View.GONE);
		} else {
			mTextEmpty.setVisibility(View.VISIBLE);
		}
		mAdapter.setAllData(mAllData);
		mAdapter.notifyDataSetChanged();
		// Cleared before the child calendars refresh and before the replay below, so reloadData
		// can restart the loader.
		mRunning = false;

		if (mMonthCalendarFragment != null) {
			mMonthCalendarFragment.updateCalendar();
		}
		if (mWeekCalendarFragment != null) {
			mWeekCalendarFragment.updateCalendar();
		}

		// 设置数据重新加载
		if (mQueryCount > 0) {
			reloadData();
		}

		// 延时加载动画
		if (mFirstAnimation) {
			showAnimation();
			mFirstAnimation = false;
		}

		// After 500 ms the timeline scrolls to today's first item, if today has records.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (mCalendarCallback != null) {
					CalendarDate calendarDate = new CalendarDate(System.currentTimeMillis());
					mCalendarCallback.changeSelected(calendarDate);
				}
			}
		}, 500);
		dismissProgressDialog();

		new LoadImageTask().execute();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	@Override
	public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case SCROLL_STATE_IDLE:
			if (view.getFirstVisiblePosition() == 0 || view.getLastVisiblePosition() == view.getCount() - 1) {
			}
			break;
		default:
			break;
		}
	}
	
	
	/**
	 * Both the configuration switch and LorretorAnimations must allow it, and DBUtils must return
	 * an event.
	 */
	private void showAnimation() {
		boolean canRemind = Configuration.getInstance(getActivity()).showHomeAnimation();
		EventData eventData = DBUtils.getEventData(getActivity());
		if (enableAnimation(eventData) && canRemind) {
			AnimationTask task = new AnimationTask(eventData);
			mHandler.postDelayed(task, 500);
		}
	}
	
	/**
	 * 判断是否启用自动动画
	 */
	private boolean enableAnimation(EventData eventData) {
		// A null event gives false without consulting LorretorAnimations.
		boolean ret = false;
		if (eventData != null) {
			ret = LorretorAnimations.enableAnimation(eventData);
		}
		return ret;
	}
	
	/**
	 * Plays an event's animation in a popup centered over the timeline; the dialog's completion
	 * listener dismisses the popup.
	 */
	public final class AnimationTask implements Runnable {

		private EventData mEventData;

		public AnimationTask(EventData eventData) {
			this.mEventData = eventData;
		}
		
		@Override
		public void run() {
			AbstractAnimation animation = LorretorAnimations.getAnimation(getActivity(), mEventData);
			AnimationDialog dialog = new AnimationDialog(getActivity(), animation);

			final PopupWindow popupWindow = new PopupWindow(dialog.getContent(), 
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, false);
			// A background drawable is set so the outside-touch and focus settings take effect on
			// this PopupWindow.
			popupWindow.setBackgroundDrawable(new BitmapDrawable(getResources()));
			popupWindow.setOutsideTouchable(true);
			popupWindow.setFocusable(true);
			popupWindow.setAnimationStyle(R.style.popupwindow_animation_style);
			
			if(popupWindow != null && popupWindow.isShowing()){
				popupWindow.dismiss();
			}else{
				popupWindow.showAtLocation(mTimeLine, Gravity.CENTER, 0, 0);
			}
			
			dialog.setOnCompletedListener(new AnimationDialog.OnCompletedListener() {
				
				@Override
				public void onCompleted() {
					if (popupWindow != null && popupWindow.isShowing()) {
						popupWindow.dismiss();
					}
				}
			});
		}
		
	}
		

	/**
	 * Lets child calendars read the loaded day lookups and ask for a new query window.
	 */
	public interface CalendarCallback {
		void reload(String selection, String[] selectionArgs);
		void changeSelected(CalendarDate day);
		boolean hasRecord(CalendarDate day);
		ArrayList<CellIcon> getRecordIcons(CalendarDate day);
		Drawable getAnimationIcon(CalendarDate day);
		public boolean isTravel(CalendarDate day);
	}

	/**
	 * A day in local time; equals and hashCode use only year, month and day, so mAnimation and
	 * mIndex do not affect map keys or list lookups.
	 */
	public static final class CalendarDate {
		protected int mYear;
		protected int mMonth;// 0-11
		protected int mDayOfMonth;// 1-31
		protected String mAnimation;
		public int mIndex;

		public CalendarDate(int year, int month, int dayOfMonth) {
			this.mYear = year;
			this.mMonth = month;
			this.mDayOfMonth = dayOfMonth;
		}
		
		/**
		 * Converts epoch milliseconds to a date in the default time zone.
		 */
		public CalendarDate(long time) {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(time);
			this.mYear = c.get(Calendar.YEAR);
			this.mMonth = c.get(Calendar.MONTH);
			this.mDayOfMonth = c.get(Calendar.DAY_OF_MONTH);
		}

		public CalendarDate(Calendar calendar) {
			this.mYear = calendar.get(Calendar.YEAR);
			this.mMonth = calendar.get(Calendar.MONTH);
			this.mDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
		}

		public void setAnimation(String animation) {
			this.mAnimation = animation;
		}

		public int getYear() {
			return mYear;
		}

		public void setYear(int year) {
			this.mYear = year;
		}

		public int getMonth() {
			return mMonth;
		}

		public void setMonth(int month) {
			this.mMonth = month;
		}

		public int getDayOfMonth() {
			return mDayOfMonth;
		}

		public void setDayOfMonth(int dayOfMonth) {
			this.mDayOfMonth = dayOfMonth;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + mDayOfMonth;
			result = prime * result + mMonth;
			result = prime * result + mYear;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			CalendarDate other = (CalendarDate) obj;
			if (mDayOfMonth != other.mDayOfMonth)
				return false;
			if (mMonth != other.mMonth)
				return false;
			if (mYear != other.mYear)
				return false;
			return true;
		}

		@Override
		public String toString() {
			return "CalendarDate [mYear=" + mYear + ", mMonth=" + mMonth + ", mDayOfMonth=" + mDayOfMonth + ", mIndex="
					+ mIndex + "]";
		}

		/**
		 * Only the date fields are set; the time of day is midnight, so two days of the same date
		 * compare equal.
		 */
		public Calendar getCalendar() {
			Calendar calendar = Calendar.getInstance();
			calendar.clear();
			calendar.set(Calendar.YEAR, this.mYear);
			calendar.set(Calendar.MONTH, this.mMonth);
			calendar.set(Calendar.DAY_OF_MONTH, this.mDayOfMonth);
			return calendar;
		}
		
		/**
		 * Returns the difference in milliseconds between the two midnights, not -1, 0 or 1;
		 * positive means this date is later, and 0 means the same day.
		 */
		public long compareTo(CalendarDate another) {
			Calendar c1 = getCalendar();
			Calendar c2 = another.getCalendar();
			
			long off = c1.getTimeInMillis()-c2.getTimeInMillis();
			return off;
		}

	}

	/**
	 * Pair of drawable ids for a day cell, the normal one and the one for today; equal when both
	 * ids match, which keeps each day's icon list free of duplicates.
	 */
	public static final class CellIcon {
		protected int mCellId;
		protected int mCellTodayId;

		public CellIcon(int cellId, int cellTodayId) {
			this.mCellId = cellId;
			this.mCellTodayId = cellTodayId;
		}

		public int getCellId() {
			return mCellId;
		}

		public void setCellId(int cellId) {
			this.mCellId = cellId;
		}

		public int getCellTodayId() {
			return mCellTodayId;
		}

		public void setCellTodayId(int cellTodayId) {
			this.mCellTodayId = cellTodayId;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + mCellId;
			result = prime * result + mCellTodayId;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			CellIcon other = (CellIcon) obj;
			if (mCellId != other.mCellId)
				return false;
			if (mCellTodayId != other.mCellTodayId)
				return false;
			return true;
		}

		@Override
		public String toString() {
			return "CellIcon [mCellId=" + mCellId + ", mCellTodayId=" + mCellTodayId + "]";
		}

	}

}
