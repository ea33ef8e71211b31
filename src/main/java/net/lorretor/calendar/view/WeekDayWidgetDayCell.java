/*
 * Draws one day cell of a week view and reports taps and Enter or D-pad-center presses to a single
 * OnItemClick listener. setData fills the date fields and display flags, and onDraw then paints in
 * a fixed order: background, grid lines, selection or today highlight, then text and icons, so
 * each later step covers the earlier ones. Colors, sizes, typeface and the highlight drawables are
 * static fields read from WeekCalendarView and CalendarView, so every cell shares them. A touch
 * down makes the cell draw as focused until the touch ends, and starts a short fade-in.
 */
package net.lorretor.calendar.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Calendar;

import net.lorretor.calendar.fragment.CalendarFragment;
import net.lorretor.calendar.util.FestivalUtils;

public class WeekDayWidgetDayCell extends View {

	public interface OnItemClick {
		void OnClick(WeekDayWidgetDayCell item);
	}

	/**
	 * Receives doItemClick calls; null means taps and key presses do nothing.
	 */
	private OnItemClick mItemClick = null;
	private Paint mPaint = new Paint();
	private RectF mRect = new RectF();
	private String sDate = "";
	private String mChineseDate = "";
	private String sWeekDate = "";
	private int iDateYear = 0;
	private int iDateMonth = 0;
	private int iDateWeek = 0;
	private int iDateDay = 0;
	private boolean bSelected = false;
	private boolean bIsActiveWeek = false;
	private boolean bToday = false;
	/**
	 * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL, so isViewFocused reports the cell as
	 * focused while it is pressed.
	 */
	private boolean bTouchedDown = false;
	private boolean bFestivals = false;
	private boolean hasRecord = false;
	/**
	 * Held by reference, so changes to the caller's list show up on the next draw.
	 */
	private ArrayList<CalendarFragment.CellIcon> mCellIcons = null;
	/**
	 * Position in the row of cells; drawLines uses it to decide which extra borders to paint.
	 */
	private int mDayCellOfIndex = 0;
	public static int ANIM_ALPHA_DURATION = 100;
	/**
	 * drawData loads icon drawables through this, so a cell built with the one-argument
	 * constructor needs it set another way, as clone does.
	 */
	private Resources mRes;
	private ArrayList<FestivalUtils.DayData> mAllDayData;

	public WeekDayWidgetDayCell(Context context) {
		super(context);
	}

