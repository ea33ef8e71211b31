/*
 * Draws a multi-day temperature line chart: a grid, a shaded area under the day-temperature line,
 * day and night lines, and a labelled dot for each day. Callers pass an array of weather items to
 * setWeatherItems, which stores it and asks for a redraw; each onDraw then recomputes everything
 * from that array and the measured size. drawCoordinate must run first because it sets the padded
 * temperature range, column padding and column width in fields that drawTemps reads to place
 * points. drawTemps fills the shared day and night point arrays, and three painting passes then
 * read them in the order background, lines, points, so later passes paint over earlier ones.
 */
package net.lorretor.calendar.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import net.lorretor.calendar.R;
import net.lorretor.calendar.data.WeatherData;

/**
 * Item slot i always maps to column i; a null item still takes its column but leaves a gap in the
 * shading, the lines and the dots.
 */
public class WeatherChartsView extends View {

    /**
     * Padded temperature range of the chart, recomputed on every draw from the non-null items and
     * left at 0 when none exist.
     */
    public int mMaxTemp = 0;
    public int mMinTemp = 0;
    /**
     * Number of equal horizontal bands; the grid draws one more line than this.
     */
    public static final int MAX_ROW_COUNT = 10;
    public int mRowCount = MAX_ROW_COUNT;
    /**
     * Counts gaps between item columns, one less than the item count, so 5 items give 4.
     */
    public int mColumnCount = 0;
    public WeatherData.WeatherItem[] mItems;

    public int mWeatherCoordinateColor = 0;
    public int mWeatherOtherDayColor = 0;
    public int mWeatherNightColor = 0;
    public int mWeatherTodayColor = 0;
    public int mWeatherTempBackgroundColor = 0;
    /**
     * Pixel sizes resolved from dimension resources in init.
     */
    public int mWeatherPointStrokeSize = 0;
    public int mWeatherPointRadiusSize = 0;
    public int mWeatherTempFontSize = 0;
    public int mWeatherChartTempPointOffset = 0;

    /**
     * Geometry from the last drawCoordinate pass; drawTemps reads mColumnPadding and mColumnWidth
     * to place points at the same x as the vertical grid lines.
     */
    public float mRowHeight = 0;
    public float mColumnWidth = 0;
    public float mColumnPadding = 0;

    /**
     * Rebuilt on every draw and indexed like mItems, and null with no items; the slots of null
     * items stay null.
     */
    public Point[] mDayPoints;
    /**
     * Night counterpart of mDayPoints, with the same indexing and x positions.
     */
    public Point[] mNightPoints;

    public WeatherChartsView(Context context) {
        super(context);
        // All three constructors resolve resource colors and sizes here once, so drawing only
        // reads fields.
        init(context);
    }

