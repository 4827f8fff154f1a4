/*
 * Builds its divider drawable and pixel gap once in the constructor, then shares them between two
 * RecyclerView callbacks. getItemOffsets reserves the divider's height plus the gap below each
 * child, and onDraw paints the divider at the top of that reserved space.
 */
package com.elvaren.base.ui.flexibleadapter.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws a divider under every item and leaves a gap after it. The divider is the drawable
 * resId, or the theme's list divider when resId is 0; the gap is given in dp.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private static final int[] ATTRS = {android.R.attr.listDivider};

    private final Drawable divider;
    private final int gapPx;

    public DividerItemDecoration(Context context, @DrawableRes int resId, int gapDp) {
        if (resId != 0) {
            divider = ContextCompat.getDrawable(context, resId);
        } else {
            // Reads the theme's listDivider attribute; recycle returns the TypedArray to the pool,
            // so it comes after the read.
            TypedArray attrs = context.obtainStyledAttributes(ATTRS);
            divider = attrs.getDrawable(0);
            attrs.recycle();
        }
        // Negative dp is clamped to 0; for example, 8dp at density 2.0 gives 16px.
        gapPx = Math.round(Math.max(gapDp, 0) * context.getResources().getDisplayMetrics().density);
    }

    private int dividerHeight() {
        // A drawable with no intrinsic height reports -1, which is treated as 0.
        return divider != null ? Math.max(divider.getIntrinsicHeight(), 0) : 0;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Only the bottom is offset; a 1px divider with a 16px gap reserves 17px.
        outRect.set(0, 0, 0, dividerHeight() + gapPx);
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int height = dividerHeight();
        // The gap stays reserved even when there is nothing to draw.
        if (divider == null || height == 0) {
            return;
        }
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Adds translationY so the divider moves with an item while it animates.
            int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
            divider.setBounds(child.getLeft(), top, child.getRight(), top + height);
            divider.draw(canvas);
        }
    }
}
