/*
 * Stand-in for the GL engine's directional blur (the engine is a renderer and a camera device,
 * not rebuilt here): the blur done on the CPU.
 */
package com.elvaren.android.engine.filter;

import android.graphics.Bitmap;
import android.graphics.PointF;

/**
 * Blurs along one direction (dx across, dy down, each a fraction of the image side per step;
 * size steps). Run an x and a y filter one after the other for a full blur. With a radius above
 * 0 the circle of that radius (a fraction of the shorter side) around the centre stays sharp and
 * the blur fades in outside it: the out-of-focus effect. The centre is the image's middle until
 * setCenterEnabled(true); its y runs upwards (0 bottom, 1 top).
 */
public class BlurFilter extends GLFilter {

    private final float dx;
    private final float dy;
    private final float size;
    private boolean highQuality;
    private float radius;
    private final PointF center = new PointF(0.5f, 0.5f);
    private boolean centerEnabled;

    public BlurFilter(float dx, float dy, float size) {
        this.dx = dx;
        this.dy = dy;
        this.size = size;
    }

    /** Two passes (a softer, tent-shaped blur) instead of one. */
    public void setHighQuality(boolean highQuality) {
        this.highQuality = highQuality;
    }

    /** The sharp circle's radius as a fraction of the image's shorter side; 0 blurs all of it. */
    public void setRadius(float radius) {
        this.radius = Math.max(0f, radius);
    }

    public PointF getCenter() {
        return new PointF(center.x, center.y);
    }

    public void setCenter(PointF point) {
        if (point != null) {
            center.set(point.x, point.y);
        }
    }

    public void setCenterEnabled(boolean enabled) {
        this.centerEnabled = enabled;
    }

    @Override
    public BlurFilter copy() {
        BlurFilter copy = new BlurFilter(dx, dy, size);
        copy.highQuality = highQuality;
        copy.radius = radius;
        copy.center.set(center.x, center.y);
        copy.centerEnabled = centerEnabled;
        copy.setEnabled(isEnabled());
        return copy;
    }

    @Override
    protected Bitmap process(Bitmap input, Bitmap source) {
        int width = input.getWidth();
        int height = input.getHeight();
        int radiusX = Math.round(Math.abs(dx) * width * size);
        int radiusY = Math.round(Math.abs(dy) * height * size);
        if (radiusX == 0 && radiusY == 0) {
            return input;
        }
        int[] pixels = pixelsOf(input);
        int[] blurred = pixels;
        int passes = highQuality ? 2 : 1;
        for (int pass = 0; pass < passes; pass++) {
            if (radiusX > 0) {
                blurred = boxBlur(blurred, width, height, radiusX, true);
            }
            if (radiusY > 0) {
                blurred = boxBlur(blurred, width, height, radiusY, false);
            }
        }
        if (radius > 0f) {
            float cx = (centerEnabled ? center.x : 0.5f) * width;
            float cy = (1f - (centerEnabled ? center.y : 0.5f)) * height;
            float shorter = Math.min(width, height);
            float sharp = radius * shorter;
            float fade = Math.max(1f, 0.25f * shorter);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    float ddx = x - cx;
                    float ddy = y - cy;
                    float t = ((float) Math.sqrt(ddx * ddx + ddy * ddy) - sharp) / fade;
                    if (t >= 1f) {
                        continue;
                    }
                    int i = y * width + x;
                    if (t <= 0f) {
                        blurred[i] = pixels[i];
                    } else {
                        blurred[i] = mix(pixels[i], blurred[i], t * t * (3f - 2f * t));
                    }
                }
            }
        }
        return bitmapOf(blurred, width, height);
    }

    private static int mix(int a, int b, float t) {
        int r = (int) (((a >> 16) & 0xff) * (1 - t) + ((b >> 16) & 0xff) * t);
        int g = (int) (((a >> 8) & 0xff) * (1 - t) + ((b >> 8) & 0xff) * t);
        int bl = (int) ((a & 0xff) * (1 - t) + (b & 0xff) * t);
        return (a & 0xff000000) | (r << 16) | (g << 8) | bl;
    }
}
