/*
 * Draws a 31-frame animation: a fixed background plus one of seven figure images, chosen by the
 * frame counter. init loads the images and sets mInterval to 100 and mFrameCount to 30. next draws
 * the current frame and advances the counter, hasNext allows frames 0 to 30 inclusive, and reset
 * rewinds to 0.
 */
package net.lorretor.calendar.animation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import net.lorretor.calendar.R;
import net.lorretor.calendar.data.EventData;

/**
 * 婚姻 动画.
 */
public class WeddingAnimation extends AbstractAnimation {

    private Drawable mBackground;

    private Drawable mRen1;

    private Drawable mRen2;

    private Drawable mRen3;

    private Drawable mRen4;

    private Drawable mRen5;

    private Drawable mRen6;

    private Drawable mRen7;

    private int mCurrentFrame;

    public WeddingAnimation(Context context, EventData data) {
        super(context, data);
    }

    @Override
    public void init(Context context) {
        mInterval = 100L;
        mFrameCount = 30;

        mBackground = context.getResources().getDrawable(R.drawable.jiehun_background);
        mRen1 = context.getResources().getDrawable(R.drawable.jiehun_ren_1);
        mRen2 = context.getResources().getDrawable(R.drawable.jiehun_ren_2);
        mRen3 = context.getResources().getDrawable(R.drawable.jiehun_ren_3);
        mRen4 = context.getResources().getDrawable(R.drawable.jiehun_ren_4);
        mRen5 = context.getResources().getDrawable(R.drawable.jiehun_ren_5);
        mRen6 = context.getResources().getDrawable(R.drawable.jiehun_ren_6);
        mRen7 = context.getResources().getDrawable(R.drawable.jiehun_ren_7);
    }

    @Override
    public void release() {
        // Drops the image references; init must run again before next.
        mBackground = null;
        mRen1 = null;
        mRen2 = null;
        mRen3 = null;
        mRen4 = null;
        mRen5 = null;
        mRen6 = null;
        mRen7 = null;
    }

    @Override
    public boolean hasNext() {
        return mCurrentFrame <= mFrameCount;
    }

    @Override
    public void next(Canvas canvas) {
        // The background is drawn first on every frame, so the figure image is layered over it.
        mBackground.setBounds(0, 0, mBackground.getIntrinsicWidth(), mBackground.getIntrinsicHeight());
        mBackground.draw(canvas);

        // Schedule: image 1 for frames 0–7, images 2–6 for two frames each through frame 17, then
        // image 7 for the rest. That covers frames 18–30, the last 13. For example, frame 12 draws
        // mRen4.
        if (mCurrentFrame >= 0 && mCurrentFrame <= 7) {
            mRen1.setBounds(0, 0, mRen1.getIntrinsicWidth(), mRen1.getIntrinsicHeight());
            mRen1.draw(canvas);
        } else if (mCurrentFrame >= 8 && mCurrentFrame <= 9) {
            mRen2.setBounds(0, 0, mRen2.getIntrinsicWidth(), mRen2.getIntrinsicHeight());
            mRen2.draw(canvas);
        } else if (mCurrentFrame >= 10 && mCurrentFrame <= 11) {
            mRen3.setBounds(0, 0, mRen3.getIntrinsicWidth(), mRen3.getIntrinsicHeight());
            mRen3.draw(canvas);
        } else if (mCurrentFrame >= 12 && mCurrentFrame <= 13) {
            mRen4.setBounds(0, 0, mRen4.getIntrinsicWidth(), mRen4.getIntrinsicHeight());
            mRen4.draw(canvas);
        } else if (mCurrentFrame >= 14 && mCurrentFrame <= 15) {
            mRen5.setBounds(0, 0, mRen5.getIntrinsicWidth(), mRen5.getIntrinsicHeight());
            mRen5.draw(canvas);
        } else if (mCurrentFrame >= 16 && mCurrentFrame <= 17) {
            mRen6.setBounds(0, 0, mRen6.getIntrinsicWidth(), mRen6.getIntrinsicHeight());
            mRen6.draw(canvas);
        } else {
            // The else branch holds the final pose, and it also catches any frame outside 0–17.
            mRen7.setBounds(0, 0, mRen7.getIntrinsicWidth(), mRen7.getIntrinsicHeight());
            mRen7.draw(canvas);
        }

        ++mCurrentFrame;
    }

    @Override
    public void reset() {
        // Only the counter is reset; the images stay loaded for another run.
        mCurrentFrame = 0;
    }

}
