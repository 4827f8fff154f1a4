/*
 * Draws a horizontal bar whose value always stays between a minimum and maximum read from layout
 * attributes, and colours the stretch from a fixed start value to the thumb. A touch goes from
 * onTouchEvent to trackTouch, which maps x to a value with xToValue, passes it through the
 * adjustDraggedValue hook and clamps it. setValue then redraws the bar and tells the listener. The
 * helpers getLineLeft, getLineRight, getLineCenterY and valueToX hold the one value-to-pixel
 * mapping that both onDraw and touch handling use. A subclass that changes the thumb size, label
 * space or padding therefore moves drawing and hit-testing together.
 */
package com.elvaren.base.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.lorrivex.camera.for_.xiaomi.mi11.R;

/**
 * A horizontal seek bar whose value runs from a minimum to a maximum and whose coloured range
 * grows from a start point (for example the centre 0 of a -50..50 bar) towards the thumb.
 * The range comes from the layout ({@code app:spMinValue}, {@code app:spMaxValue},
 * {@code app:spStartValue}); without them the bar runs 0..100 from 0.
 */
public class StartPointSeekBar extends View {

    /** Receives the drag start, every value change and the drag end. */
    public interface OnSeekBarChangeListener {
        /**
         * Called on ACTION_DOWN while the bar is enabled, before the value from that first touch
         * point is applied.
         */
        void onStartTrackingTouch(StartPointSeekBar seekBar);

        /**
         * Comes from setValue with notify set: once for each drag step that changes the value, and
         * for every setValue(v, true) call even when the value stays the same.
         */
        void onProgressChanged(StartPointSeekBar seekBar, double value);

        /**
         * Called once per drag, on ACTION_UP or ACTION_CANCEL, after an UP has applied its final
         * position.
         */
        void onStopTrackingTouch(StartPointSeekBar seekBar);
    }

    /**
     * Range used when the layout gives no spMinValue or spMaxValue.
     */
    private static final float DEFAULT_MIN = 0f;
    private static final float DEFAULT_MAX = 100f;
    private static final int DEFAULT_LINE_COLOR = 0xFFB4B4B4;
    private static final int DEFAULT_RANGE_COLOR = 0xFF1ED8C5;
    private static final int DEFAULT_THUMB_COLOR = 0xFFFFFFFF;
    private static final int THUMB_OUTLINE_COLOR = 0xFF454545;
    /**
     * Alpha of the offscreen layer onDraw uses while the view is disabled, so line, range, thumb
     * and text all fade together.
     */
    private static final int DISABLED_ALPHA = 0x66;

    /**
     * The constructor orders these, so absoluteMin <= absoluteMax holds even when the attributes
     * are given the wrong way round.
     */
    private final double absoluteMin;
    private final double absoluteMax;
    /**
     * Fixed anchor of the coloured range, clamped into the bounds at construction.
     */
    private final double startValue;
    /**
     * Every write goes through clamp, so this stays inside [absoluteMin, absoluteMax].
     */
    private double value;

    private Drawable thumb;
    /**
     * Half size of the thumb when no drawable is set, or when the drawable has no intrinsic size.
     */
    private final float defaultThumbRadius;
    private final float lineHeight;
    private int lrPadding;
    private String thumbString;
    private float labelSpace;

    protected int lineColor;
    protected int rangeColor;
    protected final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect textBounds = new Rect();

    private OnSeekBarChangeListener listener;
    /**
     * True from ACTION_DOWN until the matching UP or CANCEL; while true, the default thumb is
     * drawn larger and in the range colour.
     */
    private boolean dragging;

    public StartPointSeekBar(Context context) {
        this(context, null);
    }

