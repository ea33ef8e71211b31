/*
 * Draws a 41-frame scene on a canvas: a background, two clouds drifting in opposite directions, a
 * plane that rises, flies level, then dips and fades, and two dates spelled with digit images.
 * init decodes the images and turns dp offsets into pixels with the screen density. It gets
 * per-frame steps by dividing each travel distance by mFrameCount, and turns the event's alarm
 * time and, when valid, its data3 field into lists of digit icon ids. next draws the frame for
 * mCurrentFrame and increments it, hasNext allows frames 0 to 40, reset rewinds, and release frees
 * the images. The two static helpers map a date string to icon ids.
 */
package net.lorretor.calendar.animation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;

import net.lorretor.calendar.R;
import net.lorretor.calendar.data.EventData;

/**
 * 出差动画.
 */
public class TravelAnimation extends AbstractAnimation {

    /**
     * Two-digit month, a dot, then two-digit day, so always five characters, e.g. 03.15. The dot
     * maps to the pointer icon.
     */
    private static final String DATE_FORMAT = "MM.dd";

    /**
     * Indexed by digit value, so entry n is the icon for n. Both arrays need ten entries in 0–9
     * order for the lookups in getTimeBigIcons and getTimeSmallIcons.
     */
    public static int[] NUMBER_BIG_ICONS = {
            R.drawable.chuchai_big_number0, R.drawable.chuchai_big_number1,
            R.drawable.chuchai_big_number2, R.drawable.chuchai_big_number3,
            R.drawable.chuchai_big_number4, R.drawable.chuchai_big_number5,
            R.drawable.chuchai_big_number6, R.drawable.chuchai_big_number7,
            R.drawable.chuchai_big_number8, R.drawable.chuchai_big_number9
    };

    public static int[] NUMBER_SMALL_ICONS = {
            R.drawable.chuchai_small_number0, R.drawable.chuchai_small_number1,
            R.drawable.chuchai_small_number2, R.drawable.chuchai_small_number3,
            R.drawable.chuchai_small_number4, R.drawable.chuchai_small_number5,
            R.drawable.chuchai_small_number6, R.drawable.chuchai_small_number7,
            R.drawable.chuchai_small_number8, R.drawable.chuchai_small_number9
    };

    private Drawable mBackground;

    /**
     * Held as a Bitmap rather than a Drawable so next can copy it through a rotation matrix each
     * frame. It is recycled in release.
     */
    private Bitmap mFeiji;

    private Drawable mYun1;

    private Drawable mYun2;

    private Drawable[] mStartTimeIcons = null;

    private Drawable[] mEndTimeIcons = null;

    /**
     * These ids let next() rebuild the drawables each frame. They are null when mData is null; the
     * end ids are also null when data3 is absent, empty or not all digits.
     */
    private int[] mStartIconIds;

    private int[] mEndIconIds;

    /**
     * Total plane travel in pixels (240 dp across, 140 dp up). The speeds below are these values
     * divided by mFrameCount.
     */
    private float mFeijiDistanceX;

    private float mFeijiDistanceY;

    private float mFeijiSpeedX;

    private float mFeijiSpeedY;

    /**
     * Cloud 1's X travel is negative, so it slides left. Its Y travel is 0, so it moves only
     * horizontally.
     */
    private float mYun1DistanceX;

    private float mYun1DistanceY;

    private float mYun1SpeedX;

    private float mYun1SpeedY;

    private float mYun2DistanceX;

    private float mYun2DistanceY;

    private float mYun2SpeedX;

    private float mYun2SpeedY;

    private int mCurrentFrame;

    /**
     * Screen density scale factor; dp constants are multiplied by it to get pixels.
     */
    private float mDensity;

    public TravelAnimation(Context context, EventData data) {
        super(context, data);
    }

