package com.lorrivex.camera.for_.xiaomi.mi11.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView the camera screen turns with the device (View.animate().rotation()). Where its size
 * is left to its content it measures square, on the longer side, so the text stays inside its
 * bounds when turned by a quarter.
 */
public class RotateTextView extends TextView {

    public RotateTextView(Context context) {
        super(context);
    }

    public RotateTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int[] size = RotateImageView.squareForTurning(getMeasuredWidth(), getMeasuredHeight(),
                widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(size[0], size[1]);
    }
}
