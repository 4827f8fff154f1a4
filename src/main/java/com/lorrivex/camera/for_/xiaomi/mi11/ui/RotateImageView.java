package com.lorrivex.camera.for_.xiaomi.mi11.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * An ImageView the screens turn with the device (View.animate().rotation()). Where its size is
 * left to its content it measures square, on the longer side, so the picture stays inside its
 * bounds when turned by a quarter.
 */
public class RotateImageView extends ImageView {

    public RotateImageView(Context context) {
        super(context);
    }

    public RotateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int[] size = squareForTurning(getMeasuredWidth(), getMeasuredHeight(), widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(size[0], size[1]);
    }

    /**
     * The measured size grown to a square on the longer side, for each side whose spec is not
     * exact and only as far as that spec allows.
     */
    static int[] squareForTurning(int width, int height, int widthSpec, int heightSpec) {
        int side = Math.max(width, height);
        int w = View.MeasureSpec.getMode(widthSpec) == View.MeasureSpec.EXACTLY ? width : View.resolveSize(side, widthSpec);
        int h = View.MeasureSpec.getMode(heightSpec) == View.MeasureSpec.EXACTLY ? height : View.resolveSize(side, heightSpec);
        return new int[]{w, h};
    }
}
