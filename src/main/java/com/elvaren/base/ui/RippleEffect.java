package com.elvaren.base.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;

import com.lorrivex.camera.for_.xiaomi.mi11.R;

/**
 * The touch handling and drawing shared by the Ripple* widgets. A tap grows a circle of the
 * ripple colour from the touch point until it covers the view, then fades it out. The click is
 * reported to the {@link OnClickRippleListener} when the ripple has finished or, with delayed
 * clicks off, as soon as the finger lifts. With long presses on, holding the finger down past the
 * long-press timeout reports the click at once and marks it as a long click.
 */
final class RippleEffect {

    private static final int DEFAULT_COLOR = 0x33000000;
    private static final int DEFAULT_DURATION_MS = 300;

    private final View view;
    private final boolean detectLongPress;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int touchSlop;
    private int color;
    private int duration;
    private boolean delayClick;

    private OnClickRippleListener listener;
    private ValueAnimator animator;
    private float centerX;
    private float centerY;
    private float maxRadius;
    private float progress;
    private float downX;
    private float downY;
    private boolean tracking;
    private boolean clickPending;
    private boolean longClicked;

    private final Runnable longPressCheck = new Runnable() {
        @Override
        public void run() {
            if (tracking) {
                tracking = false;
                longClicked = true;
                view.setPressed(false);
                view.performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
                startRipple();
                deliverClick();
            }
        }
    };

    RippleEffect(View view, Context context, AttributeSet attrs, boolean detectLongPress) {
        this.view = view;
        this.detectLongPress = detectLongPress;
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        color = DEFAULT_COLOR;
        duration = DEFAULT_DURATION_MS;
        delayClick = true;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RippleView);
            try {
                color = a.getColor(R.styleable.RippleView_rvRippleColor, color);
                duration = Math.max(1, a.getInt(R.styleable.RippleView_rvDuration, duration));
                delayClick = a.getBoolean(R.styleable.RippleView_rvDelayClick, delayClick);
            } finally {
                a.recycle();
            }
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
    }

    void setColor(int color) {
        this.color = color;
        paint.setColor(color);
        view.invalidate();
    }

    void setDelayClick(boolean delayClick) {
        this.delayClick = delayClick;
    }

    void setListener(OnClickRippleListener listener) {
        this.listener = listener;
        if (listener == null) {
            cancelTouch();
        }
    }

    /** Whether a tap on the view is the ripple's: a listener is set and the view is enabled. */
    boolean handlesTouches() {
        return listener != null && view.isEnabled();
    }

    boolean isLongClicked() {
        return longClicked;
    }

    /**
     * Handles a touch event for the view. Returns false when the widget has no ripple listener
     * or is disabled, so the view's ordinary handling applies.
     */
    boolean onTouchEvent(MotionEvent event) {
        if (listener == null || !view.isEnabled()) {
            cancelTouch();
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                tracking = true;
                longClicked = false;
                downX = event.getX();
                downY = event.getY();
                view.setPressed(true);
                if (detectLongPress) {
                    view.postDelayed(longPressCheck, ViewConfiguration.getLongPressTimeout());
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (tracking && (Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop)
                        && !isInside(event)) {
                    cancelTouch();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (tracking) {
                    tracking = false;
                    view.removeCallbacks(longPressCheck);
                    view.setPressed(false);
                    downX = event.getX();
                    downY = event.getY();
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    startRipple();
                    if (delayClick) {
                        clickPending = true;
                    } else {
                        deliverClick();
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                cancelTouch();
                return true;
            default:
                return true;
        }
    }

    private boolean isInside(MotionEvent event) {
        return event.getX() >= 0 && event.getY() >= 0 && event.getX() <= view.getWidth() && event.getY() <= view.getHeight();
    }

    private void cancelTouch() {
        if (tracking) {
            tracking = false;
            view.removeCallbacks(longPressCheck);
            view.setPressed(false);
        }
    }

    private void startRipple() {
        centerX = downX;
        centerY = downY;
        float w = view.getWidth();
        float h = view.getHeight();
        float dx = Math.max(centerX, w - centerX);
        float dy = Math.max(centerY, h - centerY);
        maxRadius = (float) Math.sqrt(dx * dx + dy * dy);
        if (animator != null) {
            if (clickPending) {
                clickPending = false;
                deliverClick();
            }
            animator.removeAllListeners();
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(duration);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(animation -> {
            progress = (float) animation.getAnimatedValue();
            view.invalidate();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progress = 0f;
                view.invalidate();
                if (clickPending) {
                    clickPending = false;
                    deliverClick();
                }
            }
        });
        animator.start();
    }

    private void deliverClick() {
        if (listener != null && view.isEnabled()) {
            listener.onClickRipple(view);
        }
    }

    /** Draws the ripple over whatever the view has drawn. */
    void draw(Canvas canvas) {
        if (progress <= 0f || maxRadius <= 0f) {
            return;
        }
        int baseAlpha = color >>> 24;
        // Full strength while growing, fading out over the last 40% of the run.
        float fade = progress < 0.6f ? 1f : (1f - progress) / 0.4f;
        paint.setAlpha((int) (baseAlpha * fade));
        canvas.save();
        canvas.clipRect(0, 0, view.getWidth(), view.getHeight());
        canvas.drawCircle(centerX, centerY, maxRadius * progress, paint);
        canvas.restore();
    }

    /** Stops a running ripple; a click still waiting for it is reported. */
    void finish() {
        view.removeCallbacks(longPressCheck);
        tracking = false;
        if (animator != null && animator.isRunning()) {
            animator.end();
        }
    }
}
