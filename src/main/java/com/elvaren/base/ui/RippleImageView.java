package com.elvaren.base.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * An ImageView that plays a ripple on a tap and reports it to an {@link OnClickRippleListener}.
 * Holding it down reports the click as a long click: {@link #isLongClicked()} tells the two apart.
 */
public class RippleImageView extends ImageView {

    private final RippleEffect ripple;

    public RippleImageView(Context context) {
        this(context, null);
    }

    public RippleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RippleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ripple = new RippleEffect(this, context, attrs, true);
    }

    public void setRippleColor(int color) {
        ripple.setColor(color);
    }

    public void setOnClickRippleListener(OnClickRippleListener listener) {
        ripple.setListener(listener);
    }

    /** Whether the click being reported (or the last one) came from a long press. */
    public boolean isLongClicked() {
        return ripple.isLongClicked();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return ripple.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        ripple.draw(canvas);
    }

    @Override
    protected void onDetachedFromWindow() {
        ripple.finish();
        super.onDetachedFromWindow();
    }
}
