/*
 * Stands in for SlidingMenu (com.jeremyfeinstein.slidingmenu.lib.SlidingMenu), which no Maven
 * repository serves. Written from MainActivity's calls only: a ViewGroup that holds the behind
 * view (the menu) under the above view (the content). showMenu() slides the content aside and
 * shows the menu, showContent() slides it back; each side's CanvasTransformer is applied with
 * percentOpen when that side is drawn.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

public class SlidingMenu extends ViewGroup {

	public interface CanvasTransformer {
		public void transformCanvas(Canvas canvas, float percentOpen);
	}

	private static final long SLIDE_DURATION = 250;

	private View mBehind;
	private View mAbove;
	// Width the open menu leaves to the content: the menu is as wide as the screen less this.
	private int mBehindOffset;
	// Width of the content still shown when the menu is open: the content slides by the screen
	// width less this.
	private int mAboveOffset;
	private CanvasTransformer mBehindTransformer;
	private CanvasTransformer mAboveTransformer;
	private boolean mMenuShowing = false;
	private ObjectAnimator mSlideAnimator;

	public SlidingMenu(Context context) {
		super(context);
	}

	/**
	 * The menu lies under the content and is hidden while the menu is closed.
	 */
	public void setMenu(View view) {
		if(mBehind != null){
			removeView(mBehind);
		}
		mBehind = view;
		mBehind.setVisibility(mMenuShowing ? View.VISIBLE : View.INVISIBLE);
		addView(mBehind, 0);
	}

	public void setContent(View view) {
		if(mAbove != null){
			removeView(mAbove);
		}
		mAbove = view;
		addView(mAbove);
	}

	public void setBehindOffsetRes(int resId) {
		mBehindOffset = getResources().getDimensionPixelSize(resId);
		requestLayout();
	}

	public void setAboveOffsetRes(int resId) {
		mAboveOffset = getResources().getDimensionPixelSize(resId);
		requestLayout();
	}

	public void setBehindCanvasTransformer(CanvasTransformer transformer) {
		mBehindTransformer = transformer;
	}

	public void setAboveCanvasTransformer(CanvasTransformer transformer) {
		mAboveTransformer = transformer;
	}

	public boolean isMenuShowing() {
		return mMenuShowing;
	}

	public void showMenu() {
		mMenuShowing = true;
		if(mBehind != null){
			mBehind.setVisibility(View.VISIBLE);
		}
		slideTo(getOpenDistance());
	}

	public void showContent() {
		mMenuShowing = false;
		slideTo(0);
	}

	private int getOpenDistance() {
		return Math.max(0, getWidth() - mAboveOffset);
	}

	private float getPercentOpen() {
		int distance = getOpenDistance();
		if(mAbove == null || distance == 0){
			return 0.0f;
		}
		return Math.min(1.0f, Math.max(0.0f, mAbove.getTranslationX() / distance));
	}

	private void slideTo(float x) {
		if(mSlideAnimator != null){
			mSlideAnimator.cancel();
			mSlideAnimator = null;
		}
		if(mAbove == null){
			return;
		}
		mSlideAnimator = ObjectAnimator.ofFloat(mAbove, "translationX", x);
		mSlideAnimator.setDuration(SLIDE_DURATION);
		// The transformers depend on how far the content has moved, so both sides are drawn
		// again at each step.
		mSlideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				invalidate();
			}
		});
		mSlideAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				if(!mMenuShowing && mBehind != null){
					mBehind.setVisibility(View.INVISIBLE);
				}
			}
		});
		mSlideAnimator.start();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(0, widthMeasureSpec);
		int height = getDefaultSize(0, heightMeasureSpec);
		setMeasuredDimension(width, height);

		int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		if(mBehind != null){
			int behindWidth = Math.max(0, width - mBehindOffset);
			mBehind.measure(MeasureSpec.makeMeasureSpec(behindWidth, MeasureSpec.EXACTLY), heightSpec);
		}
		if(mAbove != null){
			mAbove.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		if(mBehind != null){
			mBehind.layout(0, 0, mBehind.getMeasuredWidth(), height);
		}
		if(mAbove != null){
			mAbove.layout(0, 0, width, height);
			// A new size moves an open content to the new open position.
			if(mSlideAnimator == null || !mSlideAnimator.isRunning()){
				mAbove.setTranslationX(mMenuShowing ? getOpenDistance() : 0);
			}
		}
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		CanvasTransformer transformer = null;
		if(child == mBehind){
			transformer = mBehindTransformer;
		}else if(child == mAbove){
			transformer = mAboveTransformer;
		}
		if(transformer == null){
			return super.drawChild(canvas, child, drawingTime);
		}

		int count = canvas.save();
		transformer.transformCanvas(canvas, getPercentOpen());
		boolean result = super.drawChild(canvas, child, drawingTime);
		canvas.restoreToCount(count);
		return result;
	}
}
