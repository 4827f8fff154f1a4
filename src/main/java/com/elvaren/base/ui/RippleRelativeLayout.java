package com.elvaren.base.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import android.widget.RelativeLayout;

/**
 * A RelativeLayout used as one button: a tap plays a ripple over its children and is reported to an
 * {@link OnClickRippleListener}.
 */
public class RippleRelativeLayout extends RelativeLayout {

    private final RippleEffect ripple;

    public RippleRelativeLayout(Context context) {
        this(context, null);
    }

    public RippleRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RippleRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ripple = new RippleEffect(this, context, attrs, false);
    }

    public void setRippleColor(int color) {
        ripple.setColor(color);
    }

    public void setOnClickRippleListener(OnClickRippleListener listener) {
        ripple.setListener(listener);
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
