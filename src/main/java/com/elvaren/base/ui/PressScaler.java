package com.elvaren.base.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lorrivex.camera.for_.xiaomi.mi11.R;

/**
 * The press feedback shared by the Scale* widgets: while a finger is down on an enabled,
 * clickable view the view shrinks to the target scale, and it returns to its resting (default)
 * scale when the finger lifts, the gesture is cancelled or the finger slides off the view.
 */
final class PressScaler {

    private static final long DURATION_MS = 100L;

    private final View view;
    private float defaultScale = 1f;
    private float targetScale = 0.9f;
    private boolean pressed;

    PressScaler(View view, Context context, AttributeSet attrs) {
        this.view = view;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScaleView);
            try {
                defaultScale = a.getFloat(R.styleable.ScaleView_svDefaultScale, defaultScale);
                targetScale = a.getFloat(R.styleable.ScaleView_svTargetScale, targetScale);
            } finally {
                a.recycle();
            }
        }
    }

    void setDefaultScale(float scale) {
        defaultScale = scale;
    }

    void setTargetScale(float scale) {
        targetScale = scale;
    }

    /** Follows one touch event; the view handles the event itself as usual. */
    void onTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (view.isEnabled() && view.isClickable()) {
                    pressed = true;
                    animateTo(targetScale);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (pressed && !isInside(event)) {
                    release();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                release();
                break;
            default:
                break;
        }
    }

    /** Puts the view back to its resting scale if it is shown pressed. */
    void release() {
        if (pressed) {
            pressed = false;
            animateTo(defaultScale);
        }
    }

    /** Follows the view's setEnabled: a view switched off is put back to its resting scale. */
    void onEnabledChanged(boolean enabled) {
        if (!enabled) {
            release();
        }
    }

    private boolean isInside(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        return x >= 0 && y >= 0 && x <= view.getWidth() && y <= view.getHeight();
    }

    private void animateTo(float scale) {
        view.animate().cancel();
        view.animate().scaleX(scale).scaleY(scale).setDuration(DURATION_MS).start();
    }
}
