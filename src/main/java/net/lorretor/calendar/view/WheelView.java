/*
 * Draws a vertical picker whose rows come from a WheelAdapter, with mCurrentItem in the middle and
 * mScrollingOffset shifting every row while a gesture or animation runs. Touches go through a
 * GestureDetector. A drag calls doScroll directly. A fling starts the Scroller and posts
 * MESSAGE_SCROLL, and each handler step turns the Scroller's change into a doScroll call. When a
 * fling ends, or the finger lifts without one, justify runs a short MESSAGE_JUSTIFY animation to
 * the nearest item, and finishScrolling then zeroes the offset and tells the scroll listeners.
 * doScroll moves mCurrentItem whenever the offset passes a whole row, so the change listeners hear
 * of every item the wheel passes.
 */
package net.lorretor.calendar.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.util.LinkedList;
import java.util.List;

import net.lorretor.calendar.R;

/**
 * 滚轮组件: shows the adapter's items in a column with the current one in the middle band.
 * Dragging scrolls the items, a fling keeps them moving, and when the scroll ends the wheel
 * settles on the item nearest the middle.
 */
public class WheelView extends View {

	/** Items shown at once; the current item is the middle one. */
	private static final int VISIBLE_ITEMS = 5;

	/**
	 * Length in milliseconds of the settling animation that justify starts.
	 */
	private static final int SCROLLING_DURATION = 400;

	/** Scrolls shorter than this, in pixels, count as done. */
	private static final int MIN_DELTA_FOR_SCROLLING = 1;

	/** Pause between two steps of a fling or settle, about one frame. */
	private static final int FRAME_DELAY = 10;

	/**
	 * Message codes for mAnimationHandler; the code decides what runs once the animation ends:
	 * justify after a fling, finishScrolling after a settle.
	 */
	private static final int MESSAGE_SCROLL = 0;
	private static final int MESSAGE_JUSTIFY = 1;

	/**
	 * Colours of the current value and label, of the other items, and of the optional edge lines.
	 */
	private static final int VALUE_TEXT_COLOR = 0xFF222222;
	private static final int ITEMS_TEXT_COLOR = 0xFF999999;
	private static final int LINE_COLOR = 0xFFCCCCCC;

	/** Space between the value and its label, and on each side of the text. */
	private static final int TEXT_PADDING = 6;

	/**
	 * setCurrentItem keeps mCurrentItem within the adapter's items; mCyclic lets drawing, dragging
	 * and flinging wrap from the last item to the first.
	 */
	private WheelAdapter mAdapter;
	private int mCurrentItem = 0;
	private boolean mCyclic = false;
	private String mLabel;

	/**
	 * mValuePaint draws the middle item and also sets the row pitch and the column width;
	 * mItemsPaint draws the rows around it; mLabelPaint draws the label left-aligned after the
	 * widest item.
	 */
	private TextPaint mValuePaint;
	private TextPaint mItemsPaint;
	private TextPaint mLabelPaint;
	private Paint mLinePaint;
	private Drawable mCenterDrawable;
	/**
	 * Distance in pixels between two rows, and the unit that doScroll and justify count offsets
	 * in.
	 */
	private int mItemHeight;

	/**
	 * Set from the leftLine and rightLine XML attributes; each one draws a one-pixel line down
	 * that edge.
	 */
	private boolean mLeftLine;
	private boolean mRightLine;

	private GestureDetector mGestureDetector;
	private Scroller mScroller;
	/**
	 * Scroller position read at the previous animation step, so each step scrolls by the
	 * difference; onFling sets it to the wheel's present position and justify sets it to 0.
	 */
	private int mLastScrollY;
	/** Pixels the items are moved from their rest place; positive means moved down. */
	private int mScrollingOffset;
	/**
	 * True from the first drag step until finishScrolling, so scroll listeners hear one start and
	 * one finish per gesture, even when a new touch breaks into a fling.
	 */
	private boolean mIsScrollingPerformed;

