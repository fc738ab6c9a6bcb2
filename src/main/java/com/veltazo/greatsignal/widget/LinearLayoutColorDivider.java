/*
 * RecyclerView decoration that draws a one-pixel strip of a single colour between adjacent items.
 * For HORIZONTAL orientation the strip is vertical and placed right of each child; otherwise it is
 * horizontal and placed below. getItemOffsets reserves that pixel on every item, while drawing
 * skips the last attached child.
 */
package com.veltazo.greatsignal.widget;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorRes;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class LinearLayoutColorDivider extends RecyclerView.ItemDecoration {

    private final Drawable divider;
    private final int dividerSize;
    private final int orientation;

    public LinearLayoutColorDivider(Resources resources, @ColorRes int dividerColorRes, int width, int orientation) {
        divider = new ColorDrawable(resources.getColor(dividerColorRes));
        // Strip thickness in pixels, used both for drawing and for the reserved offset.
        this.dividerSize = 1;
        this.orientation = orientation;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.HORIZONTAL) {
            drawVertical(c, parent);
        } else {
            drawHorizontal(c, parent);
        }
    }

    /**
     * Iterates over attached children only, stopping before the last one. A child with bottom 200
     * and bottomMargin 8 gets a strip from y 208 to 209, spanning the parent's width inside its
     * padding.
     */
    private void drawHorizontal(Canvas c, RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();
        final int childCount = parent.getChildCount();

        for (int i = 0; i < childCount - 1; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)
                    child.getLayoutParams();
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + dividerSize;
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

    /**
     * Mirror of drawHorizontal: the strip starts at the child's right edge plus rightMargin and
     * spans the parent's padded height.
     */
    private void drawVertical(Canvas c, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();
        final int childCount = parent.getChildCount();

        for (int i = 0; i < childCount - 1; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            final int left = child.getRight() + params.rightMargin;
            final int right = left + dividerSize;
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

    /**
     * Offsets go on the right or bottom edge, matching where onDraw places the strip.
     */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.HORIZONTAL) {
            outRect.set(0, 0, dividerSize, 0);
        } else {
            outRect.set(0, 0, 0, dividerSize);
        }
    }

}