    @Override
    public void init(Context context) {

        // mFrameCount 40 together with the inclusive hasNext gives 41 frames, 0 to 40.
        mInterval = 150L;
        mFrameCount = 40;
        DisplayMetrics dm = new DisplayMetrics();
        mDensity = context.getResources().getDisplayMetrics().density;

        mBackground = context.getResources().getDrawable(R.drawable.chuchai_background);
        mFeiji = BitmapFactory.decodeResource(context.getResources(), R.drawable.chuchai_feiji);
        mYun1 = context.getResources().getDrawable(R.drawable.chuchai_yun1);
        mYun2 = context.getResources().getDrawable(R.drawable.chuchai_yun2);

        // Truncated to whole pixels after scaling. At density 2 this is 480 by 280, so the plane
        // steps 12 px right and 7 px vertically per frame.
        mFeijiDistanceX = (int) (240 * mDensity);
        mFeijiDistanceY = (int) (140 * mDensity);

        mFeijiSpeedX = mFeijiDistanceX / mFrameCount;
        mFeijiSpeedY = mFeijiDistanceY / mFrameCount;

        // At density 2, cloud 1's distance is -76 with a step of -1.9, and cloud 2's distance is
        // 70 with a step of 1.75.
        mYun1DistanceX = -(int) (38 * mDensity);
        mYun1DistanceY = 0;

        mYun1SpeedX = mYun1DistanceX / mFrameCount;
        mYun1SpeedY = mYun1DistanceY / mFrameCount;

        mYun2DistanceX = (int) (35 * mDensity);
        mYun2DistanceY = 0;

        mYun2SpeedX = mYun2DistanceX / mFrameCount;
        mYun2SpeedY = mYun2DistanceY / mFrameCount;

        if (mData != null) {
            // The start date comes from the alarm time and uses small digits. For example, 15
            // March formats as 03.15 and yields five small icon ids.
            String time = DateFormat.format(DATE_FORMAT, mData.getAlarmTime()).toString();
            mStartIconIds = getTimeSmallIcons(context, time);
            mStartTimeIcons = new Drawable[mStartIconIds.length];
            for (int x = 0; x < mStartIconIds.length; ++x) {
                mStartTimeIcons[x] = context.getResources().getDrawable(mStartIconIds[x]);
            }

            // data3 is read only when it is a non-empty digit string; it is taken as seconds and
            // multiplied by 1000 to get milliseconds. Its date uses big digits. Otherwise the end
            // ids and icons stay null and next skips the end date.
            if (!TextUtils.isEmpty(mData.getData3()) && TextUtils.isDigitsOnly(mData.getData3())) {
                time = DateFormat.format(DATE_FORMAT, Long.parseLong(mData.getData3()) * 1000).toString();
                mEndIconIds = getTimeBigIcons(context, time);
                mEndTimeIcons = new Drawable[mEndIconIds.length];
                for (int x = 0; x < mEndIconIds.length; ++x) {
                    mEndTimeIcons[x] = context.getResources().getDrawable(mEndIconIds[x]);
                }
            }

        }
    }

    @Override
    public void release() {
        mBackground = null;
        // The bitmap is recycled and must not be drawn afterwards; init decodes a fresh one.
        mFeiji.recycle();
        mFeiji = null;
        mYun1 = null;
        mYun2 = null;

        System.gc();
    }

    @Override
    public boolean hasNext() {
        return mCurrentFrame <= mFrameCount;
    }

