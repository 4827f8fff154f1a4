package com.elvaren.base.ui.flexibleadapter.common;

import android.content.Context;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import eu.davidea.flexibleadapter.common.IFlexibleLayoutManager;

/**
 * A vertical GridLayoutManager whose smooth scroll moves at an even pace and stops with the
 * target item at the top of the list.
 */
public class SmoothScrollGridLayoutManager extends GridLayoutManager implements IFlexibleLayoutManager {

    /**
     * Milliseconds the smooth scroll takes per inch of distance.
     */
    private static final float MILLIS_PER_INCH = 50f;

    private final Context context;

    public SmoothScrollGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.context = context;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller scroller = new LinearSmoothScroller(context != null ? context : recyclerView.getContext()) {
            @Override
            protected int getVerticalSnapPreference() {
                return SNAP_TO_START;
            }

            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                return MILLIS_PER_INCH / displayMetrics.densityDpi;
            }
        };
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }
}
