/*
 * Detects vertical swipes over this layout and switches the attached calendar view between showing
 * one week and the whole month. dispatchTouchEvent stores the pointer position at down and move as
 * MovePointer snapshots, and at up compares the vertical offset between them. A large enough
 * upward swipe calls showThisWeek and a downward one calls showAllWeek, and in both cases the
 * gesture is consumed. Every other event, and a short swipe, goes to LinearLayout's normal
 * dispatch. setCalendarView must be called for a swipe to change anything.
 */
package net.lorretor.calendar.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * 月日历布局
 */
public class MonthCalendarLayout extends LinearLayout {

    /**
     * Null until setCalendarView is called; swipes are still consumed while it is null, but
     * nothing is toggled.
     */
    private CalendarView mCalendarView;
    /**
     * Kept from the last ACTION_DOWN until the next one, and not cleared at ACTION_UP; null only
     * before the first touch, in which case the first move fills it.
     */
    public MovePointer mStartMovePointer = null;
    public MovePointer mEndMovePointer = null;
    
    
    public MonthCalendarLayout(Context context) {
        super(context);
    }
    
    public MonthCalendarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MonthCalendarLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setCalendarView(CalendarView calendarView){
        this.mCalendarView=calendarView;
    }
    
    @Override  
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returned as true when a swipe is handled; children then get ACTION_CANCEL instead of
        // that ACTION_UP.
        boolean handled=true;
        // getAction is compared whole, not masked, so multi-pointer actions such as a second
        // finger down carry index bits, match no branch and go straight to normal dispatch.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mStartMovePointer = MonthCalendarLayout.MovePointer.getInstance(ev);
            mEndMovePointer = MonthCalendarLayout.MovePointer.getInstance(ev);
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            if(mStartMovePointer==null){
                mStartMovePointer = MonthCalendarLayout.MovePointer.getInstance(ev);
            }
            mEndMovePointer = MonthCalendarLayout.MovePointer.getInstance(ev);
        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            mEndMovePointer = MonthCalendarLayout.MovePointer.getInstance(ev);
            if(mStartMovePointer!=null && mEndMovePointer!=null ){
                float startY = mStartMovePointer.getY();
                float endY = mEndMovePointer.getY();
                // Screen y grows downward, so a negative value means an upward swipe: start 400
                // and end 250 give -150, which collapses; start 200 and end 280 give 80, which
                // expands; -60 matches neither and the up is dispatched normally, so taps still
                // reach children.
                float moveY=endY-startY;
                System.out.println("moveY:" +moveY);
                if(moveY < -100){
                    // 上滑
                    if(mCalendarView!=null && !mCalendarView.mOnlyThisWeek){
                        mCalendarView.showThisWeek();
                    }
                    // The caller owns this event, so its action is put back to ACTION_UP after the
                    // children have been sent the cancel.
                    ev.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(ev);
                    ev.setAction(MotionEvent.ACTION_UP);
                    return handled;
                }
                else if(moveY> 50){
                    // 下滑
                    if(mCalendarView!=null && mCalendarView.mOnlyThisWeek){
                        mCalendarView.showAllWeek();
                    }
                    ev.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(ev);
                    ev.setAction(MotionEvent.ACTION_UP);
                    return handled;
                }
            }
        }
        handled = super.dispatchTouchEvent(ev);
        
        return handled;  
    }  
    
    @Override 
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }
    
    /**
     * Copies x and y out of the event, because the framework can reuse a MotionEvent object after
     * dispatch.
     */
    public static final class MovePointer {
        private float mX;
        private float mY;

        public static MovePointer getInstance(MotionEvent event) {
            return new MovePointer(event);
        }
 
        private MovePointer(MotionEvent event) {
            mX = event.getX();
            mY = event.getY();
        }

        public float getX() {
            return mX;
        }
        public void setX(float x) {
            mX = x;
        }
        public float getY() {
            return mY;
        }
        public void setY(float y) {
            mY = y;
        }
    }
}
