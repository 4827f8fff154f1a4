package com.elvaren.base.util;

import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Releases views a screen no longer shows: drawables are detached (a drawable's callback holds
 * its view, and through it the activity) and listeners are dropped, through the whole tree.
 * Bitmaps are not recycled, since a drawable may share its bitmap with other views.
 */
public final class ViewUtil {

    private ViewUtil() {
    }

    /** Releases the view and every view below it. A null view is ignored. */
    public static void release(View view) {
        if (view == null) {
            return;
        }
        Drawable background = view.getBackground();
        if (background != null) {
            background.setCallback(null);
            view.setBackground(null);
        }
        if (view instanceof ImageView) {
            ImageView imageView = (ImageView) view;
            Drawable drawable = imageView.getDrawable();
            if (drawable != null) {
                drawable.setCallback(null);
                imageView.setImageDrawable(null);
            }
        }
        view.setOnTouchListener(null);
        if (!(view instanceof AdapterView)) {
            // AdapterView refuses click listeners, even null ones.
            view.setOnClickListener(null);
            view.setOnLongClickListener(null);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                release(group.getChildAt(i));
            }
        }
    }

    /** Releases every view still referenced from the array. */
    public static void releaseViews(SparseArray<WeakReference<View>> views) {
        if (views == null) {
            return;
        }
        for (int i = 0; i < views.size(); i++) {
            WeakReference<View> ref = views.valueAt(i);
            if (ref != null) {
                release(ref.get());
            }
        }
    }

    /** Releases every view still referenced from the list. */
    public static void releaseViews(List<WeakReference<View>> views) {
        if (views == null) {
            return;
        }
        for (WeakReference<View> ref : views) {
            if (ref != null) {
                release(ref.get());
            }
        }
    }
}
