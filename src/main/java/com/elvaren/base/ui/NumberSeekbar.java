package com.elvaren.base.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

/**
 * A {@link StartPointSeekBar} that shows its value as a number above the thumb, e.g. "40%",
 * optionally on a bubble ("peek") drawable and with a word for zero ("OFF"). In magnetic mode a
 * drag that comes close to the start point snaps onto it.
 */
public class NumberSeekbar extends StartPointSeekBar {

    /** A drag within this share of the whole range from the start point snaps onto it. */
    private static final double MAGNET_SHARE = 0.04;

    private String suffix = "";
    private String zeroText;
    private boolean magnetic;
    private Drawable peekDrawable;
    private final float bubblePadding;
    private final float labelGap;
    private final Paint.FontMetrics fontMetrics = new Paint.FontMetrics();

    public NumberSeekbar(Context context) {
        this(context, null);
    }

    public NumberSeekbar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NumberSeekbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        bubblePadding = 4f * density;
        labelGap = 4f * density;
        updateLabelSpace();
    }

    public void setTypeface(Typeface typeface) {
        textPaint.setTypeface(typeface);
        updateLabelSpace();
        invalidate();
    }

    /** Size of the number in px. */
    public void setFontSize(float size) {
        textPaint.setTextSize(size);
        updateLabelSpace();
        invalidate();
    }

    /** Text put after the number, e.g. "%". */
    public void setSuffix(String suffix) {
        this.suffix = suffix == null ? "" : suffix;
        invalidate();
    }

    /** Text shown instead of the number while the value is 0, e.g. "OFF". */
    public void setZero(String zeroText) {
        this.zeroText = zeroText;
        invalidate();
    }

    public void setMagnetic(boolean magnetic) {
        this.magnetic = magnetic;
    }

    /** Colour of the line between the start point and the thumb. */
    public void setRangeColor(int color) {
        this.rangeColor = color;
        invalidate();
    }

    /** Bubble drawn behind the number; null draws the number alone. */
    public void setPeekDrawable(Drawable drawable) {
        this.peekDrawable = drawable;
        updateLabelSpace();
        invalidate();
    }

    public Drawable getPeekDrawable() {
        return peekDrawable;
    }

    @Override
    protected double adjustDraggedValue(double dragged) {
        if (magnetic && Math.abs(dragged - getStartValue()) <= getRange() * MAGNET_SHARE) {
            return getStartValue();
        }
        return dragged;
    }

    private String labelText() {
        int shown = getProgress();
        if (shown == 0 && zeroText != null) {
            return zeroText;
        }
        return shown + suffix;
    }

    private void updateLabelSpace() {
        textPaint.getFontMetrics(fontMetrics);
        float textHeight = fontMetrics.descent - fontMetrics.ascent;
        float bubble = peekDrawable != null ? 2f * bubblePadding : 0f;
        setLabelSpace(textHeight + bubble + labelGap);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        String text = labelText();
        float thumbX = valueToX(getValue());
        float lineY = getLineCenterY();
        textPaint.getFontMetrics(fontMetrics);
        float textHeight = fontMetrics.descent - fontMetrics.ascent;
        float bottom = lineY - getThumbHalfHeight() - labelGap;
        float bubbleHeight = textHeight + (peekDrawable != null ? 2f * bubblePadding : 0f);
        float top = Math.max(getPaddingTop(), bottom - bubbleHeight);
        if (peekDrawable != null) {
            float textWidth = textPaint.measureText(text);
            float halfWidth = Math.max(textWidth / 2f + 2f * bubblePadding, bubbleHeight / 2f);
            peekDrawable.setBounds((int) (thumbX - halfWidth), (int) top, (int) (thumbX + halfWidth), (int) (top + bubbleHeight));
            peekDrawable.setAlpha(isEnabled() ? 255 : 0x66);
            peekDrawable.draw(canvas);
        }
        float centerY = top + bubbleHeight / 2f;
        float baseline = centerY - (fontMetrics.ascent + fontMetrics.descent) / 2f;
        // On a bubble the number keeps the text colour; bare, it takes the range colour so it
        // reads as part of the coloured range.
        int oldColor = textPaint.getColor();
        if (peekDrawable == null) {
            textPaint.setColor(rangeColor);
        }
        if (!isEnabled()) {
            textPaint.setAlpha(0x66);
        }
        canvas.drawText(text, thumbX, baseline, textPaint);
        textPaint.setColor(oldColor);
    }
}
