/*
 * Plays a meeting scene on a Canvas, painting one frame per next call, with every drawable placed
 * at the canvas origin at its intrinsic size. init loads the drawables and sets the interval and
 * frame count. next paints the background, a light stage, the mZuozi layer, five figures and a
 * text stage, all chosen by mCurrentFrame, and then advances the index; hasNext reports whether
 * frames remain and reset rewinds to frame 0. init has to run before next, and after release the
 * fields are null, so next throws NullPointerException until init runs again. Colour filters stay
 * on the drawable objects between calls, so next sets or clears each one on every frame.
 */
package net.lorretor.calendar.animation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;

import net.lorretor.calendar.R;
import net.lorretor.calendar.data.EventData;

// 会议动画
public class MeetingAnimation extends AbstractAnimation {
	/**
	 * Painted first on every frame, so every later layer covers it.
	 */
	private Drawable mBackground;
	/**
	 * Light stages mDeng1 to mDeng5 show one at a time: none before frame 7, then three frames
	 * each from 7 to 18, and mDeng5 is held from frame 19 on.
	 */
	private Drawable mDeng1;
	private Drawable mDeng2;
	private Drawable mDeng3;
	private Drawable mDeng4;
	private Drawable mDeng5;
	private Drawable mZuozi;
	/**
	 * Figures mRen1 to mRen5 are drawn on every frame. Each is dimmed to half brightness in one
	 * window (mRen1 0–6, mRen2 7–9, mRen3 10–12, mRen4 13–15, mRen5 16–18), and from frame 19 none
	 * is dimmed.
	 */
	private Drawable mRen1;
	private Drawable mRen2;
	private Drawable mRen3;
	private Drawable mRen4;
	private Drawable mRen5;
	/**
	 * Text stages: nothing before frame 22, then mWenzi1 to mWenzi11 for two frames each over
	 * 22–43, then mWenzi4 to mWenzi10 again over 44–57, and mWenzi11 held from 58 to the end.
	 */
	private Drawable mWenzi1;
	private Drawable mWenzi2;
	private Drawable mWenzi3;
	private Drawable mWenzi4;
	private Drawable mWenzi5;
	private Drawable mWenzi6;
	private Drawable mWenzi7;
	private Drawable mWenzi8;
	private Drawable mWenzi9;
	private Drawable mWenzi10;
	private Drawable mWenzi11;
	/**
	 * Frame that next will paint. It starts at 0 by field default and changes only in next (up by
	 * one) and reset (back to 0).
	 */
	private int mCurrentFrame;

	public MeetingAnimation(Context context, EventData eventData) {
		super(context, eventData);
	}

	@Override
	public void init(Context context) {
		// With mFrameCount 76 and hasNext testing <=, frames 0 through 76 play, 77 frames in all.
		mInterval = 150L;
		mFrameCount = 76;
		// Each resource id maps to exactly one field, and next uses every field, so a failed load
		// here surfaces as a null dereference while drawing.
		mBackground = context.getResources().getDrawable(R.drawable.huiyi_background);
		mDeng1 = context.getResources().getDrawable(R.drawable.huiyi_deng_1);
		mDeng2 = context.getResources().getDrawable(R.drawable.huiyi_deng_2);
		mDeng3 = context.getResources().getDrawable(R.drawable.huiyi_deng_3);
		mDeng4 = context.getResources().getDrawable(R.drawable.huiyi_deng_4);
		mDeng5 = context.getResources().getDrawable(R.drawable.huiyi_deng_5);
		mZuozi = context.getResources().getDrawable(R.drawable.huiyi_zuozi);
		mRen1 = context.getResources().getDrawable(R.drawable.huiyi_ren_1);
		mRen2 = context.getResources().getDrawable(R.drawable.huiyi_ren_2);
		mRen3 = context.getResources().getDrawable(R.drawable.huiyi_ren_3);
		mRen4 = context.getResources().getDrawable(R.drawable.huiyi_ren_4);
		mRen5 = context.getResources().getDrawable(R.drawable.huiyi_ren_5);
		mWenzi1 = context.getResources().getDrawable(R.drawable.huiyi_zi_1);
		mWenzi2 = context.getResources().getDrawable(R.drawable.huiyi_zi_2);
		mWenzi3 = context.getResources().getDrawable(R.drawable.huiyi_zi_3);
		mWenzi4 = context.getResources().getDrawable(R.drawable.huiyi_zi_4);
		mWenzi5 = context.getResources().getDrawable(R.drawable.huiyi_zi_5);
		mWenzi6 = context.getResources().getDrawable(R.drawable.huiyi_zi_6);
		mWenzi7 = context.getResources().getDrawable(R.drawable.huiyi_zi_7);
		mWenzi8 = context.getResources().getDrawable(R.drawable.huiyi_zi_8);
		mWenzi9 = context.getResources().getDrawable(R.drawable.huiyi_zi_9);
		mWenzi10 = context.getResources().getDrawable(R.drawable.huiyi_zi_10);
		mWenzi11 = context.getResources().getDrawable(R.drawable.huiyi_zi_11);
	}

