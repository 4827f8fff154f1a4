package com.lorrivex.camera.for_.xiaomi.mi11.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.lorrivex.camera.for_.xiaomi.mi11.R;

/**
 * The focus ring of the camera screen. State 301 ({@code setFocusState(301, x, y)}) shows a ring
 * at the touched point that closes in on it, holds, and fades away; state 300 clears it at once.
 */
public class FocusCirclularView extends View {

    /** No ring: the idle state. */
    private static final int STATE_IDLE = 300;
    /** A ring at the focus point. */
    private static final int STATE_FOCUSING = 301;

    private static final long SHRINK_DURATION = 250L;
    private static final long HOLD_DURATION = 700L;
    private static final long FADE_DURATION = 300L;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float baseRadius;

    private int state = STATE_IDLE;
    private float centerX;
    private float centerY;
    private float radiusScale = 1f;
    private float ringAlpha;
    private AnimatorSet animator;

    public FocusCirclularView(Context context) {
        this(context, null);
    }

    public FocusCirclularView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        baseRadius = 36f * density;
        int white = getResources().getColor(R.color.ui_widget_white, null);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(1.5f * density);
        ringPaint.setColor(white);
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setColor(white);
    }

    /** 300 clears the ring; 301 shows it at the centre of the view. */
    public void setFocusState(int state) {
        setFocusState(state, getWidth() / 2, getHeight() / 2);
    }

    /** 300 clears the ring; 301 shows it at (x, y) in this view's coordinates. */
    public void setFocusState(int state, int x, int y) {
        cancelAnimation();
        this.state = state;
        if (state != STATE_FOCUSING) {
            ringAlpha = 0f;
            invalidate();
            return;
        }
        centerX = x;
        centerY = y;
        radiusScale = 1.4f;
        ringAlpha = 1f;

        ValueAnimator shrink = ValueAnimator.ofFloat(1.4f, 1f);
        shrink.setDuration(SHRINK_DURATION);
        shrink.setInterpolator(new DecelerateInterpolator());
        shrink.addUpdateListener(a -> {
            radiusScale = (Float) a.getAnimatedValue();
            invalidate();
        });
        ValueAnimator fade = ValueAnimator.ofFloat(1f, 0f);
        fade.setStartDelay(HOLD_DURATION);
        fade.setDuration(FADE_DURATION);
        fade.addUpdateListener(a -> {
            ringAlpha = (Float) a.getAnimatedValue();
            invalidate();
        });
        animator = new AnimatorSet();
        animator.playSequentially(shrink, fade);
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled) {
                    FocusCirclularView.this.state = STATE_IDLE;
                    ringAlpha = 0f;
                    invalidate();
                }
            }
        });
        animator.start();
        invalidate();
    }

    private void cancelAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        cancelAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (state != STATE_FOCUSING || ringAlpha <= 0f) {
            return;
        }
        int alpha = Math.round(255 * ringAlpha);
        ringPaint.setAlpha(alpha);
        dotPaint.setAlpha(alpha);
        canvas.drawCircle(centerX, centerY, baseRadius * radiusScale, ringPaint);
        canvas.drawCircle(centerX, centerY, ringPaint.getStrokeWidth() * 1.5f, dotPaint);
    }
}
