/*
 * Shows eight square day cells in two lines of four, starting at the first day of a week, and
 * moves them by week or by month. mCalStartDate is the shared anchor. Each navigation method
 * changes it, then updateStartDateForMonth records its day, week, month and year, refreshes the
 * fragment's header, schedules a delayed record reload for that week, and steps it back to the
 * week's first day; updateCalendar then refills the cells one day apart. A tap on a cell goes
 * through mOnDayCellClick, which opens a CircleMenu, changes the week, or slides a selection
 * overlay to the cell. setCalendarFragment must be called before initCalendar, because the header
 * update uses the fragment without a null check.
 */
package net.lorretor.calendar.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Handler;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Calendar;

import net.lorretor.calendar.R;
import net.lorretor.calendar.app.CircleMenu;
import net.lorretor.calendar.fragment.CalendarFragment;
import net.lorretor.calendar.fragment.WeekCalendarFragment;
import net.lorretor.calendar.util.CalendarUtils;
import net.lorretor.calendar.util.FestivalUtils;

public class WeekCalendarView extends FrameLayout {
    /**
     * Columns per line: the cell width is the content width divided by this, and a cell's column
     * is its index modulo this.
     */
    public static final int MAX_ROW_SIZE = 4;
    /**
     * Lines of cells; with four columns the grid holds eight days, one more than a week.
     */
    public static final int MAX_LINE_SIZE = 2;

    /**
     * Both constructors call initData, so resources and shared static values are loaded before
     * initCalendar can lay out any cells.
     */
    public WeekCalendarView(Context context) {
        super(context);
        initData();
    }

