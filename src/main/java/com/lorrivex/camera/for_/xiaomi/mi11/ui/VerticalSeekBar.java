package com.lorrivex.camera.for_.xiaomi.mi11.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar standing upright: the minimum at the bottom, the maximum at the top. It is drawn and
 * measured as a SeekBar turned by -90 degrees; a drag along its height sets the progress and
 * reports to the {@link android.widget.SeekBar.OnSeekBarChangeListener} as a user change, with
 * start and stop of the touch.
 */
public class VerticalSeekBar extends SeekBar {

    private OnSeekBarChangeListener changeListener;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        this.changeListener = listener;
        super.setOnSeekBarChangeListener(listener);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The bar inside is laid out lying down: its width is this view's height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        canvas.rotate(-90f);
        canvas.translate(-getHeight(), 0f);
        super.onDraw(canvas);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // The thumb's place is worked out at layout time; refresh it for the new value.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (changeListener != null) {
                    changeListener.onStartTrackingTouch(this);
                }
                trackTouch(event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                trackTouch(event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    trackTouch(event.getY());
                }
                setPressed(false);
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                if (changeListener != null) {
                    changeListener.onStopTrackingTouch(this);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /** Maps a y position onto the range: the bottom end is the minimum, the top end the maximum. */
    private void trackTouch(float y) {
        // Lying down, the bar's left and right padding are this view's bottom and top ends.
        int track = getHeight() - getPaddingLeft() - getPaddingRight();
        if (track <= 0) {
            return;
        }
        float fromBottom = getHeight() - getPaddingLeft() - y;
        float fraction = Math.max(0f, Math.min(1f, fromBottom / track));
        int min = getMin();
        int value = min + Math.round(fraction * (getMax() - min));
        if (value != getProgress()) {
            // SeekBar would report this as a change from code; it is reported below as the user's.
            super.setOnSeekBarChangeListener(null);
            super.setProgress(value);
            super.setOnSeekBarChangeListener(changeListener);
            onSizeChanged(getWidth(), getHeight(), 0, 0);
            if (changeListener != null) {
                changeListener.onProgressChanged(this, value, true);
            }
        }
    }
}
