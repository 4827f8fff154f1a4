package com.lorrivex.camera.capture.xiaomi.mi11.camera;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Where one collage cell goes: the part of the captured picture to use (crop rect), the place in
 * the collage picture it is drawn to (target rect) and the size of the whole collage picture.
 */
public class CropInfo {
    private final RectF cell;
    private final Rect cropRect;
    private final Rect targetRect;
    private final Point size;
    private final int offsetX;
    private final int offsetY;

    /**
     * @param cell       the cell in collage fractions (0..1)
     * @param cropRect   the area of the captured picture that fills the cell
     * @param targetRect the cell in collage picture pixels
     * @param size       the collage picture size
     * @param offsetX    the horizontal crop offset on each side
     * @param offsetY    the vertical crop offset on each side
     */
    public CropInfo(RectF cell, Rect cropRect, Rect targetRect, Point size, int offsetX, int offsetY) {
        this.cell = cell;
        this.cropRect = cropRect;
        this.targetRect = targetRect;
        this.size = size;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public Point getSize() {
        return size;
    }

    public Rect getCropRect() {
        return cropRect;
    }

    public Rect getTargetRect() {
        return targetRect;
    }
}