    @Override
    public void next(Canvas canvas) {
        // Draw order sets the layering: background, cloud 2, dates, plane, then cloud 1 on top.
        mBackground.setBounds(0, 0, mBackground.getIntrinsicWidth(), mBackground.getIntrinsicHeight());
        mBackground.draw(canvas);
        // set the yun2's position.
        int x = (int) (mYun2SpeedX * mCurrentFrame) - (int) mYun2DistanceX;
        // With x from the line above, cloud 2 starts one full distance left of the origin and
        // slides right. At density 2, x goes from -70 at frame 0 to 0 at frame 40, and y stays 0
        // because its Y step is 0.
        int y = (int) mYun2DistanceY - (int) (mYun2SpeedY * mCurrentFrame);
        int bottom = y + mYun2.getIntrinsicHeight();
        int right = x + mYun2.getIntrinsicWidth();
        mYun2.setBounds(x, y, right, bottom);
        mYun2.draw(canvas);

        canvas.save();
        if (mStartIconIds != null) {
            // Replaces the arrays built in init with fresh drawables from mContext on every frame.
            // When an id array is null the matching icon array is left as it is, and it is null in
            // those same cases.
            mStartTimeIcons = new Drawable[mStartIconIds.length];
            for (int i = 0; i < mStartIconIds.length; ++i) {
                mStartTimeIcons[i] = mContext.getResources().getDrawable(mStartIconIds[i]);
            }
        }

        if (mEndIconIds != null) {
            mEndTimeIcons = new Drawable[mEndIconIds.length];
            for (int i = 0; i < mEndIconIds.length; ++i) {
                mEndTimeIcons[i] = mContext.getResources().getDrawable(mEndIconIds[i]);
            }
        }

        if (mStartTimeIcons != null) {
            // Digits are laid out left to right from (58 dp, 225 dp). Each one starts at the
            // previous one's right edge, so width acts as a running x coordinate.
            int width = (int) (58 * mDensity);
            int height = (int) (225 * mDensity);
            for (Drawable d : mStartTimeIcons) {
                int bottomD = height + d.getIntrinsicHeight();
                int rightD = width + d.getIntrinsicWidth();
                d.setBounds(width, height, rightD, bottomD);
                d.draw(canvas);
                width = rightD;
            }
        }

        if (mEndTimeIcons != null) {
            // The end date starts at (292 dp, 242 dp) and is laid out the same way.
            int width = (int) (292 * mDensity);
            int height = (int) (242 * mDensity);
            for (Drawable d : mEndTimeIcons) {
                int bottomD = height + d.getIntrinsicHeight();
                int rightD = width + d.getIntrinsicWidth();
                d.setBounds(width, height, rightD, bottomD);
                d.draw(canvas);
                width = rightD;
            }
        }

        // Take-off, frames 0–4: the plane tilts from -15 to -3 degrees in 3-degree steps. It rises
        // one Y step per frame from 125 dp and fades in, alpha going from 155 to 255.
        if (mCurrentFrame >= 0 && mCurrentFrame <= 4) {

            Matrix matrix = new Matrix();
            matrix.setRotate( mCurrentFrame * 3 - 15);
            x = (int) (mFeijiSpeedX * mCurrentFrame);
            y = (int) (125 * mDensity) - (int) (mFeijiSpeedY * mCurrentFrame);

            Paint paint = new Paint();
            paint.setAlpha( mCurrentFrame * 25 + 155);
            // The rotation goes into a new bitmap copy, not the canvas, so the copy grows with the
            // angle and x, y place its top-left corner.
            Bitmap tmp = Bitmap.createBitmap(mFeiji, 0, 0, mFeiji.getWidth(), mFeiji.getHeight(), matrix, true);
            canvas.drawBitmap(tmp, x, y, paint);

        } else if (mCurrentFrame >= 5 && mCurrentFrame <= 19) {

            // Cruise, frames 5–19: no rotation and full opacity. y is held at the frame-4 height
            // while x keeps advancing.
            Matrix matrix = new Matrix();
            x = (int) (mFeijiSpeedX * mCurrentFrame);
            y = (int) (125 * mDensity) - (int) (mFeijiSpeedY * 4);

            Paint paint = new Paint();
            Bitmap tmp = Bitmap.createBitmap(mFeiji, 0, 0, mFeiji.getWidth(), mFeiji.getHeight(), matrix, true);
            canvas.drawBitmap(tmp, x, y, paint);
        } else if (mCurrentFrame >= 20 && mCurrentFrame <= 40) {

            // Descent, frames 20–40: the rotation grows 1 degree per frame up to 20, and y moves
            // down half a Y step per frame from the cruise height. At density 2, frame 40 gives y
            // = 222 + 70 = 292 and x = 480.
            Matrix matrix = new Matrix();
            matrix.setRotate(mCurrentFrame - 20);
            x = (int) (mFeijiSpeedX * mCurrentFrame);
            y = (int) (125 * mDensity) - (int) (mFeijiSpeedY * 4) + (int) (mFeijiSpeedY * (mCurrentFrame - 20) / 2);

            Paint paint = new Paint();
            if (mCurrentFrame >= 35) {
                // Fades out over the last frames: alpha is 255 at frame 35 and drops by 51 per
                // frame to 0 at frame 40.
                paint.setAlpha(255 - (mCurrentFrame - 35) * 51);
            }

            Bitmap tmp = Bitmap.createBitmap(mFeiji, 0, 0, mFeiji.getWidth(), mFeiji.getHeight(), matrix, true);
            canvas.drawBitmap(tmp, x, y, paint);
        }
        // Nothing between save and restore changes the canvas matrix or clip, since the rotation
        // lives in the bitmap copy.
        canvas.restore();

        // set yun1
        x = (int) (mYun1SpeedX * mCurrentFrame) - (int) mYun1DistanceX;
        // Cloud 1 starts at x = -distance, which is positive here, and moves left toward 0. At
        // density 2 it starts at 76 on frame 0.
        y = (int) mYun1DistanceY - (int) (mYun1SpeedY * mCurrentFrame);
        bottom = y + mYun1.getIntrinsicHeight();
        right = x + mYun1.getIntrinsicWidth();
        // Integer math: frame * 25 / 40 + 230 raises alpha from 230 at frame 0 to 255 at frame 40,
        // e.g. 242 at frame 20.
        mYun1.setAlpha(mCurrentFrame * 25 / mFrameCount + 230);
        mYun1.setBounds(x, y, right, bottom);
        mYun1.draw(canvas);

        ++mCurrentFrame;
    }

