/*
 * Draws one day of a month grid and turns touch or key presses into a click callback. setData
 * stores the date and flags; it does not invalidate, so the values show on the next draw. onDraw
 * paints layers in a fixed order: background, grid lines, selection or today marker with corner
 * icons, day number and secondary text with a halo, and a travel underline. Colours, sizes and
 * shared drawables come from static members of CalendarView. The cell index sets the column (index
 * % 7) and row (index / 7), and the row is compared with the calendar view's last-line fields to
 * place borders.
 */
package net.lorretor.calendar.view;

import android.content.Context;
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

import net.lorretor.calendar.util.FestivalUtils;

public class DateWidgetDayCell extends View {
	// 单元格被点击的事件
	public interface OnItemClick {
		/**
		 * Receives the cell itself, so the listener can read its date or index without other
		 * lookups.
		 */
		public void OnClick(DateWidgetDayCell item);
	}

	/**
	 * While null, doItemClick does nothing, so clicks are ignored.
	 */
	private OnItemClick mItemClick = null;
	
	/**
	 * One Paint is reused by every draw step. Each step sets the colour, stroke or text size it
	 * needs, but settings such as typeface and anti-alias carry over into later draws.
	 */
	private Paint mPaint = new Paint();
	/**
	 * Reset to the full cell bounds at the start of every onDraw, so size changes are picked up.
	 */
	private RectF mRect = new RectF();
	// 日
	private String sDate = "";		// 天
	/**
	 * Starts empty and is only replaced when setData receives day data.
	 */
	private String mChineseDate = "";	// 农历日期
	// Time.year
	// Time.month  0-11
	// Time.monthDay 1-31
	private int iDateYear = 0;	  	// 当前单元格日期年 
	/**
	 * Compared with the active month in setData and passed to Calendar.MONTH in getDate, so it
	 * must use the same zero-based numbering.
	 */
	private int iDateMonth = 0;  
	private int iDateDay = 0;
	private boolean bSelected = false;	// 被选中
	private boolean bIsActiveMonth = false; // 是否是当月日期
	private boolean bToday = false;	// 是否是今天
	private boolean bTouchedDown = false;  // 触摸按下
	private boolean bFestivals = false;	// 是否是节假日
	/**
	 * Holiday and work flags draw icons at the same top-left spot; when both are set, the work
	 * icon is drawn last and covers the holiday icon.
	 */
	private boolean bHoliday = false;
	private boolean bWork = false;
	private boolean bTravel = false;
	/**
	 * An icon passed to setData takes precedence; otherwise the first day-data entry's icon is
	 * used.
	 */
	private Drawable mAnimationIcon = null;
	
	private boolean bHasRecord = false;
	
	/**
	 * Row-major position in a seven-column grid; for example, index 9 is row 1, column 2.
	 */
	private int mDayCellOfIndex = 0;
	/**
	 * Read by drawLines for the last-row fields, so it must be set before the cell is drawn.
	 */
	private CalendarView mCalendarView;
	
    public static int ANIM_ALPHA_DURATION = 100;  //毫秒
    
	/**
	 * Leaves the index at 0 and the calendar view unset; clone uses this constructor and then
	 * copies the fields.
	 */
	public DateWidgetDayCell(Context context) {
		super(context);
	}
	
	/**
	 * Fixes the cell size through LinearLayout parameters and makes it focusable, so D-pad focus
	 * reaches onKeyDown and the focused look.
	 */
	public DateWidgetDayCell(Context context, 
			CalendarView calendarView, 
			int iWidth, int iHeight, int dayCellOfIndex) {
		super(context);
		setFocusable(true);

		LinearLayout.LayoutParams layoutParams 
		= new LinearLayout.LayoutParams(iWidth, iHeight);
		this.setLayoutParams(layoutParams);
		
		mDayCellOfIndex = dayCellOfIndex;
		mCalendarView = calendarView;
	}
	
