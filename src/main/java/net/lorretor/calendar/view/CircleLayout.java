/*
 * Places its visible children on a circle around the centre of the padded area, one equal angle
 * step apart. In pie mode it also paints the divider drawable along the slice edges and the
 * inner-circle drawable. All settings come once from XML attributes, and only the inner radius can
 * change later. onMeasure sizes the view from the inner radius and the largest child; onLayout
 * then works out the centre and angles from the final size, and onDraw repeats the same slice
 * arithmetic so the dividers line up with the children. Children marked GONE take no slice
 * anywhere.
 */
package net.lorretor.calendar.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import net.lorretor.calendar.R;

/**
 * 环形布局：子视图按角度均匀排在以控件中心为圆心的圆环上。
 * normal 模式下子视图的中心落在半径为 innerRadius 的圆上；pie 模式下圆环从 innerRadius 到控件
 * 的外半径，被分成与子视图个数相同的扇区，子视图位于各自扇区的中间，扇区之间画 sliceDivider，
 * 内圆画 innerCircle。
 */
public class CircleLayout extends ViewGroup {

	public static final int LAYOUT_NORMAL = 1;
	public static final int LAYOUT_PIE = 2;

	private int mLayoutMode = LAYOUT_NORMAL;

	private Drawable mInnerCircle;
	private Drawable mSliceDivider;

	/** 起始角度，0 度为正右方，顺时针增加 */
	private float mAngleOffset;
	/** 子视图分布的角度范围 */
	private float mAngleRange;

	private int mInnerRadius;
	private int mDividerWidth;

	public CircleLayout(Context context) {
		this(context, null);
	}

	public CircleLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleLayout, 0, 0);
		try {
			mInnerRadius = a.getDimensionPixelSize(R.styleable.CircleLayout_innerRadius, 0);
			mSliceDivider = a.getDrawable(R.styleable.CircleLayout_sliceDivider);
			mInnerCircle = a.getDrawable(R.styleable.CircleLayout_innerCircle);
			// The default of -90 puts the first child straight above the centre, since angles grow
			// clockwise from the right.
			mAngleOffset = a.getFloat(R.styleable.CircleLayout_angleOffset, -90f);
			mAngleRange = a.getFloat(R.styleable.CircleLayout_angleRange, 360f);
			mLayoutMode = a.getInt(R.styleable.CircleLayout_layoutMode, LAYOUT_NORMAL);
			mDividerWidth = a.getDimensionPixelSize(R.styleable.CircleLayout_dividerWidth, 1);
		} finally {
			a.recycle();
		}

		// pie 模式需要画扇区分隔线和内圆
		setWillNotDraw(mLayoutMode != LAYOUT_PIE);
	}

	/**
	 * The inner radius feeds both the measured size and the layout radius, hence requestLayout;
	 * invalidate repaints the inner circle and the dividers.
	 */
	public void setInnerRadius(int innerRadius) {
		mInnerRadius = innerRadius;
		requestLayout();
		invalidate();
	}

	private int getVisibleChildCount() {
		int count = 0;
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i).getVisibility() != View.GONE) {
				count++;
			}
		}
		return count;
	}

	private int getOuterRadius() {
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		// Half the shorter padded side; for example 300 by 200 with no padding gives 100.
		return Math.min(width, height) / 2;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int maxChildSize = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE) {
				continue;
			}
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			maxChildSize = Math.max(maxChildSize,
					Math.max(child.getMeasuredWidth(), child.getMeasuredHeight()));
		}

		// 不限定大小时刚好放下圆环外侧的子视图
		int size = 2 * (mInnerRadius + maxChildSize);
		// resolveSize takes the ring size for wrap_content, caps it under AT_MOST and gives way to
		// an exact spec; for example, inner radius 100 and a largest child of 40 by 60 ask for 2 *
		// (100 + 60) = 320 plus padding.
		int width = resolveSize(size + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
		int height = resolveSize(size + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int count = getVisibleChildCount();
		if (count == 0) {
			return;
		}
		int centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2;
		int centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2;

		int radius = mInnerRadius;
		if (mLayoutMode == LAYOUT_PIE) {
			// Pie children sit midway across the ring; for example, inner 60 and outer 140 give a
			// radius of 100.
			radius = (mInnerRadius + getOuterRadius()) / 2;
		}

		// Only visible children share the range: 4 of them over 360 degrees get 90 each, so in pie
		// mode with offset -90 they land at -45, 45, 135 and 225.
		float sliceAngle = mAngleRange / count;
		// pie 模式子视图放在扇区中间，normal 模式第一个子视图就在起始角度上
		float angle = mAngleOffset;
		if (mLayoutMode == LAYOUT_PIE) {
			angle += sliceAngle / 2;
		}

		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE) {
				continue;
			}
			double radian = Math.toRadians(angle);
			// Screen y grows downward, so a positive sine moves the point down and angles run
			// clockwise.
			int x = centerX + (int) Math.round(radius * Math.cos(radian));
			int y = centerY + (int) Math.round(radius * Math.sin(radian));

			int width = child.getMeasuredWidth();
			int height = child.getMeasuredHeight();
			// Centres the child's measured box on the point on the circle.
			child.layout(x - width / 2, y - height / 2, x - width / 2 + width, y - height / 2 + height);

			angle += sliceAngle;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mLayoutMode != LAYOUT_PIE) {
			return;
		}
		int count = getVisibleChildCount();
		int centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2;
		int centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2;
		int outerRadius = getOuterRadius();

		// No dividers are drawn without visible children, which also keeps sliceAngle from
		// dividing by zero.
		if (mSliceDivider != null && count > 0) {
			float sliceAngle = mAngleRange / count;
			float angle = mAngleOffset;
			for (int i = 0; i < count; i++) {
				// 分隔线先画在圆心正右方，再旋转到扇区边界
				canvas.save();
				// save and restore stop each rotation from adding to the next. The strip is laid
				// out pointing right and turned about the centre, so 4 slices from -90 put
				// dividers at -90, 0, 90 and 180.
				canvas.rotate(angle, centerX, centerY);
				// Top is the centre minus half the width and bottom is top plus the full width, so
				// an odd width keeps its size: width 3 spans centre - 1 to centre + 2.
				mSliceDivider.setBounds(centerX + mInnerRadius, centerY - mDividerWidth / 2,
						centerX + outerRadius, centerY - mDividerWidth / 2 + mDividerWidth);
				mSliceDivider.draw(canvas);
				canvas.restore();
				angle += sliceAngle;
			}
		}

		if (mInnerCircle != null) {
			// The inner circle fills the square of side twice the inner radius around the centre;
			// like the dividers it is drawn in onDraw, before the children, which paint over it.
			mInnerCircle.setBounds(centerX - mInnerRadius, centerY - mInnerRadius,
					centerX + mInnerRadius, centerY + mInnerRadius);
			mInnerCircle.draw(canvas);
		}
	}
}
