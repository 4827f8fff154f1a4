package com.elvaren.base.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/** An ImageView button that shrinks while pressed and springs back when released. */
public class ScaleImageView extends ImageView {

    private final PressScaler scaler;

    public ScaleImageView(Context context) {
        this(context, null);
    }

    public ScaleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScaleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        scaler = new PressScaler(this, context, attrs);
    }

    /** Scale the button rests at when not pressed. */
    public void setDefaultScale(float scale) {
        scaler.setDefaultScale(scale);
    }

    /** Scale the button shrinks to while pressed. */
    public void setTargetScale(float scale) {
        scaler.setTargetScale(scale);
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
