/*
 * The switch's look rests on one value, position, that runs from 0 to 1. setChecked and
 * setCheckedNotAnimation move it, by a ValueAnimator or at once, and onDetachedFromWindow snaps it
 * back to the checked state. onDraw reads it on each frame. If a frame, state or slider drawable
 * is set, the switch is drawn from that art; if not, it is painted with the two colours. onMeasure
 * uses the frame's own size when it has one, else a fixed size in dp, and adds padding either way.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.lorrivex.camera.for_.xiaomi.mi11.R;

/**
 * An on/off switch: a rounded track with a round slider that slides to the right when checked
 * (animated, or at once with {@link #setCheckedNotAnimation}). A tap toggles it, as with any
 * CompoundButton, and the OnCheckedChangeListener hears each change. By default the track is
 * painted, greying to the on colour as the slider moves; with {@link #setDrawableResIds} the
 * given art is used instead: the frame over everything, the state art slid along under the mask's
 * shape, and the slider (a selector that follows the pressed and checked states).
 */
public class SwitchButton extends CompoundButton {

    /**
     * The time for a full 0 to 1 slide; slideTo shortens it to fit the distance left.
     */
    private static final long SLIDE_DURATION = 200L;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * With DST_IN, the layer drawn through this paint keeps what lies below it only where the mask
     * is opaque, scaled by the mask's alpha.
     */
    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The content rectangle inside the padding, set again on each onDraw.
     */
    private final RectF track = new RectF();
    private final float density;
    /**
     * Comes from the sbOnColor attribute, or from the resource colour when the attribute is
     * absent.
     */
    private final int onColor;
    private final int offColor;

    /**
     * These are null when given resource id 0; a non-null frame, state or slider switches onDraw
     * to art.
     */
    private Drawable frameDrawable;
    private Drawable stateDrawable;
    private Drawable maskDrawable;
    private Drawable sliderDrawable;

    /** 0 = off (slider left) .. 1 = on (slider right), as drawn. */
    private float position;
    /**
     * The slide that is running, or null; stopSlide clears it before any new slide or snap.
     */
    private ValueAnimator slideAnimator;
    /**
     * Cleared only while setCheckedNotAnimation calls setChecked, so that change snaps instead of
     * sliding.
     */
    private boolean animateNextChange = true;