    public StartPointSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StartPointSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StartPointSeekBar, defStyleAttr, 0);
        try {
            float min = a.getFloat(R.styleable.StartPointSeekBar_spMinValue, DEFAULT_MIN);
            float max = a.getFloat(R.styleable.StartPointSeekBar_spMaxValue, DEFAULT_MAX);
            // For example, spMinValue 50 with spMaxValue -50 gives absoluteMin -50 and absoluteMax
            // 50.
            absoluteMin = Math.min(min, max);
            absoluteMax = Math.max(min, max);
            // clamp reads the bounds, so it must run after they are set; the default start of 0 on
            // a 10..100 bar becomes 10.
            startValue = clamp(a.getFloat(R.styleable.StartPointSeekBar_spStartValue, 0f));
            // Without spDefaultValue the thumb starts on the start point, so the coloured range
            // begins empty.
            value = clamp(a.getFloat(R.styleable.StartPointSeekBar_spDefaultValue, (float) startValue));
            lineColor = a.getColor(R.styleable.StartPointSeekBar_spLineColor, DEFAULT_LINE_COLOR);
            rangeColor = a.getColor(R.styleable.StartPointSeekBar_spRangeColor, DEFAULT_RANGE_COLOR);
            lineHeight = a.getDimension(R.styleable.StartPointSeekBar_spLineHeight, 2f * density);
            thumb = a.getDrawable(R.styleable.StartPointSeekBar_spThumb);
        } finally {
            // Recycled in finally, so the TypedArray is released even if reading an attribute
            // throws.
            a.recycle();
        }
        defaultThumbRadius = 10f * density;
        linePaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11f,
                getResources().getDisplayMetrics()));
        setClickable(true);
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        this.listener = listener;
    }

    /** Moves the thumb to {@code value} (clamped) without telling the listener. */
    public void setValue(double value) {
        setValue(value, false);
    }

    /** Moves the thumb to {@code value} (clamped); with {@code notify} the listener hears of it. */
    public void setValue(double value, boolean notify) {
        double clamped = clamp(value);
        // The check compares clamped values, so repeating the current value, or pushing past an
        // end the thumb already sits on, skips the redraw; the listener still hears of it when
        // notify is set.
        boolean changed = clamped != this.value;
        this.value = clamped;
        if (changed) {
            invalidate();
        }
        if (notify && listener != null) {
            listener.onProgressChanged(this, this.value);
        }
    }

    /** The current value truncated toward zero, as the callers' own (int) casts do. */
    public int getProgress() {
        // For example, -12.7 gives -12, not -13.
        return (int) value;
    }

    public void setThumb(Drawable thumb) {
        this.thumb = thumb;
        // Layout is requested because onMeasure's height depends on the thumb's intrinsic height.
        requestLayout();
        invalidate();
    }

    public Drawable getThumb() {
        return thumb;
    }

    /** Extra space kept free at both ends of the line, inside the view's own padding. */
    public void setLRPadding(int padding) {
        // Negative padding is treated as 0. Only a redraw is needed, because onMeasure does not
        // use this value.
        this.lrPadding = Math.max(0, padding);
        invalidate();
    }

    /** Typeface, size in px and colour of the text drawn on the thumb. */
    public void setTextInfo(Typeface typeface, float textSize, int textColor) {
        textPaint.setTypeface(typeface);
        textPaint.setTextSize(textSize);
        textPaint.setColor(textColor);
        invalidate();
    }

    /** Text drawn centred on the thumb; null or empty draws none. */
    public void setThumbString(String text) {
        this.thumbString = text;
        invalidate();
    }

    protected double getValue() {
        return value;
    }

    protected double getStartValue() {
        return startValue;
    }

    /** Distance from the minimum to the maximum. */
    protected double getRange() {
        return absoluteMax - absoluteMin;
    }

    protected boolean isDragging() {
        return dragging;
    }

    /**
     * Hook for subclasses to change a value produced by a drag before it is applied (for
     * example to snap it). The base bar applies it unchanged.
     */
    protected double adjustDraggedValue(double dragged) {
        return dragged;
    }

    /** Height above the line kept free for a subclass's label; the base bar keeps none. */
    protected float getLabelSpace() {
        return labelSpace;
    }

    protected void setLabelSpace(float space) {
        // Layout is requested because onMeasure adds the label space to the wanted height.
        labelSpace = Math.max(0f, space);
        requestLayout();
    }

    private double clamp(double v) {
        // Math.min and Math.max pass NaN through, so NaN is mapped to the minimum here instead of
        // being stored.
        if (Double.isNaN(v)) {
            return absoluteMin;
        }
        // On a -50..50 bar, 70 becomes 50 and -80 becomes -50.
        return Math.max(absoluteMin, Math.min(absoluteMax, v));
    }

    protected float getThumbHalfWidth() {
        // The radius is used when the drawable reports a non-positive intrinsic width, as a
        // drawable without a fixed size does.
        return thumb != null && thumb.getIntrinsicWidth() > 0 ? thumb.getIntrinsicWidth() / 2f : defaultThumbRadius;
    }

    protected float getThumbHalfHeight() {
        return thumb != null && thumb.getIntrinsicHeight() > 0 ? thumb.getIntrinsicHeight() / 2f : defaultThumbRadius;
    }

    protected float getLineLeft() {
        // The line stops half a thumb in from each side, so the thumb stays inside the view at
        // both ends.
        return getPaddingLeft() + lrPadding + getThumbHalfWidth();
    }

    protected float getLineRight() {
        return getWidth() - getPaddingRight() - lrPadding - getThumbHalfWidth();
    }

    protected float getLineCenterY() {
        // The line is centred in the height left below the label space and the top padding.
        float top = getPaddingTop() + getLabelSpace();
        float bottom = getHeight() - getPaddingBottom();
        return top + (bottom - top) / 2f;
    }

    protected float valueToX(double v) {
        float left = getLineLeft();
        float right = getLineRight();
        double span = absoluteMax - absoluteMin;
        // If min equals max, or the view is too narrow to fit the line, every value maps to the
        // left end instead of dividing by zero.
        if (span <= 0 || right <= left) {
            return left;
        }
        // On -50..50 with left 20 and right 220, value 0 gives 20 + 50/100 * 200 = 120.
        return (float) (left + (v - absoluteMin) / span * (right - left));
    }

    private double xToValue(float x) {
        float left = getLineLeft();
        float right = getLineRight();
        if (right <= left) {
            // Keeping the current value means a touch on a bar too narrow for its line changes
            // nothing.
            return value;
        }
        // The fraction is clamped to 0..1, so touches past either end pin to min or max. With left
        // 20 and right 220, x 170 gives 0.75, which is 25 on a -50..50 bar.
        float fraction = Math.max(0f, Math.min(1f, (x - left) / (right - left)));
        return absoluteMin + fraction * (absoluteMax - absoluteMin);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // Room for the full thumb or the line, whichever is taller, plus label space and vertical
        // padding, rounded up.
        int wanted = (int) Math.ceil(getPaddingTop() + getPaddingBottom() + getLabelSpace()
                + Math.max(2f * getThumbHalfHeight(), lineHeight));
        // The preferred width is 200 dp plus horizontal padding; an exact or at-most spec from the
        // parent overrides it through resolveSize.
        int width = resolveSize((int) (200 * density) + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize(Math.max(wanted, getSuggestedMinimumHeight()), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int saved = -1;
        if (!isEnabled()) {
            // A layer with reduced alpha fades everything drawn until restore; saved stays -1
            // while enabled, so the restore below is skipped.
            saved = canvas.saveLayerAlpha(0, 0, getWidth(), getHeight(), DISABLED_ALPHA);
        }
        float left = getLineLeft();
        float right = getLineRight();
        float cy = getLineCenterY();
        float half = lineHeight / 2f;

        linePaint.setColor(lineColor);
        canvas.drawRect(left, cy - half, right, cy + half, linePaint);

        float startX = valueToX(startValue);
        float thumbX = valueToX(value);
        linePaint.setColor(rangeColor);
        // The range bar is twice the line's thickness and spans from start to thumb in either
        // direction; on a -50..50 bar starting at 0, a value of -20 colours left of centre.
        canvas.drawRect(Math.min(startX, thumbX), cy - lineHeight, Math.max(startX, thumbX), cy + lineHeight, linePaint);
        // A small mark shows where the start point sits when it is not at one end.
        if (startValue > absoluteMin && startValue < absoluteMax) {
            canvas.drawCircle(startX, cy, lineHeight * 1.5f, linePaint);
        }

        drawThumb(canvas, thumbX, cy);

        if (thumbString != null && !thumbString.isEmpty()) {
            textPaint.getTextBounds(thumbString, 0, thumbString.length(), textBounds);
            // Subtracting exactCenterY, which is negative for text above the baseline, puts the
            // text's vertical centre on the line instead of its baseline.
            canvas.drawText(thumbString, thumbX, cy - textBounds.exactCenterY(), textPaint);
        }
        if (saved >= 0) {
            canvas.restoreToCount(saved);
        }
    }

    private void drawThumb(Canvas canvas, float cx, float cy) {
        if (thumb != null) {
            int hw = (int) getThumbHalfWidth();
            int hh = (int) getThumbHalfHeight();
            // The bounds are set on every draw because the thumb's position follows the value.
            thumb.setBounds((int) cx - hw, (int) cy - hh, (int) cx + hw, (int) cy + hh);
            // The drawable takes the view's pressed and enabled state so it can show its own
            // pressed look.
            thumb.setState(getDrawableState());
            thumb.draw(canvas);
            return;
        }
        // With no drawable, a filled circle is drawn, 15% larger and in the range colour while
        // dragging, then outlined with a stroke of half the line height, at least 1 px.
        float radius = dragging ? defaultThumbRadius * 1.15f : defaultThumbRadius;
        thumbPaint.setStyle(Paint.Style.FILL);
        thumbPaint.setColor(dragging ? rangeColor : DEFAULT_THUMB_COLOR);
        canvas.drawCircle(cx, cy, radius, thumbPaint);
        thumbPaint.setStyle(Paint.Style.STROKE);
        thumbPaint.setStrokeWidth(Math.max(1f, lineHeight / 2f));
        thumbPaint.setColor(THUMB_OUTLINE_COLOR);
        canvas.drawCircle(cx, cy, radius, thumbPaint);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // setState returns true only when the drawable's look changed, so the view redraws only
        // then.
        if (thumb != null && thumb.isStateful() && thumb.setState(getDrawableState())) {
            invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            // A disabled bar does not consume the touch, and no listener call is made.
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                setPressed(true);
                ViewParent parent = getParent();
                if (parent != null) {
                    // This stops a scrolling parent from taking over the gesture once the drag has
                    // begun.
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                // The down point itself sets the value, so a tap jumps the thumb there.
                trackTouch(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                // A move without a preceding handled down is ignored, for example when the bar was
                // enabled mid-gesture.
                if (dragging) {
                    trackTouch(event.getX());
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    // Only UP moves the thumb to the release point; CANCEL keeps the last tracked
                    // value.
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        trackTouch(event.getX());
                    }
                    dragging = false;
                    setPressed(false);
                    if (listener != null) {
                        listener.onStopTrackingTouch(this);
                    }
                    // The redraw returns the default thumb to its resting size and colour.
                    invalidate();
                }
                return true;
            default:
                // Other actions, such as extra pointers, get View's default handling.
                return super.onTouchEvent(event);
        }
    }

    private void trackTouch(float x) {
        // Clamping after the hook keeps a subclass's adjusted value inside the bounds, and the
        // listener fires only when the value actually changes.
        double next = clamp(adjustDraggedValue(xToValue(x)));
        if (next != value) {
            setValue(next, true);
        }
    }
}
