/*
 * Builds a week-name header and a 6 × 7 grid of DateWidgetDayCell, and fills it one day per cell
 * from mCalStartDate, the first day of the week that holds the 1st of the month. The text of each
 * cell comes from CalendarUtils, and its record, travel and icon state comes from the
 * CalendarCallback. nextMonth, preMonth and backToToday move mCalStartDate through
 * updateStartDateForMonth, which also writes the fragment's header and posts a delayed record
 * query. A tap either slides an ImageView highlight to the cell or changes the month.
 * setCalendarFragment must be called before initCalendar, because the month display writes the
 * fragment's views; initData fills the shared static styles during construction.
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
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import net.lorretor.calendar.R;
import net.lorretor.calendar.app.CircleMenu;
import net.lorretor.calendar.constant.HolidayConstant;
import net.lorretor.calendar.fragment.CalendarFragment;
import net.lorretor.calendar.fragment.MonthCalendarFragment;
import net.lorretor.calendar.util.CalendarUtils;
import net.lorretor.calendar.util.FestivalUtils;

/**
 * 月历：一行星期名称，下面 MAX_LINE_SIZE 行、每行 MAX_ROW_SIZE 个格子，从当月一日所在周的星期一
 * 开始，另有一层滑动的选中背景。当月用不到的行隐藏；只显示本周时只留 mThisWeekLine 一行。
 * 下面的静态样式字段由 DateWidgetDayCell 读取。
 */
public class CalendarView extends FrameLayout {
    /**
     * 42 cells cover any month: with Monday first, a 31-day month that starts on a Sunday needs 6
     * + 31 = 37 cells.
     */
    public static final int MAX_ROW_SIZE = 7;
    public static final int MAX_LINE_SIZE = 6;

    public CalendarView(Context context) {
        super(context);
        initData();
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initData();
    }

    /**
     * Answers per-day questions about records, travel and icons, and receives selection changes
     * and reload requests. It may be null, and every use checks for that.
     */
    private CalendarFragment.CalendarCallback mCalendarCallback;

    public void setCalendarCallback(CalendarFragment.CalendarCallback calendarCallback) {
        this.mCalendarCallback = calendarCallback;
    }

    private MonthCalendarFragment mCalendarFragment;

    /**
     * Must be set before initCalendar or any month change, because updateCurrentMonthDisplay
     * writes to its views without a null check.
     */
    public void setCalendarFragment(MonthCalendarFragment calendarFragment) {
        this.mCalendarFragment = calendarFragment;
    }

    /**
     * 静态字段，每次新建月历都会重新赋值
     */
    public static int isPresentMonth_DayLineColor = 0;
    public static int unPresentMonth_DayLineColor = 0;
    public static int isPresentMonth_FontColor = 0;
    public static int unPresentMonth_FontColor = 0;
    public static int isPresentMonth_ChineseFontColor = 0;
    public static int unPresentMonth_ChineseFontColor = 0;
    public static int ChineseHolidayFontColor = 0;
    public static int Today_Stroke_Color = 0;
    public static int Travel_Line_Color = 0;
    /** 今天的背景色 */
    public static int isToday_BgColor = 0;
    public static int isPresentMonth_DayBgColor = 0;
    public static int unPresentMonth_DayBgColor = 0;

    public static int Month_Cell_Line_Size = 0;
    public static int Month_Cell_Right_Line_Size = 0;
    public static int Month_Cell_Bottom_Line_Size = 0;
    public static int Month_Cell_Shade_Size = 0;
    public static int Month_Cell_Travel_Size = 0;
    public static int Calendar_DayFontSize = 0;
    public static int Calendar_ChineseDayFontSize = 0;

    public static Drawable Calendar_SelectedDrawable = null;
    public static Drawable Calendar_TodayDrawable = null;
    /** 假日、补班角标 */
    public static Drawable Icon_Holiday_Present = null;
    public static Drawable Icon_Holiday_Unpresent = null;
    public static Drawable Icon_Work_Present = null;
    public static Drawable Icon_Work_Unpresent = null;
    /** 有记录的标记点 */
    public static Drawable Point_Has_Records = null;
    public static Drawable Point_Has_Records_Today = null;
    public static Typeface Calendar_Day_Typeface;

