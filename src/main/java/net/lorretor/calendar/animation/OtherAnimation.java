/*
 * Plays a 57-frame flip-book on a canvas by drawing one of thirteen preloaded drawables per frame,
 * chosen by a frame counter. init loads the images and sets the inherited frame fields. next draws
 * the image for the current frame and advances the counter, hasNext reports whether frames remain,
 * and reset rewinds to frame 0. release drops the image references. init must run before next,
 * because next dereferences the drawables directly.
 */
package net.lorretor.calendar.animation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import net.lorretor.calendar.R;
import net.lorretor.calendar.data.EventData;

/**
 * 其他 动画.
 */
public class OtherAnimation extends AbstractAnimation {

    /**
     * The thirteen frame images, filled in by init. mOther1 opens and closes the sequence, and
     * mOther2 appears only once.
     */
    private Drawable mOther1;

    private Drawable mOther2;

    private Drawable mOther3;

    private Drawable mOther4;

    private Drawable mOther5;

    private Drawable mOther6;

    private Drawable mOther7;

    private Drawable mOther8;

    private Drawable mOther9;

    private Drawable mOther10;

    private Drawable mOther11;

    private Drawable mOther12;

    private Drawable mOther13;

    /**
     * Index of the frame the next call to next will draw. It starts at 0 by Java default and after
     * reset, and goes up by one on each next call.
     */
    private int mCurrentFrame;

    public OtherAnimation(Context context, EventData data) {
        super(context, data);
    }

    @Override
    public void init(Context context) {
        // Sets the inherited fields: mInterval is 100 and mFrameCount is 56. Because hasNext uses
        // <=, that gives frames 0 to 56, 57 in all.
        mInterval = 100L;
        mFrameCount = 56;

        mOther1 = context.getResources().getDrawable(R.drawable.other_1);
        mOther2 = context.getResources().getDrawable(R.drawable.other_2);
        mOther3 = context.getResources().getDrawable(R.drawable.other_3);
        mOther4 = context.getResources().getDrawable(R.drawable.other_4);
        mOther5 = context.getResources().getDrawable(R.drawable.other_5);
        mOther6 = context.getResources().getDrawable(R.drawable.other_6);
        mOther7 = context.getResources().getDrawable(R.drawable.other_7);
        mOther8 = context.getResources().getDrawable(R.drawable.other_8);
        mOther9 = context.getResources().getDrawable(R.drawable.other_9);
        mOther10 = context.getResources().getDrawable(R.drawable.other_10);
        mOther11 = context.getResources().getDrawable(R.drawable.other_11);
        mOther12 = context.getResources().getDrawable(R.drawable.other_12);
        mOther13 = context.getResources().getDrawable(R.drawable.other_13);
    }

    @Override
    public void release() {
        // Drops the references so the drawables can be collected. init must run again before next
        // is called.
        mOther1 = null;
        mOther2 = null;
        mOther3 = null;
        mOther4 = null;
        mOther5 = null;
        mOther6 = null;
        mOther7 = null;
        mOther8 = null;
        mOther9 = null;
        mOther10 = null;
        mOther11 = null;
        mOther12 = null;
        mOther13 = null;
    }

    @Override
    public boolean hasNext() {
        // Inclusive bound: true for mCurrentFrame 0 through mFrameCount, so the last next call
        // draws frame 56.
        return mCurrentFrame <= mFrameCount;
    }

