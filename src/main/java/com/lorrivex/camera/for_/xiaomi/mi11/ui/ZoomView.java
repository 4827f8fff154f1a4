package com.lorrivex.camera.for_.xiaomi.mi11.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.lorrivex.camera.for_.xiaomi.mi11.R;

/**
 * The zoom indicator over the camera preview. In zoom mode 10 (zooming) it shows, centred, the
 * full frame and inside it the part of it the current zoom level keeps, with the level as a share
 * of the camera's maximum; mode 11 (idle) fades it out. The frame is 3:4, or square for 1:1
 * pictures, sized from the largest rectangle set (the screen width).
 */
public class ZoomView extends View {

    private static final int MODE_ZOOMING = 10;
    private static final int MODE_IDLE = 11;

    /** Share of the largest rectangle taken by the outer frame. */
    private static final float FRAME_SHARE = 0.5f;
    /** How far the inner frame shrinks at the maximum level. */
    private static final float MAX_SHRINK = 0.75f;
    private static final long FADE_DURATION = 300L;

    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint zoomPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF outer = new RectF();
    private final RectF inner = new RectF();
    private final float density;

    private int zoomMode = MODE_IDLE;
    private int zoomLevel;
    private int maxZoom;
    private int maxRectSize;
    private boolean square;
    private float shownFraction;
    private ValueAnimator fadeAnimator;

    public ZoomView(Context context) {
        this(context, null);
    }

    public ZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(1f * density);
        framePaint.setColor(getResources().getColor(R.color.ui_widget_track, null));
        zoomPaint.setStyle(Paint.Style.STROKE);
        zoomPaint.setStrokeWidth(2f * density);
        zoomPaint.setColor(getResources().getColor(R.color.ui_widget_white, null));
        textPaint.setColor(getResources().getColor(R.color.ui_widget_white, null));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(14f * getResources().getDisplayMetrics().scaledDensity);
        textPaint.setShadowLayer(2f * density, 0f, 0f, getResources().getColor(R.color.ui_widget_shadow, null));
    }

    public int getZoomMode() {
        return zoomMode;
    }

    /** 10 shows the indicator, 11 fades it out. */
    public void setZoomMode(int mode) {
        if (mode == zoomMode) {
            return;
        }
        zoomMode = mode;
        if (fadeAnimator != null) {
            fadeAnimator.cancel();
            fadeAnimator = null;
        }
        if (mode == MODE_ZOOMING) {
            shownFraction = 1f;
        } else if (isAttachedToWindow() && shownFraction > 0f) {
            fadeAnimator = ValueAnimator.ofFloat(shownFraction, 0f);
            fadeAnimator.setDuration(FADE_DURATION);
            fadeAnimator.addUpdateListener(a -> {
                shownFraction = (Float) a.getAnimatedValue();
                invalidate();
            });
            fadeAnimator.start();
        } else {
            shownFraction = 0f;
        }
        invalidate();
    }

    /** The camera's zoom level, 0 to the maximum. */
    public void setZoomLevel(int level) {
        this.zoomLevel = Math.max(0, level);
        invalidate();
    }

    /** The camera's largest zoom level. */
    public void setMaxZoom(int maxZoom) {
        this.maxZoom = Math.max(0, maxZoom);
        invalidate();
    }

    /** The largest width in pixels the frame is measured against (the screen width). */
    public void setMaxRectSize(int size) {
        this.maxRectSize = Math.max(0, size);
        invalidate();
    }

    /** Square pictures show a square frame, others a 3:4 one. */
    public void setIsSquare(boolean square) {
        this.square = square;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (fadeAnimator != null) {
            fadeAnimator.cancel();
            fadeAnimator = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (shownFraction <= 0f || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float base = maxRectSize > 0 ? Math.min(maxRectSize, getWidth()) : getWidth();
        float frameW = base * FRAME_SHARE;
        float frameH = square ? frameW : frameW * 4f / 3f;
        if (frameH > getHeight() * 0.8f) {
            float shrink = getHeight() * 0.8f / frameH;
            frameW *= shrink;
            frameH *= shrink;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        outer.set(cx - frameW / 2f, cy - frameH / 2f, cx + frameW / 2f, cy + frameH / 2f);

        float fraction = maxZoom > 0 ? Math.min(1f, (float) zoomLevel / maxZoom) : 0f;
        float keep = 1f - MAX_SHRINK * fraction;
        inner.set(cx - frameW * keep / 2f, cy - frameH * keep / 2f, cx + frameW * keep / 2f, cy + frameH * keep / 2f);

        int alpha = Math.round(255 * shownFraction);
        int save = canvas.saveLayerAlpha(0, 0, getWidth(), getHeight(), alpha);
        canvas.drawRect(outer, framePaint);
        canvas.drawRect(inner, zoomPaint);
        String label = Math.round(fraction * 100f) + "%";
        canvas.drawText(label, cx, outer.bottom + textPaint.getTextSize() + 6f * density, textPaint);
        canvas.restoreToCount(save);
    }
}