    public WeekCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initData();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
    }

    /**
     * Gives each day its record flag and icons, and receives selection changes and reload
     * requests; every use checks it for null first.
     */
    private CalendarFragment.CalendarCallback mCalendarCallback;

    public void setCalendarCallback(CalendarFragment.CalendarCallback calendarCallback) {
        this.mCalendarCallback = calendarCallback;
    }

    /**
     * Owns the header text and the back-to-today button that updateCurrentMonthDisplay writes to
     * without a null check.
     */
    private WeekCalendarFragment mCalendarFragment;

    public void setCalendarFragment(WeekCalendarFragment calendarFragment) {
        this.mCalendarFragment = calendarFragment;
    }

    /**
     * These statics are reloaded by initData on every construction, so all instances share
     * whatever the most recently constructed view read from its resources.
     */
    public static int isHoliday_BgColor = 0;
    public static int unPresentWeek_FontColor = 0;
    public static int isPresentWeek_FontColor = 0;
    public static int unPresentWeek_ChineseFontColor = 0;
    public static int isPresentWeek_ChineseFontColor = 0;
    public static int Calendar_DayFontSize = 0;
    public static int Calendar_ChineseDayFontSize = 0;
    public static int Calendar_DayGapSize = 0;

    public static int unPresentWeek_DayBgColor = 0;
    public static int isPresentWeek_DayBgColor = 0;
    public static int unPresentWeek_DayLineColor = 0;
    public static int isPresentWeek_DayLineColor = 0;

    public static int unPresentWeek_WeekFontColor = 0;
    public static int isPresentWeek_WeekFontColor = 0;
    public static int Calendar_Week_WeekFontSize = 0;
    public static int ChineseHolidayFontColor = 0;
    public static int Week_Cell_Line_Size = 0;
    public static int Week_Cell_Right_Line_Size = 0;
    public static int Week_Cell_Bottom_Line_Size = 0;

    /**
     * Both are built as nine-patch drawables in initData, so they stretch to any cell size.
     */
    public static Drawable Calendar_TodayDrawable = null;
    public static Drawable Calendar_SelectedDrawable = null;
    /**
     * Loaded from an app asset in initData.
     */
    public static Typeface Calendar_Day_Typeface;
    /** 上下左右空白距离 */
    public static int Calendar_Week_Margin_Horizontally = 0;
    public static int Calendar_Week_Margin_Vertical = 0;
    /** 今天的背景色 */
    public static int isToday_BgColor = 0;

    public static int special_Reminder = 0;
    public static int common_Reminder = 0;

    /** 日历控件外层布局 */
    private LinearLayout mCalendarRoot;
    /** 日历控件宽度 */
    private int mCalendarWidth = 0;
    /** 日历控件格子宽度 */
    private int mCellWidth = 0;
    /** 日 */
    private int iMonthViewCurrentDay = 0;
    /** 星期（今年的第几周） */
    private int iMonthViewCurrentWeek = 0;
    /** 月 */
    private int iMonthViewCurrentMonth = 0;
    /** 年 */
    private int iMonthViewCurrentYear = 0;
    /** 每周第一天 */
    private int iFirstDayOfWeek = Calendar.MONDAY;
    /** 选中时间 */
    private Calendar mCalSelected = Calendar.getInstance();
    /** 今天时间 */
    private Calendar mCalToday = Calendar.getInstance();
    /** 记录时间 */
    private Calendar mCalCalendar = Calendar.getInstance();
    /** 开始时间 */
    public static Calendar mCalStartDate = Calendar.getInstance();
    /** 是否当前月 */
    private boolean mIsCurrentMonth = true;
    /** 记录是否有数据标记数组 */
    Boolean[] flag = null;
    /** 日历天数 */
    private ArrayList<WeekDayWidgetDayCell> mDays = new ArrayList<WeekDayWidgetDayCell>();
    /** CalendarUtils实例 */
    private CalendarUtils mChinaCalendar;
    /** 是否首次加载 */
    public boolean mFirstVisible = true;
    /** 查询开始时间 */
    private long mQueryStartTimeInMillis = 0;
    /** 格子点击选择 */
    private WeekDayWidgetDayCell.OnItemClick mOnDayCellClick = new WeekDayWidgetDayCell.OnItemClick() {
        // Runs on every tap and walks all cells: any cell other than the tapped one loses its
        // selected state, and only the tapped cell reaches the branches below.
        @Override
        public void OnClick(WeekDayWidgetDayCell item) {
            // The list is filled only by initCalendar, so taps arriving before it do nothing.
            if (mDays == null || mDays.isEmpty()) {
                return;
            }
            for (WeekDayWidgetDayCell cell : mDays) {
                if (cell != item) {
                    cell.setSelected(false);
                    continue;
                }
                // A second tap on a cell that is already selected opens the add menu at it, and no
                // selection change is reported.
                boolean isSelected = cell.isSelected();
                if (isSelected) {
                    showAddMenu(cell);
                    continue;
                }
                // Read before a week move refills the cell with another day.
                Calendar date = cell.getDate();
                // The cell decides whether it belongs to the active week; a tap outside it moves
                // the whole grid by one week rather than moving the highlight.
                if (!cell.isActiveWeek()) {
                    // A day before the shown week's first day means an earlier week.
                    if (date.before(mCalStartDate)) {
                        // preWeek and nextWeek both end in updateCalendar, which refills every
                        // cell and clears its selected state.
                        preWeek();
                    } else {
                        nextWeek();
                    }
                } else {
                    // Inside the active week the shown days stay the same and only the highlight
                    // moves.
                    translateToCell(cell);
                }
                // Reported for both a week change and an in-week move, using the date read before
                // any refill.
                if (mCalendarCallback != null) {
                    CalendarFragment.CalendarDate day = new CalendarFragment.CalendarDate(date);
                    mCalendarCallback.changeSelected(day);
                }
            }
        }
    };
    /** 记录是否选中的格子类 */
    private WeekDayWidgetDayCell mCellSelected;
    /** 更新事件的移动选中背景 */
    private ImageView mMoveSelected;
    /** 添加菜单 */
    private CircleMenu mCircleMenu;
    /** handler */
    private Handler mHandler = new Handler();
    /** 查询本周记录的任务 */
    private Runnable mQueryTask = new Runnable() {
        @Override
        public void run() {
            // The range is built when the task runs, from the latest value stored by updateQuery.
            if (mCalendarCallback != null) {
                Calendar today = Calendar.getInstance();
                // With Monday as the first day, setting DAY_OF_WEEK to Monday moves back to the
                // Monday of the Monday-to-Sunday week holding the start time, six days back from a
                // Sunday and none from a Monday, keeping the time of day.
                today.setFirstDayOfWeek(Calendar.MONDAY);
                today.setTimeInMillis(mQueryStartTimeInMillis);
                today.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                // Bounds are epoch seconds, obtained by dividing milliseconds by 1000.
                String startTime = String.valueOf(today
                        .getTimeInMillis() / DateUtils.SECOND_IN_MILLIS);
                // Seven days later is the next Monday, used as an exclusive end so the range
                // covers exactly one Monday-to-Sunday week.
                today.add(Calendar.DAY_OF_YEAR, 7);
                String endTime = String.valueOf(today
                        .getTimeInMillis() / DateUtils.SECOND_IN_MILLIS);
                // Inclusive start and exclusive end, so a record stamped exactly at the next
                // Monday's time belongs to the next week's query.
                String selection = "tagTime >= ? AND tagTime < ?";
                String[] selectionArgs = new String[] { startTime,
                        endTime };
                mCalendarCallback.reload(selection,
                        selectionArgs);
            }
        }
    };

    /**
     * 初始化日历布局
     */
    public void initCalendar() {
        mCalendarRoot = createLayout(LinearLayout.VERTICAL);
        // The measured width is zero before the first layout pass; a positive value is stored in
        // CalendarFragment.CalendarGroup_Width so that later calls made before measurement can
        // reuse it.
        mCalendarWidth = getMeasuredWidth();
        if (mCalendarWidth > 0) {
            CalendarFragment.CalendarGroup_Width = mCalendarWidth;
        } else {
            mCalendarWidth = CalendarFragment.CalendarGroup_Width;
        }
        // Padding is removed before dividing, so the cells fill the content area: a width of 1080
        // with 20 of padding on each side leaves 1040, which gives cells 260 pixels square.
        mCalendarWidth = mCalendarWidth - this.getPaddingLeft()
                - this.getPaddingRight();
        // Integer division drops the remainder, so up to three pixels at the end of a line stay
        // empty.
        mCellWidth = mCalendarWidth / MAX_ROW_SIZE;

        // Clearing first keeps the list at exactly eight cells when initCalendar runs again.
        mDays.clear();
        LinearLayout calendarRow = null;
        WeekDayWidgetDayCell dayCell = null;
        // This running index, 0 to 7, lets translateToCell find a cell's place: line is index / 4
        // and column is index % 4.
        int dayCellOfIndex = 0;
        for (int line = 0; line < MAX_LINE_SIZE; line++) {
            calendarRow = createLayout(LinearLayout.HORIZONTAL);
            for (int row = 0; row < MAX_ROW_SIZE; row++) {
                // Width and height are both mCellWidth, so each line is mCellWidth tall;
                // translateToCell relies on this for its y offsets.
                dayCell = new WeekDayWidgetDayCell(getContext(),
                        mCellWidth, mCellWidth, dayCellOfIndex);
                dayCell.setItemClick(mOnDayCellClick);
                mDays.add(dayCell);
                calendarRow.addView(dayCell);
                dayCellOfIndex++;
            }
            mCalendarRoot.addView(calendarRow);
        }
        // Sets the start to the week holding the selection, or today's week when there is none;
        // this also writes the header and schedules the first record query.
        mCalStartDate = getCalendarStartDate();
        // Any grid and overlay left from an earlier call are dropped before the new ones are
        // added.
        removeAllViews();
        this.addView(mCalendarRoot);
        // The overlay is added after the grid, so it draws above it at the top-left, one cell in
        // size, and stays hidden until translateToCell slides it.
        mMoveSelected = new ImageView(getContext());
        mMoveSelected
                .setBackgroundResource(R.drawable.calendar_selected_background);
        this.addView(mMoveSelected, mCellWidth, mCellWidth);
        mMoveSelected.setVisibility(View.GONE);
        // Gets the cell that matches mCalSelected, or null when there is no selection.
        dayCell = updateCalendar();
        if (dayCell != null) {
            dayCell.requestFocus();
        }
        // The menu's insert callback leads to insertData and from there to the fragment.
        mCircleMenu = new CircleMenu(getContext(), mInsertCallBack);
    }

    private CircleMenu.InsertCallBack mInsertCallBack = new CircleMenu.InsertCallBack() {

        @Override
        public void insert(String mimeType, Calendar calendar) {
            insertData(mimeType, calendar);
        }
    };

    /**
     * getCalendarStartDate uses mCalSelected only when it is non-zero, and every navigation method
     * resets it to 0, so after navigating this returns to the week of the current time.
     */
    public void backToToday() {
        mCalStartDate = getCalendarStartDate();
        updateCalendar();
        // With no previous selection, the next in-week tap selects its cell at once instead of
        // animating.
        mCellSelected = null;
    }

    /**
     * 显示下一月
     */
    public void nextMonth() {
        // 去除选定时间
        mCalSelected.setTimeInMillis(0L);
        // 显示月加一
        iMonthViewCurrentMonth++;
        // Months are 0-based as in Calendar.MONTH, so 11 + 1 = 12 is one past December; it wraps
        // to 0 and the year goes up.
        if (iMonthViewCurrentMonth == 12) {
            // 如果大于12则为下一年一月开始
            iMonthViewCurrentMonth = 0;
            iMonthViewCurrentYear++;
        }
        // 设置日历日期为一日
        mCalStartDate.set(Calendar.DAY_OF_MONTH, 1);
        // 设置所选月
        mCalStartDate.set(Calendar.MONTH, iMonthViewCurrentMonth);
        // 设置所选年份
        mCalStartDate.set(Calendar.YEAR, iMonthViewCurrentYear);
        // 更新开始日期
        updateStartDateForMonth();
        // 更新日历
        updateCalendar();
        // The previous highlight no longer matches the refilled cells, so it is forgotten.
        mCellSelected = null;
    }

    /**
     * 显示前一月
     */
    public void preMonth() {
        // 去除选定时间
        mCalSelected.setTimeInMillis(0L);
        // 显示月减一
        iMonthViewCurrentMonth--;
        // 0 - 1 = -1 wraps to 11, December of the previous year.
        if (iMonthViewCurrentMonth == -1) {
            // 如果减到一月前则为前一年的12月开始
            iMonthViewCurrentMonth = 11;
            iMonthViewCurrentYear--;
        }
        // 设置日历日期为一日
        mCalStartDate.set(Calendar.DAY_OF_MONTH, 1);
        // 设置所选月
        mCalStartDate.set(Calendar.MONTH, iMonthViewCurrentMonth);
        // 设置所选年份
        mCalStartDate.set(Calendar.YEAR, iMonthViewCurrentYear);
        // Clears the time fields, including milliseconds, which updateStartDateForMonth does not
        // touch.
        mCalStartDate.set(Calendar.HOUR_OF_DAY, 0);
        mCalStartDate.set(Calendar.MINUTE, 0);
        mCalStartDate.set(Calendar.SECOND, 0);
        mCalStartDate.set(Calendar.MILLISECOND, 0);
        // 更新开始日期
        updateStartDateForMonth();
        // 更新日历
        updateCalendar();
        mCellSelected = null;
    }

    /**
     * 显示下一周
     */
    public void nextWeek() {
        // Zero milliseconds is the no-selection marker that updateCalendar and
        // getCalendarStartDate check.
        mCalSelected.setTimeInMillis(0L);
        // 12月的最后一周之后进到下一周，可跨入下一年
        if (iMonthViewCurrentMonth == Calendar.DECEMBER && iMonthViewCurrentDay > 24) {
            // add carries into the next year. iMonthViewCurrentDay and iMonthViewCurrentMonth are
            // the values recorded from the start date before its last alignment.
            mCalStartDate.add(Calendar.DAY_OF_YEAR, 7);
            iMonthViewCurrentYear = mCalStartDate.get(Calendar.YEAR);
        } else {
            // roll changes the day of the year but not the year and wraps inside it: day 360
            // rolled by 7 in a 365-day year becomes day 2 of the same year; the December branch
            // keeps late-year starts off this path.
            mCalStartDate.roll(Calendar.DAY_OF_YEAR, 7);
        }
        // 设置所选年份
        mCalStartDate.set(Calendar.YEAR, iMonthViewCurrentYear);
        // Re-aligns to the first day of the week and refreshes the header and query before the
        // cells are refilled.
        updateStartDateForMonth();
        updateCalendar();
        mCellSelected = null;
    }

    /**
     * 显示前一周
     */
    public void preWeek() {
        mCalSelected.setTimeInMillis(0L);
        // 从所示周的开始退回一周，可跨入上一年
        mCalStartDate.add(Calendar.DAY_OF_YEAR, -7);
        // Read again because stepping back may have crossed into the previous year; add, unlike
        // roll, carries the year.
        iMonthViewCurrentYear = mCalStartDate.get(Calendar.YEAR);
        // 更新日期
        mCalStartDate.set(Calendar.YEAR, iMonthViewCurrentYear);
        // Clears the time fields, including milliseconds, which updateStartDateForMonth does not
        // touch.
        mCalStartDate.set(Calendar.HOUR_OF_DAY, 0);
        mCalStartDate.set(Calendar.MINUTE, 0);
        mCalStartDate.set(Calendar.SECOND, 0);
        mCalStartDate.set(Calendar.MILLISECOND, 0);
        updateStartDateForMonth();
        updateCalendar();
        mCellSelected = null;
    }

    /**
     * 返回现在日历的开始日期
     */
    public Calendar getStartDate() {
        // Works on a fresh Calendar each call and leaves the view's fields alone.
        Calendar cal_Now = Calendar.getInstance();
        cal_Now.set(Calendar.DAY_OF_MONTH, 1);
        cal_Now.set(Calendar.HOUR_OF_DAY, 0);
        cal_Now.set(Calendar.MINUTE, 0);
        cal_Now.set(Calendar.SECOND, 0);
        cal_Now.setFirstDayOfWeek(Calendar.MONDAY);
        int iDay = 0;
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so this gives the number of days since
        // Monday, with Sunday's -1 mapped to 6; a month that starts on a Wednesday gives 4 - 2 = 2
        // days back.
        iDay = cal_Now.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY;
        if (iDay < 0) {
            iDay = 6;
        }
        // The result is the Monday on or before the first of the current month at 00:00:00;
        // milliseconds keep their current value.
        cal_Now.add(Calendar.DAY_OF_WEEK, -iDay);
        return cal_Now;
    }

    /**
     * 返回现在日历的结束日期
     * 
     * @param calStartDate
     */
    public Calendar getEndDate(Calendar calStartDate) {
        Calendar calNow = Calendar.getInstance();
        // A clone, so the caller's start date is not moved.
        Calendar cal = (Calendar) calStartDate.clone();
        // Adding 41 days gives a span of 42 days counting both ends, which is six full weeks.
        cal.add(Calendar.DAY_OF_MONTH, 41);
        return cal;
    }

    /**
     * 根据标记更新月历
     */
    public WeekDayWidgetDayCell updateCalendar() {
        WeekDayWidgetDayCell daySelected = null;
        // Zero milliseconds means no selection; the selected year, month and day read below are
        // compared only when a selection exists.
        boolean isSelection = (mCalSelected.getTimeInMillis() != 0L);
        int iSelectedYear = mCalSelected.get(Calendar.YEAR);
        int iSelectedMonth = mCalSelected.get(Calendar.MONTH);
        int iSelectedDay = mCalSelected.get(Calendar.DAY_OF_MONTH);
        // mCalCalendar walks forward from the aligned start, one day per cell, so cell i shows
        // start + i days and the eighth cell shows the first day of the following week.
        mCalCalendar.setTimeInMillis(mCalStartDate.getTimeInMillis());

        for (int i = 0; i < mDays.size(); i++) {
            // WEEK_OF_YEAR below is always computed with Monday as the first day, whatever
            // iFirstDayOfWeek holds.
            mCalCalendar.setFirstDayOfWeek(Calendar.MONDAY);
            final int iYear = mCalCalendar.get(Calendar.YEAR);
            final int iMonth = mCalCalendar.get(Calendar.MONTH);
            final int iDay = mCalCalendar.get(Calendar.DAY_OF_MONTH);
            final int iDayOfWeek = mCalCalendar.get(Calendar.DAY_OF_WEEK);
            final int iWeekOfYear = mCalCalendar.get(Calendar.WEEK_OF_YEAR);
            WeekDayWidgetDayCell dayCell = mDays.get(i);
            dayCell.setSelected(false);
            boolean isToday = false;
            // Compared by year, month and day, so the time of day plays no part; mCalToday is
            // refreshed only in getCalendarStartDate.
            if (mCalToday.get(Calendar.YEAR) == iYear
                    && mCalToday.get(Calendar.MONTH) == iMonth
                    && mCalToday.get(Calendar.DAY_OF_MONTH) == iDay) {
                isToday = true;
            }
            boolean isWeekend = false;
            if (iDayOfWeek == Calendar.SATURDAY
                    || iDayOfWeek == Calendar.SUNDAY) {
                isWeekend = true;
            }
            boolean isSelected = false;
            if (isSelection && iSelectedDay == iDay
                    && iSelectedMonth == iMonth && iSelectedYear == iYear) {
                isSelected = true;
            }
            boolean isRecord = false;
            ArrayList<CalendarFragment.CellIcon> cellIcons = null;
            // Without a callback, cells get no record flag and null icons.
            if (mCalendarCallback != null) {
                CalendarFragment.CalendarDate day = new CalendarFragment.CalendarDate(mCalCalendar);
                isRecord = mCalendarCallback.hasRecord(day);
                cellIcons = mCalendarCallback.getRecordIcons(day);
            }
            if (isSelected) {
                daySelected = dayCell;
            }
          // CalendarUtils receives a 1-based month, hence iMonth + 1, while the cell receives the
          // 0-based month.
          ArrayList<FestivalUtils.DayData> list = mChinaCalendar.getCalendarData(iYear, iMonth+1, iDay).getAllDayData();  
            // Each cell gets both its own week number and iMonthViewCurrentWeek, the week recorded
            // for the shown start.
            dayCell.setData(iYear, iMonth, iDay, iWeekOfYear, isToday,
                    isWeekend, iMonthViewCurrentWeek, iDayOfWeek, isRecord, cellIcons, list);
            
            dayCell.invalidate();
            // Moves on to the next day only after the current cell has been filled.
            mCalCalendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        return daySelected;
    }

    /**
     * 获得本周的日历第一天为星期日或者为星期一的日期
     */
    private Calendar getCalendarStartDate() {
        // Refreshed here so that the today checks and the header compare against the real current
        // day.
        mCalToday.setTimeInMillis(System.currentTimeMillis());
        mCalToday.setFirstDayOfWeek(iFirstDayOfWeek);
        // Starts from the selected day if there is one, otherwise from the current time.
        if (mCalSelected.getTimeInMillis() == 0) {
            mCalStartDate.setTimeInMillis(System.currentTimeMillis());
            mCalStartDate.setFirstDayOfWeek(iFirstDayOfWeek);
        } else {
            mCalStartDate.setTimeInMillis(mCalSelected.getTimeInMillis());
            mCalStartDate.setFirstDayOfWeek(iFirstDayOfWeek);
        }
        // The alignment changes mCalStartDate in place, and the same shared object is returned
        // rather than a copy.
        updateStartDateForMonth();
        return mCalStartDate;
    }

    /**
     * 更新日历月
     */
    private void updateStartDateForMonth() {
        // These are recorded before the date is moved back to the week's first day, so after
        // initCalendar on a Thursday they describe that Thursday.
        iMonthViewCurrentDay = mCalStartDate.get(Calendar.DAY_OF_MONTH);
        iMonthViewCurrentWeek = mCalStartDate.get(Calendar.WEEK_OF_YEAR);
        iMonthViewCurrentMonth = mCalStartDate.get(Calendar.MONTH);
        iMonthViewCurrentYear = mCalStartDate.get(Calendar.YEAR);
        // Hour, minute and second are cleared, but milliseconds are not.
        mCalStartDate.set(Calendar.HOUR_OF_DAY, 0);
        mCalStartDate.set(Calendar.MINUTE, 0);
        mCalStartDate.set(Calendar.SECOND, 0);
        // The header and the back-to-today button are driven by the date before alignment.
        updateCurrentMonthDisplay();
        // The query gets the time before alignment; the query task works out that week's Monday
        // itself.
        updateQuery(mCalStartDate.getTimeInMillis());
        int iDay = 0;
        final int iStartDay = iFirstDayOfWeek;
        // Monday-first: a Thursday gives 5 - 2 = 3 days back, and a Sunday's -1 becomes 6.
        if (iStartDay == Calendar.MONDAY) {
            iDay = mCalStartDate.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY;
            if (iDay < 0) {
                iDay = 6;
            }
        }
        // Sunday-first: a Saturday gives 7 - 1 = 6 days back.
        if (iStartDay == Calendar.SUNDAY) {
            iDay = mCalStartDate.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
            if (iDay < 0) {
                iDay = 6;
            }
        }
        // Any other first-day value leaves iDay at 0, so the date is not moved.
        mCalStartDate.add(Calendar.DAY_OF_WEEK, -iDay);
    }

    /**
     * 更新当前月显示
     */
    private void updateCurrentMonthDisplay() {
        // Despite the field's name, this is true when the start shares both today's year and
        // today's week number.
        mIsCurrentMonth = (mCalStartDate.get(Calendar.YEAR) == mCalToday.get(Calendar.YEAR))
                && (mCalStartDate.get(Calendar.WEEK_OF_YEAR) == mCalToday.get(Calendar.WEEK_OF_YEAR));
        // The date pattern comes from a string resource.
        CharSequence nowDate = DateFormat.format(getContext().getString(R.string.calendar_date_format),
                        mCalStartDate.getTimeInMillis());
        
        int weekOfYearIndex = mCalStartDate.get(Calendar.WEEK_OF_YEAR);
        // The week number is filled into the which_week string, which is appended after the date.
        String weekOfYear = getContext().getString(R.string.which_week, weekOfYearIndex);
        mCalendarFragment.mCalendarDate.setText(nowDate + weekOfYear);
        // The back-to-today button is hidden while the current week is shown.
        mCalendarFragment.mBtnBackToday.setVisibility(mIsCurrentMonth ? View.GONE : View.VISIBLE);
    }

    private void updateQuery(long QueryStartTime) {
        mQueryStartTimeInMillis = QueryStartTime;
        // Each call posts one more run after 500 ms; because the task reads
        // mQueryStartTimeInMillis when it runs, runs queued during rapid navigation all query the
        // last week set.
        mHandler.postDelayed(mQueryTask, 500);
    }

    public boolean isCurrentMonth() {
        // Holds the value last set by updateCurrentMonthDisplay.
        return mIsCurrentMonth;
    }

    private void showAddMenu(WeekDayWidgetDayCell parent) {
        // Inserts chosen in the menu come back through mInsertCallBack.
        mCircleMenu.show(parent, parent.getDate());
    }

    private void translateToCell(final WeekDayWidgetDayCell cell) {
        // With no earlier selection, the cell is selected at once without animation.
        if (mCellSelected != null) {
            // If either cell is outside the active week, no highlight is drawn here, but the
            // tapped cell is still recorded below.
            if (cell.isActiveWeek() && mCellSelected.isActiveWeek()) {
                int cellSelectedOfIndex = mCellSelected.getDayCellOfIndex();
                int lineOfSelectedCell = cellSelectedOfIndex / MAX_ROW_SIZE;
                int rowOfSelectedCell = cellSelectedOfIndex % MAX_ROW_SIZE;
                int cellSelectedOfX = rowOfSelectedCell * mCellWidth;
                int cellSelectedOfY = lineOfSelectedCell * mCellWidth;

                int cellOfIndex = cell.getDayCellOfIndex();
                int lineOfCell = cellOfIndex / MAX_ROW_SIZE;
                int rowOfCell = cellOfIndex % MAX_ROW_SIZE;
                int cellOfX = rowOfCell * mCellWidth;
                int cellOfY = lineOfCell * mCellWidth;

                // The overlay sits at the grid's top-left, so these deltas are the cells' own
                // positions; a move from index 1 to index 6 slides it from (260, 0) to (520, 260).
                TranslateAnimation translateAnimation = new TranslateAnimation(
                        cellSelectedOfX, cellOfX, cellSelectedOfY, cellOfY);
                translateAnimation.setDuration(500);
                translateAnimation
                        .setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                // The overlay is visible only while it slides.
                                mMoveSelected.setVisibility(View.VISIBLE);
                                mCellSelected.setSelected(false);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                mMoveSelected.setVisibility(View.GONE);
                                // The target cell takes the selected look only once the overlay
                                // arrives.
                                cell.setSelected(true);
                            }
                        });
                mMoveSelected.startAnimation(translateAnimation);
            }
        } else {
            cell.setSelected(true);
        }
        // A copy is kept; later taps read the previous cell's index and active-week state from it.
        mCellSelected = cell.clone();
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // A shared instance obtained through CalendarUtils.getInstance.
        mChinaCalendar = CalendarUtils.getInstance(getContext());
        // Every construction overwrites these static fields with this view's resource values.
        isHoliday_BgColor = getResources().getColor(R.color.isHoliday_BgColor);
        unPresentWeek_FontColor = getResources().getColor(
                R.color.unPresentWeek_FontColor);
        isPresentWeek_FontColor = getResources().getColor(
                R.color.isPresentWeek_FontColor);
        unPresentWeek_ChineseFontColor = getResources().getColor(
                R.color.unPresentWeek_ChineseFontColor);
        isPresentWeek_ChineseFontColor = getResources().getColor(
                R.color.isPresentWeek_ChineseFontColor);
        unPresentWeek_DayBgColor = getResources().getColor(
                R.color.unPresentWeek_DayBgColor);
        isPresentWeek_DayBgColor = getResources().getColor(
                R.color.isPresentWeek_DayBgColor);

        Calendar_DayFontSize = getResources().getDimensionPixelSize(
                R.dimen.calendar_week_day_font_size);
        Calendar_ChineseDayFontSize = getResources().getDimensionPixelSize(
                R.dimen.calendar_week_chinese_day_font_size);
        Calendar_DayGapSize = getResources().getDimensionPixelSize(
                R.dimen.calendar_day_gap_size);
        unPresentWeek_DayLineColor = getResources().getColor(
                R.color.unPresentWeek_DayLineColor);
        isPresentWeek_DayLineColor = getResources().getColor(
                R.color.isPresentWeek_DayLineColor);

        unPresentWeek_WeekFontColor = getResources().getColor(
                R.color.unPresentWeek_WeekFontColor);
        isPresentWeek_WeekFontColor = getResources().getColor(
                R.color.isPresentWeek_WeekFontColor);
        Calendar_Week_WeekFontSize = getResources().getDimensionPixelSize(
                R.dimen.calendar_week_week_font_size);
        Calendar_Week_Margin_Horizontally = getResources()
                .getDimensionPixelSize(R.dimen.calendar_week_margin_horizontally);
        Calendar_Week_Margin_Vertical = getResources().getDimensionPixelSize(
                R.dimen.calendar_week_margin_vertical);

        ChineseHolidayFontColor = getResources().getColor(
                R.color.ChineseHolidayFontColor);

        Week_Cell_Line_Size = getResources().getDimensionPixelSize(
                R.dimen.week_cell_line_size);
        Week_Cell_Right_Line_Size = getResources().getDimensionPixelSize(
                R.dimen.week_cell_right_line_size);
        Week_Cell_Bottom_Line_Size = getResources().getDimensionPixelSize(
                R.dimen.week_cell_bottom_line_size);
        isToday_BgColor = getResources().getColor(R.color.isToday_BgColor);
        special_Reminder = getResources().getColor(R.color.specialReminder);
        common_Reminder = getResources().getColor(R.color.commonReminder);

        // 今天
        Bitmap todayBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.calendar_today_background);
        // Built from the bitmap's own nine-patch chunk, so stretching follows the image's
        // nine-patch markers.
        NinePatch todayPatch = new NinePatch(todayBitmap,
                todayBitmap.getNinePatchChunk(), "");
        Calendar_TodayDrawable = new NinePatchDrawable(getResources(),
                todayPatch);
        // 选中的背景
        Bitmap selectedBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.calendar_selected_background);
        NinePatch selectedPatch = new NinePatch(selectedBitmap,
                selectedBitmap.getNinePatchChunk(), "");
        Calendar_SelectedDrawable = new NinePatchDrawable(getResources(),
                selectedPatch);
        // 字体
        Calendar_Day_Typeface = Typeface.createFromAsset(getContext()
                .getAssets(), "fonts/Roboto-Thin.ttf");
    }

    /**
     * Used for the vertical root and for each horizontal line: full width, height wrapped to the
     * content.
     */
    private LinearLayout createLayout(int iOrientation) {
        LinearLayout lay = new LinearLayout(getContext());
        lay.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        lay.setOrientation(iOrientation);
        return lay;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    /**
     * When no fragment has been set, the insert is dropped.
     */
    public void insertData(String mimeType, Calendar calendar) {
        if (mCalendarFragment != null) {
            mCalendarFragment.insertData(mimeType, calendar);
        }
        
    }
}
