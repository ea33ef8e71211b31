/*
 * Base for frame animations of one event: init loads assets, hasNext and next step through frames
 * on a Canvas, and reset rewinds.
 */
package net.lorretor.calendar.animation;

import android.content.Context;
import android.graphics.Canvas;

import net.lorretor.calendar.data.EventData;

public abstract class AbstractAnimation {

    protected Context mContext;

    protected EventData mData;

    protected long mInterval = 0;
	
	protected int mFrameCount = 0;

    public AbstractAnimation(Context context, EventData data) {
        mContext = context;
        mData = data;
        // Runs before subclass field initializers, which would overwrite anything init sets.
        init(context);
    }

    public long getInterval() {
        return mInterval;
    }

    public abstract void init(Context context);

    public abstract void release();
    
    public abstract boolean hasNext();

    public abstract void next(Canvas canvas);

    public abstract void reset();

}
