/*
 * The setters store the progress and the centre text and invalidate only when the value really
 * changes, while onDraw works out the circle again from the current size and padding on every
 * pass. Colours, stroke width and text size come from the ProgressWheel attributes read once in
 * the constructor, each falling back to a widget colour or a dp or sp default.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.lorrivex.camera.for_.xiaomi.mi11.R;

/**
 * A round progress wheel: a rim with a bar drawn clockwise from the top over as many degrees as
 * the progress (0..360), and a text in the middle (the album shows the percentage there).
 */
public class ProgressWheel extends View {

    private static final int FULL_CIRCLE = 360;
    private static final int DEFAULT_SIZE_DP = 80;

    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF circle = new RectF();
    private final float density;

    private int progress;
    private String text = "";

    public ProgressWheel(Context context) {
        this(context, null);
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProgressWheel);
        try {
            barPaint.setColor(a.getColor(R.styleable.ProgressWheel_pwBarColor,
                    getResources().getColor(R.color.ui_widget_accent, null)));
            rimPaint.setColor(a.getColor(R.styleable.ProgressWheel_pwRimColor,
                    getResources().getColor(R.color.ui_widget_track, null)));
            // One width for both rim and bar, so the bar lies exactly over the rim.
            float width = a.getDimension(R.styleable.ProgressWheel_pwBarWidth, 4f * density);
            barPaint.setStrokeWidth(width);
            rimPaint.setStrokeWidth(width);
            textPaint.setColor(a.getColor(R.styleable.ProgressWheel_pwTextColor,
                    getResources().getColor(R.color.ui_widget_white, null)));
            // The default uses scaledDensity, so it follows the user's font scale like an sp size.
            textPaint.setTextSize(a.getDimension(R.styleable.ProgressWheel_pwTextSize,
                    14f * getResources().getDisplayMetrics().scaledDensity));
        } finally {
            a.recycle();
        }
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeCap(Paint.Cap.ROUND);
        rimPaint.setStyle(Paint.Style.STROKE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /** The progress in degrees of the wheel, clamped to 0..360. */
    public void setProgress(int progress) {
        // Example: 400 becomes 360 and -5 becomes 0, since the value is a sweep in degrees.
        int clamped = Math.max(0, Math.min(FULL_CIRCLE, progress));
        if (clamped != this.progress) {
            this.progress = clamped;
            invalidate();
        }
    }

    /** The text in the middle of the wheel; null clears it. */
    public void setText(String text) {
        String value = text != null ? text : "";
        if (!value.equals(this.text)) {
            this.text = value;
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize keeps an EXACTLY size, caps the 80dp default at an AT_MOST size and uses the
        // default under UNSPECIFIED; at density 2.75 the default is 220px.
        int size = Math.round(DEFAULT_SIZE_DP * density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        // A stroke is centred on its path, so one stroke width is taken off to keep half a stroke
        // inside on each side: a 220px box with an 11px stroke gives 209px.
        float diameter = Math.min(w, h) - barPaint.getStrokeWidth();
        if (diameter <= 0) {
            return;
        }
        float left = getPaddingLeft() + (w - diameter) / 2f;
        float top = getPaddingTop() + (h - diameter) / 2f;
        circle.set(left, top, left + diameter, top + diameter);
        canvas.drawArc(circle, 0f, 360f, false, rimPaint);
        if (progress > 0) {
            // -90 degrees is the top, and a positive sweep runs clockwise because the y axis
            // points down.
            canvas.drawArc(circle, -90f, progress, false, barPaint);
        }
        if (!text.isEmpty()) {
            // ascent is negative, so subtracting the mean of descent and ascent centres the
            // glyphs: ascent -30 and descent 8 put the baseline 11px below the centre.
            float baseline = circle.centerY() - (textPaint.descent() + textPaint.ascent()) / 2f;
            canvas.drawText(text, circle.centerX(), baseline, textPaint);
        }
    }
}