	/**
	 * Listeners run in the order they were added; adding one twice makes it run twice.
	 */
	private List<OnWheelChangedListener> mChangingListeners = new LinkedList<OnWheelChangedListener>();
	private List<OnWheelScrollListener> mScrollingListeners = new LinkedList<OnWheelScrollListener>();

	public WheelView(Context context) {
		super(context);
		initData(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initData(context, attrs);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initData(context, attrs);
	}

	/**
	 * Reads the XML flags, then builds the paints, the row height (which depends on the value text
	 * size), and the gesture and scroll helpers that the touch path uses.
	 */
	private void initData(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WheelView);
		// The getBoolean default of false applies when the attribute is not given, so both lines
		// stay off.
		mLeftLine = a.getBoolean(R.styleable.WheelView_leftLine, false);
		mRightLine = a.getBoolean(R.styleable.WheelView_rightLine, false);
		a.recycle();

		Resources res = context.getResources();
		mValuePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		mValuePaint.setTextSize(res.getDimension(R.dimen.wheel_values_font_size));
		mValuePaint.setColor(VALUE_TEXT_COLOR);
		mValuePaint.setTextAlign(Paint.Align.CENTER);

		mItemsPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		mItemsPaint.setTextSize(res.getDimension(R.dimen.wheel_items_font_size));
		mItemsPaint.setColor(ITEMS_TEXT_COLOR);
		mItemsPaint.setTextAlign(Paint.Align.CENTER);

		mLabelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		mLabelPaint.setTextSize(res.getDimension(R.dimen.wheel_label_font_size));
		mLabelPaint.setColor(VALUE_TEXT_COLOR);
		mLabelPaint.setTextAlign(Paint.Align.LEFT);

		mLinePaint = new Paint();
		mLinePaint.setColor(LINE_COLOR);

		mCenterDrawable = res.getDrawable(R.drawable.time_picker_line);

		// Items sit one and a half lines of the value text apart.
		mItemHeight = (int) (mValuePaint.getFontSpacing() * 1.5f);

		mGestureDetector = new GestureDetector(context, mGestureListener);
		// With long press off, a finger held still before dragging still produces onScroll calls.
		mGestureDetector.setIsLongpressEnabled(false);
		mScroller = new Scroller(context, new Interpolator() {
			@Override
			public float getInterpolation(float t) {
				// Decelerates toward the end of the scroll.
				t -= 1.0f;
				// This gives 0 at t = 0 and 1 at t = 1; halfway, (0.5 − 1)³ + 1 = 0.875, so most
				// of the distance is covered early.
				return t * t * t + 1.0f;
			}
		});
	}

	public void setAdapter(WheelAdapter adapter) {
		// Clears the offset so no leftover drag moves the new items, and asks for a new layout
		// because the width depends on the widest item.
		mAdapter = adapter;
		mScrollingOffset = 0;
		requestLayout();
		invalidate();
	}

	public void setCyclic(boolean cyclic) {
		// Only redraws, since the size does not depend on wrapping.
		mCyclic = cyclic;
		invalidate();
	}

	/**
	 * The label is drawn right of the current value; null draws none.
	 */
	public void setLabel(String label) {
		mLabel = label;
		// The measured width includes the label, so a new measure is needed.
		requestLayout();
		invalidate();
	}

	public int getCurrentItem() {
		return mCurrentItem;
	}

