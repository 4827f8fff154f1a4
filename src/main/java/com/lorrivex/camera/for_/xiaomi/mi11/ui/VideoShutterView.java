/*
 * The mode field decides the look through two drawn values: discShare from discShareOf and
 * barAlpha from barAlphaOf. setMode moves them to the new mode's values, at once when the view is
 * off screen, or by morphAnimator otherwise. Apart from that, pressAnimator drives pressScale,
 * which multiplies the disc's radius. onDraw combines all three with the enabled state, and
 * onDetachedFromWindow cancels both animators and snaps every value back to what the mode shows at
 * rest.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.lorrivex.camera.for_.xiaomi.mi11.R;

/**
 * The video shutter. Its mode tells what a tap does next and how it looks: {@link
 * ModeVideoShutter#NORMAL} (start recording) a large red disc, {@link ModeVideoShutter#PAUSE}
 * (recording; a tap pauses) the disc with a pause sign, {@link ModeVideoShutter#RESUME} (paused;
 * a tap resumes) a small red dot. A mode change morphs from one look to the other, and while it
 * runs {@link #isAnimating()} is true. With touch animation on, the disc sinks while pressed.
 */
public class VideoShutterView extends View {

    public enum ModeVideoShutter {
        NORMAL, RESUME, PAUSE
    }

    /**
     * A morph takes this long every time, even when it starts partway through an earlier morph.
     */
    private static final long MORPH_DURATION = 250L;
    private static final long PRESS_DURATION = 120L;
    /**
     * With resolveSize, 72 dp at density 2.75 gives 198 px when the spec allows it.
     */
    private static final int DEFAULT_SIZE_DP = 72;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint discPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * This rectangle is reused for both pause bars.
     */
    private final RectF bar = new RectF();
    private final float density;

    private ModeVideoShutter mode = ModeVideoShutter.NORMAL;
    /** The disc radius as a share of the inner radius, and the pause sign's opacity, as drawn. */
    private float discShare;
    /**
     * Runs from 0 to 1 and multiplies the bars' paint alpha; at 0 the bars are not drawn.
     */
    private float barAlpha;
    /**
     * Multiplies the disc radius: 1 at rest, sinking to 0.85 while pressed.
     */
    private float pressScale = 1f;
    private boolean touchAnimation;
    /**
     * Each animator is null while its animation is idle.
     */
    private ValueAnimator morphAnimator;
    private ValueAnimator pressAnimator;

    public VideoShutterView(Context context) {
        this(context, null);
    }