	public WeekDayWidgetDayCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		mRes = context.getResources();
	}

	/**
	 * Focusable so key events reach onKeyDown; the fixed LinearLayout size assumes the parent is a
	 * LinearLayout.
	 */
	public WeekDayWidgetDayCell(Context context, int iWidth, int iHeight, int dayCellOfIndex) {
		super(context);
		setFocusable(true);
		setLayoutParams(new LinearLayout.LayoutParams(iWidth, iHeight));
		mRes = context.getResources();
		mDayCellOfIndex = dayCellOfIndex;
	}
	

	/**
	 * clear() zeroes the time fields, so two cells for the same day give equal calendars;
	 * iDateMonth goes straight into Calendar.MONTH, which counts from 0.
	 */
	public Calendar getDate() {
		Calendar calDate = Calendar.getInstance();
		calDate.clear();
		calDate.set(Calendar.YEAR, iDateYear);
		calDate.set(Calendar.MONTH, iDateMonth);
		calDate.set(Calendar.DATE, iDateDay);
		return calDate;
	}

	/**
	 * Only stores state and does not call invalidate, so the caller must redraw the cell after
	 * changing its data.
	 */
	public void setData(int iYear, int iMonth, int iDay, int iWeek,
			boolean today, boolean weekEnd, int iActiveWeek, int iDayOfWeek , boolean hasRecord,
			ArrayList<CalendarFragment.CellIcon> cellIcons, ArrayList<FestivalUtils.DayData> allDayData) {
		iDateYear = iYear;
		iDateMonth = iMonth;
		iDateWeek = iWeek;
		iDateDay = iDay;
		sWeekDate = DayStyle.getInstance(getContext()).getWeekDayName(iDayOfWeek);

		mAllDayData = allDayData;
		sDate = Integer.toString(iDateDay);
		// For example, iWeek 12 with iActiveWeek 12 marks the cell as active; any other week draws
		// in the inactive colors.
		bIsActiveWeek = (iDateWeek == iActiveWeek) ? true : false;
		bToday = today;
		this.hasRecord = hasRecord;
		mCellIcons = cellIcons;
		FestivalUtils.DayData mFirstData = null;
		// Only the first day-data entry affects what the cell shows.
		if(mAllDayData != null && mAllDayData.size() > 0){
			mFirstData = mAllDayData.get(0);
		}
		// With no day data, the cell shows no lunar date and no festival.
		if(mFirstData != null){
			mChineseDate = mFirstData.mName;
			bFestivals = mFirstData.isFestivals();
		} else {
			mChineseDate = "";
			bFestivals = false;
		}
	}

	public int getYear() {
		return iDateYear;
	}

	public int getMonth() {
		return iDateMonth;
	}

	public int getWeek() {
		return iDateWeek;
	}

	public int getDay() {
		return iDateDay;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		boolean bFocused = isViewFocused();
		// Coordinates are local to the view, so mRect.top is 0 and the rectangle covers the whole
		// cell.
		mRect.set(0, 0, getWidth(), getHeight());
		drawBackground(canvas, bFocused);
		drawLines(canvas, bFocused);
		drawSelected(canvas, bFocused);
		drawData(canvas, bFocused);
	}

	private void drawLines(Canvas canvas, boolean bFocused) {
		if (bIsActiveWeek) {
			mPaint.setColor(CalendarView.isPresentMonth_DayLineColor);
		} else {
			mPaint.setColor(CalendarView.unPresentMonth_DayLineColor);
		}
		// Each cell draws only its top and left edges, so neighbours share borders; with indexes 0
		// to 7, indexes 3 and 7 add a right edge, and 4 to 7 add a bottom edge.
		int cellLineSize = WeekCalendarView.Week_Cell_Line_Size;
		int cellRightLineSize = WeekCalendarView.Week_Cell_Right_Line_Size;
		int cellBottomLineSize = WeekCalendarView.Week_Cell_Bottom_Line_Size;
		mPaint.setStrokeWidth(cellLineSize);
		canvas.drawLine(this.mRect.left, this.mRect.top, this.mRect.right,
				this.mRect.top, mPaint);
		canvas.drawLine(this.mRect.left, this.mRect.top, this.mRect.left,
				this.mRect.bottom, mPaint);
		// right border for every fourth cell
		if ((mDayCellOfIndex+1) % 4 == 0)
			canvas.drawLine(this.mRect.right - cellRightLineSize,
					this.mRect.top, this.mRect.right - cellRightLineSize,
					this.mRect.bottom, mPaint);
		// bottom border for cells 4 to 7
		if ((mDayCellOfIndex/4) == 1)
			canvas.drawLine(this.mRect.left, this.mRect.bottom
					- cellBottomLineSize, this.mRect.right, this.mRect.bottom
					- cellBottomLineSize, mPaint);
	}

	/**
	 * Selected, focused and today cells get no plain fill here, because drawSelected paints those
	 * states.
	 */
	private void drawBackground(Canvas canvas, boolean bFocused) {
		if (!(bSelected || bFocused || bToday)) {
			mPaint.setColor(getColorBkg(bFestivals, bToday));
			canvas.drawRect(this.mRect, mPaint);
		}
	}

	/**
	 * Selected or focused wins over today; the white fill sits under the selection drawable so
	 * that any see-through parts of it show white.
	 */
	private void drawSelected(Canvas canvas, boolean bFocused) {
		if (bSelected == true || bFocused == true) {
			mPaint.setColor(Color.WHITE);
			canvas.drawRect(this.mRect, mPaint);
			WeekCalendarView.Calendar_SelectedDrawable.setBounds(0, 0,
					this.getWidth(), this.getHeight());
			WeekCalendarView.Calendar_SelectedDrawable.draw(canvas);
		} else if (bToday) {
			WeekCalendarView.Calendar_TodayDrawable.setBounds(0, 0,
					this.getWidth(), this.getHeight());
			WeekCalendarView.Calendar_TodayDrawable.draw(canvas);
		}
	}

	/**
	 * Each text's color is picked by active week and then forced to white for an unselected,
	 * unfocused today cell, so it stays readable on the today drawable. The day number sits at the
	 * top left, the weekday name at the top right, the day-data name below it, and icons along the
	 * bottom.
	 */
	public void drawData(Canvas canvas, boolean bFocused) {
		mPaint.setTypeface(WeekCalendarView.Calendar_Day_Typeface);
		mPaint.setAntiAlias(true);
		mPaint.setFakeBoldText(true);
		mPaint.setTextSize(WeekCalendarView.Calendar_DayFontSize);
		mPaint.setColor(WeekCalendarView.isPresentWeek_FontColor);

		if (!bIsActiveWeek) {
			mPaint.setColor(WeekCalendarView.unPresentWeek_FontColor);
		}
		if (bToday && !bFocused && !bSelected) {
			mPaint.setColor(Color.WHITE);
		}
		int iPosX = 0;
		int iPosY = 0;
		int left = (int) this.mRect.left + WeekCalendarView.Calendar_Week_Margin_Horizontally;
		int right = (int) this.mRect.right - WeekCalendarView.Calendar_Week_Margin_Horizontally;
		iPosX = left;
		// getTextHeight uses the size just set; for example, a text height of 30 and a vertical
		// margin of 4 put the baseline at 26.
		iPosY = getTextHeight() -  WeekCalendarView.Calendar_Week_Margin_Vertical - (int) mRect.top;
		canvas.drawText(sDate, iPosX, iPosY, mPaint);

		mPaint.setTextSize(WeekCalendarView.Calendar_Week_WeekFontSize);
		mPaint.setColor(WeekCalendarView.isPresentWeek_WeekFontColor);
		if (!bIsActiveWeek) {
			mPaint.setColor(WeekCalendarView.unPresentWeek_WeekFontColor);
		}
		if (bToday && !bFocused && !bSelected) {
			mPaint.setColor(Color.WHITE);
		}
		if(sWeekDate != null){
			
			// Right-aligns the text: x is the right margin minus the measured width.
			iPosX = right - (int)(mPaint.measureText(sWeekDate));
			iPosY = WeekCalendarView.Calendar_Week_Margin_Vertical + getTextHeight() - (int) mRect.top;
			canvas.drawText(sWeekDate,iPosX, iPosY, mPaint);
		}
		mPaint.setTextSize(WeekCalendarView.Calendar_ChineseDayFontSize);
		mPaint.setColor(WeekCalendarView.isPresentWeek_ChineseFontColor);
		if (!bIsActiveWeek)
			mPaint.setColor(WeekCalendarView.unPresentWeek_ChineseFontColor);
		if ((bFestivals) && ( bIsActiveWeek)) {
			mPaint.setColor(WeekCalendarView.ChineseHolidayFontColor);
		}
		if (bToday && !bFocused && !bSelected) {
			mPaint.setColor(Color.WHITE);
		}
		mPaint.setFakeBoldText(false);
		if(mChineseDate != null){
			iPosX = right - (int)(mPaint.measureText(mChineseDate));
			// This adds the height of the smaller font set above to the weekday baseline; if
			// sWeekDate is null, it adds to the day-number baseline instead.
			iPosY += getTextHeight();
			canvas.drawText(mChineseDate, iPosX, iPosY, mPaint);
		}
		int cellId = 0, cellTodayId = 0;
		Drawable bg = null;
		// Icons are drawn only when there are some and the day has a record.
		if(mCellIcons == null || mCellIcons.isEmpty() || !hasRecord){
			return;
		}
		iPosX =(int) this.mRect.left + WeekCalendarView.Calendar_Week_Margin_Horizontally / 2;
		for(CalendarFragment.CellIcon cell : mCellIcons){
			if(cell == null){
				continue;
			}
			cellId = cell.getCellId();
			cellTodayId = cell.getCellTodayId();
			// An icon needs both its normal and its today resource id; if either is 0, the icon is
			// skipped.
			if(cellId == 0 || cellTodayId == 0){
				continue;
			}
			bg = mRes.getDrawable(cellId);
			if(bToday && !bSelected && !bFocused){
				bg = mRes.getDrawable(cellTodayId);
			}
			// Bottom-aligns each icon with the vertical margin below it.
			iPosY = (int) this.mRect.bottom - bg.getIntrinsicHeight() - WeekCalendarView.Calendar_Week_Margin_Vertical;
			// Stops at the first icon that would pass the right margin, so later icons are dropped
			// even if they are smaller; with right 100, x 80 and width 24, the end at 104 ends the
			// loop.
			if(bg.getIntrinsicWidth() + iPosX <= right){
				bg.setBounds(iPosX, iPosY, bg.getIntrinsicWidth() + iPosX, bg.getIntrinsicHeight() + iPosY);
				bg.draw(canvas);
				iPosX += bg.getIntrinsicWidth() + WeekCalendarView.Calendar_Week_Margin_Horizontally / 2;
			}else{
				return;
			}
		}
	}

	public boolean isViewFocused() {
		return isFocused() || bTouchedDown;
	}

	/**
	 * The ascent is negative, so this gives the full line height for the paint's current text
	 * size; callers must set the size first.
	 */
	private int getTextHeight() {
		return (int) (-mPaint.ascent() + mPaint.descent());
	}

	/**
	 * Today takes priority, then the active or inactive week; in each week branch the Holiday flag
	 * gives the same color.
	 */
	public int getColorBkg(boolean Holiday, boolean bToday) {
		int back_Color;
		if (bToday) {
			back_Color = WeekCalendarView.isToday_BgColor;
		} else if (!bIsActiveWeek) {
			if (Holiday) {
				back_Color = WeekCalendarView.unPresentWeek_DayBgColor ;
			} else {
				back_Color = WeekCalendarView.unPresentWeek_DayBgColor;
			}
		} else {
			if (Holiday) {
				back_Color = WeekCalendarView.isPresentWeek_DayBgColor;
			} else {
				back_Color = WeekCalendarView.isPresentWeek_DayBgColor;
			}
		}
		return back_Color;
	}

	@Override
	public void setSelected(boolean enabled) {
		// Only redraws when the state actually changes.
		if (bSelected != enabled) {
			bSelected = enabled;
			invalidate();
		}
	}

	@Override
	public boolean isSelected() {
		return bSelected;
	}

	public boolean isActiveWeek() {
		return bIsActiveWeek;
	}

	/**
	 * Does not invalidate; the new colors appear only on the next draw.
	 */
	public void setIsActiveWeek(boolean activeWeek) {
		this.bIsActiveWeek = activeWeek;
	}

	public void setItemClick(OnItemClick itemClick) {
		this.mItemClick = itemClick;
	}
	
	public void doItemClick() {
		if (mItemClick != null)
			mItemClick.OnClick(this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean bProcessed = false;
		// Returning true on ACTION_DOWN makes Android send the rest of the gesture here; other
		// actions, such as moves, return false.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			bProcessed = true;
			bTouchedDown = true;
			invalidate();
			startAlphaAnimIn(this);
		}
		if (event.getAction() == MotionEvent.ACTION_CANCEL) {
			bProcessed = true;
			bTouchedDown = false;
			invalidate();
		}
		if (event.getAction() == MotionEvent.ACTION_UP) {
			bProcessed = true;
			bTouchedDown = false;
			invalidate();
			// The pressed state is cleared and the redraw queued before the listener runs, so the
			// listener sees the cell as no longer pressed.
			doItemClick();
		}

		return bProcessed;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The return value comes from View's own handling; the click callback does not change it.
		boolean bProcessed = super.onKeyDown(keyCode, event);
		if ((keyCode == KeyEvent.KEYCODE_ENTER)
				|| (keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
			doItemClick();
		}

		return bProcessed;
	}

	public static void startAlphaAnimIn(View v) {
		// Fades from half to full opacity over ANIM_ALPHA_DURATION milliseconds.
		AlphaAnimation anim = new AlphaAnimation(0.5f, 1f);
		anim.setDuration(ANIM_ALPHA_DURATION);
		anim.startNow();
		v.startAnimation(anim);
	}
	
	@Override
	protected WeekDayWidgetDayCell clone() {
		WeekDayWidgetDayCell dayCell = new WeekDayWidgetDayCell(getContext());
		dayCell.mItemClick = mItemClick;
		dayCell.sDate = sDate;
		dayCell.mChineseDate = mChineseDate;
		dayCell.sWeekDate = sWeekDate;
		dayCell.iDateYear = iDateYear;
		dayCell.iDateMonth = iDateMonth;
		dayCell.iDateWeek = iDateWeek;
		dayCell.iDateDay = iDateDay;
		dayCell.bSelected = bSelected;
		dayCell.bIsActiveWeek = bIsActiveWeek;
		dayCell.bToday = bToday;
		dayCell.bTouchedDown = bTouchedDown;
		dayCell.bFestivals = bFestivals;
		dayCell.hasRecord = hasRecord;
		dayCell.mCellIcons = mCellIcons;
		dayCell.mDayCellOfIndex = mDayCellOfIndex;
		dayCell.mRes = mRes;
		return dayCell;
	}

	public int getDayCellOfIndex() {
		return mDayCellOfIndex;
	}

	/**
	 * Changes which borders drawLines paints, but only after the cell is redrawn.
	 */
	public void setDayCellOfIndex(int dayCellOfIndex) {
		this.mDayCellOfIndex = dayCellOfIndex;
	}
	
	
}