    /** 只显示本周 */
    public boolean mOnlyThisWeek = false;
    /** 当月最后一天所在的行 */
    public int mLastLine = MAX_LINE_SIZE - 1;
    /** 本周所在的行 */
    public int mThisWeekLine = 0;

    /** 星期名称行 */
    private int mWeekBgColor = 0;
    private int mWeekFontColor = 0;
    private int mWeekFontSize = 0;
    private int mWeekHeaderHeight = 0;

    /** 日历控件外层布局 */
    private LinearLayout mCalendarRoot;
    /** 日历的各行 */
    private LinearLayout[] mCalendarLines = new LinearLayout[MAX_LINE_SIZE];
    /** 日历控件宽度 */
    private int mCalendarWidth = 0;
    /** 日历控件格子宽度 */
    private int mCellWidth = 0;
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
    private Calendar mCalStartDate = Calendar.getInstance();
    /** 是否当前月 */
    private boolean mIsCurrentMonth = true;
    /** 日历天数 */
    private ArrayList<DateWidgetDayCell> mDays = new ArrayList<DateWidgetDayCell>();
    /** CalendarUtils实例 */
    private CalendarUtils mChinaCalendar;
    /** 查询开始时间 */
    private long mQueryStartTimeInMillis = 0;
    /** 格子点击选择 */
    private DateWidgetDayCell.OnItemClick mOnDayCellClick = new DateWidgetDayCell.OnItemClick() {
        @Override
        public void OnClick(DateWidgetDayCell item) {
            if (mDays == null || mDays.isEmpty()) {
                return;
            }
            // The tapped cell opens the add menu if already selected; a day of another month moves
            // the view one month towards it; otherwise the highlight slides to it. The date is
            // taken before a month change refills the cell.
            for (DateWidgetDayCell cell : mDays) {
                // Every other cell loses its selection, so at most one cell stays selected.
                if (cell != item) {
                    cell.setSelected(false);
                    continue;
                }
                // A second tap on the cell that is already selected opens the add menu instead of
                // moving the selection.
                if (cell.isSelected()) {
                    showAddMenu(cell);
                    continue;
                }
                CalendarFragment.CalendarDate day = new CalendarFragment.CalendarDate(cell.getDate());
                if (!cell.isActiveMonth()) {
                    // Compares absolute month numbers. A December 2023 cell in the January 2024
                    // view gives 2023 × 12 + 11 = 24287, which is less than 24288, so the view
                    // goes back one month.
                    if (cell.getYear() * 12 + cell.getMonth() < iMonthViewCurrentYear * 12 + iMonthViewCurrentMonth) {
                        preMonth();
                    } else {
                        nextMonth();
                    }
                } else {
                    translateToCell(cell);
                }
                if (mCalendarCallback != null) {
                    mCalendarCallback.changeSelected(day);
                }
            }
        }
    };
    /** 记录是否选中的格子类 */
    private DateWidgetDayCell mCellSelected;
    /** 更新事件的移动选中背景 */
    private ImageView mMoveSelected;
    /** 添加菜单 */
    private CircleMenu mCircleMenu;
    /** handler */
    private Handler mHandler = new Handler();
    /** 查询本月记录的任务 */
    private Runnable mQueryTask = new Runnable() {
        @Override
        public void run() {
            if (mCalendarCallback != null) {
                // [1st 00:00, 1st of next month 00:00) in seconds, the range
                // CalendarFragment starts with, so the first post does not load again.
                Calendar month = Calendar.getInstance();
                month.setTimeInMillis(mQueryStartTimeInMillis);
                // The bounds are epoch seconds, matched against tagTime through the placeholders
                // below.
                String startTime = String.valueOf(month
                        .getTimeInMillis() / DateUtils.SECOND_IN_MILLIS);
                month.add(Calendar.MONTH, 1);
                String endTime = String.valueOf(month
                        .getTimeInMillis() / DateUtils.SECOND_IN_MILLIS);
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
        // Before the first measure pass this is 0; the width CalendarFragment stored is used then.
        mCalendarWidth = getMeasuredWidth();
        if (mCalendarWidth > 0) {
            CalendarFragment.CalendarGroup_Width = mCalendarWidth;
        } else {
            mCalendarWidth = CalendarFragment.CalendarGroup_Width;
        }
        // The cells share the width inside the padding.
        mCalendarWidth = mCalendarWidth - this.getPaddingLeft()
                - this.getPaddingRight();
        // 七个正方形格子一行
        mCellWidth = mCalendarWidth / MAX_ROW_SIZE;

        mCalendarRoot.addView(createWeekHeader());
        mDays.clear();
        LinearLayout calendarRow = null;
        DateWidgetDayCell dayCell = null;
        int dayCellOfIndex = 0;
        for (int line = 0; line < MAX_LINE_SIZE; line++) {
            calendarRow = createLayout(LinearLayout.HORIZONTAL);
            for (int row = 0; row < MAX_ROW_SIZE; row++) {
                // Cells are square and numbered 0 to 41 row by row, so index / 7 is the line and
                // index % 7 is the column, as showThisWeek and translateToCell expect.
                dayCell = new DateWidgetDayCell(getContext(), this,
                        mCellWidth, mCellWidth, dayCellOfIndex);
                dayCell.setItemClick(mOnDayCellClick);
                mDays.add(dayCell);
                calendarRow.addView(dayCell);
                dayCellOfIndex++;
            }
            mCalendarLines[line] = calendarRow;
            mCalendarRoot.addView(calendarRow);
        }
        // Needs mCalendarFragment set first: this writes the fragment's header views.
        mCalStartDate = getCalendarStartDate();
        // Clears any earlier grid and highlight, so calling initCalendar again rebuilds instead of
        // stacking.
        removeAllViews();
        this.addView(mCalendarRoot);
        mMoveSelected = new ImageView(getContext());
        mMoveSelected
                .setBackgroundResource(R.drawable.calendar_selected_background);
        // Added after the grid so the moving highlight draws on top.
        this.addView(mMoveSelected, mCellWidth, mCellWidth);
        // The highlight stays hidden except while a slide animation is running.
        mMoveSelected.setVisibility(View.GONE);
        // Returns the cell that matches mCalSelected, or null when nothing is selected or the
        // selected date is not on this grid.
        dayCell = updateCalendar();
        if (dayCell != null) {
            dayCell.requestFocus();
        }
        // Inserts chosen in the menu go through mInsertCallBack to insertData.
        mCircleMenu = new CircleMenu(getContext(), mInsertCallBack);
    }

    private CircleMenu.InsertCallBack mInsertCallBack = new CircleMenu.InsertCallBack() {

        @Override
        public void insert(String mimeType, Calendar calendar) {
            insertData(mimeType, calendar);
        }
    };

    public void backToToday() {
        // getCalendarStartDate uses the current time while mCalSelected holds 0, which nextMonth
        // and preMonth set.
        mCalStartDate = getCalendarStartDate();
        updateCalendar();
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
        // Months are 0-based here, so stepping past December (11) wraps to January of the next
        // year.
        if (iMonthViewCurrentMonth == 12) {
            // 如果大于12则为下一年一月开始
            iMonthViewCurrentMonth = 0;
            iMonthViewCurrentYear++;
        }
        // The three fields together name the 1st of the new month; updateStartDateForMonth then
        // moves it back to the start of that week.
        mCalStartDate.set(Calendar.DAY_OF_MONTH, 1);
        mCalStartDate.set(Calendar.MONTH, iMonthViewCurrentMonth);
        mCalStartDate.set(Calendar.YEAR, iMonthViewCurrentYear);
        updateStartDateForMonth();
        updateCalendar();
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
        // Stepping back from January (0) wraps to December (11) of the previous year.
        if (iMonthViewCurrentMonth == -1) {
            // 如果减到一月前则为前一年的12月开始
            iMonthViewCurrentMonth = 11;
            iMonthViewCurrentYear--;
        }
        mCalStartDate.set(Calendar.DAY_OF_MONTH, 1);
        mCalStartDate.set(Calendar.MONTH, iMonthViewCurrentMonth);
        mCalStartDate.set(Calendar.YEAR, iMonthViewCurrentYear);
        updateStartDateForMonth();
        updateCalendar();
        mCellSelected = null;
    }

    /**
     * 只显示本周：选中格子所在的行，没有选中时为今天或一日所在的行
     */
    public void showThisWeek() {
        mOnlyThisWeek = true;
        if (mCellSelected != null && mCellSelected.isActiveMonth()) {
            mThisWeekLine = mCellSelected.getCellOfIndex() / MAX_ROW_SIZE;
        }
        updateLines();
    }

    /**
     * 显示当月所有的周
     */
    public void showAllWeek() {
        mOnlyThisWeek = false;
        updateLines();
    }

    /**
     * 根据标记更新月历
     */
    public DateWidgetDayCell updateCalendar() {
        DateWidgetDayCell daySelected = null;
        // A time of 0 millis means no selection; the navigation methods clear it that way.
        boolean isSelection = (mCalSelected.getTimeInMillis() != 0L);
        int iSelectedYear = mCalSelected.get(Calendar.YEAR);
        int iSelectedMonth = mCalSelected.get(Calendar.MONTH);
        int iSelectedDay = mCalSelected.get(Calendar.DAY_OF_MONTH);
        // Walks a separate Calendar so that mCalStartDate keeps pointing at the first cell.
        mCalCalendar.setTimeInMillis(mCalStartDate.getTimeInMillis());
        // Both lines are rebuilt during the walk below.
        mLastLine = 0;
        mThisWeekLine = 0;

        for (int i = 0; i < mDays.size(); i++) {
            final int iYear = mCalCalendar.get(Calendar.YEAR);
            final int iMonth = mCalCalendar.get(Calendar.MONTH);
            final int iDay = mCalCalendar.get(Calendar.DAY_OF_MONTH);
            final int iDayOfWeek = mCalCalendar.get(Calendar.DAY_OF_WEEK);
            DateWidgetDayCell dayCell = mDays.get(i);
            dayCell.setSelected(false);
            boolean isToday = false;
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
            // HolidayConstant rows are indexed by the 1-based month.
            boolean isHoliday = containsDay(HolidayConstant.Holiday_China, iYear, iMonth + 1, iDay);
            boolean isWork = containsDay(HolidayConstant.Work_China, iYear, iMonth + 1, iDay);
            boolean isRecord = false;
            boolean isTravel = false;
            Drawable animationIcon = null;
            if (mCalendarCallback != null) {
                // The callback is asked three times for each of the 42 cells on every refresh.
                CalendarFragment.CalendarDate day = new CalendarFragment.CalendarDate(mCalCalendar);
                isRecord = mCalendarCallback.hasRecord(day);
                isTravel = mCalendarCallback.isTravel(day);
                animationIcon = mCalendarCallback.getAnimationIcon(day);
            }
            if (isSelected) {
                daySelected = dayCell;
            }
            if (iMonth == iMonthViewCurrentMonth) {
                mLastLine = i / MAX_ROW_SIZE;
                if (isToday) {
                    mThisWeekLine = i / MAX_ROW_SIZE;
                }
            }
            // getCalendarData takes a 1-based month.
            ArrayList<FestivalUtils.DayData> list = mChinaCalendar.getCalendarData(iYear, iMonth + 1, iDay).getAllDayData();
            dayCell.setData(iYear, iMonth, iDay, isToday, isWeekend,
                    isHoliday, isWork, isTravel, animationIcon,
                    iMonthViewCurrentMonth, isRecord, list);
            dayCell.invalidate();
            // add() carries the day across month and year ends.
            mCalCalendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        // Runs after the walk, once mLastLine and mThisWeekLine are known.
        updateLines();
        return daySelected;
    }

    /**
     * The tables hold only the years they list; another year has no holidays or work days.
     */
    private boolean containsDay(SparseArray<Integer[][]> table, int year, int month, int day) {
        // Each year maps to rows of days indexed by month; a year missing from the table gives
        // null.
        Integer[][] days = table.get(year);
        if (days == null) {
            return false;
        }
        for (Integer d : days[month]) {
            if (d == day) {
                return true;
            }
        }
        return false;
    }

    /**
     * 显示或隐藏各行，并重画格子的底线
     */
    private void updateLines() {
        for (int line = 0; line < MAX_LINE_SIZE; line++) {
            boolean visible = mOnlyThisWeek ? (line == mThisWeekLine) : (line <= mLastLine);
            mCalendarLines[line].setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        for (DateWidgetDayCell cell : mDays) {
            cell.invalidate();
        }
    }

    /**
     * 获得选中日期或今天所在月的日历开始日期
     */
    private Calendar getCalendarStartDate() {
        // Today is read again on every call, so the today mark follows the date when the view is
        // rebuilt.
        mCalToday.setTimeInMillis(System.currentTimeMillis());
        mCalToday.setFirstDayOfWeek(iFirstDayOfWeek);
        if (mCalSelected.getTimeInMillis() == 0) {
            mCalStartDate.setTimeInMillis(System.currentTimeMillis());
            mCalStartDate.setFirstDayOfWeek(iFirstDayOfWeek);
        } else {
            mCalStartDate.setTimeInMillis(mCalSelected.getTimeInMillis());
            mCalStartDate.setFirstDayOfWeek(iFirstDayOfWeek);
        }
        updateStartDateForMonth();
        return mCalStartDate;
    }

    /**
     * 更新日历月：记下 mCalStartDate 所在的年月，再把它移到该月一日所在周的第一天
     */
    private void updateStartDateForMonth() {
        // The month and year are taken from the date itself before it moves back to the week
        // start, which may lie in the previous month.
        iMonthViewCurrentMonth = mCalStartDate.get(Calendar.MONTH);
        iMonthViewCurrentYear = mCalStartDate.get(Calendar.YEAR);
        mCalStartDate.set(Calendar.DAY_OF_MONTH, 1);
        // Zeroing the time makes the 1st a local midnight, and that instant becomes the start of
        // the query range.
        mCalStartDate.set(Calendar.HOUR_OF_DAY, 0);
        mCalStartDate.set(Calendar.MINUTE, 0);
        mCalStartDate.set(Calendar.SECOND, 0);
        mCalStartDate.set(Calendar.MILLISECOND, 0);
        // The header and the query both use the 1st; only after them does the date move to the
        // week start.
        updateCurrentMonthDisplay();
        updateQuery(mCalStartDate.getTimeInMillis());
        // With Monday first, a month starting on Wednesday (4) goes back 2 days and one starting
        // on Sunday (1) goes back 6.
        int iDay = mCalStartDate.get(Calendar.DAY_OF_WEEK) - iFirstDayOfWeek;
        if (iDay < 0) {
            iDay = 6;
        }
        // A negative DAY_OF_WEEK amount moves the date back in days and crosses the month boundary
        // when needed.
        mCalStartDate.add(Calendar.DAY_OF_WEEK, -iDay);
    }

    /**
     * 更新当前月显示
     */
    private void updateCurrentMonthDisplay() {
        // Decides whether the back-to-today button shows, by comparing the 1st of the viewed month
        // with today.
        mIsCurrentMonth = (mCalStartDate.get(Calendar.YEAR) == mCalToday.get(Calendar.YEAR))
                && (mCalStartDate.get(Calendar.MONTH) == mCalToday.get(Calendar.MONTH));
        CharSequence nowDate = DateFormat.format(getContext().getString(R.string.calendar_date_format),
                mCalStartDate.getTimeInMillis());
        mCalendarFragment.mCalendarDate.setText(nowDate);
        mCalendarFragment.mBtnBackToday.setVisibility(mIsCurrentMonth ? View.GONE : View.VISIBLE);
    }

    private void updateQuery(long QueryStartTime) {
        mQueryStartTimeInMillis = QueryStartTime;
        // The task reads mQueryStartTimeInMillis when it fires, so quick paging posts the last
        // month shown.
        mHandler.postDelayed(mQueryTask, 500);
    }

    private void showAddMenu(DateWidgetDayCell parent) {
        // The menu opens at the tapped cell, with that cell's date.
        mCircleMenu.show(parent, parent.getDate());
    }

    private void translateToCell(final DateWidgetDayCell cell) {
        // The highlight slides only when the old and the new selection both lie in the viewed
        // month; otherwise the cell is selected at once with no animation.
        if (mCellSelected != null && cell.isActiveMonth() && mCellSelected.isActiveMonth()) {
            // The grid sits under the week header; in single-week mode only mThisWeekLine shows.
            int firstLine = mOnlyThisWeek ? mThisWeekLine : 0;
            int cellSelectedOfIndex = mCellSelected.getCellOfIndex();
            int cellSelectedOfX = (cellSelectedOfIndex % MAX_ROW_SIZE) * mCellWidth;
            int cellSelectedOfY = mWeekHeaderHeight
                    + (cellSelectedOfIndex / MAX_ROW_SIZE - firstLine) * mCellWidth;

            int cellOfIndex = cell.getCellOfIndex();
            int cellOfX = (cellOfIndex % MAX_ROW_SIZE) * mCellWidth;
            int cellOfY = mWeekHeaderHeight
                    + (cellOfIndex / MAX_ROW_SIZE - firstLine) * mCellWidth;

            TranslateAnimation translateAnimation = new TranslateAnimation(
                    cellSelectedOfX, cellOfX, cellSelectedOfY, cellOfY);
            translateAnimation.setDuration(500);
            translateAnimation
                    .setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            mMoveSelected.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The cell shows its own selected state only after the slide ends, and
                            // then the moving copy hides.
                            mMoveSelected.setVisibility(View.GONE);
                            cell.setSelected(true);
                        }
                    });
            mMoveSelected.startAnimation(translateAnimation);
        } else {
            cell.setSelected(true);
        }
        // Later moves read the previous cell's index and month state from this clone.
        mCellSelected = cell.clone();
    }

    /**
     * 星期名称行，从每周第一天开始
     */
    private LinearLayout createWeekHeader() {
        LinearLayout header = createLayout(LinearLayout.HORIZONTAL);
        header.setBackgroundColor(mWeekBgColor);
        DayStyle dayStyle = DayStyle.getInstance(getContext());
        for (int i = 0; i < MAX_ROW_SIZE; i++) {
            // Wraps the weekday numbers into the range 1 to 7. With Monday (2) first, i = 0 gives
            // 2, i = 5 gives Saturday (7) and i = 6 gives Sunday (1).
            int dayOfWeek = (iFirstDayOfWeek - 1 + i) % 7 + 1;
            TextView weekDay = new TextView(getContext());
            weekDay.setLayoutParams(new LinearLayout.LayoutParams(mCellWidth, mWeekHeaderHeight));
            weekDay.setGravity(Gravity.CENTER);
            weekDay.setTextColor(mWeekFontColor);
            weekDay.setTextSize(TypedValue.COMPLEX_UNIT_PX, mWeekFontSize);
            weekDay.setText(dayStyle.getWeekDayName(dayOfWeek));
            header.addView(weekDay);
        }
        return header;
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // Every construction rewrites the shared static styles, so all calendars use the values
        // loaded last.
        mChinaCalendar = CalendarUtils.getInstance(getContext());
        isPresentMonth_DayLineColor = getResources().getColor(
                R.color.isPresentMonth_DayLineColor);
        unPresentMonth_DayLineColor = getResources().getColor(
                R.color.unPresentMonth_DayLineColor);
        isPresentMonth_FontColor = getResources().getColor(
                R.color.isPresentMonth_FontColor);
        unPresentMonth_FontColor = getResources().getColor(
                R.color.unPresentMonth_FontColor);
        isPresentMonth_ChineseFontColor = getResources().getColor(
                R.color.isPresentMonth_ChineseFontColor);
        unPresentMonth_ChineseFontColor = getResources().getColor(
                R.color.unPresentMonth_ChineseFontColor);
        ChineseHolidayFontColor = getResources().getColor(
                R.color.ChineseHolidayFontColor);
        Today_Stroke_Color = getResources().getColor(R.color.Today_Stroke_Color);
        Travel_Line_Color = getResources().getColor(R.color.Travel_Line_Color);
        isToday_BgColor = getResources().getColor(R.color.isToday_BgColor);
        isPresentMonth_DayBgColor = getResources().getColor(
                R.color.isPresentMonth_DayBgColor);
        unPresentMonth_DayBgColor = getResources().getColor(
                R.color.unPresentMonth_DayBgColor);

        Month_Cell_Line_Size = getResources().getDimensionPixelSize(
                R.dimen.month_cell_line_size);
        Month_Cell_Right_Line_Size = getResources().getDimensionPixelSize(
                R.dimen.month_cell_right_line_size);
        Month_Cell_Bottom_Line_Size = getResources().getDimensionPixelSize(
                R.dimen.month_cell_bottom_line_size);
        Month_Cell_Shade_Size = getResources().getDimensionPixelSize(
                R.dimen.month_cell_shade_size);
        Month_Cell_Travel_Size = getResources().getDimensionPixelSize(
                R.dimen.month_cell_travel_size);
        Calendar_DayFontSize = getResources().getDimensionPixelSize(
                R.dimen.calendar_day_font_size);
        Calendar_ChineseDayFontSize = getResources().getDimensionPixelSize(
                R.dimen.calendar_chinese_day_font_size);

        mWeekBgColor = getResources().getColor(R.color.Calendar_WeekBgColor);
        mWeekFontColor = getResources().getColor(R.color.Calendar_WeekFontColor);
        mWeekFontSize = getResources().getDimensionPixelSize(
                R.dimen.calendar_week_font_size);
        mWeekHeaderHeight = getResources().getDimensionPixelSize(
                R.dimen.calendar_week_header_height);

        // 今天
        Bitmap todayBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.calendar_today_background);
        // Building the drawable from the bitmap's nine-patch chunk keeps its stretchable regions.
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

        Icon_Holiday_Present = getResources().getDrawable(R.drawable.ic_holiday_present);
        Icon_Holiday_Unpresent = getResources().getDrawable(R.drawable.ic_holiday_unpresent);
        Icon_Work_Present = getResources().getDrawable(R.drawable.ic_work_present);
        Icon_Work_Unpresent = getResources().getDrawable(R.drawable.ic_work_unpresent);
        Point_Has_Records = getResources().getDrawable(R.drawable.ic_point_has_records);
        Point_Has_Records_Today = getResources().getDrawable(R.drawable.ic_point_has_records_today);
        // 字体
        Calendar_Day_Typeface = Typeface.createFromAsset(getContext()
                .getAssets(), "fonts/Roboto-Thin.ttf");
    }

    private LinearLayout createLayout(int iOrientation) {
        LinearLayout lay = new LinearLayout(getContext());
        // Full width and wrap-content height, so the rows stack and the grid height follows the
        // number of visible rows.
        lay.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        lay.setOrientation(iOrientation);
        return lay;
    }

    public void insertData(String mimeType, Calendar calendar) {
        // Does nothing until setCalendarFragment has been called.
        if (mCalendarFragment != null) {
            mCalendarFragment.insertData(mimeType, calendar);
        }
    }
}
