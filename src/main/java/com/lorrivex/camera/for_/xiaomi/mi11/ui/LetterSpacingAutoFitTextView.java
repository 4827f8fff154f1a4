/*
 * Every path that can change the text, the width or the ceiling size ends in refit, which searches
 * for a size on a private paint copy and steps down one pixel at a time. The fitting flag is the
 * shared state: it is true only around refit's own call to the super setter, so that call neither
 * replaces the remembered maximum nor starts another refit.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.elvaren.base.ui.LetterSpacingTextView;
import com.lorrivex.camera.for_.xiaomi.mi11.R;

/**
 * A letter-spaced label on one line that shrinks its text, down to {@code app:lafMinTextSize}
 * (8sp by default), until it fits its width. The size set by the layout or by setTextSize is the
 * largest it uses, so a shorter text grows back to it.
 */
public class LetterSpacingAutoFitTextView extends LetterSpacingTextView {

    private final TextPaint measurePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private float maxTextSize;
    private float minTextSize;
    private boolean fitting;

    public LetterSpacingAutoFitTextView(Context context) {
        this(context, null);
    }

    public LetterSpacingAutoFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LetterSpacingAutoFitTextView);
        try {
            minTextSize = a.getDimension(R.styleable.LetterSpacingAutoFitTextView_lafMinTextSize,
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 8f, getResources().getDisplayMetrics()));
        } finally {
            a.recycle();
        }
        // Read after super has applied the layout's size, so this is the ceiling that refit
        // shrinks from.
        maxTextSize = getTextSize();
        setSingleLine(true);
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        if (!fitting) {
            maxTextSize = getTextSize();
            refit(getWidth());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A change of height alone leaves the available width as it was, so no refit is needed.
        if (w != oldw) {
            refit(w);
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        refit(getWidth());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An UNSPECIFIED width gives no limit to fit to; otherwise the size is settled before
        // super measures with it.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            refit(MeasureSpec.getSize(widthMeasureSpec));
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /** Picks the largest size from the maximum down whose text fits the given width. */
    private void refit(int viewWidth) {
        // While maxTextSize is still 0, as during the super constructor, this returns before
        // measurePaint is used.
        if (fitting || maxTextSize <= 0f) {
            return;
        }
        int available = viewWidth - getCompoundPaddingLeft() - getCompoundPaddingRight();
        CharSequence text = getText();
        if (available <= 0 || text == null || text.length() == 0) {
            return;
        }
        // Measuring on a copy leaves the drawn paint untouched while the loop tries sizes.
        measurePaint.set(getPaint());
        measurePaint.setLetterSpacing(getLetterSpacing());
        float size = maxTextSize;
        // If the minimum is above the maximum, say 24px against 20px, the floor becomes 20px and
        // the loop never runs.
        float floor = Math.min(minTextSize, maxTextSize);
        measurePaint.setTextSize(size);
        // Example: maximum 40px, available 200px, text 230px wide at 40px and scaling with size:
        // the loop goes 39, 38 and so on to 34px (about 196px wide). At the floor the text is left
        // there even if still too wide.
        while (size > floor && measurePaint.measureText(text, 0, text.length()) > available) {
            size = Math.max(floor, size - 1f);
            measurePaint.setTextSize(size);
        }
        // Set in pixels so the chosen size is used exactly, and only on a change, which avoids a
        // needless relayout.
        if (size != getTextSize()) {
            fitting = true;
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            fitting = false;
        }
    }
}
