package com.elvaren.base.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * A TextView button that shrinks while pressed. {@link #setButtonEnabled(boolean)} switches the
 * button off for touches (no press feedback, no click) while it keeps its enabled look, so the
 * caller decides how a switched-off button is drawn.
 */
public class ScaleTextView extends TextView {

    private final PressScaler scaler;
    private boolean buttonEnabled = true;

    public ScaleTextView(Context context) {
        this(context, null);
    }

    public ScaleTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScaleTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        scaler = new PressScaler(this, context, attrs);
    }

    public void setButtonEnabled(boolean enabled) {
        buttonEnabled = enabled;
        if (!enabled) {
            scaler.release();
            cancelLongPress();
            setPressed(false);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (!buttonEnabled) {
            // Swallowed, so neither the press feedback nor a click listener sees the touch.
            return true;
        }
        scaler.onTouch(event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        scaler.onEnabledChanged(enabled);
    }
}
