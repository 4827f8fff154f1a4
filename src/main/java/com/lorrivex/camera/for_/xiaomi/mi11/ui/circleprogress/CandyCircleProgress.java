/*
 * Draws a faint full ring with an arc spinning over it, driven by one repeating linear animator
 * whose 0..1 value is stored in phase and read by onDraw. Attach and visibility changes both call
 * updateSpinner, which creates the animator when the view can be seen and otherwise calls
 * stopSpinner; detach calls stopSpinner directly. At most one animator exists, and each new one
 * starts again from phase 0. Colour and stroke width come from XML attributes with fallbacks, and
 * the size defaults to 36dp.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.ui.circleprogress;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.lorrivex.camera.for_.xiaomi.mi11.R;

/**
 * The app's busy indicator: an arc that turns round a faint ring and grows and shrinks as it
 * goes. It runs only while it is attached and shown, so hidden spinners cost nothing.
 */
public class CandyCircleProgress extends View {

    private static final long TURN_DURATION = 1200L;
    private static final int DEFAULT_SIZE_DP = 36;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private final float density;
    private ValueAnimator spinner;
    /** 0..1 through one turn. */
    private float phase;

    public CandyCircleProgress(Context context) {
        this(context, null);
    }

    public CandyCircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        int color;
        float stroke;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CandyCircleProgress);
        // Recycling in finally returns the TypedArray even if a lookup throws; the default stroke
        // is 3dp, e.g. 9px at density 3.
        try {
            color = a.getColor(R.styleable.CandyCircleProgress_ccpColor,
                    getResources().getColor(R.color.ui_widget_accent, null));
            stroke = a.getDimension(R.styleable.CandyCircleProgress_ccpStrokeWidth, 3f * density);
        } finally {
            a.recycle();
        }
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setStrokeWidth(stroke);
        arcPaint.setColor(color);
        // The track uses the arc's stroke width so the arc lies exactly over the ring.
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        trackPaint.setColor(getResources().getColor(R.color.ui_widget_track, null));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateSpinner();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopSpinner();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        updateSpinner();
    }

    private void updateSpinner() {
        // isShown also needs every ancestor to be visible, and onVisibilityChanged fires for
        // ancestor changes too, so hiding a parent stops the spinner.
        if (isAttachedToWindow() && isShown()) {
            // The null check keeps repeated calls from stacking a second animator.
            if (spinner == null) {
                spinner = ValueAnimator.ofFloat(0f, 1f);
                spinner.setDuration(TURN_DURATION);
                // On each restart phase jumps from 1 back to 0; at phase 1 start is 630 degrees
                // (the same as -90) and sweep is 30, just as at phase 0, so the jump does not
                // show.
                spinner.setRepeatCount(ValueAnimator.INFINITE);
                spinner.setInterpolator(new LinearInterpolator());
                spinner.addUpdateListener(a -> {
                    phase = (Float) a.getAnimatedValue();
                    invalidate();
                });
                spinner.start();
            }
        } else {
            stopSpinner();
        }
    }

    private void stopSpinner() {
        if (spinner != null) {
            // Cancelling before dropping the reference stops the update listener from invalidating
            // a detached or hidden view.
            spinner.cancel();
            spinner = null;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // At density 2.75 this gives 99px, which resolveSize uses for wrap_content, caps under an
        // at-most spec and ignores under an exact one.
        int size = Math.round(DEFAULT_SIZE_DP * density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        // The stroke is centred on the oval's edge, so subtracting its full width keeps half a
        // stroke inside the content area on each side; e.g. 99px with an 8.25px stroke gives a
        // diameter of 90.75.
        float diameter = Math.min(w, h) - arcPaint.getStrokeWidth();
        // Padding or stroke can leave no room, and then nothing is drawn.
        if (diameter <= 0) {
            return;
        }
        float left = getPaddingLeft() + (w - diameter) / 2f;
        float top = getPaddingTop() + (h - diameter) / 2f;
        bounds.set(left, top, left + diameter, top + diameter);
        canvas.drawOval(bounds, trackPaint);
        // The arc sweeps 30..270 degrees and back once per turn while its start runs round twice.
        float sweep = 30f + 240f * (float) Math.sin(Math.PI * phase);
        // Canvas angles run clockwise from three o'clock, so -90 puts the start at the top when
        // phase is 0.
        float start = 720f * phase - 90f;
        canvas.drawArc(bounds, start, sweep, false, arcPaint);
    }
}