    @Override
    public void reset() {
        mCurrentFrame = 0;
    }

    /**
     * Maps each character of date to a big icon id: a digit indexes NUMBER_BIG_ICONS and a dot
     * gives the pointer icon. For example, 12.05 yields big 1, big 2, pointer, big 0, big 5. Any
     * other character leaves 0 in its slot, and the result has one entry per character.
     */
    public static int[] getTimeBigIcons(Context context, String date) {
        int[] result = new int[date.length()];
        if (date != null) {
            for (int i = 0; i < date.length(); ++i) {
                if (i < result.length) {
                    String indexStr = date.substring(i, i + 1);
                    // Checks one character at a time, so parseInt sees a single digit 0–9 and the
                    // length check against the ten icons passes.
                    if (TextUtils.isDigitsOnly(indexStr)) {
                        int iconIndex = Integer.parseInt(indexStr);
                        if (iconIndex < NUMBER_BIG_ICONS.length) {
                            result[i] = NUMBER_BIG_ICONS[iconIndex];
                        }
                    } else if (".".equals(indexStr)) {
                        result[i] = R.drawable.chuchai_big_number_pointer;
                    }
                }
            }
            return result;
        } else {
            return result;
        }
    }

    /**
     * Same mapping as getTimeBigIcons, but with NUMBER_SMALL_ICONS and the small pointer icon.
     */
    public static int[] getTimeSmallIcons(Context context, String date) {
        int[] result = new int[date.length()];
        if (date != null) {
            for (int i = 0; i < date.length(); ++i) {
                if (i < result.length) {
                    String indexStr = date.substring(i, i + 1);
                    if (TextUtils.isDigitsOnly(indexStr)) {
                        int iconIndex = Integer.parseInt(indexStr);
                        if (iconIndex < NUMBER_SMALL_ICONS.length) {
                            result[i] = NUMBER_SMALL_ICONS[iconIndex];
                        }
                    } else if (".".equals(indexStr)) {
                        result[i] = R.drawable.chuchai_small_number_pointer;
                    }
                }
            }
            return result;
        } else {
            return result;
        }
    }

}
