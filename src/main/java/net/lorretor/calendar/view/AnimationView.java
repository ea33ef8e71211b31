/*
 * Plays a frame-by-frame animation by drawing one frame per onDraw and then posting itself to a
 * Handler after the animation's interval. When that post runs, run() calls start(), which
 * invalidates the view, and the next onDraw draws the next frame, so the loop lasts while frames
 * remain and stop() has not been called. When start() finds an animation with no frames left, it
 * notifies the completion listener. Measuring sizes wrap_content dimensions to a background
 * drawable's intrinsic size, and detaching cancels the pending frame and releases the animation.
 */
package net.lorretor.calendar.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import net.lorretor.calendar.R;
import net.lorretor.calendar.animation.AbstractAnimation;
import net.lorretor.calendar.app.AnimationDialog;

public class AnimationView extends View implements Runnable {
    private AbstractAnimation mAnimation;
    private boolean mStop = false;
    /**
     * Static, so every instance shares these two fields; onMeasure overwrites both with the
     * drawable's intrinsic size before it reads them.
     */
    private static int mAnimationWidth = 720;
    private static int mAnimationHeight = 655;
    /**
     * Created with no Looper argument, so it binds to the thread that builds the view, and posted
     * frames run on that thread.
     */
    private Handler mHandler = new Handler();
    private AnimationDialog.OnCompletedListener mOnCompletedListener;


    public AnimationView(Context context) {
        super(context);
    }

    public AnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        
        Drawable d = this.getContext().getResources().
            getDrawable(R.drawable.huiyi_background);

        // Taken from the drawable on every measure pass, so the size follows the current
        // resources, such as the density-specific image.
        mAnimationWidth =  d.getIntrinsicWidth();
        mAnimationHeight = d.getIntrinsicHeight();
        
        //wrap_content
        if (widthMode == MeasureSpec.AT_MOST) {
            widthSize = mAnimationWidth;
        }

        if (heightMode == MeasureSpec.AT_MOST) {
            heightSize = mAnimationHeight;
        }
        
        // EXACTLY and UNSPECIFIED modes keep the spec size unchanged; for example, AT_MOST 1080
        // with a 720-wide drawable measures 720 wide.
        this.setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        System.out.println("onAttachedToWindow:::::::::::::::::::::");
        
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        
        System.out.println("onDetachedFromWindow:::::::::::::::::::::");
        // The pending frame would otherwise run on the released animation.
        mHandler.removeCallbacks(this);
        if (mAnimation != null) {
            mAnimation.release();
        }
    }

    public void setAnimation(AbstractAnimation animation) {
        // Only stores the animation; nothing plays until start() or restart() is called.
        mAnimation = animation;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        // A redraw after the last frame or while stopped draws no frame and schedules none. A
        // redraw mid-way replaces the pending frame instead of adding another.
        if (mAnimation != null && mAnimation.hasNext() && !mStop) {
            mAnimation.next(canvas);
            mHandler.removeCallbacks(this);
            mHandler.postDelayed(this, mAnimation.getInterval());
        }
    }
    
    /**
     * Three outcomes: frames left and not stopped schedules a draw; animation finished reports
     * completion; stopped with frames left, or no animation, does nothing.
     */
    public void start() {
        if (mAnimation != null && mAnimation.hasNext() 
                && !mStop) {
            this.invalidate();      
        } else if (mAnimation != null && !mAnimation.hasNext()) {
            if (mOnCompletedListener != null) {
                mOnCompletedListener.onCompleted();
            }
        }
    }
    
    /**
     * Clears the stop flag before rewinding, because otherwise start() would see the flag and draw
     * nothing; mAnimation must already be set.
     */
    public void restart() {
        mStop = false;
        mAnimation.reset();
        start();
    }

    public void stop() {
        // A frame already posted still fires, but start() then neither invalidates nor reports
        // completion, so the loop ends there.
        mStop = true;
    }

    /**
     * Posted by onDraw after each frame; routing through start() lets the last post report
     * completion instead of drawing.
     */
    public void run() {
        start();
    }

    public void setOnCompletedListener(AnimationDialog.OnCompletedListener onCompletedListener) {
        mOnCompletedListener = onCompletedListener;
    }

}