	public DateWidgetDayCell(Context context, CalendarView calendarView,
			AttributeSet attrs) {
		super(context, attrs);
		mCalendarView = calendarView;
	}
    
	public int getCellOfIndex() {
		return mDayCellOfIndex;
	}
	
	/**
	 * clear() drops every field, including time of day, so the result is midnight of the stored
	 * date in the default time zone; month 0, day 15 gives the 15th of the first month.
	 */
	public Calendar getDate() {
		Calendar calDate = Calendar.getInstance();
		calDate.clear();
		calDate.set(Calendar.YEAR, iDateYear);
		calDate.set(Calendar.MONTH, iDateMonth);
		calDate.set(Calendar.DAY_OF_MONTH, iDateDay);
		return calDate;
	}

	/***
	 * 设置单元格数据
	 * @param iYear
	 * @param iMonth
	 * @param iDay
	 * @param isToday
	 * @param isWeekend
	 * @param isHoliday
	 * @param isWork
	 * @param isTravel
	 * @param animationIcon
	 * @param iActiveMonth
	 * @param hasRecord
	 * @param allDayData
	 */
	public void setData(int iYear, int iMonth, int iDay, 
			boolean isToday, boolean isWeekend,
			boolean isHoliday, boolean isWork, boolean isTravel,
			Drawable animationIcon, int iActiveMonth, 
			boolean hasRecord, ArrayList<FestivalUtils.DayData> allDayData) {
		iDateYear = iYear;
		iDateMonth = iMonth;
		iDateDay = iDay;
		
		mAnimationIcon = animationIcon;
		sDate = Integer.toString(iDateDay);
		// Only the month is compared, not the year.
		bIsActiveMonth = (iDateMonth == iActiveMonth);
		bToday = isToday;
		bHoliday = isHoliday;
		bWork = isWork;
		bTravel = isTravel;
		
		bHasRecord = hasRecord;
		mAllDayData = allDayData;
		
		// Only the first entry is used; with a null or empty list, the secondary text and festival
		// flag keep the values from the previous call.
		FestivalUtils.DayData dayData = null;
		if (mAllDayData != null && mAllDayData.size() > 0) {
			dayData = mAllDayData.get(0);
		}
		if (dayData != null) {
			mChineseDate = dayData.mName;
			bFestivals = dayData.isFestivals();
			if(mAnimationIcon == null){
			    	mAnimationIcon = dayData.getIcon();	
			}
		}
	}
	
	/**
	 * Keeps the caller's list reference; the list is not copied.
	 */
	private ArrayList<FestivalUtils.DayData> mAllDayData;

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		boolean bFocused = isViewFocused();
		
		mRect.set(0, 0, getWidth(), getHeight());
		
		// Order matters because later layers paint over earlier ones; for a selected or focused
		// cell, drawSelected's white fill covers the grid lines.
		drawBackground(canvas, bFocused);
		
		drawLines(canvas, bFocused);
               
