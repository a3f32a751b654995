/*
 * A wrapping row layout: onMeasure and onLayout walk the visible children in the same order with
 * the same break rule, so the height measured matches the rows placed. Children gone from view
 * take no space, and no margins or gaps are added between children.
 */
package com.bellato.gymjournal.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right and starts a new row when the next child does not fit.
 */
public class BodyPartsFlowLayout extends ViewGroup {

    public BodyPartsFlowLayout(Context context) {
        super(context);
    }

    public BodyPartsFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children are measured with the parent's own spec, so each gets the full width and
        // ignores the others in its row.
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // an unbounded width puts every child in one row
        final int maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();

        int rowWidth = 0;
        int rowHeight = 0;
        int widestRow = 0;
        int totalHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            final int childWidth = child.getMeasuredWidth();
            // The rowWidth > 0 check keeps a child wider than the whole row from leaving an empty
            // row before it; it sits alone instead. With maxWidth 100 and children 40, 50 and 30
            // wide, the first two share a row (90) and 30 starts a second row, so widestRow is 90.
            if (rowWidth > 0 && rowWidth + childWidth > maxWidth) {
                totalHeight += rowHeight;
                rowWidth = 0;
                rowHeight = 0;
            }
            rowWidth += childWidth;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            widestRow = Math.max(widestRow, rowWidth);
        }
        // Adds the last row, which the loop never closes; with no visible child this adds 0, and
        // the size is the padding alone.
        totalHeight += rowHeight;

        final int width = widestRow + getPaddingLeft() + getPaddingRight();
        final int height = totalHeight + getPaddingTop() + getPaddingBottom();
        // resolveSize fits the wanted size into the parent's limits, so an AT_MOST width of 80
        // gives 80 even if the rows want 90.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Coordinates are local to this view, so the right limit is its width minus the right
        // padding.
        final int maxRight = r - l - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            final int childWidth = child.getMeasuredWidth();
            final int childHeight = child.getMeasuredHeight();
            // Same test as in onMeasure, shifted by the left padding, so rows break at the same
            // children if the final width equals the measured one.
            if (x > getPaddingLeft() && x + childWidth > maxRight) {
                x = getPaddingLeft();
                y += rowHeight;
                rowHeight = 0;
            }
            child.layout(x, y, x + childWidth, y + childHeight);
            x += childWidth;
            rowHeight = Math.max(rowHeight, childHeight);
        }
    }
}
