/*
 * Draws a layered scene as 46 frames, numbered 0 to 45, one frame per next call. init loads every
 * layer once from resources. next paints the background, then one mBoy image, one mGirl image,
 * mZuozi, mHappy, mDangao and one mHuo image in that order, picking the mBoy, mGirl and mHuo
 * images by the current frame, and then advances the counter. hasNext stops after frame 45, reset
 * rewinds to frame 0, and release drops the drawables, after which next can no longer run.
 */
package net.lorretor.calendar.animation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import net.lorretor.calendar.R;
import net.lorretor.calendar.data.EventData;

public class BirthdayAnimation extends AbstractAnimation {

    private Drawable mBackground;
    private Drawable mBoy1;
    private Drawable mBoy2;
    private Drawable mBoy3;
    private Drawable mBoy4;
    private Drawable mBoy5;
    private Drawable mGirl1;
    private Drawable mGirl2;
    private Drawable mGirl3;
    private Drawable mZuozi;
    private Drawable mHappy;
    private Drawable mDangao;

    private Drawable mHuo1;
    private Drawable mHuo2;
    private Drawable mHuo3;
    private Drawable mHuo4;
    private Drawable mHuo5;
    private Drawable mHuo6;
    private Drawable mHuo7;
    private Drawable mHuo8;
    /**
     * Index of the next frame to draw. It starts at 0 as a Java field default, and only next and
     * reset change it.
     */
    private int mCurrentFrame;

    public BirthdayAnimation(Context context, EventData data) {
        super(context, data);
    }

    @Override
    public void init(Context context) {
        // Delay value read through getInterval. 45 is the last frame index, not the number of
        // frames.
        mInterval = 100;
        mFrameCount = 45;
        mBackground = context.getResources().getDrawable(R.drawable.shengri_background);
        mBoy1 = context.getResources().getDrawable(R.drawable.shengri_boy_1);
        mBoy2 = context.getResources().getDrawable(R.drawable.shengri_boy_2);
        mBoy3 = context.getResources().getDrawable(R.drawable.shengri_boy_3);
        mBoy4 = context.getResources().getDrawable(R.drawable.shengri_boy_4);
        mBoy5 = context.getResources().getDrawable(R.drawable.shengri_boy_5);
        mGirl1 = context.getResources().getDrawable(R.drawable.shengri_girl_1);
        mGirl2 = context.getResources().getDrawable(R.drawable.shengri_girl_2);
        mGirl3 = context.getResources().getDrawable(R.drawable.shengri_girl_3);
        mZuozi = context.getResources().getDrawable(R.drawable.shengri_zuozi);
        mHappy = context.getResources().getDrawable(R.drawable.shengri_happy);
        mDangao = context.getResources().getDrawable(R.drawable.shengri_dangao);
        mHuo1 = context.getResources().getDrawable(R.drawable.shengri_huo_1);
        mHuo2 = context.getResources().getDrawable(R.drawable.shengri_huo_2);
        mHuo3 = context.getResources().getDrawable(R.drawable.shengri_huo_3);
        mHuo4 = context.getResources().getDrawable(R.drawable.shengri_huo_4);
        mHuo5 = context.getResources().getDrawable(R.drawable.shengri_huo_5);
        mHuo6 = context.getResources().getDrawable(R.drawable.shengri_huo_6);
        mHuo7 = context.getResources().getDrawable(R.drawable.shengri_huo_7);
        mHuo8 = context.getResources().getDrawable(R.drawable.shengri_huo_8);
    }

	@Override
	public void release() {
        // Only clears references. init is not called again, so next after release throws
        // NullPointerException, and reset alone does not restore the drawables.
        mBackground = null;
        mBoy1 = null;
        mBoy2 = null;
        mBoy3 = null;
        mBoy4 = null;
        mBoy5 = null;
        mGirl1 = null;
        mGirl2 = null;
        mGirl3 = null;
        mZuozi = null;
        mHappy = null;
        mDangao = null;
        mHuo1 = null;
        mHuo2 = null;
        mHuo3 = null;
        mHuo4 = null;
        mHuo5 = null;
        mHuo6 = null;
        mHuo7 = null;
        mHuo8 = null;
	}

    @Override
    public boolean hasNext() {
        // True for frames 0 to 45 inclusive. Once next has drawn frame 45 the counter is 46 and
        // this returns false.
        return mCurrentFrame <= mFrameCount;
    }

