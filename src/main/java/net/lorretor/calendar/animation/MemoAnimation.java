/*
 * Plays a memo scene on a Canvas, painting one frame per next call, with every drawable placed at
 * the canvas origin at its intrinsic size. init loads the drawables and sets interval 100 and
 * frame count 25. next paints a figure stage, then mBackground, then a hand stage, all chosen by
 * mCurrentFrame, and advances the index; hasNext reports whether frames remain and reset rewinds
 * to frame 0. init has to run before next, and after release the fields are null, so next throws
 * NullPointerException until init runs again.
 */
package net.lorretor.calendar.animation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import net.lorretor.calendar.R;
import net.lorretor.calendar.data.EventData;

//备忘动画
public class MemoAnimation extends AbstractAnimation {
	/**
	 * This layer is drawn second: over the figure stage and under the hand stage.
	 */
	private Drawable mBackground;
	/**
	 * Figure stages: mBeiwangRen1 for frames 0–5, mBeiwangRen2 to mBeiwangRen7 for one frame each
	 * over 6–11, and mBeiwangRen8 held for 12–25.
	 */
	private Drawable mBeiwangRen1;
	private Drawable mBeiwangRen2;
	private Drawable mBeiwangRen3;
	private Drawable mBeiwangRen4;
	private Drawable mBeiwangRen5;
	private Drawable mBeiwangRen6;
	private Drawable mBeiwangRen7;
	private Drawable mBeiwangRen8;
	/**
	 * Hand stages use the same frame schedule as the figure stages, so a figure and hand with the
	 * same number are drawn in the same frames.
	 */
	private Drawable mBeiwangShou1;
	private Drawable mBeiwangShou2;
	private Drawable mBeiwangShou3;
	private Drawable mBeiwangShou4;
	private Drawable mBeiwangShou5;
	private Drawable mBeiwangShou6;
	private Drawable mBeiwangShou7;
	private Drawable mBeiwangShou8;
	/**
	 * Frame that next will paint. It starts at 0 by field default and changes only in next and
	 * reset.
	 */
	private int mCurrentFrame;

	// mInterval : 100;
	// mFrameCount : 25;
	public MemoAnimation(Context context, EventData eventData) {
		super(context, eventData);
	}

	@Override
	public void init(Context context) {
		mInterval = 100L;
		// hasNext uses <=, so frames 0 through 25 play, 26 in all, and the upper bound of 25 in
		// the last branches of next matches that end.
		mFrameCount = 25;
		mBackground = context.getResources().getDrawable(R.drawable.beiwang_zhuozi);
		mBeiwangRen1 = context.getResources().getDrawable(R.drawable.beiwang_ren_1);
		mBeiwangRen2 = context.getResources().getDrawable(R.drawable.beiwang_ren_2);
		mBeiwangRen3 = context.getResources().getDrawable(R.drawable.beiwang_ren_3);
		mBeiwangRen4 = context.getResources().getDrawable(R.drawable.beiwang_ren_4);
		mBeiwangRen5 = context.getResources().getDrawable(R.drawable.beiwang_ren_5);
		mBeiwangRen6 = context.getResources().getDrawable(R.drawable.beiwang_ren_6);
		mBeiwangRen7 = context.getResources().getDrawable(R.drawable.beiwang_ren_7);
		mBeiwangRen8 = context.getResources().getDrawable(R.drawable.beiwang_ren_8);
		mBeiwangShou1 = context.getResources().getDrawable(R.drawable.beiwang_shou_1);
		mBeiwangShou2 = context.getResources().getDrawable(R.drawable.beiwang_shou_2);
		mBeiwangShou3 = context.getResources().getDrawable(R.drawable.beiwang_shou_3);
		mBeiwangShou4 = context.getResources().getDrawable(R.drawable.beiwang_shou_4);
		mBeiwangShou5 = context.getResources().getDrawable(R.drawable.beiwang_shou_5);
		mBeiwangShou6 = context.getResources().getDrawable(R.drawable.beiwang_shou_6);
		mBeiwangShou7 = context.getResources().getDrawable(R.drawable.beiwang_shou_7);
		mBeiwangShou8 = context.getResources().getDrawable(R.drawable.beiwang_shou_8);
	}

	@Override
	public void release() {
		// After this, init must run again before next, because next dereferences these fields
		// without checks.
		mBackground = null;
		mBeiwangRen1 = null;
		mBeiwangRen2 = null;
		mBeiwangRen3 = null;
		mBeiwangRen4 = null;
		mBeiwangRen5 = null;
		mBeiwangRen6 = null;
		mBeiwangRen7 = null;
		mBeiwangRen8 = null;
		mBeiwangShou1 = null;
		mBeiwangShou2 = null;
		mBeiwangShou3 = null;
		mBeiwangShou4 = null;
		mBeiwangShou5 = null;
		mBeiwangShou6 = null;
		mBeiwangShou7 = null;
		mBeiwangShou8 = null;
	}

	@Override
	public boolean hasNext() {
		// The bound is inclusive: true at frame 25, and false once next has drawn frame 25 and
		// moved the index to 26.
		return mCurrentFrame <= mFrameCount;
	}