	@Override
	public void release() {
		// After this, init must run again before next, because next dereferences these fields
		// without checks.
		mBackground = null;
		mDeng1 = null;
		mDeng2 = null;
		mDeng3 = null;
		mDeng4 = null;
		mDeng5 = null;
		mZuozi = null;
		mRen1 = null;
		mRen2 = null;
		mRen3 = null;
		mRen4 = null;
		mRen5 = null;
		mWenzi1 = null;
		mWenzi2 = null;
		mWenzi3 = null;
		mWenzi4 = null;
		mWenzi5 = null;
		mWenzi6 = null;
		mWenzi7 = null;
		mWenzi8 = null;
		mWenzi9 = null;
		mWenzi10 = null;
		mWenzi11 = null;	
	}

	@Override
	public boolean hasNext() {
		// The bound is inclusive: true at frame 76, so frame 76 is the last one drawn, and the
		// index of 77 set after it makes this false.
		return mCurrentFrame <= mFrameCount;
	}

	@Override
	public void next(Canvas canvas) {
		// Every layer is bounded from (0,0) to its own intrinsic size, so the layers line up only
		// as far as their images share one size and origin.
		mBackground.setBounds(0, 0, mBackground.getIntrinsicWidth(), mBackground.getIntrinsicHeight());
		mBackground.draw(canvas);

		// 灯
		if (mCurrentFrame >= 7 && mCurrentFrame <= 9) {
			mDeng1.setBounds(0, 0, mDeng1.getIntrinsicWidth(), mDeng1.getIntrinsicHeight());
			mDeng1.draw(canvas);
		} else if (mCurrentFrame >= 10 && mCurrentFrame <= 12) {
			mDeng2.setBounds(0, 0, mDeng2.getIntrinsicWidth(), mDeng2.getIntrinsicHeight());
			mDeng2.draw(canvas);
		} else if (mCurrentFrame >= 13 && mCurrentFrame <= 15) {
			mDeng3.setBounds(0, 0, mDeng3.getIntrinsicWidth(), mDeng3.getIntrinsicHeight());
			mDeng3.draw(canvas);
		} else if (mCurrentFrame >= 16 && mCurrentFrame <= 18) {
			mDeng4.setBounds(0, 0, mDeng4.getIntrinsicWidth(), mDeng4.getIntrinsicHeight());
			mDeng4.draw(canvas);
		} else if (mCurrentFrame >= 19) {
			mDeng5.setBounds(0, 0, mDeng5.getIntrinsicWidth(), mDeng5.getIntrinsicHeight());
			mDeng5.draw(canvas);
		}

		// Scaling red, green and blue by 0.5 with alpha at 1 halves a figure's colours without
		// changing its transparency.
		ColorMatrix cm = new ColorMatrix();
		cm.setScale(0.5f, 0.5f, 0.5f, 1f);
		ColorMatrixColorFilter cmf = new ColorMatrixColorFilter(cm);
		// 人
		if (mCurrentFrame >= 0 && mCurrentFrame <= 6) {
			mRen1.setColorFilter(cmf);
		} else {
			// The filter stays on the drawable, so without this clear a figure would remain dim
			// after its window ends.
			mRen1.setColorFilter(null);
		}
		if (mCurrentFrame >= 7 && mCurrentFrame <= 9) {
			mRen2.setColorFilter(cmf);
		} else {
			mRen2.setColorFilter(null);
		}
		if (mCurrentFrame >= 10 && mCurrentFrame <= 12) {
			mRen3.setColorFilter(cmf);
		} else {
			mRen3.setColorFilter(null);
		}
		if (mCurrentFrame >= 13 && mCurrentFrame <= 15) {
			mRen4.setColorFilter(cmf);
		} else {
			mRen4.setColorFilter(null);
		}
		if (mCurrentFrame >= 16 && mCurrentFrame <= 18) {
			mRen5.setColorFilter(cmf);
		} else {
			mRen5.setColorFilter(null);
		}

		// 座子
		if (mCurrentFrame >= 0 && mCurrentFrame <= 20) {
			// Brightness ramps linearly: frame 0 gives 0.5, frame 10 gives 0.75 and frame 20 gives
			// 1.0. After that the filter is removed, which matches scale 1.
			float f = 0.5f + mCurrentFrame * 0.025f;
			// cm is reused with the new scale. The figures' filter cmf was already built from it
			// above.
			cm.setScale(f, f, f, 1f);
			ColorMatrixColorFilter cmf1 = new ColorMatrixColorFilter(cm);
			mZuozi.setColorFilter(cmf1);
		} else {
			mZuozi.setColorFilter(null);
		}

		// mZuozi is painted before the figures, so they appear over it.
		mZuozi.setBounds(0, 0, mZuozi.getIntrinsicWidth(), mZuozi.getIntrinsicHeight());
		mZuozi.draw(canvas);

		mRen1.setBounds(0, 0, mRen1.getIntrinsicWidth(), mRen1.getIntrinsicHeight());
		mRen1.draw(canvas);

		mRen2.setBounds(0, 0, mRen2.getIntrinsicWidth(), mRen2.getIntrinsicHeight());
		mRen2.draw(canvas);

		mRen3.setBounds(0, 0, mRen3.getIntrinsicWidth(), mRen3.getIntrinsicHeight());
		mRen3.draw(canvas);

		mRen4.setBounds(0, 0, mRen4.getIntrinsicWidth(), mRen4.getIntrinsicHeight());
		mRen4.draw(canvas);

		mRen5.setBounds(0, 0, mRen5.getIntrinsicWidth(), mRen5.getIntrinsicHeight());
		mRen5.draw(canvas);

		// 文字
		if (mCurrentFrame >= 22 && mCurrentFrame <= 23) {
			mWenzi1.setBounds(0, 0, mWenzi1.getIntrinsicWidth(), mWenzi1.getIntrinsicHeight());
			mWenzi1.draw(canvas);
		} else if (mCurrentFrame >= 24 && mCurrentFrame <= 25) {
			mWenzi2.setBounds(0, 0, mWenzi2.getIntrinsicWidth(), mWenzi2.getIntrinsicHeight());
			mWenzi2.draw(canvas);
		} else if (mCurrentFrame >= 26 && mCurrentFrame <= 27) {
			mWenzi3.setBounds(0, 0, mWenzi3.getIntrinsicWidth(), mWenzi3.getIntrinsicHeight());
			mWenzi3.draw(canvas);
		} else if (mCurrentFrame >= 28 && mCurrentFrame <= 29) {
			mWenzi4.setBounds(0, 0, mWenzi4.getIntrinsicWidth(), mWenzi4.getIntrinsicHeight());
			mWenzi4.draw(canvas);
		} else if (mCurrentFrame >= 30 && mCurrentFrame <= 31) {
			mWenzi5.setBounds(0, 0, mWenzi5.getIntrinsicWidth(), mWenzi5.getIntrinsicHeight());
			mWenzi5.draw(canvas);
		} else if (mCurrentFrame >= 32 && mCurrentFrame <= 33) {
			mWenzi6.setBounds(0, 0, mWenzi6.getIntrinsicWidth(), mWenzi6.getIntrinsicHeight());
			mWenzi6.draw(canvas);
		} else if (mCurrentFrame >= 34 && mCurrentFrame <= 35) {
			mWenzi7.setBounds(0, 0, mWenzi7.getIntrinsicWidth(), mWenzi7.getIntrinsicHeight());
			mWenzi7.draw(canvas);
		} else if (mCurrentFrame >= 36 && mCurrentFrame <= 37) {
			mWenzi8.setBounds(0, 0, mWenzi8.getIntrinsicWidth(), mWenzi8.getIntrinsicHeight());
			mWenzi8.draw(canvas);
		} else if (mCurrentFrame >= 38 && mCurrentFrame <= 39) {
			mWenzi9.setBounds(0, 0, mWenzi9.getIntrinsicWidth(), mWenzi9.getIntrinsicHeight());
			mWenzi9.draw(canvas);
		} else if (mCurrentFrame >= 40 && mCurrentFrame <= 41) {
			mWenzi10.setBounds(0, 0, mWenzi10.getIntrinsicWidth(), mWenzi10.getIntrinsicHeight());
			mWenzi10.draw(canvas);
		} else if (mCurrentFrame >= 42 && mCurrentFrame <= 43) {
			mWenzi11.setBounds(0, 0, mWenzi11.getIntrinsicWidth(), mWenzi11.getIntrinsicHeight());
			mWenzi11.draw(canvas);
		} else if (mCurrentFrame >= 44 && mCurrentFrame <= 45) {
			// From here the sequence replays from mWenzi4 onward and skips mWenzi1 to mWenzi3:
			// frame 44 draws mWenzi4 and frame 57 draws mWenzi10.
			mWenzi4.setBounds(0, 0, mWenzi4.getIntrinsicWidth(), mWenzi4.getIntrinsicHeight());
			mWenzi4.draw(canvas);
		} else if (mCurrentFrame >= 46 && mCurrentFrame <= 47) {
			mWenzi5.setBounds(0, 0, mWenzi5.getIntrinsicWidth(), mWenzi5.getIntrinsicHeight());
			mWenzi5.draw(canvas);
		} else if (mCurrentFrame >= 48 && mCurrentFrame <= 49) {
			mWenzi6.setBounds(0, 0, mWenzi6.getIntrinsicWidth(), mWenzi6.getIntrinsicHeight());
			mWenzi6.draw(canvas);
		} else if (mCurrentFrame >= 50 && mCurrentFrame <= 51) {
			mWenzi7.setBounds(0, 0, mWenzi7.getIntrinsicWidth(), mWenzi7.getIntrinsicHeight());
			mWenzi7.draw(canvas);
		} else if (mCurrentFrame >= 52 && mCurrentFrame <= 53) {
			mWenzi8.setBounds(0, 0, mWenzi8.getIntrinsicWidth(), mWenzi8.getIntrinsicHeight());
			mWenzi8.draw(canvas);
		} else if (mCurrentFrame >= 54 && mCurrentFrame <= 55) {
			mWenzi9.setBounds(0, 0, mWenzi9.getIntrinsicWidth(), mWenzi9.getIntrinsicHeight());
			mWenzi9.draw(canvas);
		} else if (mCurrentFrame >= 56 && mCurrentFrame <= 57) {
			mWenzi10.setBounds(0, 0, mWenzi10.getIntrinsicWidth(), mWenzi10.getIntrinsicHeight());
			mWenzi10.draw(canvas);
		} else if (mCurrentFrame >= 58) {
			mWenzi11.setBounds(0, 0, mWenzi11.getIntrinsicWidth(), mWenzi11.getIntrinsicHeight());
			mWenzi11.draw(canvas);
		}

		// The index advances after drawing, so the frame just painted is the one hasNext last
		// checked.
		mCurrentFrame++;
	}

	@Override
	public void reset() {
		// Only the index rewinds. The loaded drawables are kept, and the first next after reset
		// sets every colour filter again.
		mCurrentFrame = 0;
	}
}