	/**
	 * A cyclic wheel wraps an index out of range round; any other wheel keeps it within the
	 * items. The changing listeners hear of every change.
	 */
	public void setCurrentItem(int index) {
		// With no items there is nothing to select, and mCurrentItem stays as it was.
		if (mAdapter == null || mAdapter.getItemsCount() == 0) {
			return;
		}
		int count = mAdapter.getItemsCount();
		if (mCyclic) {
			// The loop lifts a negative index into range before the modulo, because Java's % keeps
			// the sign: with 5 items, −7 becomes −2, then 3, and 3 % 5 is 3.
			while (index < 0) {
				index += count;
			}
			index %= count;
		} else {
			// A non-cyclic wheel clamps instead: with 5 items, 9 gives 4 and −2 gives 0.
			index = Math.max(0, Math.min(index, count - 1));
		}
		// Listeners hear only a real change, with the old and new index; the redraw below happens
		// either way.
		if (index != mCurrentItem) {
			int oldValue = mCurrentItem;
			mCurrentItem = index;
			for (OnWheelChangedListener listener : mChangingListeners) {
				listener.onChanged(this, oldValue, mCurrentItem);
			}
		}
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		mChangingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		mScrollingListeners.add(listener);
	}

	/**
	 * Measures every item with the value paint on each call, so onMeasure and onDraw both make a
	 * pass over the adapter; null items are skipped, and with no adapter the result is 0.
	 */
	private float getMaxItemWidth() {
		float width = 0;
		if (mAdapter != null) {
			for (int i = 0; i < mAdapter.getItemsCount(); i++) {
				String item = mAdapter.getItem(i);
				if (item != null) {
					width = Math.max(width, mValuePaint.measureText(item));
				}
			}
		}
		return width;
	}

