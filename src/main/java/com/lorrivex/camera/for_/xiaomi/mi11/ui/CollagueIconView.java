package com.lorrivex.camera.for_.xiaomi.mi11.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.model.RegionInfo;

import java.util.ArrayList;

/**
 * The icon of a collage layout: each cell of the {@link RegionInfo} drawn as a small outlined
 * box inside a square of the given size, filled in the accent colour when selected. Without a
 * collage it is a plain ImageView showing its drawable (the ratio icons).
 */
public class CollagueIconView extends ImageView {

    /** Share of the square the collage frame may take. */
    private static final float FRAME_FILL = 0.7f;

    private final Paint cellPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF frame = new RectF();
    private final RectF cell = new RectF();
    private final float density;
    private final int accentColor;
    private final int lineColor;
    private final int shadowColor;

    private RegionInfo collage;
    private int iconSize;
    private int leftSpace;
    private int rightSpace;
    private boolean selectedIcon;
    private boolean shadow;

    public CollagueIconView(Context context) {
        this(context, null);
    }

    public CollagueIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        accentColor = getResources().getColor(R.color.ui_widget_accent, null);
        lineColor = getResources().getColor(R.color.ui_widget_white, null);
        shadowColor = getResources().getColor(R.color.ui_widget_shadow, null);
        cellPaint.setStrokeWidth(1.5f * density);
        cellPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * Shows the given collage drawn in a square of {@code size} pixels with {@code leftSpace} and
     * {@code rightSpace} free beside it; a null collage goes back to the drawable.
     */
    public void setCollague(RegionInfo info, int size, int leftSpace, int rightSpace) {
        this.collage = info;
        this.iconSize = Math.max(0, size);
        this.leftSpace = Math.max(0, leftSpace);
        this.rightSpace = Math.max(0, rightSpace);
        requestLayout();
        invalidate();
    }

    /** Marks the icon as the chosen one: its cells are filled and its drawable state selected. */
    public void setSelect(boolean select) {
        this.selectedIcon = select;
        setSelected(select);
        invalidate();
    }

    /** Draws the collage cells with a soft shadow so they stand out on the camera preview. */
    public void enableShadow(boolean enable) {
        this.shadow = enable;
        if (enable) {
            // A shadow layer on shapes needs a software layer.
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
        invalidate();
    }

    private boolean hasCollage() {
        return collage != null && collage.rects != null && !collage.rects.isEmpty() && iconSize > 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (!hasCollage()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int width = resolveSize(iconSize + leftSpace + rightSpace, widthMeasureSpec);
        int height = resolveSize(iconSize, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!hasCollage()) {
            super.onDraw(canvas);
            return;
        }
        float side = Math.min(iconSize, getHeight());
        float left = leftSpace + (getWidth() - leftSpace - rightSpace - side) / 2f;
        float top = (getHeight() - side) / 2f;
        // The collage's width to height ratio; a collage without one is drawn 3:4.
        float aspect = collage.scale > 0 ? collage.scale : 0.75f;
        float box = side * FRAME_FILL;
        float frameW = aspect >= 1f ? box : box * aspect;
        float frameH = aspect >= 1f ? box / aspect : box;
        frame.set(left + (side - frameW) / 2f, top + (side - frameH) / 2f,
                left + (side + frameW) / 2f, top + (side + frameH) / 2f);

        float gap = 1.5f * density;
        float corner = 1.5f * density;
        if (shadow) {
            cellPaint.setShadowLayer(2f * density, 0f, 0.5f * density, shadowColor);
        } else {
            cellPaint.clearShadowLayer();
        }
        ArrayList<RectF> rects = collage.rects;
        for (RectF r : rects) {
            cell.set(frame.left + frameW * r.left + gap / 2f, frame.top + frameH * r.top + gap / 2f,
                    frame.left + frameW * r.right - gap / 2f, frame.top + frameH * r.bottom - gap / 2f);
            if (selectedIcon) {
                // A light fill keeps the cells apart under their outlines.
                cellPaint.setStyle(Paint.Style.FILL);
                cellPaint.setColor(accentColor);
                cellPaint.setAlpha(110);
                canvas.drawRoundRect(cell, corner, corner, cellPaint);
            }
            cellPaint.setStyle(Paint.Style.STROKE);
            cellPaint.setColor(selectedIcon ? accentColor : lineColor);
            canvas.drawRoundRect(cell, corner, corner, cellPaint);
        }
    }
}
