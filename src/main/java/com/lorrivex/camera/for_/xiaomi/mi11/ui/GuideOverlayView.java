package com.lorrivex.camera.for_.xiaomi.mi11.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.lorrivex.camera.for_.xiaomi.mi11.R;

/**
 * Guide lines over a picture: 0 none, 1 the rule-of-thirds grid, 2 the same grid with a circle
 * round the centre (the camera's two grid settings), 3 a fine grid of square cells for
 * straightening (the tilt tool). The lines cover the picture's area: the image size given, fitted
 * and centred in the view, or the 16:9 preview band of a full-screen camera view, else the whole
 * view.
 */
public class GuideOverlayView extends View {

    private static final int GUIDE_NONE = 0;
    private static final int GUIDE_THIRDS = 1;
    private static final int GUIDE_THIRDS_CIRCLE = 2;
    private static final int GUIDE_FINE = 3;

    /** Cells across the shorter side of the fine grid. */
    private static final int FINE_CELLS = 6;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF area = new RectF();

    private int guidelines = GUIDE_NONE;
    private int imageWidth;
    private int imageHeight;
    private boolean is16x9;

    public GuideOverlayView(Context context) {
        this(context, null);
    }

    public GuideOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(getResources().getColor(R.color.ui_widget_white, null));
        linePaint.setAlpha(180);
        shadowPaint.setStyle(Paint.Style.STROKE);
        shadowPaint.setColor(getResources().getColor(R.color.ui_widget_shadow, null));
        setGuideLineWidth(Math.max(1, Math.round(density)));
    }

    /** 0 none, 1 thirds, 2 thirds with a centre circle, 3 the fine straightening grid. */
    public void setGuidelines(int type) {
        this.guidelines = type;
        invalidate();
    }

    /** The picture's size, so the lines cover the picture where it is fitted into the view. */
    public void setImageSize(int width, int height) {
        this.imageWidth = Math.max(0, width);
        this.imageHeight = Math.max(0, height);
        invalidate();
    }

    public void setGuideLineWidth(int width) {
        linePaint.setStrokeWidth(Math.max(1, width));
        shadowPaint.setStrokeWidth(Math.max(1, width) * 2f);
        invalidate();
    }

    /** A full-screen camera view shows a 16:9 preview: the lines cover that band. */
    public void setIs16x9(boolean is16x9) {
        this.is16x9 = is16x9;
        invalidate();
    }

    private void computeArea() {
        float w = getWidth();
        float h = getHeight();
        if (imageWidth > 0 && imageHeight > 0) {
            float scale = Math.min(w / imageWidth, h / imageHeight);
            float iw = imageWidth * scale;
            float ih = imageHeight * scale;
            area.set((w - iw) / 2f, (h - ih) / 2f, (w + iw) / 2f, (h + ih) / 2f);
        } else if (is16x9) {
            float bandH = Math.min(h, w * 16f / 9f);
            area.set(0f, (h - bandH) / 2f, w, (h + bandH) / 2f);
        } else {
            area.set(0f, 0f, w, h);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (guidelines == GUIDE_NONE || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        computeArea();
        switch (guidelines) {
            case GUIDE_THIRDS:
                drawThirds(canvas);
                break;
            case GUIDE_THIRDS_CIRCLE:
                drawThirds(canvas);
                float radius = Math.min(area.width(), area.height()) / 6f;
                canvas.drawCircle(area.centerX(), area.centerY(), radius, shadowPaint);
                canvas.drawCircle(area.centerX(), area.centerY(), radius, linePaint);
                break;
            case GUIDE_FINE:
                drawFine(canvas);
                break;
            default:
                break;
        }
    }

    private void drawThirds(Canvas canvas) {
        for (int i = 1; i < 3; i++) {
            float x = area.left + area.width() * i / 3f;
            float y = area.top + area.height() * i / 3f;
            drawLine(canvas, x, area.top, x, area.bottom);
            drawLine(canvas, area.left, y, area.right, y);
        }
    }

    /** Square cells spread from the centre lines out to the edges. */
    private void drawFine(Canvas canvas) {
        float cell = Math.min(area.width(), area.height()) / FINE_CELLS;
        if (cell <= 0f) {
            return;
        }
        float cx = area.centerX();
        float cy = area.centerY();
        for (float off = 0f; cx - off >= area.left; off += cell) {
            drawLine(canvas, cx - off, area.top, cx - off, area.bottom);
            if (off > 0f) {
                drawLine(canvas, cx + off, area.top, cx + off, area.bottom);
            }
        }
        for (float off = 0f; cy - off >= area.top; off += cell) {
            drawLine(canvas, area.left, cy - off, area.right, cy - off);
            if (off > 0f) {
                drawLine(canvas, area.left, cy + off, area.right, cy + off);
            }
        }
    }

    private void drawLine(Canvas canvas, float x0, float y0, float x1, float y1) {
        canvas.drawLine(x0, y0, x1, y1, shadowPaint);
        canvas.drawLine(x0, y0, x1, y1, linePaint);
    }
}