    public WeatherChartsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WeatherChartsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Sizing is left to View; the drawing code reads getMeasuredWidth and getMeasuredHeight on
        // each pass instead of caching them.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

    }

    private void init(Context context) {
        mWeatherCoordinateColor = context.getResources().getColor(R.color.weather_coordinate_color);
        mWeatherOtherDayColor = context.getResources().getColor(R.color.weather_other_day_color);
        mWeatherPointStrokeSize = context.getResources().getDimensionPixelSize(R.dimen.weather_point_stroke_size);
        mWeatherPointRadiusSize = context.getResources().getDimensionPixelSize(R.dimen.weather_point_radius_size);
        mWeatherTempFontSize = context.getResources().getDimensionPixelSize(R.dimen.weather_temp_font_size);
        mWeatherNightColor = context.getResources().getColor(R.color.weather_night_color);
        mWeatherTodayColor = context.getResources().getColor(R.color.weather_today_color);
        mWeatherTempBackgroundColor = context.getResources().getColor(R.color.weather_temp_background_color);
        mWeatherChartTempPointOffset = context.getResources().getDimensionPixelSize(R.dimen.weather_chart_temp_point_offset);
    }

    public void setWeatherItems(WeatherData.WeatherItem[] items) {
        // Keeps the caller's array reference, so later edits to it appear on the next draw;
        // invalidate only schedules onDraw, which recomputes all geometry.
        mItems = items;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Order matters: drawCoordinate sets the temperature range and column geometry that
        // drawTemps uses.
        drawCoordinate(canvas);
        drawTemps(canvas);
    }

    private void drawCoordinate(Canvas canvas) {

        // With no data nothing is drawn and the previous range and geometry fields stay as they
        // were.
        if (mItems == null || mItems.length <= 0) {
            return;
        }

        boolean initTemp = false;
        mColumnCount = mItems.length - 1;
        mMaxTemp = 0;
        mMinTemp = 0;

        for (WeatherData.WeatherItem item : mItems) {
            if (item == null) {
                continue;
            }

            int dayTemp = formatTemp(item.mDayTemp);
            int nightTemp = formatTemp(item.mNightTemp);
            int max = dayTemp > nightTemp ? dayTemp : nightTemp;
            int min = dayTemp < nightTemp ? dayTemp : nightTemp;

            // The first non-null item seeds the range, so a set of temperatures that are all warm
            // or all cold is not pulled toward 0.
            if (!initTemp) {
                mMaxTemp = max;
                mMinTemp = min;
                initTemp = true;
            } else {
                mMaxTemp = mMaxTemp > max ? mMaxTemp : max;
                mMinTemp = mMinTemp < min ? mMinTemp : min;
            }
        }

        // Pads the range by a third of its span on each side using integer division; max 26 and
        // min 11 give margin 5, so the chart spans 6 to 31, and a span under 3 gets no padding.
        int margin = (mMaxTemp - mMinTemp) / 3;
        mMaxTemp += margin;
        mMinTemp -= margin;

        // When every item is null the range stays at 0 and no grid is drawn.
        if (!initTemp) {
            return;
        }

        int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        /**
         * 留出左右的空余
         */
        mColumnPadding = width / mItems.length;
        width -= mColumnPadding;

        float rowHeight = (float) height / mRowCount;
        float columnWidth = (float) width / mColumnCount;

        mRowHeight = rowHeight;
        mColumnWidth = columnWidth;

        /**
         * First horizontal lines
         */
        Paint tempPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tempPaint.setColor(mWeatherCoordinateColor);

        // Inset of half a slot on the left; the grid spans the reduced width, which leaves half a
        // slot on the right too.
        int startX = getPaddingLeft() + (int) (mColumnPadding / 2);
        int startY = 0;
        int stopX = 0;
        int stopY = 0;

        // The inclusive bound draws mRowCount + 1 lines, so the grid has both a top and a bottom
        // edge.
        for (int i = 0; i <= mRowCount; i++) {
            startX = getPaddingLeft() + (int) (mColumnPadding / 2);
            startY = getPaddingTop() + (int) (i * rowHeight);
            stopX = startX + width;
            stopY = startY;

            canvas.drawLine(startX, startY, stopX, stopY, tempPaint);
        }

        /**
         * Vertical
         */
        for (int i = 0; i <= mColumnCount; i++) {
            // One vertical line per item column, at the same x that drawTemps uses for that item's
            // points.
            startX = getPaddingLeft() + (int) (mColumnPadding / 2) + (int) (i * columnWidth);
            startY = getPaddingTop();
            stopX = startX;
            stopY = startY + height;

            canvas.drawLine(startX, startY, stopX, stopY, tempPaint);
        }
    }

    private void drawTemps(Canvas canvas) {
        int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        // Pixels per degree over the padded range; a range of 6 to 31 over 250 px gives 10.
        float heightOfTemp = (float) height / (mMaxTemp - mMinTemp);

        /**
         * Race all item , make all point
         */
        if (mItems != null && mItems.length > 0) {
            mDayPoints = new Point[mItems.length];
            mNightPoints = new Point[mItems.length];

            // index always equals i, so an item keeps its column even when earlier items are null.
            int index = 0;
            int currentX = 0;
            int currentY = 0;
            int currentNightY = 0;

            int startX = getPaddingLeft() + (int) (mColumnPadding / 2);
            WeatherData.WeatherItem[] items = mItems;
            int length = items.length;

            for (int i = 0; i < length; ++i) {
                WeatherData.WeatherItem item = items[i];
                if (item != null) {
                    int dayTemp = formatTemp(item.mDayTemp);
                    int nightTemp = formatTemp(item.mNightTemp);

                    currentX = startX + (int) (index * mColumnWidth);
                    // Screen y grows downward, so the temperature height is subtracted from the
                    // bottom of the content area: 20 degrees with min 6 at 10 px per degree gives
                    // 140, which is drawn 110 px below the top padding.
                    currentY = (int) ((dayTemp - mMinTemp) * heightOfTemp);
                    currentY = getPaddingTop() + height - currentY;
                    currentNightY = (int) ((nightTemp - mMinTemp) * heightOfTemp);
                    currentNightY = getPaddingTop() + height - currentNightY;

                    Point dayPoint = new Point(currentX, currentY);
                    Point nightPoint = new Point(currentX, currentNightY);
                    mDayPoints[index] = dayPoint;
                    mNightPoints[index] = nightPoint;
                }
                ++index;
            }
        } else {
            mDayPoints = null;
            mNightPoints = null;
        }

        // Each pass paints over the one before: the fill lies under the lines, and the lines lie
        // under the dots and labels.
        drawTempsBackground(canvas);
        drawTempsLine(canvas);
        drawTempsPoint(canvas);
    }

    private void drawTempsBackground(Canvas canvas) {
        // Nothing is drawn until drawTemps has built both arrays.
        if (mDayPoints == null || mNightPoints == null || mDayPoints.length != mNightPoints.length) {
            return;
        }

        int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        Paint tempPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tempPaint.setStrokeWidth(mWeatherPointStrokeSize);
        tempPaint.setTextSize(mWeatherTempFontSize);

        for (int index = 0; index < mDayPoints.length; ++index) {
            if (index > 0) {
                Point lastDayPoint = mDayPoints[index - 1];
                Point lastNightPoint = mNightPoints[index - 1];
                Point currentDayPoint = mDayPoints[index];
                Point currentNightPoint = mNightPoints[index];

                // A segment needs both neighbouring slots present, so a null item breaks the
                // shaded band on both of its sides.
                if (lastDayPoint != null && lastNightPoint != null && currentDayPoint != null && currentNightPoint != null) {
                    // Quadrilateral from the two day points straight down to the bottom of the
                    // content area; drawPath fills it because a new Paint uses FILL style.
                    Path path = new Path();
                    path.moveTo(lastDayPoint.mX, lastDayPoint.mY);
                    path.lineTo(currentDayPoint.mX, currentDayPoint.mY);
                    path.lineTo(currentDayPoint.mX, getPaddingTop() + height);
                    path.lineTo(lastDayPoint.mX, getPaddingTop() + height);
                    tempPaint.setColor(mWeatherTempBackgroundColor);
                    canvas.drawPath(path, tempPaint);
                }
            }
        }
    }

    private void drawTempsLine(Canvas canvas) {
        if (mDayPoints == null || mNightPoints == null || mDayPoints.length != mNightPoints.length) {
            return;
        }

        Paint tempPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tempPaint.setStrokeWidth(mWeatherPointStrokeSize);
        tempPaint.setTextSize(mWeatherTempFontSize);

        for (int index = 0; index < mDayPoints.length; ++index) {
            if (index > 0) {
                Point lastDayPoint = mDayPoints[index - 1];
                Point lastNightPoint = mNightPoints[index - 1];
                Point currentDayPoint = mDayPoints[index];
                Point currentNightPoint = mNightPoints[index];
                if (lastDayPoint != null && lastNightPoint != null && currentDayPoint != null && currentNightPoint != null) {
                    // index 1 is the segment from the first item to the second, drawn in the today
                    // color to match the first dot.
                    if (index == 1) {
                        tempPaint.setColor(mWeatherTodayColor);
                    } else {
                        tempPaint.setColor(mWeatherOtherDayColor);
                    }

                    canvas.drawLine(lastDayPoint.mX, lastDayPoint.mY, currentDayPoint.mX, currentDayPoint.mY, tempPaint);
                    // The night line is drawn after the day line, so it lies on top where they
                    // cross.
                    tempPaint.setColor(mWeatherNightColor);
                    canvas.drawLine(lastNightPoint.mX, lastNightPoint.mY, currentNightPoint.mX, currentNightPoint.mY, tempPaint);
                }

            }
        }
    }

    private void drawTempsPoint(Canvas canvas) {
        // mItems must also match in length, because the labels read the raw item strings by the
        // same index.
        if (mDayPoints == null || mNightPoints == null || mItems == null
                || mDayPoints.length != mNightPoints.length || mNightPoints.length != mItems.length) {
            return;
        }

        Paint tempPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tempPaint.setStrokeWidth(mWeatherPointStrokeSize);
        tempPaint.setTextSize(mWeatherTempFontSize);

        for (int index = 0; index < mDayPoints.length; ++index) {
            Point dayPoint = mDayPoints[index];
            Point nightPoint = mNightPoints[index];
            WeatherData.WeatherItem item = mItems[index];

            if (dayPoint != null && nightPoint != null && item != null) {
                // Labels show the raw string, so a value formatTemp could not parse is plotted at
                // 0 but still labelled as given.
                String text = "" + item.mDayTemp + "°C";
                int textLen = (int) tempPaint.measureText(text);

                int textX = dayPoint.mX - textLen / 2;
                // Text is centered on the dot, with its baseline the offset above it.
                int textY = dayPoint.mY - mWeatherChartTempPointOffset;

                if (index == 0) {
                    tempPaint.setColor(mWeatherTodayColor);
                } else {
                    tempPaint.setColor(mWeatherOtherDayColor);
                }

                // Set back to FILL each time because the previous ring left the paint in STROKE.
                tempPaint.setStyle(Paint.Style.FILL);
                canvas.drawText(text, textX, textY, tempPaint);

                // A white filled disc followed by a coloured ring of the stroke width makes a
                // hollow-looking marker that covers the lines beneath it.
                tempPaint.setColor(Color.WHITE);
                canvas.drawCircle(dayPoint.mX, dayPoint.mY, mWeatherPointRadiusSize, tempPaint);
                tempPaint.setStyle(Paint.Style.STROKE);
                if (index == 0) {
                    tempPaint.setColor(mWeatherTodayColor);
                } else {
                    tempPaint.setColor(mWeatherOtherDayColor);
                }

                canvas.drawCircle(dayPoint.mX, dayPoint.mY, mWeatherPointRadiusSize, tempPaint);
                // The night point repeats the label, disc and ring steps, always in the night
                // color.
                text = "" + item.mNightTemp + "°C";
                textLen = (int) tempPaint.measureText(text);
                textX = nightPoint.mX - textLen / 2;
                textY = nightPoint.mY - mWeatherChartTempPointOffset;
                tempPaint.setColor(mWeatherNightColor);
                tempPaint.setStyle(Paint.Style.FILL);
                canvas.drawText(text, textX, textY, tempPaint);
                tempPaint.setColor(Color.WHITE);
                canvas.drawCircle(nightPoint.mX, nightPoint.mY, mWeatherPointRadiusSize, tempPaint);
                tempPaint.setStyle(Paint.Style.STROKE);
                tempPaint.setColor(mWeatherNightColor);
                canvas.drawCircle(nightPoint.mX, nightPoint.mY, mWeatherPointRadiusSize, tempPaint);

            }
        }

    }

    /**
     * Integer.parseInt rejects decimals, so "12.5" maps to 0 just as null does.
     */
    private int formatTemp(String temp) {
        int iTemp = 0;
        if (temp != null) {
            // Unparsable values count as 0; negative values are kept
            try {
                iTemp = Integer.parseInt(temp);
            } catch (NumberFormatException e) {
                iTemp = 0;
            }
        }
        return iTemp;
    }


    /**
     * Pixel position of one plotted value, truncated to whole pixels from the float geometry.
     */
    private static final class Point {
        public int mX = 0;
        public int mY = 0;

        public Point(int x, int y) {
            this.mX = x;
            this.mY = y;
        }
    }
}
