package com.elvaren.base.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * A ConstraintLayout used as one button: the whole layout shrinks while pressed (once it is clickable)
 * and springs back when released.
 */
public class ScaleConstraintLayout extends ConstraintLayout {

    private final PressScaler scaler;

    public ScaleConstraintLayout(Context context) {
        this(context, null);
    }

    public ScaleConstraintLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScaleConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        scaler = new PressScaler(this, context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        scaler.onTouch(event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        scaler.onEnabledChanged(enabled);
    }
}