    @Override
    public void next(Canvas c) {
        // Each layer is bounded at the canvas origin at its intrinsic size, so all layers share a
        // top-left corner and overlap, and later draws cover earlier ones.
        mBackground.setBounds(0, 0, mBackground.getIntrinsicWidth(), mBackground.getIntrinsicHeight());
        mBackground.draw(c);

        // The mBoy layer is chosen across this chain and the three ifs below, whose ranges do not
        // overlap. mBoy1 covers 0–19, then mBoy2, mBoy3 and mBoy4 take two frames each, and mBoy5
        // runs from 26 to the end, so exactly one mBoy image is drawn per frame.
        if (mCurrentFrame >= 0 && mCurrentFrame <= 19) {

            mBoy1.setBounds(0, 0, mBoy1.getIntrinsicWidth(), mBoy1.getIntrinsicHeight());
            mBoy1.draw(c);
        } else if (mCurrentFrame >= 20 && mCurrentFrame <= 21) {

            mBoy2.setBounds(0, 0, mBoy2.getIntrinsicWidth(), mBoy2.getIntrinsicHeight());
            mBoy2.draw(c);
        }

        if (mCurrentFrame >= 22 && mCurrentFrame <= 23) {

            mBoy3.setBounds(0, 0, mBoy3.getIntrinsicWidth(), mBoy3.getIntrinsicHeight());
            mBoy3.draw(c);
        }
        if (mCurrentFrame >= 24 && mCurrentFrame <= 25) {

            mBoy4.setBounds(0, 0, mBoy4.getIntrinsicWidth(), mBoy4.getIntrinsicHeight());
            mBoy4.draw(c);
        }

        if (mCurrentFrame >= 26) {

            mBoy5.setBounds(0, 0, mBoy5.getIntrinsicWidth(), mBoy5.getIntrinsicHeight());
            mBoy5.draw(c);
        }


        // The mGirl layer cycles mGirl1, mGirl2, mGirl3, mGirl2, mGirl1, mGirl2 in ranges ending
        // at 6, 8, 10, 12, 14 and 16, and the final else holds mGirl3 from frame 17 on. For
        // example, frame 21 draws mBoy2, mGirl3 and mHuo4.
        if (mCurrentFrame >= 0 && mCurrentFrame <= 6) {

            mGirl1.setBounds(0, 0, mGirl1.getIntrinsicWidth(), mGirl1.getIntrinsicHeight());
            mGirl1.draw(c);
        } else if (mCurrentFrame >= 7 && mCurrentFrame <= 8) {

            mGirl2.setBounds(0, 0, mGirl2.getIntrinsicWidth(), mGirl2.getIntrinsicHeight());
            mGirl2.draw(c);
        } else if (mCurrentFrame >= 9 && mCurrentFrame <= 10) {

            mGirl3.setBounds(0, 0, mGirl3.getIntrinsicWidth(), mGirl3.getIntrinsicHeight());
            mGirl3.draw(c);
        } else if (mCurrentFrame >= 11 && mCurrentFrame <= 12) {

            mGirl2.setBounds(0, 0, mGirl2.getIntrinsicWidth(), mGirl2.getIntrinsicHeight());
            mGirl2.draw(c);
        } else if (mCurrentFrame >= 13 && mCurrentFrame <= 14) {

            mGirl1.setBounds(0, 0, mGirl1.getIntrinsicWidth(), mGirl1.getIntrinsicHeight());
            mGirl1.draw(c);
        } else if (mCurrentFrame >= 15 && mCurrentFrame <= 16) {

            mGirl2.setBounds(0, 0, mGirl2.getIntrinsicWidth(), mGirl2.getIntrinsicHeight());
            mGirl2.draw(c);
        } else {

            mGirl3.setBounds(0, 0, mGirl3.getIntrinsicWidth(), mGirl3.getIntrinsicHeight());
            mGirl3.draw(c);
        }


        // These three layers are drawn unchanged on every frame, above the mBoy and mGirl layers
        // and below the mHuo layer.
        mZuozi.setBounds(0, 0, mZuozi.getIntrinsicWidth(), mZuozi.getIntrinsicHeight());
        mZuozi.draw(c);

        mHappy.setBounds(0, 0, mHappy.getIntrinsicWidth(), mHappy.getIntrinsicHeight());
        mHappy.draw(c);

        mDangao.setBounds(0, 0, mDangao.getIntrinsicWidth(), mDangao.getIntrinsicHeight());
        mDangao.draw(c);

        // mHuo1 holds for frames 0–16, then mHuo2 to mHuo7 each take two frames, and mHuo8 stays
        // from 29 through 45.
        if (mCurrentFrame >= 0 && mCurrentFrame <= 16) {

            mHuo1.setBounds(0, 0, mHuo1.getIntrinsicWidth(), mHuo1.getIntrinsicHeight());
            mHuo1.draw(c);
        } else if (mCurrentFrame >= 17 && mCurrentFrame <= 18) {

            mHuo2.setBounds(0, 0, mHuo2.getIntrinsicWidth(), mHuo2.getIntrinsicHeight());
            mHuo2.draw(c);
        } else if (mCurrentFrame >= 19 && mCurrentFrame <= 20) {

            mHuo3.setBounds(0, 0, mHuo3.getIntrinsicWidth(), mHuo3.getIntrinsicHeight());
            mHuo3.draw(c);
        } else if (mCurrentFrame >= 21 && mCurrentFrame <= 22) {

            mHuo4.setBounds(0, 0, mHuo4.getIntrinsicWidth(), mHuo4.getIntrinsicHeight());
            mHuo4.draw(c);
        } else if (mCurrentFrame >= 23 && mCurrentFrame <= 24) {

            mHuo5.setBounds(0, 0, mHuo5.getIntrinsicWidth(), mHuo5.getIntrinsicHeight());
            mHuo5.draw(c);
        } else if (mCurrentFrame >= 25 && mCurrentFrame <= 26) {

            mHuo6.setBounds(0, 0, mHuo6.getIntrinsicWidth(), mHuo6.getIntrinsicHeight());
            mHuo6.draw(c);
        } else if (mCurrentFrame >= 27 && mCurrentFrame <= 28) {

            mHuo7.setBounds(0, 0, mHuo7.getIntrinsicWidth(), mHuo7.getIntrinsicHeight());
            mHuo7.draw(c);
        } else if (mCurrentFrame >= 29) {

            mHuo8.setBounds(0, 0, mHuo8.getIntrinsicWidth(), mHuo8.getIntrinsicHeight());
            mHuo8.draw(c);
        }

		// Advancing after drawing means the frame just drawn is mCurrentFrame - 1 when next
		// returns.
		mCurrentFrame++;
    }

    @Override
    public void reset() {
		// Rewinds only the counter and reuses the loaded drawables.
		mCurrentFrame = 0;
    }

}