	private float getLabelWidth() {
		// Includes the gap between value and label, so the result is 0 only when there is no
		// label.
		return mLabel == null ? 0 : mLabelPaint.measureText(mLabel) + TEXT_PADDING;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Example: widest item 80.4 px and label 30 px plus the 6 px gap gives ceil(116.4) = 117,
		// then 12 more for the text padding on both sides, then the view's own padding.
		int width = (int) Math.ceil(getMaxItemWidth() + getLabelWidth()) + TEXT_PADDING * 2
				+ getPaddingLeft() + getPaddingRight();
		// Five rows tall; resolveSize then lets an exact or smaller size from the parent win.
		int height = mItemHeight * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		int centerY = getHeight() / 2;

		// The band behind the current item.
		int top = centerY - mItemHeight / 2;
		mCenterDrawable.setBounds(0, top, width, top + mItemHeight);
		mCenterDrawable.draw(canvas);

		if (mAdapter != null && mAdapter.getItemsCount() > 0) {
			float maxItemWidth = getMaxItemWidth();
			// The value column and the label are centred together, so the value's centre lies half
			// the widest item in from their shared left edge.
			float left = (width - maxItemWidth - getLabelWidth()) / 2;
			float textX = left + maxItemWidth / 2;
			int count = mAdapter.getItemsCount();
			// One more item on each side fills the gap while the items move.
			int half = VISIBLE_ITEMS / 2 + 1;
			for (int i = -half; i <= half; i++) {
				int index = mCurrentItem + i;
				if (mCyclic) {
					// The double modulo wraps negatives: with 12 items, index −1 becomes ((−1 %
					// 12) + 12) % 12 = 11.
					index = ((index % count) + count) % count;
				} else if (index < 0 || index >= count) {
					// A non-cyclic wheel leaves the rows past either end empty.
					continue;
				}
				String item = mAdapter.getItem(index);
				if (item == null) {
					continue;
				}
				TextPaint paint = i == 0 ? mValuePaint : mItemsPaint;
				// Row i sits i rows from the centre, and every row is shifted by the current drag
				// or animation offset; the label below does not move.
				float y = centerY + i * mItemHeight + mScrollingOffset;
				// ascent is negative, so subtracting the mean of descent and ascent puts the
				// text's vertical middle on y.
				float baseline = y - (paint.descent() + paint.ascent()) / 2;
				canvas.drawText(item, textX, baseline, paint);
			}
			if (mLabel != null) {
				float baseline = centerY - (mLabelPaint.descent() + mLabelPaint.ascent()) / 2;
				canvas.drawText(mLabel, left + maxItemWidth + TEXT_PADDING, baseline, mLabelPaint);
			}
		}

		// The edge lines are drawn last, so they lie over the band and the text.
		if (mLeftLine) {
			canvas.drawLine(0, 0, 0, getHeight(), mLinePaint);
		}
		if (mRightLine) {
			canvas.drawLine(width - 1, 0, width - 1, getHeight(), mLinePaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Without an adapter every touch is consumed and nothing scrolls.
		if (mAdapter == null) {
			return true;
		}
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// A wheel inside a ScrollView keeps the vertical drag for itself.
			ViewParent parent = getParent();
			if (parent != null) {
				parent.requestDisallowInterceptTouchEvent(true);
			}
		}
		// On a lift that ends a fling, onFling has already started the animation and the detector
		// reports the event handled; after a plain drag or a tap, the wheel settles here instead.
		if (!mGestureDetector.onTouchEvent(event) && event.getAction() == MotionEvent.ACTION_UP) {
			justify();
		}
		return true;
	}

	private GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			// A touch during a fling or settle stops the Scroller and drops queued steps, so the
			// finger takes over at the current offset; mIsScrollingPerformed stays true, so no
			// second start is announced.
			if (mIsScrollingPerformed) {
				mScroller.forceFinished(true);
				clearMessages();
			}
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// startScrolling announces only the first drag step of a gesture.
			startScrolling();
			// distanceY is the old position minus the new one, so a finger moving down gives a
			// negative distance and a positive delta, which moves the items down.
			doScroll((int) -distanceY);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// The scroll position grows with the item index, while the offset grows downward.
			mLastScrollY = mCurrentItem * mItemHeight - mScrollingOffset;
			// Example: with mItemHeight 60, item 3 and an offset of +20, the fling starts at 160.
			// A non-cyclic fling is kept between 0 and the item count times the row height; a
			// cyclic one is nearly unbounded.
			int maxY = mCyclic ? Integer.MAX_VALUE : mAdapter.getItemsCount() * mItemHeight;
			int minY = mCyclic ? -maxY : 0;
			// The velocity is halved and negated, so a downward flick lowers the scroll position,
			// and each step's fall in position becomes a positive doScroll delta.
			mScroller.fling(0, mLastScrollY, 0, (int) -velocityY / 2, 0, 0, minY, maxY);
			setNextMessage(MESSAGE_SCROLL);
			return true;
		}
	};

	/**
	 * Moves the items by delta pixels, and makes the item that passes the middle the current one.
	 */
	private void doScroll(int delta) {
		// Example with mItemHeight 60: at item 3 with offset 0, a delta of +130 gives count 2, so
		// item 1 becomes current and 130 − 120 = 10 is left over. Division truncates toward zero,
		// so −90 gives count −1, item 4 and offset −30.
		mScrollingOffset += delta;
		int count = mScrollingOffset / mItemHeight;
		int pos = mCurrentItem - count;
		int itemsCount = mAdapter.getItemsCount();
		if (mCyclic && itemsCount > 0) {
			pos = ((pos % itemsCount) + itemsCount) % itemsCount;
		} else if (pos < 0) {
			count = mCurrentItem;
			pos = 0;
		} else if (pos >= itemsCount) {
			// Likewise at the other end, count is set so that pos lands on itemsCount − 1 and the
			// rest stays in the offset.
			count = mCurrentItem - itemsCount + 1;
			pos = itemsCount - 1;
		}
		int offset = mScrollingOffset;
		// setCurrentItem redraws on its own, so only an unchanged item needs an explicit
		// invalidate.
		if (pos != mCurrentItem) {
			setCurrentItem(pos);
		} else {
			invalidate();
		}
		mScrollingOffset = offset - count * mItemHeight;
		// Past the first or last item the items may move at most one screen.
		if (mScrollingOffset > getHeight()) {
			mScrollingOffset = getHeight();
		} else if (mScrollingOffset < -getHeight()) {
			mScrollingOffset = -getHeight();
		}
	}

	private Handler mAnimationHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Each step advances the Scroller to the present time and scrolls the wheel by how far
			// its position fell since the last step.
			mScroller.computeScrollOffset();
			int currY = mScroller.getCurrY();
			int delta = mLastScrollY - currY;
			mLastScrollY = currY;
			if (delta != 0) {
				doScroll(delta);
			}
			// Within a pixel of the target the animation is cut short, so a rounding remainder
			// cannot keep the steps going.
			if (Math.abs(currY - mScroller.getFinalY()) < MIN_DELTA_FOR_SCROLLING) {
				mScroller.forceFinished(true);
			}
			// Steps repost themselves with the same code until the Scroller finishes; a finished
			// fling goes on to justify, and a finished settle goes to finishScrolling.
			if (!mScroller.isFinished()) {
				mAnimationHandler.sendEmptyMessageDelayed(msg.what, FRAME_DELAY);
			} else if (msg.what == MESSAGE_SCROLL) {
				justify();
			} else {
				finishScrolling();
			}
		}
	};

	private void setNextMessage(int message) {
		// Clearing first keeps a single chain of steps running when a new fling or settle replaces
		// one in progress.
		clearMessages();
		mAnimationHandler.sendEmptyMessage(message);
	}

	private void clearMessages() {
		mAnimationHandler.removeMessages(MESSAGE_SCROLL);
		mAnimationHandler.removeMessages(MESSAGE_JUSTIFY);
	}

	/**
	 * Settles the wheel on the item nearest the middle.
	 */
	private void justify() {
		if (mAdapter == null) {
			return;
		}
		// The settle animation runs from scroll position 0, so its steps measure from there.
		mLastScrollY = 0;
		int offset = mScrollingOffset;
		// Items moved down by more than half an item make the previous item current, and up by
		// more than half the next one, where there is one.
		boolean hasNext = offset > 0 ? mCurrentItem > 0 : mCurrentItem < mAdapter.getItemsCount() - 1;
		// Example with mItemHeight 60 at item 3: an offset of +40 is more than half a row, so it
		// becomes 40 − 61 = −21. Scrolling by that moves the items down 21 more, to 61; doScroll
		// makes item 2 current with offset 1, and finishScrolling zeroes it. The extra pixel makes
		// sure the offset passes a whole row. An offset of +20 stays 20 and scrolls back to 0 on
		// the same item.
		if ((mCyclic || hasNext) && Math.abs(offset) > mItemHeight / 2) {
			if (offset < 0) {
				offset += mItemHeight + MIN_DELTA_FOR_SCROLLING;
			} else {
				offset -= mItemHeight + MIN_DELTA_FOR_SCROLLING;
			}
		}
		// An offset of one pixel or less needs no animation, so the wheel finishes at once.
		if (Math.abs(offset) > MIN_DELTA_FOR_SCROLLING) {
			mScroller.startScroll(0, 0, 0, offset, SCROLLING_DURATION);
			setNextMessage(MESSAGE_JUSTIFY);
		} else {
			finishScrolling();
		}
	}

	private void startScrolling() {
		if (!mIsScrollingPerformed) {
			mIsScrollingPerformed = true;
			for (OnWheelScrollListener listener : mScrollingListeners) {
				listener.onScrollingStarted(this);
			}
		}
	}

	private void finishScrolling() {
		// Zeroing the offset here drops the last pixel a settle may leave, and the redraw shows
		// the rows at rest.
		mScrollingOffset = 0;
		if (mIsScrollingPerformed) {
			mIsScrollingPerformed = false;
			for (OnWheelScrollListener listener : mScrollingListeners) {
				listener.onScrollingFinished(this);
			}
		}
		invalidate();
	}
}