		drawSelected(canvas, bFocused);
		drawData(canvas, bFocused);
		drawTravel(canvas, bFocused);

	}
	
	/***
	 * 绘制背景色
	 * @param canvas
	 */
	private void drawBackground(Canvas canvas, boolean bFocused) {
            // Plain cells only: selected and focused cells get a white fill from drawSelected, and
            // today's cell shows the today drawable instead, so bToday is always false when
            // getColorBkg is called here.
            if (!bSelected && !bFocused && !bToday) {
                       mPaint.setColor(this.getColorBkg(bFestivals, bToday));
                       canvas.drawRect(mRect, mPaint);
               }
	}
	/** 
	 * 绘制分割线
	 * @param canvas
	 */
	private void drawLines(Canvas canvas, boolean bFocused) {
		// In this-week-only mode, the bottom border goes on the week's row instead of the month's
		// last row.
		int lastLine = mCalendarView.mLastLine;
		if(mCalendarView.mOnlyThisWeek) {
			lastLine = mCalendarView.mThisWeekLine;
		}
		if(bIsActiveMonth){
			mPaint.setColor(CalendarView.isPresentMonth_DayLineColor);
		} else {
			mPaint.setColor(CalendarView.unPresentMonth_DayLineColor);
		}
		
		int cellLineSize = CalendarView.Month_Cell_Line_Size;
		int cellRightLineSize = CalendarView.Month_Cell_Right_Line_Size;
		int cellBottomLineSize = CalendarView.Month_Cell_Bottom_Line_Size;	
		
		mPaint.setStrokeWidth(cellLineSize);
		
		// Every cell draws its top and left edges; the right edge is drawn only in the last column
		// and the bottom edge only on the last row, so neighbouring cells do not double a line.
		// Index 13 gets a right edge because (13+1) % 7 == 0, and its row is 13/7 = 1.
		canvas.drawLine(mRect.left, mRect.top, mRect.right, mRect.top, mPaint);
		canvas.drawLine(mRect.left, mRect.top, mRect.left, mRect.bottom, mPaint);
		
		//绘制右侧的那条画向
		if(((mDayCellOfIndex + 1) % 7) == 0){
			// Inset by the right-line size so the last column's border is drawn inside the cell.
			canvas.drawLine(mRect.right - cellRightLineSize, 
					mRect.top, 
					mRect.right - cellRightLineSize, 
					mRect.bottom, mPaint);
		}
		//绘制底部线条
		if((mDayCellOfIndex/7) == lastLine) {// 最后一行
			canvas.drawLine(mRect.left, 
					mRect.bottom - cellBottomLineSize, 
					mRect.right, 
					mRect.bottom - cellBottomLineSize, mPaint);
		}
		
	}
	/***
	 * 绘制被选中事件
	 * @param canvas
	 */
	private void drawSelected(Canvas canvas, boolean bFocused) {
		// Selected or focused: white fill, icons, then the selected drawable on top. Otherwise,
		// the today drawable goes under the icons.
		if (bSelected || bFocused) {
			mPaint.setColor(Color.WHITE);
			canvas.drawRect(mRect, mPaint);
			
			drawIcons(canvas, bFocused);

			// The selection and today drawables are static and shared by every cell, so their
			// bounds must be set again before each draw.
			CalendarView.Calendar_SelectedDrawable.setBounds(0,0,getWidth(),getHeight());
			CalendarView.Calendar_SelectedDrawable.draw(canvas);
		} else {
			if (bToday) { //绘制今天剪头
				CalendarView.Calendar_TodayDrawable.setBounds(0,0,getWidth(),getHeight());
				CalendarView.Calendar_TodayDrawable.draw(canvas);
			}
			drawIcons(canvas, bFocused);
		}
	}
	
	public void drawIcons(Canvas canvas, boolean bFocused) {
		int cellLineSize = CalendarView.Month_Cell_Line_Size;
		if (mAnimationIcon != null) {
			// Anchored at the bottom-right corner at intrinsic size; a 100x80 cell with a 24x24
			// icon gives bounds (76, 56, 100, 80).
			int iPosX = (int)mRect.right - mAnimationIcon.getIntrinsicWidth();
			int right = iPosX + mAnimationIcon.getIntrinsicWidth();
			int iPosY = (int)mRect.bottom - mAnimationIcon.getIntrinsicHeight();
			int bottom = iPosY + mAnimationIcon.getIntrinsicHeight();
			
			if (!bIsActiveMonth) {
				// An alpha of 125 out of 255 dims icons on days outside the active month.
				mAnimationIcon.setAlpha(125);
			} else {
				mAnimationIcon.setAlpha(255);
			}
			
			mAnimationIcon.setBounds(iPosX, iPosY, right, bottom);
			mAnimationIcon.draw(canvas);
		}
		if (bHoliday) {
			Drawable holidayDrawable = CalendarView.Icon_Holiday_Unpresent;
			if(bIsActiveMonth) {
				holidayDrawable = CalendarView.Icon_Holiday_Present;
			}
			
			// Offset by the line size so the icon sits inside the top and left grid lines.
			int iPosX = cellLineSize;
			int right = iPosX + holidayDrawable.getIntrinsicWidth();
			int iPosY = cellLineSize;
			int bottom = iPosY + holidayDrawable.getIntrinsicHeight();
			
			holidayDrawable.setBounds(iPosX, iPosY, right, bottom);
			holidayDrawable.draw(canvas);
		}
		if (bWork) {
			Drawable workDrawable = CalendarView.Icon_Work_Unpresent;
			if(bIsActiveMonth) {
				workDrawable = CalendarView.Icon_Work_Present;
			}
			
			int iPosX = cellLineSize;
			int right = iPosX + workDrawable.getIntrinsicWidth();
			int iPosY = cellLineSize;
			int bottom = iPosY + workDrawable.getIntrinsicHeight();
			
			workDrawable.setBounds(iPosX, iPosY, right, bottom);
			workDrawable.draw(canvas);
		}
	}
	
	public void drawData(Canvas canvas, boolean bFocused) {
		mPaint.setTypeface(CalendarView.Calendar_Day_Typeface);
		mPaint.setAntiAlias(true);
		mPaint.setShader(null);
		mPaint.setFakeBoldText(true);
		
		mPaint.setTextSize(CalendarView.Calendar_DayFontSize);
		// The colour is overridden in order, so the last matching rule wins: base colour, then
		// other-month colour, then white for today when neither focused nor selected.
		mPaint.setColor(CalendarView.isPresentMonth_FontColor);
		
		if (!bIsActiveMonth) {
			mPaint.setColor(CalendarView.unPresentMonth_FontColor);
		}
		if (bToday && !bFocused && !bSelected) {
			mPaint.setColor(Color.WHITE);
		}
		
		// Centred horizontally: left + width/2 − textWidth/2, so a 100-wide cell with a 20-wide
		// number starts at 40. The baseline is half the height minus the font's bottom, so the
		// number sits above the middle.
		int iPosX = (int) mRect.left + ((int) mRect.width() >> 1)
				- ((int) mPaint.measureText(sDate) >> 1);
		int iPosY = (int) (this.getHeight() / 2 - mPaint.getFontMetrics().bottom);
		
		// 将日期绘制上去
		canvas.drawText(sDate, iPosX, iPosY, mPaint);

		mPaint.setTextSize(CalendarView.Calendar_ChineseDayFontSize);
		mPaint.setFakeBoldText(false);

		{
			if (mChineseDate != null) {
				// 文字阴影，多空出一个文字的高度
				iPosY += getTextHeight();
				// Centred again, using the width measured at the smaller secondary text size set
				// above.
				iPosX = (int) mRect.left + ((int) mRect.width() >> 1)
						- ((int) mPaint.measureText(mChineseDate) >> 1);
				
				// 绘制底框阴影
				if (!bToday) {
					if (bSelected) {	// 如果选中为白色，优先为白色
						mPaint.setColor(Color.WHITE);
					} else { // 否则就是日期背景色
						mPaint.setColor(this.getColorBkg(bFestivals, bToday));
					}
				} else if(!bSelected){	//如果是今天，不选中，显示为今日阴影背景色
					mPaint.setColor(CalendarView.Today_Stroke_Color);
				} else {	// 今天 而且选中 文字阴影为白色
					mPaint.setColor(Color.WHITE);
				}
				
				// Draws the text eight times, shifted by the shade size in every direction, in a
				// background-like colour, which makes an outline behind the final text; the
				// outline is skipped while focused.
				if (!bFocused) {
					// 如果不是被选中的状态，画一下文字阴影
					int valueShade = CalendarView.Month_Cell_Shade_Size;
					canvas.drawText(mChineseDate, iPosX , iPosY - valueShade, mPaint);  
					canvas.drawText(mChineseDate, iPosX , iPosY + valueShade, mPaint);  
					
					canvas.drawText(mChineseDate, iPosX + valueShade, iPosY, mPaint);  
					canvas.drawText(mChineseDate, iPosX + valueShade, iPosY + valueShade, mPaint);  
					canvas.drawText(mChineseDate, iPosX + valueShade, iPosY - valueShade, mPaint);  
					
					canvas.drawText(mChineseDate, iPosX - valueShade, iPosY, mPaint);  
					canvas.drawText(mChineseDate, iPosX - valueShade, iPosY + valueShade, mPaint);  
					canvas.drawText(mChineseDate, iPosX - valueShade, iPosY - valueShade, mPaint); 
				}
				
				// 将文字绘制在正中间
				mPaint.setColor(CalendarView.isPresentMonth_ChineseFontColor);
				if (!bIsActiveMonth) {
					mPaint.setColor(CalendarView.unPresentMonth_ChineseFontColor);
				}
				// Festival colour applies only in the active month; the today-white rule is
				// checked after it and wins.
				if (bFestivals && bIsActiveMonth) { // 节日
					mPaint.setColor(CalendarView.ChineseHolidayFontColor);
				}
				if (bToday && !bFocused && !bSelected) {
					mPaint.setColor(Color.WHITE);
				}
				
                // 真正绘制农历
				canvas.drawText(mChineseDate, 
						iPosX, 
						iPosY, 
						mPaint);
			}
		}

		// ----------有记录标记点 ---------------
		if (bHasRecord) {
			// Placed one dot-height below the current baseline and centred horizontally. The
			// baseline was moved down past the secondary text only when that text is non-null.
			Drawable pointHasRecords = CalendarView.Point_Has_Records;	//默认点
			
			if(bToday && !bSelected){	//如果是今天，不选中，显示为今日点
				pointHasRecords = CalendarView.Point_Has_Records_Today;
			}
			
			iPosY += pointHasRecords.getIntrinsicHeight();
			iPosX = (int) mRect.left + ((int) mRect.width() >> 1) 
					- (pointHasRecords.getIntrinsicWidth() >> 1);
			pointHasRecords.setBounds(iPosX, 
					iPosY,
			iPosX + pointHasRecords.getIntrinsicWidth(), iPosY + pointHasRecords.getIntrinsicHeight());
			pointHasRecords.draw(canvas);
		}
		// end----------有记录标记点
	}
	
	public void drawTravel(Canvas canvas, boolean bFocused){
		if (bTravel) {
			int cellTravelSize = CalendarView.Month_Cell_Travel_Size;
			
			mPaint.setColor(CalendarView.Travel_Line_Color);
			mPaint.setStrokeWidth(cellTravelSize);
			
			//画底部线条
			canvas.drawLine(mRect.left ,
					mRect.bottom ,
					mRect.right ,
					mRect.bottom, mPaint);
		}
	}
	
	/**
	 * 是否是选中状态
	 * @return
	 */
	public boolean isViewFocused() { 
		// Counts a cell as focused while it has view focus or while it is touched down.
		return (isFocused() || bTouchedDown);
	}
	/**
	 * 获取文字绘制区域的高度【考虑到语言的多样性，本方法并非获取文字的高度，而是要自己空出来一部分区域】
	 * @return
	 */
	private int getTextHeight() { 
		// Ascent is negative, so −ascent + descent is the full line height at the current text
		// size; drawData calls it after switching to the secondary text size.
		return (int) (-mPaint.ascent() + mPaint.descent());
	}	
	/***
	 * 根据是否是今天、是否是当月，来获取对应的背景色（因为背景不是背景图，所以只能根据具体情况来动态绘制背景）
	 * @param bHoliday 是否是节日
	 * @param bToday 是否是今天
	 * @return
	 */
	public int getColorBkg(boolean bHoliday, boolean bToday) { 
		// Today's colour wins, then the active-month colour; the first argument does not affect
		// the result.
		if(bToday){
			return CalendarView.isToday_BgColor;
		}
		if (bIsActiveMonth) {
			return CalendarView.isPresentMonth_DayBgColor;
		}
		else {
			return CalendarView.unPresentMonth_DayBgColor;
		}
	}

	
	@Override
	public void setSelected(boolean bEnable) {
		// Invalidates only on an actual change, so repeated calls with the same value cause no
		// redraw.
		if(bSelected != bEnable){
			bSelected = bEnable;
			this.invalidate();
		}
	}
	@Override
	public boolean isSelected() {
		return bSelected;
	}
	
	public void setItemClick(OnItemClick itemClick) {
		mItemClick = itemClick;
	}
	
	public void doItemClick() {
		if (mItemClick != null) {
			mItemClick.OnClick(this);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Consumes down, cancel and up. Down plays the fade-in; up fires the click wherever the
		// finger is lifted.
		boolean bFlag = false;
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			bFlag = true;
			
			startAlphaAnimIn(this);
		}
		if (event.getAction() == MotionEvent.ACTION_CANCEL) {
			bFlag = true;
		}

		if (event.getAction() == MotionEvent.ACTION_UP) {
			bFlag = true;
			
            this.doItemClick();	//触发单击动作
		}
		
		return bFlag;
	}
	
    /** This method is called when a key is pressed. */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    
		// The parent's result is returned unchanged, so firing the click does not by itself mark
		// the key as handled.
		boolean bResult = super.onKeyDown(keyCode, event);
		if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode == KeyEvent.KEYCODE_ENTER)) {
			this.doItemClick();
		}
		return bResult;
	}
	
	public static void startAlphaAnimIn(View view) {
        // Fades from half to full opacity over ANIM_ALPHA_DURATION milliseconds.
        AlphaAnimation  anim = new AlphaAnimation (0.5f, 1.0f);
        anim.setDuration(ANIM_ALPHA_DURATION);
        anim.startNow();
        view.startAnimation(anim);
    }
	
	public boolean isActiveMonth(){
		return this.bIsActiveMonth;
	}
	
	public int getYear() {
		return iDateYear;
	}

	public int getMonth() {
		return iDateMonth;
	}

	public int getDay() {
		return iDateDay;
	}
	
	@Override
	protected DateWidgetDayCell clone() {
		// Builds a new view rather than calling Object.clone. The one-argument constructor sets no
		// layout parameters or focusability, and the day-data list is not copied.
		DateWidgetDayCell dayCell = new DateWidgetDayCell(this.getContext());
		dayCell.bIsActiveMonth = bIsActiveMonth;
		dayCell.bSelected = bSelected;
		dayCell.mDayCellOfIndex = mDayCellOfIndex;
		dayCell.mItemClick = mItemClick;
		dayCell.sDate = sDate;
		dayCell.mChineseDate = mChineseDate;
		dayCell.iDateYear = iDateYear;
		dayCell.iDateMonth = iDateMonth;
		dayCell.iDateDay = iDateDay;
		dayCell.bToday = bToday;
		dayCell.bTouchedDown = bTouchedDown;
		dayCell.bFestivals = bFestivals;
		dayCell.bHoliday = bHoliday;
		dayCell.bWork = bWork;
		dayCell.bTravel = bTravel;
		dayCell.mAnimationIcon = mAnimationIcon;
		dayCell.bHasRecord = bHasRecord;
		dayCell.mDayCellOfIndex = mDayCellOfIndex;
		dayCell.mCalendarView = mCalendarView;
		
		return dayCell;
	}
	
}
