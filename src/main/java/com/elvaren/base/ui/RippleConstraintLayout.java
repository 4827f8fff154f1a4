package com.elvaren.base.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * A ConstraintLayout used as one button: a tap plays a ripple over its children and is reported to an
 * {@link OnClickRippleListener}.
 */
public class RippleConstraintLayout extends ConstraintLayout {

    private final RippleEffect ripple;

    public RippleConstraintLayout(Context context) {
        this(context, null);
    }

    public RippleConstraintLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RippleConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ripple = new RippleEffect(this, context, attrs, false);
    }

    public void setRippleColor(int color) {
        ripple.setColor(color);
    }

    public void setOnClickRippleListener(OnClickRippleListener listener) {
        ripple.setListener(listener);
    }

    /** With true (the default) the click is reported once the ripple has played out. */
    public void setRippleDelayClick(boolean delayClick) {
        ripple.setDelayClick(delayClick);
    }

    /** The layout acts as one button: while it handles taps, its children do not see them. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return ripple.handlesTouches() || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return ripple.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        ripple.draw(canvas);
    }

    @Override
    protected void onDetachedFromWindow() {
        ripple.finish();
        super.onDetachedFromWindow();
    }
}
