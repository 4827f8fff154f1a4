/*
 * Clips an ImageView's picture to its padded content area, shaped as an oval or a rounded
 * rectangle, and then strokes an optional border inside that shape. Shape, radius, border width
 * and colour are read once in the constructor and held in final fields, so they cannot change
 * after inflation. onDraw rebuilds the clip path on every draw from the current size and padding.
 */
package com.elvaren.base.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lorrivex.camera.for_.xiaomi.mi11.R;

/**
 * An ImageView whose picture is clipped to a rounded rectangle ({@code app:riCornerRadius}) or,
 * with {@code app:riOval} (the default when no radius is given), to an oval; an optional border
 * is drawn along the edge.
 */
public class RoundedImageView extends ImageView {

    private final float cornerRadius;
    private final boolean oval;
    private final Path clipPath = new Path();
    private final RectF bounds = new RectF();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float borderWidth;

    public RoundedImageView(Context context) {
        this(context, null);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedImageView, defStyleAttr, 0);
        try {
            // -1 marks a missing radius, which makes riOval default to true; a radius of 8dp makes
            // it default to false instead.
            cornerRadius = a.getDimension(R.styleable.RoundedImageView_riCornerRadius, -1f);
            oval = a.getBoolean(R.styleable.RoundedImageView_riOval, cornerRadius < 0f);
            borderWidth = a.getDimension(R.styleable.RoundedImageView_riBorderWidth, 0f);
            borderPaint.setColor(a.getColor(R.styleable.RoundedImageView_riBorderColor, 0xFFFFFFFF));
        } finally {
            a.recycle();
        }
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(borderWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        bounds.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        // With no room left inside the padding, nothing is drawn, not even the image.
        if (bounds.width() <= 0 || bounds.height() <= 0) {
            return;
        }
        clipPath.reset();
        if (oval) {
            clipPath.addOval(bounds, Path.Direction.CW);
        } else {
            clipPath.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW);
        }
        // Restoring to the saved count removes the clip, so the border drawn after it is not
        // limited by the clip.
        int saved = canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(saved);
        if (borderWidth > 0f) {
            // A stroke is centred on its path, so moving the bounds in by half the width keeps the
            // whole border inside the clipped shape; a 4px border moves each edge in by 2px.
            float inset = borderWidth / 2f;
            bounds.inset(inset, inset);
            if (oval) {
                canvas.drawOval(bounds, borderPaint);
            } else {
                canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, borderPaint);
            }
        }
    }
}
