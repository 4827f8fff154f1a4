package com.lorrivex.camera.for_.xiaomi.mi11.ui;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * Local warps for the beauty and body tools. Each one works in place on a mutable bitmap and
 * changes only the pixels inside its ellipse (centre cx, cy, radii rx, ry): its effect fades to
 * nothing at the edge, and every pixel on or outside the edge keeps its value.
 * <p>
 * A destination pixel p inside the ellipse, at normalised distance t from the centre, takes the
 * colour found at {@code c + (p - c) * (1 - k * w) - d * w} with the weight
 * {@code w = (1 - t^2)^2}: k above 0 enlarges the content (bulge), below 0 shrinks it (pinch), and
 * d moves it by d at the centre (push).
 */
public final class LocalWarp {

    /** Larger factors would fold the picture over itself. */
    private static final float MAX_SCALE = 0.9f;

    private LocalWarp() {
    }

    /**
     * Enlarges (k > 0) or shrinks (k < 0) the content around the centre, separately along x and
     * y. Returns the changed rectangle, empty when nothing lies inside the picture.
     */
    public static Rect scale(Bitmap bitmap, float cx, float cy, float rx, float ry, float kx, float ky) {
        return warp(bitmap, cx, cy, rx, ry, clampScale(kx), clampScale(ky), 0f, 0f);
    }

    /**
     * Moves the content by (dx, dy) at the centre, less towards the edge. A move longer than half
     * the radius is shortened to it, so the content never folds.
     */
    public static Rect push(Bitmap bitmap, float cx, float cy, float rx, float ry, float dx, float dy) {
        float limitX = rx * 0.5f;
        float limitY = ry * 0.5f;
        dx = Math.max(-limitX, Math.min(limitX, dx));
        dy = Math.max(-limitY, Math.min(limitY, dy));
        return warp(bitmap, cx, cy, rx, ry, 0f, 0f, dx, dy);
    }

    private static float clampScale(float k) {
        return Math.max(-MAX_SCALE, Math.min(MAX_SCALE, k));
    }

    private static Rect warp(Bitmap bitmap, float cx, float cy, float rx, float ry,
                             float kx, float ky, float dx, float dy) {
        Rect changed = new Rect();
        if (bitmap == null || bitmap.isRecycled() || !bitmap.isMutable() || rx < 1f || ry < 1f) {
            return changed;
        }
        if (kx == 0f && ky == 0f && dx == 0f && dy == 0f) {
            return changed;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int left = Math.max(0, (int) Math.floor(cx - rx));
        int top = Math.max(0, (int) Math.floor(cy - ry));
        int right = Math.min(width, (int) Math.ceil(cx + rx) + 1);
        int bottom = Math.min(height, (int) Math.ceil(cy + ry) + 1);
        if (left >= right || top >= bottom) {
            return changed;
        }

        // The colours are read from an untouched copy of the area the samples can come from: the
        // ellipse widened by the push and one pixel for the interpolation.
        int margin = (int) Math.ceil(Math.max(Math.abs(dx), Math.abs(dy))) + 2;
        int srcLeft = Math.max(0, left - margin);
        int srcTop = Math.max(0, top - margin);
        int srcRight = Math.min(width, right + margin);
        int srcBottom = Math.min(height, bottom + margin);
        int srcWidth = srcRight - srcLeft;
        int srcHeight = srcBottom - srcTop;
        int[] src = new int[srcWidth * srcHeight];
        bitmap.getPixels(src, 0, srcWidth, srcLeft, srcTop, srcWidth, srcHeight);

        int outWidth = right - left;
        int outHeight = bottom - top;
        int[] out = new int[outWidth * outHeight];
        for (int y = top; y < bottom; y++) {
            float ny = (y - cy) / ry;
            int row = (y - top) * outWidth;
            for (int x = left; x < right; x++) {
                float nx = (x - cx) / rx;
                float t2 = nx * nx + ny * ny;
                if (t2 >= 1f) {
                    out[row + x - left] = src[(y - srcTop) * srcWidth + (x - srcLeft)];
                    continue;
                }
                float w = (1f - t2) * (1f - t2);
                float sx = cx + (x - cx) * (1f - kx * w) - dx * w;
                float sy = cy + (y - cy) * (1f - ky * w) - dy * w;
                out[row + x - left] = sample(src, srcWidth, srcHeight, sx - srcLeft, sy - srcTop);
            }
        }
        bitmap.setPixels(out, 0, outWidth, left, top, outWidth, outHeight);
        changed.set(left, top, right, bottom);
        return changed;
    }

    /** Bilinear colour at (x, y) of the pixel array, clamped to its edges. */
    private static int sample(int[] pixels, int width, int height, float x, float y) {
        x = Math.max(0f, Math.min(width - 1f, x));
        y = Math.max(0f, Math.min(height - 1f, y));
        int x0 = (int) x;
        int y0 = (int) y;
        int x1 = Math.min(width - 1, x0 + 1);
        int y1 = Math.min(height - 1, y0 + 1);
        float fx = x - x0;
        float fy = y - y0;
        int c00 = pixels[y0 * width + x0];
        int c10 = pixels[y0 * width + x1];
        int c01 = pixels[y1 * width + x0];
        int c11 = pixels[y1 * width + x1];
        int result = 0;
        for (int shift = 0; shift <= 24; shift += 8) {
            float top = ((c00 >>> shift) & 0xFF) * (1f - fx) + ((c10 >>> shift) & 0xFF) * fx;
            float bottom = ((c01 >>> shift) & 0xFF) * (1f - fx) + ((c11 >>> shift) & 0xFF) * fx;
            int channel = Math.round(top * (1f - fy) + bottom * fy);
            result |= (Math.max(0, Math.min(255, channel)) << shift);
        }
        return result;
    }
}
