package com.lorrivex.camera.for_.xiaomi.mi11.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.model.RegionInfo;

/**
 * The collage overlay on the camera preview. The collage frame (the {@link RegionInfo}'s aspect,
 * centred in the view) is laid over the preview; the cell being shot ({@link #setSelPosition})
 * stays clear with a white border, every other cell and the space around the frame are dimmed,
 * and each dimmed cell carries its number in a round badge of the given size.
 */
public class CollageView extends View {

    private static final long FADE_DURATION = 200L;

    private final Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint numberPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF frame = new RectF();
    private final RectF cell = new RectF();
    private final Path clearPath = new Path();
    private final float density;

    private RegionInfo collage;
    private int badgeSize;
    private int selPosition;
    private float shownFraction;
    private ValueAnimator fadeAnimator;

    public CollageView(Context context) {
        this(context, null);
    }

    public CollageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        dimPaint.setStyle(Paint.Style.FILL);
        dimPaint.setColor(getResources().getColor(R.color.ui_widget_dim, null));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2f * density);
        borderPaint.setColor(getResources().getColor(R.color.ui_widget_white, null));
        badgePaint.setStyle(Paint.Style.STROKE);
        badgePaint.setStrokeWidth(1.5f * density);
        badgePaint.setColor(getResources().getColor(R.color.ui_widget_white, null));
        numberPaint.setColor(getResources().getColor(R.color.ui_widget_white, null));
        numberPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Sets the collage to show and the diameter in pixels of the numbered badges; another collage
     * starts again at its first cell.
     */
    public void setCollague(RegionInfo info, int badgeSize) {
        if (info != collage || info == null || info.rects == null || selPosition >= info.rects.size()) {
            selPosition = 0;
        }
        this.collage = info;
        this.badgeSize = Math.max(0, badgeSize);
        invalidate();
    }

    /** The cell to be shot next (0 is the first); out-of-range positions are ignored. */
    public void setSelPosition(int position) {
        if (collage != null && collage.rects != null && position >= 0 && position < collage.rects.size()) {
            selPosition = position;
            invalidate();
        }
    }

    /** Fades the overlay in or out; the view's own visibility is left to the caller. */
    public void setVisible(boolean visible) {
        float target = visible ? 1f : 0f;
        if (fadeAnimator != null) {
            fadeAnimator.cancel();
        }
        if (!isAttachedToWindow() || getVisibility() != VISIBLE) {
            shownFraction = target;
            invalidate();
            return;
        }
        fadeAnimator = ValueAnimator.ofFloat(shownFraction, target);
        fadeAnimator.setDuration(FADE_DURATION);
        fadeAnimator.addUpdateListener(animation -> {
            shownFraction = (Float) animation.getAnimatedValue();
            invalidate();
        });
        fadeAnimator.start();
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
        if (collage == null || collage.rects == null || collage.rects.isEmpty() || shownFraction <= 0f
                || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float aspect = collage.scale > 0 ? collage.scale : (float) getWidth() / getHeight();
        float frameW = getWidth();
        float frameH = frameW / aspect;
        if (frameH > getHeight()) {
            frameH = getHeight();
            frameW = frameH * aspect;
        }
        frame.set((getWidth() - frameW) / 2f, (getHeight() - frameH) / 2f,
                (getWidth() + frameW) / 2f, (getHeight() + frameH) / 2f);

        int alpha = Math.round(255 * shownFraction);
        int save = canvas.saveLayerAlpha(0, 0, getWidth(), getHeight(), alpha);

        RectF selected = cellAt(selPosition, new RectF());
        // Everything but the selected cell is dimmed.
        clearPath.reset();
        clearPath.setFillType(Path.FillType.EVEN_ODD);
        clearPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        clearPath.addRect(selected, Path.Direction.CW);
        canvas.drawPath(clearPath, dimPaint);

        float radius = badgeSize / 2f;
        numberPaint.setTextSize(Math.max(10f * density, radius * 0.8f));
        for (int i = 0; i < collage.rects.size(); i++) {
            cellAt(i, cell);
            if (i == selPosition) {
                canvas.drawRect(cell, borderPaint);
                continue;
            }
            canvas.drawRect(cell, badgePaint);
            if (radius > 0 && cell.width() > radius * 2 && cell.height() > radius * 2) {
                float cx = cell.centerX();
                float cy = cell.centerY();
                canvas.drawCircle(cx, cy, radius - badgePaint.getStrokeWidth(), badgePaint);
                float baseline = cy - (numberPaint.descent() + numberPaint.ascent()) / 2f;
                canvas.drawText(String.valueOf(i + 1), cx, baseline, numberPaint);
            }
        }
        canvas.restoreToCount(save);
    }

    private RectF cellAt(int index, RectF out) {
        RectF r = collage.rects.get(index);
        out.set(frame.left + frame.width() * r.left, frame.top + frame.height() * r.top,
                frame.left + frame.width() * r.right, frame.top + frame.height() * r.bottom);
        return out;
    }
}
