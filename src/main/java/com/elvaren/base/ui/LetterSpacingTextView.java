/*
 * Reads one float attribute when the view is built and applies it with setLetterSpacing; the
 * shorter constructors chain into the full one.
 */
package com.elvaren.base.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lorrivex.camera.for_.xiaomi.mi11.R;

/** A TextView whose letters are spread apart by {@code app:lsSpacing} ems (0.1 by default). */
public class LetterSpacingTextView extends TextView {

    public LetterSpacingTextView(Context context) {
        this(context, null);
    }

    public LetterSpacingTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LetterSpacingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The value can come from the layout tag or from a theme style named by defStyleAttr.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LetterSpacingTextView, defStyleAttr, 0);
        try {
            setLetterSpacing(a.getFloat(R.styleable.LetterSpacingTextView_lsSpacing, 0.1f));
        } finally {
            // Recycled in finally so it is released even if reading throws.
            a.recycle();
        }
    }
}