    @Override
    public void next(Canvas canvas) {

        // Frame schedule: image 1 holds for frames 0–6, and images 2–12 take two frames each up to
        // frame 28. Image 13 holds for 29–32, then images 3–13 repeat at two frames each through
        // 54, and image 1 returns at 55–56. For example, frame 40 falls in 39–40 and draws
        // mOther6.
        if (mCurrentFrame >= 0 && mCurrentFrame <= 6) {
            // Each image is drawn at its intrinsic size with its top-left at the canvas origin.
            // setBounds is needed because a Drawable draws into its bounds.
            mOther1.setBounds(0, 0, mOther1.getIntrinsicWidth(), mOther1.getIntrinsicHeight());
            mOther1.draw(canvas);
        } else if (mCurrentFrame >= 7 && mCurrentFrame <= 8) {
            mOther2.setBounds(0, 0, mOther2.getIntrinsicWidth(), mOther2.getIntrinsicHeight());
            mOther2.draw(canvas);
        } else if (mCurrentFrame >= 9 && mCurrentFrame <= 10) {
            mOther3.setBounds(0, 0, mOther3.getIntrinsicWidth(), mOther3.getIntrinsicHeight());
            mOther3.draw(canvas);
        } else if (mCurrentFrame >= 11 && mCurrentFrame <= 12) {
            mOther4.setBounds(0, 0, mOther4.getIntrinsicWidth(), mOther4.getIntrinsicHeight());
            mOther4.draw(canvas);
        } else if (mCurrentFrame >= 13 && mCurrentFrame <= 14) {
            mOther5.setBounds(0, 0, mOther5.getIntrinsicWidth(), mOther5.getIntrinsicHeight());
            mOther5.draw(canvas);
        } else if (mCurrentFrame >= 15 && mCurrentFrame <= 16) {
            mOther6.setBounds(0, 0, mOther6.getIntrinsicWidth(), mOther6.getIntrinsicHeight());
            mOther6.draw(canvas);
        } else if (mCurrentFrame >= 17 && mCurrentFrame <= 18) {
            mOther7.setBounds(0, 0, mOther7.getIntrinsicWidth(), mOther7.getIntrinsicHeight());
            mOther7.draw(canvas);
        } else if (mCurrentFrame >= 19 && mCurrentFrame <= 20) {
            mOther8.setBounds(0, 0, mOther8.getIntrinsicWidth(), mOther8.getIntrinsicHeight());
            mOther8.draw(canvas);
        } else if (mCurrentFrame >= 21 && mCurrentFrame <= 22) {
            mOther9.setBounds(0, 0, mOther9.getIntrinsicWidth(), mOther9.getIntrinsicHeight());
            mOther9.draw(canvas);
        } else if (mCurrentFrame >= 23 && mCurrentFrame <= 24) {
            mOther10.setBounds(0, 0, mOther10.getIntrinsicWidth(), mOther10.getIntrinsicHeight());
            mOther10.draw(canvas);
        } else if (mCurrentFrame >= 25 && mCurrentFrame <= 26) {
            mOther11.setBounds(0, 0, mOther11.getIntrinsicWidth(), mOther11.getIntrinsicHeight());
            mOther11.draw(canvas);
        } else if (mCurrentFrame >= 27 && mCurrentFrame <= 28) {
            mOther12.setBounds(0, 0, mOther12.getIntrinsicWidth(), mOther12.getIntrinsicHeight());
            mOther12.draw(canvas);
        } else if (mCurrentFrame >= 29 && mCurrentFrame <= 32) {
            // The only four-frame hold, frames 29–32, marks the turn between the first pass and
            // the replay.
            mOther13.setBounds(0, 0, mOther13.getIntrinsicWidth(), mOther13.getIntrinsicHeight());
            mOther13.draw(canvas);
        }  else if (mCurrentFrame >= 33 && mCurrentFrame <= 34) {
            // Start of the second pass, which replays images 3 to 13 and skips images 1 and 2.
            mOther3.setBounds(0, 0, mOther3.getIntrinsicWidth(), mOther3.getIntrinsicHeight());
            mOther3.draw(canvas);
        } else if (mCurrentFrame >= 35 && mCurrentFrame <= 36) {
            mOther4.setBounds(0, 0, mOther4.getIntrinsicWidth(), mOther4.getIntrinsicHeight());
            mOther4.draw(canvas);
        } else if (mCurrentFrame >= 37 && mCurrentFrame <= 38) {
            mOther5.setBounds(0, 0, mOther5.getIntrinsicWidth(), mOther5.getIntrinsicHeight());
            mOther5.draw(canvas);
        } else if (mCurrentFrame >= 39 && mCurrentFrame <= 40) {
            mOther6.setBounds(0, 0, mOther6.getIntrinsicWidth(), mOther6.getIntrinsicHeight());
            mOther6.draw(canvas);
        } else if (mCurrentFrame >= 41 && mCurrentFrame <= 42) {
            mOther7.setBounds(0, 0, mOther7.getIntrinsicWidth(), mOther7.getIntrinsicHeight());
            mOther7.draw(canvas);
        } else if (mCurrentFrame >= 43 && mCurrentFrame <= 44) {
            mOther8.setBounds(0, 0, mOther8.getIntrinsicWidth(), mOther8.getIntrinsicHeight());
            mOther8.draw(canvas);
        } else if (mCurrentFrame >= 45 && mCurrentFrame <= 46) {
            mOther9.setBounds(0, 0, mOther9.getIntrinsicWidth(), mOther9.getIntrinsicHeight());
            mOther9.draw(canvas);
        } else if (mCurrentFrame >= 47 && mCurrentFrame <= 48) {
            mOther10.setBounds(0, 0, mOther10.getIntrinsicWidth(), mOther10.getIntrinsicHeight());
            mOther10.draw(canvas);
        } else if (mCurrentFrame >= 49 && mCurrentFrame <= 50) {
            mOther11.setBounds(0, 0, mOther11.getIntrinsicWidth(), mOther11.getIntrinsicHeight());
            mOther11.draw(canvas);
        } else if (mCurrentFrame >= 51 && mCurrentFrame <= 52) {
            mOther12.setBounds(0, 0, mOther12.getIntrinsicWidth(), mOther12.getIntrinsicHeight());
            mOther12.draw(canvas);
        } else if (mCurrentFrame >= 53 && mCurrentFrame <= 54) {
            mOther13.setBounds(0, 0, mOther13.getIntrinsicWidth(), mOther13.getIntrinsicHeight());
            mOther13.draw(canvas);
        } else if (mCurrentFrame >= 55 && mCurrentFrame <= 56) {
            // Frames 55–56 return to the first image. For a frame above 56 no branch matches and
            // nothing is drawn.
            mOther1.setBounds(0, 0, mOther1.getIntrinsicWidth(), mOther1.getIntrinsicHeight());
            mOther1.draw(canvas);
        }

        // Runs even when no branch drew, so after frame 56 the counter reaches 57 and hasNext
        // returns false.
        mCurrentFrame++;
    }

    @Override
    public void reset() {
        // Rewinds only the counter. The drawables stay loaded, so the sequence can play again
        // without another init as long as release has not run.
        mCurrentFrame = 0;
    }
}
