/*
 * A NestedScrollView that reports focus as handled without handing it to any child, so a
 * descendant taking focus does not make the view scroll to it.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.home;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.core.widget.NestedScrollView;

public class HomeScrollView extends NestedScrollView {
    public HomeScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HomeScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        return true;
    }
}
