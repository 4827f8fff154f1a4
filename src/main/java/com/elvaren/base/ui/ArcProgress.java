/*
 * Draws a progress ring with a gap at the bottom, sized from XML attributes read once in the
 * constructor. onDraw fits a square to the padded area and draws the full track in one paint. It
 * then draws the done part over it in the other paint, sweeping in proportion to progress out of
 * max. setProgress clamps the value and redraws only when it changes.
 */
package com.elvaren.base.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.lorrivex.camera.for_.xiaomi.mi11.R;

/**
 * A progress indicator drawn as an open ring: a track in the unfinished colour with the part
 * done (progress of max) drawn over it in the finished colour, starting at the left end of the
 * gap at the bottom and running clockwise.
 */
public class ArcProgress extends View {

    private static final int DEFAULT_FINISHED_COLOR = 0xFF1ED8C5;
    private static final int DEFAULT_UNFINISHED_COLOR = 0x55FFFFFF;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    /**
     * At least 1, so the division in onDraw never divides by zero.
     */
    private final int max;
    /**
     * Kept between 1 and 360 degrees; 288 leaves a 72 degree gap.
     */
    private final float arcAngle;
    private final float strokeWidth;
    /**
     * Always 0..max because setProgress clamps it.
     */
    private int progress;

    public ArcProgress(Context context) {
        this(context, null);
    }

    public ArcProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ArcProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ArcProgress, defStyleAttr, 0);
        int finished;
        int unfinished;
        try {
            max = Math.max(1, a.getInt(R.styleable.ArcProgress_arcMax, 100));
            strokeWidth = a.getDimension(R.styleable.ArcProgress_arcStrokeWidth, 4f * density);
            finished = a.getColor(R.styleable.ArcProgress_arcFinishedColor, DEFAULT_FINISHED_COLOR);
            unfinished = a.getColor(R.styleable.ArcProgress_arcUnfinishedColor, DEFAULT_UNFINISHED_COLOR);
            arcAngle = Math.max(1f, Math.min(360f, a.getFloat(R.styleable.ArcProgress_arcAngle, 288f)));
        } finally {
            // In finally, so the TypedArray is released even if reading an attribute throws.
            a.recycle();
        }
        trackPaint.setStyle(Paint.Style.STROKE);
        // Round caps reach half a stroke past each end of the arc.
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        trackPaint.setStrokeWidth(strokeWidth);
        trackPaint.setColor(unfinished);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setColor(finished);
    }

    /** Sets the progress, clamped to 0..max, and redraws. */
    public void setProgress(int progress) {
        // With max 100, 150 becomes 100 and -5 becomes 0; an unchanged value skips the redraw.
        int clamped = Math.max(0, Math.min(max, progress));
        if (clamped != this.progress) {
            this.progress = clamped;
            invalidate();
        }
    }

    public int getProgress() {
        return progress;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize uses this 48 dp when the size is unspecified, caps it at the limit under
        // AT_MOST, and ignores it under EXACTLY.
        int fallback = (int) (48 * getResources().getDisplayMetrics().density);
        int width = resolveSize(fallback, widthMeasureSpec);
        int height = resolveSize(fallback, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float contentW = getWidth() - getPaddingLeft() - getPaddingRight();
        float contentH = getHeight() - getPaddingTop() - getPaddingBottom();
        // The stroke is centred on the path, so taking off one stroke width leaves half a stroke
        // on each side inside the content.
        float diameter = Math.min(contentW, contentH) - strokeWidth;
        // Padding or a stroke wider than the view leaves no room, so nothing is drawn.
        if (diameter <= 0) {
            return;
        }
        float left = getPaddingLeft() + (contentW - diameter) / 2f;
        float top = getPaddingTop() + (contentH - diameter) / 2f;
        arcBounds.set(left, top, left + diameter, top + diameter);
        // 90 degrees points down, so the gap of (360 - arcAngle) is centred at the bottom.
        float startAngle = 90f + (360f - arcAngle) / 2f;
        canvas.drawArc(arcBounds, startAngle, arcAngle, false, trackPaint);
        // Arc 288, progress 25 of 100: 288 * 25 / 100 = 72 degrees, starting at 126 degrees.
        float sweep = arcAngle * progress / max;
        // At 0, nothing is drawn, so the round cap does not leave a dot at the start.
        if (sweep > 0f) {
            canvas.drawArc(arcBounds, startAngle, sweep, false, progressPaint);
        }
    }
}
