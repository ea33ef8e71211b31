/*
 * Measures every visible child with the parent's own specs and packs the children left to right,
 * opening a new row whenever the next child would pass the available width. The measured size is
 * the widest row and the sum of the row heights, plus padding. onLayout replays the same wrapping
 * rule on the measured sizes, so the positions match what onMeasure counted. Children that are
 * GONE are skipped in both passes.
 */
package net.lorretor.calendar.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right and starts a new row when the next child no longer fits
 * the width, so the keyword buttons wrap into rows.
 */
public class AutomaticRowLayout extends ViewGroup {

	public AutomaticRowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		// Without a width limit everything goes on one row.
		int maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
				: widthSize - getPaddingLeft() - getPaddingRight();

		int rowWidth = 0;
		int rowHeight = 0;
		int usedWidth = 0;
		int usedHeight = 0;
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE) {
				continue;
			}
			// measureChild takes this view's padding into account when it builds the child's
			// specs.
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			int childWidth = child.getMeasuredWidth();
			int childHeight = child.getMeasuredHeight();
			// A child wider than the row still gets a row of its own.
			if (rowWidth > 0 && rowWidth + childWidth > maxWidth) {
				// Closes the current row: the widest row sets the width, and each row adds its
				// tallest child to the height.
				usedWidth = Math.max(usedWidth, rowWidth);
				usedHeight += rowHeight;
				rowWidth = 0;
				rowHeight = 0;
			}
			rowWidth += childWidth;
			rowHeight = Math.max(rowHeight, childHeight);
		}
		// The last row is never closed inside the loop, so it is added here.
		usedWidth = Math.max(usedWidth, rowWidth);
		usedHeight += rowHeight;

		int width = usedWidth + getPaddingLeft() + getPaddingRight();
		int height = usedHeight + getPaddingTop() + getPaddingBottom();
		// resolveSize keeps the content size within the parent's spec, for example by capping it
		// at an AT_MOST size.
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = getPaddingLeft();
		// The right edge in this view's own coordinates, the same limit that onMeasure used as
		// maxWidth.
		int right = r - l - getPaddingRight();
		int x = left;
		int y = getPaddingTop();
		int rowHeight = 0;
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE) {
				continue;
			}
			int childWidth = child.getMeasuredWidth();
			int childHeight = child.getMeasuredHeight();
			// Same wrapping rule as onMeasure.
			if (x > left && x + childWidth > right) {
				x = left;
				y += rowHeight;
				rowHeight = 0;
			}
			child.layout(x, y, x + childWidth, y + childHeight);
			x += childWidth;
			rowHeight = Math.max(rowHeight, childHeight);
		}
	}
}
