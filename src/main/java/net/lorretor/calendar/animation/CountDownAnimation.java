/*
 * Draws a countdown as 11 frames over a fixed background. Frame 0 shows mNumber10 and each later
 * frame shows the next lower number, down to mNumber0 at frame 10. next draws the background, then
 * the number indexed by the frame counter, and advances the counter.
 */
package net.lorretor.calendar.animation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import net.lorretor.calendar.R;
import net.lorretor.calendar.data.EventData;

public class CountDownAnimation extends AbstractAnimation {

    private Drawable mBackground;
    private Drawable mNumber0;
    private Drawable mNumber1;
    private Drawable mNumber2;
    private Drawable mNumber3;
    private Drawable mNumber4;
    private Drawable mNumber5;
    private Drawable mNumber6;
    private Drawable mNumber7;
    private Drawable mNumber8;
    private Drawable mNumber9;
    private Drawable mNumber10;
    /**
     * Indexed directly by mCurrentFrame, so its 11 entries must cover every frame that hasNext
     * allows.
     */
    private Drawable[] mNumbers;
    private int mCurrentFrame;

    public CountDownAnimation(Context context, EventData data) {
        super(context, data);
    }

    @Override
    public void init(Context context) {
        mInterval = 300;
		// With <= in hasNext this gives frames 0 to 10. A larger value would make next index past
		// the end of mNumbers and throw ArrayIndexOutOfBoundsException.
		mFrameCount = 10;
        mBackground = context.getResources().getDrawable(R.drawable.daojishi_clock);
        mNumber0 = context.getResources().getDrawable(R.drawable.daojishi_number0);
        mNumber1 = context.getResources().getDrawable(R.drawable.daojishi_number1);
        mNumber2 = context.getResources().getDrawable(R.drawable.daojishi_number2);
        mNumber3 = context.getResources().getDrawable(R.drawable.daojishi_number3);
        mNumber4 = context.getResources().getDrawable(R.drawable.daojishi_number4);
        mNumber5 = context.getResources().getDrawable(R.drawable.daojishi_number5);
        mNumber6 = context.getResources().getDrawable(R.drawable.daojishi_number6);
        mNumber7 = context.getResources().getDrawable(R.drawable.daojishi_number7);
        mNumber8 = context.getResources().getDrawable(R.drawable.daojishi_number8);
        mNumber9 = context.getResources().getDrawable(R.drawable.daojishi_number9);
        mNumber10 = context.getResources().getDrawable(R.drawable.daojishi_number10);
        // frames count down from 10 to 0
        mNumbers = new Drawable[] {
        mNumber10, mNumber9, mNumber8, mNumber7, mNumber6, mNumber5, mNumber4, mNumber3, mNumber2, mNumber1, mNumber0 };
    }

	@Override
	public void release() {
        // next after release throws NullPointerException, and nothing reloads the drawables.
        mBackground = null;
        mNumber0 = null;
        mNumber1 = null;
        mNumber2 = null;
        mNumber3 = null;
        mNumber4 = null;
        mNumber5 = null;
        mNumber6 = null;
        mNumber7 = null;
        mNumber8 = null;
        mNumber9 = null;
        mNumber10 = null;
        mNumbers = null;
	}

    @Override
    public boolean hasNext() {
        return mCurrentFrame <= mFrameCount;
    }

    @Override
    public void next(Canvas c) {
        // The background is drawn first at its intrinsic size from the origin, so the number,
        // drawn at the same origin, sits on top.
        mBackground.setBounds(0, 0, mBackground.getIntrinsicWidth(), mBackground.getIntrinsicHeight());
        mBackground.draw(c);

        // Frame 3, for example, reads mNumbers[3], which is mNumber7.
        Drawable number = mNumbers[mCurrentFrame];
        number.setBounds(0, 0, number.getIntrinsicWidth(), number.getIntrinsicHeight());
        number.draw(c);
        mCurrentFrame++;
    }

    @Override
    public void reset() {
        // Restarts at mNumber10 without reloading drawables.
        mCurrentFrame = 0;
    }

}