	@Override
	public void next(Canvas canvas) {

		// The branches are tested in order, and each frame from 0 to 25 matches exactly one; for
		// example, frame 8 draws mBeiwangRen4. Past 25, no figure is drawn.
		if (mCurrentFrame >= 0 && mCurrentFrame <= 5) {
			mBeiwangRen1.setBounds(0, 0, mBeiwangRen1.getIntrinsicWidth(), mBeiwangRen1.getIntrinsicHeight());
			mBeiwangRen1.draw(canvas);
		} else if (mCurrentFrame == 6) {
			mBeiwangRen2.setBounds(0, 0, mBeiwangRen2.getIntrinsicWidth(), mBeiwangRen2.getIntrinsicHeight());
			mBeiwangRen2.draw(canvas);
		} else if (mCurrentFrame == 7) {
			mBeiwangRen3.setBounds(0, 0, mBeiwangRen3.getIntrinsicWidth(), mBeiwangRen3.getIntrinsicHeight());
			mBeiwangRen3.draw(canvas);
		} else if (mCurrentFrame == 8) {
			mBeiwangRen4.setBounds(0, 0, mBeiwangRen4.getIntrinsicWidth(), mBeiwangRen4.getIntrinsicHeight());
			mBeiwangRen4.draw(canvas);
		} else if (mCurrentFrame == 9) {
			mBeiwangRen5.setBounds(0, 0, mBeiwangRen5.getIntrinsicWidth(), mBeiwangRen5.getIntrinsicHeight());
			mBeiwangRen5.draw(canvas);
		} else if (mCurrentFrame == 10) {
			mBeiwangRen6.setBounds(0, 0, mBeiwangRen6.getIntrinsicWidth(), mBeiwangRen6.getIntrinsicHeight());
			mBeiwangRen6.draw(canvas);
		} else if (mCurrentFrame == 11) {
			mBeiwangRen7.setBounds(0, 0, mBeiwangRen7.getIntrinsicWidth(), mBeiwangRen7.getIntrinsicHeight());
			mBeiwangRen7.draw(canvas);
		} else if (mCurrentFrame >= 12 && mCurrentFrame <= 25) {
			mBeiwangRen8.setBounds(0, 0, mBeiwangRen8.getIntrinsicWidth(), mBeiwangRen8.getIntrinsicHeight());
			mBeiwangRen8.draw(canvas);
		}

		// Drawn after the figure, so it covers the figure wherever they overlap, and the hand
		// drawn next shows on top of both.
		mBackground.setBounds(0, 0, mBackground.getIntrinsicWidth(), mBackground.getIntrinsicHeight());
		mBackground.draw(canvas);

		// 手
		if (mCurrentFrame >= 0 && mCurrentFrame <= 5) {
			mBeiwangShou1.setBounds(0, 0, mBeiwangShou1.getIntrinsicWidth(), mBeiwangShou1.getIntrinsicHeight());
			mBeiwangShou1.draw(canvas);
		} else if (mCurrentFrame == 6) {
			mBeiwangShou2.setBounds(0, 0, mBeiwangShou2.getIntrinsicWidth(), mBeiwangShou2.getIntrinsicHeight());
			mBeiwangShou2.draw(canvas);
		} else if (mCurrentFrame == 7) {
			mBeiwangShou3.setBounds(0, 0, mBeiwangShou3.getIntrinsicWidth(), mBeiwangShou3.getIntrinsicHeight());
			mBeiwangShou3.draw(canvas);
		} else if (mCurrentFrame == 8) {
			mBeiwangShou4.setBounds(0, 0, mBeiwangShou4.getIntrinsicWidth(), mBeiwangShou4.getIntrinsicHeight());
			mBeiwangShou4.draw(canvas);
		} else if (mCurrentFrame == 9) {
			mBeiwangShou5.setBounds(0, 0, mBeiwangShou5.getIntrinsicWidth(), mBeiwangShou5.getIntrinsicHeight());
			mBeiwangShou5.draw(canvas);
		} else if (mCurrentFrame == 10) {
			mBeiwangShou6.setBounds(0, 0, mBeiwangShou6.getIntrinsicWidth(), mBeiwangShou6.getIntrinsicHeight());
			mBeiwangShou6.draw(canvas);
		} else if (mCurrentFrame == 11) {
			mBeiwangShou7.setBounds(0, 0, mBeiwangShou7.getIntrinsicWidth(), mBeiwangShou7.getIntrinsicHeight());
			mBeiwangShou7.draw(canvas);
		} else if (mCurrentFrame >= 12 && mCurrentFrame <= 25) {
			mBeiwangShou8.setBounds(0, 0, mBeiwangShou8.getIntrinsicWidth(), mBeiwangShou8.getIntrinsicHeight());
			mBeiwangShou8.draw(canvas);
		}

		// The index advances after drawing, so the following hasNext call tests the next frame.
		mCurrentFrame++;
	}

	@Override
	public void reset() {
		// Only the index rewinds. The loaded drawables are kept, so replaying after reset needs no
		// new init.
		mCurrentFrame = 0;
	}
}
