/*
 * Extends LinearLayoutManager with one reusable smooth scroller that brings a given position into
 * view quickly. smoothScrollTo sets the scroller to SNAP_TO_ANY, which the inner scroller treats
 * as centering, and then starts it. When the constructor gets a null Context, the scroller stays
 * null and smoothScrollTo does nothing.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.filter.ui

import android.content.Context
import android.graphics.PointF
import android.util.AttributeSet
import android.util.DisplayMetrics
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

class FilterLinearLayoutManager : LinearLayoutManager {

    /**
     * Created once in the constructor and reused for every smoothScrollTo call.
     */
    private var scroller: PositionSmoothScroller? = null

    constructor(
        context: Context?,
        orientation: Int,
        reverseLayout: Boolean
    ) : super(context, orientation, reverseLayout) {
        context?.let {
            scroller = PositionSmoothScroller(it)
        }
    }

    constructor(
        context: Context?,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes) {
        context?.let {
            scroller = PositionSmoothScroller(it)
        }
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        try {
            super.onLayoutChildren(recycler, state)
        } catch (e: Exception) {
            // layout errors are ignored
        }
    }

    fun smoothScrollTo(position: Int) {
        scroller?.let {
            // SNAP_TO_ANY is neither SNAP_TO_START nor SNAP_TO_END, so calculateDtToFit takes its
            // centering branch.
            it.setSnapMode(LinearSmoothScroller.SNAP_TO_ANY)
            it.targetPosition = position
            startSmoothScroll(it)
        }
    }

    private inner class PositionSmoothScroller(context: Context) : LinearSmoothScroller(context) {
        /**
         * -1 equals LinearSmoothScroller.SNAP_TO_START, so until setSnapMode is called the target
         * aligns to the start of the box.
         */
        private var snapMode = -1

        fun setSnapMode(mode: Int) {
            snapMode = mode
        }

        /**
         * Delegates to the outer layout manager, so the direction follows its orientation and
         * reverse setting.
         */
        override fun computeScrollVectorForPosition(targetPosition: Int): PointF? {
            return this@FilterLinearLayoutManager.computeScrollVectorForPosition(targetPosition)
        }

        /**
         * The caller's snapPreference is ignored and snapMode decides. When centering with box
         * 0..1000 and view 1200..1400, dt is 500 - 1300 = -800.
         */
        override fun calculateDtToFit(viewStart: Int, viewEnd: Int, boxStart: Int, boxEnd: Int, snapPreference: Int): Int {
            return when (snapMode) {
                SNAP_TO_START -> super.calculateDtToFit(viewStart, viewEnd, boxStart, boxEnd, SNAP_TO_START)
                SNAP_TO_END -> super.calculateDtToFit(viewStart, viewEnd, boxStart, boxEnd, SNAP_TO_END)
                // any other mode centers the view in the box
                else -> boxStart + (boxEnd - boxStart) / 2 - (viewStart + (viewEnd - viewStart) / 2)
            }
        }

        override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics?): Float {
            displayMetrics?.let {
                // Returns milliseconds per pixel, 150 per inch: at 440 dpi each pixel takes about
                // 0.34 ms.
                return 150f / displayMetrics.densityDpi
            }
            return super.calculateSpeedPerPixel(displayMetrics)
        }

        override fun calculateTimeForScrolling(dx: Int): Int {
            // Scroll time is fixed at 100 ms whatever dx is, and LinearSmoothScroller derives its
            // deceleration time from this value.
            return 100
        }
    }
}