    public VideoShutterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(4f * density);
        ringPaint.setColor(getResources().getColor(R.color.ui_widget_white, null));
        discPaint.setStyle(Paint.Style.FILL);
        discPaint.setColor(getResources().getColor(R.color.ui_video_record, null));
        barPaint.setStyle(Paint.Style.FILL);
        barPaint.setColor(getResources().getColor(R.color.ui_widget_white, null));
        // The view starts with its mode's look, with no animation.
        discShare = discShareOf(mode);
        barAlpha = barAlphaOf(mode);
        // A clickable view lets super.onTouchEvent turn a tap into a click.
        setClickable(true);
    }

    public ModeVideoShutter getMode() {
        return mode;
    }

    /** Switches to the given mode, morphing the look when the view is on screen. */
    public void setMode(ModeVideoShutter newMode) {
        // Null, or the mode already set, leaves the view as it is, so a running morph is not
        // restarted.
        if (newMode == null || newMode == mode) {
            return;
        }
        // The mode changes before any animation, so getMode gives the new mode at once.
        mode = newMode;
        if (morphAnimator != null) {
            // Stopped where it stands: the new morph starts from the look drawn now.
            morphAnimator.removeAllListeners();
            morphAnimator.cancel();
            morphAnimator = null;
        }
        final float fromShare = discShare;
        final float fromAlpha = barAlpha;
        final float toShare = discShareOf(newMode);
        final float toAlpha = barAlphaOf(newMode);
        // Off screen, the look jumps to the new values.
        if (!isAttachedToWindow() || getVisibility() != VISIBLE) {
            discShare = toShare;
            barAlpha = toAlpha;
            invalidate();
            return;
        }
        // The animator runs a 0 to 1 fraction, and the update listener maps it between the
        // captured from and to values.
        morphAnimator = ValueAnimator.ofFloat(0f, 1f);
        morphAnimator.setDuration(MORPH_DURATION);
        morphAnimator.setInterpolator(new DecelerateInterpolator());
        morphAnimator.addUpdateListener(a -> {
            float t = (Float) a.getAnimatedValue();
            // For example, from NORMAL to RESUME the share goes from 0.85 to 0.45, so at t = 0.5
            // it is 0.65.
            discShare = fromShare + (toShare - fromShare) * t;
            barAlpha = fromAlpha + (toAlpha - fromAlpha) * t;
            invalidate();
        });
        morphAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Only the morph that is current clears the field, so a newer morph is never
                // dropped.
                if (morphAnimator == animation) {
                    morphAnimator = null;
                }
                // The end values are set exactly, so the rounding of the last frame does not
                // remain.
                discShare = toShare;
                barAlpha = toAlpha;
                invalidate();
            }
        });
        morphAnimator.start();
    }

    /** True while the shutter morphs from one mode to the next. */
    public boolean isAnimating() {
        return morphAnimator != null && morphAnimator.isRunning();
    }

    /** Whether a press sinks the disc; turning it off restores the disc at once. */
    public void setTouchAnimation(boolean enabled) {
        this.touchAnimation = enabled;
        if (!enabled) {
            if (pressAnimator != null) {
                // cancel leaves pressScale where it stopped, so it is reset to 1 below.
                pressAnimator.cancel();
                pressAnimator = null;
            }
            pressScale = 1f;
            invalidate();
        }
    }

    private static float discShareOf(ModeVideoShutter mode) {
        // RESUME is the small dot; NORMAL and PAUSE both use the large disc.
        return mode == ModeVideoShutter.RESUME ? 0.45f : 0.85f;
    }

    private static float barAlphaOf(ModeVideoShutter mode) {
        return mode == ModeVideoShutter.PAUSE ? 1f : 0f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only an enabled view sinks. super.onTouchEvent still handles the click in every case,
        // and its result is returned.
        if (touchAnimation && isEnabled()) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                animatePress(0.85f);
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                animatePress(1f);
            }
        }
        return super.onTouchEvent(event);
    }

    private void animatePress(float target) {
        // The new press animation starts from the present scale. For example, a release halfway
        // through the sink grows back from about 0.92 and not from 0.85.
        if (pressAnimator != null) {
            pressAnimator.cancel();
        }
        pressAnimator = ValueAnimator.ofFloat(pressScale, target);
        pressAnimator.setDuration(PRESS_DURATION);
        pressAnimator.addUpdateListener(a -> {
            pressScale = (Float) a.getAnimatedValue();
            invalidate();
        });
        pressAnimator.start();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // onDraw's opacity depends on isEnabled, so the view must be redrawn.
        super.setEnabled(enabled);
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (morphAnimator != null) {
            morphAnimator.removeAllListeners();
            morphAnimator.cancel();
            morphAnimator = null;
        }
        if (pressAnimator != null) {
            pressAnimator.cancel();
            pressAnimator = null;
        }
        // Once the animators are gone, the look is set to the mode's rest values and pressScale to
        // 1.
        discShare = discShareOf(mode);
        barAlpha = barAlphaOf(mode);
        pressScale = 1f;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Padding is not added here; the drawing fits itself inside the padding.
        int size = Math.round(DEFAULT_SIZE_DP * density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        // The ring's centre line is half a stroke inside the content. At 198 px and density 2.75
        // the stroke is 11, so outer = 99 - 5.5 = 93.5.
        float outer = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) / 2f - ringPaint.getStrokeWidth() / 2f;
        // If padding or the size leaves no room, nothing is drawn.
        if (outer <= 0) {
            return;
        }
        // A disabled view is drawn at 102 of 255, which is 40% opacity.
        int alpha = isEnabled() ? 255 : 102;
        ringPaint.setAlpha(alpha);
        discPaint.setAlpha(alpha);
        canvas.drawCircle(cx, cy, outer, ringPaint);

        // One stroke width inside the ring's radius leaves half a stroke of gap between the ring
        // and a full disc. In the example, inner = 82.5, the NORMAL disc is 70.1, and a pressed
        // disc is about 59.6.
        float inner = outer - ringPaint.getStrokeWidth();
        float disc = inner * discShare * pressScale;
        canvas.drawCircle(cx, cy, disc, discPaint);

        if (barAlpha > 0f) {
            // The bar opacity is the enabled or disabled alpha scaled by the morph's barAlpha.
            barPaint.setAlpha(Math.round(alpha * barAlpha));
            // The bars scale with the disc, and so with the morph and the press. For a disc of
            // 70.1, each bar is about 56.1 tall and 15.4 wide, with a gap of 12.6.
            float barH = disc * 0.8f;
            float barW = disc * 0.22f;
            float gap = disc * 0.18f;
            float corner = barW / 3f;
            // The left bar ends half a gap left of the centre, and the right bar below starts half
            // a gap right of it.
            bar.set(cx - gap / 2f - barW, cy - barH / 2f, cx - gap / 2f, cy + barH / 2f);
            canvas.drawRoundRect(bar, corner, corner, barPaint);
            bar.set(cx + gap / 2f, cy - barH / 2f, cx + gap / 2f + barW, cy + barH / 2f);
            canvas.drawRoundRect(bar, corner, corner, barPaint);
        }
    }
}
