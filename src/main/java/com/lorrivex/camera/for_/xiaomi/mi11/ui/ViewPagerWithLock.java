package com.lorrivex.camera.for_.xiaomi.mi11.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose swiping can be locked (while an edit is open over a page) and unlocked. The
 * pages (zoomable photos) may hand it a touch with a pointer it no longer knows; that touch is
 * dropped instead of crashing the pager.
 */
public class ViewPagerWithLock extends ViewPager {

    private boolean swipeLocked;

    public ViewPagerWithLock(Context context) {
        super(context);
    }

    public ViewPagerWithLock(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Stops the pager from turning pages by swiping. */
    public void setSwipeLock() {
        swipeLocked = true;
    }

    /** Lets the pager turn pages by swiping again. */
    public void setSwipeUnLock() {
        swipeLocked = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (swipeLocked) {
            return false;
        }
        try {
            return super.onInterceptTouchEvent(event);
        } catch (IllegalArgumentException e) {
            // A pinch in a page can leave the pager a pointer index that is gone.
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (swipeLocked) {
            return false;
        }
        try {
            return super.onTouchEvent(event);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