    public SwitchButton(Context context) {
        this(context, null);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SwitchButton);
        try {
            onColor = a.getColor(R.styleable.SwitchButton_sbOnColor, getResources().getColor(R.color.ui_switch_on, null));
            offColor = a.getColor(R.styleable.SwitchButton_sbOffColor, getResources().getColor(R.color.ui_switch_off, null));
        } finally {
            // The TypedArray is recycled even if reading a colour throws.
            a.recycle();
        }
        // Removes CompoundButton's default button drawable, so only what onDraw draws appears.
        setButtonDrawable(null);
        setClickable(true);
        setFocusable(true);
        trackPaint.setStyle(Paint.Style.FILL);
        thumbPaint.setStyle(Paint.Style.FILL);
        thumbPaint.setColor(getResources().getColor(R.color.ui_widget_white, null));
        thumbPaint.setShadowLayer(1.5f * density, 0f, 0.5f * density, getResources().getColor(R.color.ui_widget_shadow, null));
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        // Software rendering is used for the thumb's shadow layer and for the xfermode layers in
        // drawFromArt.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        // During the super constructor, setChecked returned early, so position is matched here to
        // any checked state the attributes set.
        position = isChecked() ? 1f : 0f;
    }

    /** Sets the state with the slider jumping straight to its end. */
    public void setCheckedNotAnimation(boolean checked) {
        animateNextChange = false;
        setChecked(checked);
        animateNextChange = true;
        // This snap is still needed when setChecked saw no change. For example, if the state is
        // already true while a slide toward it is at 0.3, setChecked(true) does nothing, and the
        // code here stops the slide and jumps to 1.
        stopSlide();
        position = checked ? 1f : 0f;
        invalidate();
    }

    /**
     * Draws the switch from art: the frame, the state (the on/off picture slid along), the mask
     * (the shape the state is cut to) and the slider (a selector).
     */
    public void setDrawableResIds(int frameRes, int stateRes, int maskRes, int sliderRes) {
        frameDrawable = load(frameRes);
        stateDrawable = load(stateRes);
        maskDrawable = load(maskRes);
        // Unhooks the old slider, so its own invalidations no longer reach this view.
        if (sliderDrawable != null) {
            sliderDrawable.setCallback(null);
        }
        sliderDrawable = load(sliderRes);
        if (sliderDrawable != null) {
            // Hooks in the new slider so it can redraw itself. setState gives it the present
            // pressed and checked states at once, not only at the next state change.
            sliderDrawable.setCallback(this);
            sliderDrawable.setState(getDrawableState());
        }
        // The frame's own size can change the measured size.
        requestLayout();
        invalidate();
    }

    private Drawable load(int res) {
        // mutate lets the bounds, alpha and state set later stay on this view's copy and not on
        // other users of the same resource.
        return res != 0 ? getResources().getDrawable(res, getContext().getTheme()).mutate() : null;
    }

    @Override
    public void setChecked(boolean checked) {
        // This must be read before super.setChecked, because afterwards isChecked already equals
        // checked.
        boolean changed = checked != isChecked();
        super.setChecked(checked);
        // The superclass constructor sets the state before the fields exist.
        if (trackPaint == null) {
            return;
        }
        if (changed) {
            float target = checked ? 1f : 0f;
            // A view that is detached or not visible cannot be seen sliding, so its position jumps
            // to the end.
            if (animateNextChange && isAttachedToWindow() && getVisibility() == VISIBLE) {
                slideTo(target);
            } else {
                stopSlide();
                position = target;
                invalidate();
            }
        }
    }

    private void slideTo(float target) {
        stopSlide();
        // The slide starts from the drawn position, which may be partway through an earlier slide.
        slideAnimator = ValueAnimator.ofFloat(position, target);
        // For example, going from 0.4 to 1 takes 200 * 0.6 = 120 ms. The floor of 1 ms keeps the
        // duration above zero when the switch is already at its target.
        slideAnimator.setDuration(Math.max(1L, (long) (SLIDE_DURATION * Math.abs(target - position))));
        slideAnimator.addUpdateListener(a -> {
            position = (Float) a.getAnimatedValue();
            invalidate();
        });
        slideAnimator.start();
    }

    private void stopSlide() {
        if (slideAnimator != null) {
            // With its listeners gone, the cancelled animator can no longer write to position.
            slideAnimator.removeAllUpdateListeners();
            slideAnimator.cancel();
            slideAnimator = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        stopSlide();
        // The slide has been stopped, so position is set to the end that matches the state.
        position = isChecked() ? 1f : 0f;
        super.onDetachedFromWindow();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Only a stateful slider reacts to setState, so only then is a redraw needed.
        if (sliderDrawable != null && sliderDrawable.isStateful()) {
            sliderDrawable.setState(getDrawableState());
            invalidate();
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // When this is true, invalidateSelf from the slider through its callback redraws this
        // view.
        return super.verifyDrawable(who) || who == sliderDrawable;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The default is 51 by 31 dp; at density 3 this is 153 by 93 px.
        int width = Math.round(51 * density);
        int height = Math.round(31 * density);
        // A frame that reports its own size takes the place of the default.
        if (frameDrawable != null && frameDrawable.getIntrinsicWidth() > 0 && frameDrawable.getIntrinsicHeight() > 0) {
            width = frameDrawable.getIntrinsicWidth();
            height = frameDrawable.getIntrinsicHeight();
        }
        width += getPaddingLeft() + getPaddingRight();
        height += getPaddingTop() + getPaddingBottom();
        // resolveSize keeps the wanted size when the spec allows it, and otherwise gives way to an
        // EXACTLY or AT_MOST limit.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        track.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        // If padding leaves no area, nothing is drawn.
        if (track.width() <= 0 || track.height() <= 0) {
            return;
        }
        // A disabled switch is drawn at half opacity.
        int alpha = isEnabled() ? 255 : 128;
        // A mask on its own does not pick the art path, because the mask is used only to cut the
        // state art.
        if (frameDrawable != null || stateDrawable != null || sliderDrawable != null) {
            drawFromArt(canvas, alpha);
        } else {
            drawPainted(canvas, alpha);
        }
    }

    private void drawPainted(Canvas canvas, int alpha) {
        float radius = track.height() / 2f;
        // The colour is blended from off to on, and then setAlpha replaces its alpha with the
        // enabled or disabled opacity.
        trackPaint.setColor(blend(offColor, onColor, position));
        trackPaint.setAlpha(alpha);
        canvas.drawRoundRect(track, radius, radius, trackPaint);
        float inset = 2f * density;
        float thumbRadius = radius - inset;
        // The thumb's centre moves from left + radius to right - radius. With a 153 by 93 track:
        // radius 46.5, at density 3 the thumb radius is 40.5, and at position 0.5 cx = 46.5 + 60 *
        // 0.5 = 76.5.
        float cx = track.left + radius + (track.width() - 2f * radius) * position;
        thumbPaint.setAlpha(alpha);
        canvas.drawCircle(cx, track.centerY(), thumbRadius, thumbPaint);
    }

    private void drawFromArt(Canvas canvas, int alpha) {
        // Drawable bounds are whole pixels, so the track is rounded first.
        int l = Math.round(track.left);
        int t = Math.round(track.top);
        int r = Math.round(track.right);
        int b = Math.round(track.bottom);
        // The slider keeps its proportions at the track's height.
        int sliderW = b - t;
        if (sliderDrawable != null && sliderDrawable.getIntrinsicWidth() > 0 && sliderDrawable.getIntrinsicHeight() > 0) {
            // For example, a 60 by 40 slider on a 93 px tall track is 60 * 93 / 40 = 139.5 wide,
            // which rounds to 140.
            sliderW = Math.round(sliderDrawable.getIntrinsicWidth() * (b - t) / (float) sliderDrawable.getIntrinsicHeight());
        }
        // The clamp keeps travel from going below zero when the slider would be wider than the
        // track.
        sliderW = Math.min(sliderW, r - l);
        int travel = (r - l) - sliderW;
        // With a 153 px track and a 93 px slider, travel is 60; at position 0.5 the offset is 30.
        int offset = Math.round(travel * position);

        if (stateDrawable != null) {
            // The state art goes into its own layer, so the mask's DST_IN cuts only the state art
            // and not what was drawn before.
            int save = canvas.saveLayer(track, null);
            // The state art is wider than the track (by the slider's travel if it does not say):
            // its left part shows when on, its right part when off.
            int trackW = r - l;
            int stateW = trackW + travel;
            if (stateDrawable.getIntrinsicWidth() > 0 && stateDrawable.getIntrinsicHeight() > 0) {
                stateW = Math.max(trackW, Math.round(stateDrawable.getIntrinsicWidth()
                        * (b - t) / (float) stateDrawable.getIntrinsicHeight()));
            }
            // The art's right end starts at r and moves right by up to stateW - trackW. For
            // example, with l = 0, r = 153 and stateW = 213, the left edge is at -60 when off and
            // at 0 when on.
            int stateLeft = r - stateW + Math.round((stateW - trackW) * position);
            stateDrawable.setBounds(stateLeft, t, stateLeft + stateW, b);
            stateDrawable.setAlpha(alpha);
            stateDrawable.draw(canvas);
            if (maskDrawable != null) {
                // When this layer is restored through maskPaint, it cuts the state art to the
                // mask's shape. It must be restored before the outer layer.
                int maskSave = canvas.saveLayer(track, maskPaint);
                maskDrawable.setBounds(l, t, r, b);
                maskDrawable.draw(canvas);
                canvas.restoreToCount(maskSave);
            }
            canvas.restoreToCount(save);
        }
        // The frame is drawn after the state, so it lies over the state art; the slider is drawn
        // last, on top of both.
        if (frameDrawable != null) {
            frameDrawable.setBounds(l, t, r, b);
            frameDrawable.setAlpha(alpha);
            frameDrawable.draw(canvas);
        }
        if (sliderDrawable != null) {
            sliderDrawable.setBounds(l + offset, t, l + offset + sliderW, b);
            sliderDrawable.setAlpha(alpha);
            sliderDrawable.draw(canvas);
        }
    }

    /**
     * Each channel, alpha included, is blended in a straight line from from to to. For example,
     * halfway between 0xFF000000 and 0xFFFFFFFF each colour channel is 127.5, which rounds to 128,
     * giving 0xFF808080.
     */
    private static int blend(int from, int to, float t) {
        // >>> is used for alpha so that the sign bit of a negative colour int does not spread into
        // the value.
        int a = Math.round(((from >>> 24) & 0xFF) + ((((to >>> 24) & 0xFF) - ((from >>> 24) & 0xFF)) * t));
        int r = Math.round(((from >> 16) & 0xFF) + ((((to >> 16) & 0xFF) - ((from >> 16) & 0xFF)) * t));
        int g = Math.round(((from >> 8) & 0xFF) + ((((to >> 8) & 0xFF) - ((from >> 8) & 0xFF)) * t));
        int b = Math.round((from & 0xFF) + (((to & 0xFF) - (from & 0xFF)) * t));
        return (a << 24) | (r << 16) | (g << 8) | b;
    }
}
