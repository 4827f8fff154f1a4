/*
 * Stand-in for a native image library (JNI, not available here): the same work done in Java.
 */
package com.joeware.android.jni;

import android.graphics.Bitmap;

/**
 * Holds a copy of a bitmap's pixels outside the bitmap, so the caller can recycle the bitmap at
 * once, and turns, mirrors and scales that copy; getBitmap makes a bitmap of the result. Also
 * converts camera preview frames.
 */
public class ImageNativeLibrary {

    public enum ScaleMethod {
        BilinearInterpolation
    }

    private int[] pixels;
    private int width;
    private int height;

    /** Copies the bitmap's pixels (ARGB); a null or recycled bitmap gives an empty image. */
    public ImageNativeLibrary(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            width = bitmap.getWidth();
            height = bitmap.getHeight();
            pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        }
    }

    /** Turns the image a quarter clockwise. */
    public void rotate90() {
        if (pixels == null) {
            return;
        }
        int[] out = new int[pixels.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                out[x * height + (height - 1 - y)] = pixels[y * width + x];
            }
        }
        swapSides(out);
    }

    public void rotate180() {
        if (pixels == null) {
            return;
        }
        int[] out = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            out[pixels.length - 1 - i] = pixels[i];
        }
        pixels = out;
    }

    /** Turns the image a quarter anticlockwise. */
    public void rotate270() {
        if (pixels == null) {
            return;
        }
        int[] out = new int[pixels.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                out[(width - 1 - x) * height + y] = pixels[y * width + x];
            }
        }
        swapSides(out);
    }

    /** Mirrors left to right. */
    public void flipHorizontal() {
        if (pixels == null) {
            return;
        }
        for (int y = 0; y < height; y++) {
            int row = y * width;
            for (int l = 0, r = width - 1; l < r; l++, r--) {
                int t = pixels[row + l];
                pixels[row + l] = pixels[row + r];
                pixels[row + r] = t;
            }
        }
    }

    /** Mirrors top to bottom. */
    public void flipVertical() {
        if (pixels == null) {
            return;
        }
        int[] line = new int[width];
        for (int t = 0, b = height - 1; t < b; t++, b--) {
            System.arraycopy(pixels, t * width, line, 0, width);
            System.arraycopy(pixels, b * width, pixels, t * width, width);
            System.arraycopy(line, 0, pixels, b * width, width);
        }
    }

    /** Resizes the image to newWidth x newHeight. */
    public void scale(int newWidth, int newHeight, ScaleMethod method) {
        if (pixels == null || newWidth <= 0 || newHeight <= 0 || (newWidth == width && newHeight == height)) {
            return;
        }
        int[] out = new int[newWidth * newHeight];
        switch (method != null ? method : ScaleMethod.BilinearInterpolation) {
            case BilinearInterpolation:
                float sx = newWidth > 1 ? (width - 1) / (float) (newWidth - 1) : 0f;
                float sy = newHeight > 1 ? (height - 1) / (float) (newHeight - 1) : 0f;
                for (int y = 0; y < newHeight; y++) {
                    float fy = y * sy;
                    int y0 = (int) fy;
                    int y1 = Math.min(y0 + 1, height - 1);
                    float ty = fy - y0;
                    for (int x = 0; x < newWidth; x++) {
                        float fx = x * sx;
                        int x0 = (int) fx;
                        int x1 = Math.min(x0 + 1, width - 1);
                        float tx = fx - x0;
                        out[y * newWidth + x] = bilinear(pixels[y0 * width + x0], pixels[y0 * width + x1],
                                pixels[y1 * width + x0], pixels[y1 * width + x1], tx, ty);
                    }
                }
                break;
        }
        pixels = out;
        width = newWidth;
        height = newHeight;
    }

    /** A new bitmap of the current image (kept for more work); null when empty. */
    public Bitmap getBitmap() {
        if (pixels == null || width <= 0 || height <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /** As getBitmap, then the held pixels are freed. */
    public Bitmap getBitmapAndFree() {
        Bitmap bitmap = getBitmap();
        pixels = null;
        width = 0;
        height = 0;
        return bitmap;
    }

    /**
     * Converts an NV21 frame (width x height) to colour ints (0xAARRGGBB, as Bitmap.setPixels
     * takes them) into rgba when it is given and large enough, and looks for feature points: on
     * a grid of 8 x 8 pixel cells, the centre of each cell whose luma edge strength (the sum of
     * the absolute Sobel gradients, 0..2040) exceeds the threshold. Up to max values, as x,y
     * pairs in frame pixels, are written to points (after the pairs already there are cleared
     * to -1); the number of values written is returned.
     */
    public static int nv21ToRgbaNeon(byte[] nv21, int width, int height, int[] rgba, int[] points,
                                     int max, int threshold) {
        if (nv21 == null || width <= 0 || height <= 0 || nv21.length < width * height) {
            return 0;
        }
        if (rgba != null && rgba.length >= width * height) {
            int frameSize = width * height;
            for (int y = 0; y < height; y++) {
                int uvRow = frameSize + (y >> 1) * width;
                for (int x = 0; x < width; x++) {
                    int lum = Math.max(0, (nv21[y * width + x] & 0xff) - 16);
                    int uvIndex = uvRow + (x & ~1);
                    int v = uvIndex + 1 < nv21.length ? (nv21[uvIndex] & 0xff) - 128 : 0;
                    int u = uvIndex + 1 < nv21.length ? (nv21[uvIndex + 1] & 0xff) - 128 : 0;
                    int y1192 = 1192 * lum;
                    int r = clamp((y1192 + 1634 * v) >> 10);
                    int g = clamp((y1192 - 833 * v - 400 * u) >> 10);
                    int b = clamp((y1192 + 2066 * u) >> 10);
                    rgba[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
                }
            }
        }
        if (points == null) {
            return 0;
        }
        for (int i = 0; i < points.length; i++) {
            points[i] = -1;
        }
        int limit = Math.min(points.length, max) & ~1;
        int written = 0;
        for (int cy = 4; cy < height - 1 && written < limit; cy += 8) {
            for (int cx = 4; cx < width - 1 && written < limit; cx += 8) {
                if (edgeStrength(nv21, width, cx, cy) > threshold) {
                    points[written++] = cx;
                    points[written++] = cy;
                }
            }
        }
        return written;
    }

    private static int edgeStrength(byte[] luma, int width, int x, int y) {
        int a = luma[(y - 1) * width + x - 1] & 0xff;
        int b = luma[(y - 1) * width + x] & 0xff;
        int c = luma[(y - 1) * width + x + 1] & 0xff;
        int d = luma[y * width + x - 1] & 0xff;
        int f = luma[y * width + x + 1] & 0xff;
        int g = luma[(y + 1) * width + x - 1] & 0xff;
        int h = luma[(y + 1) * width + x] & 0xff;
        int i = luma[(y + 1) * width + x + 1] & 0xff;
        int gx = (c + 2 * f + i) - (a + 2 * d + g);
        int gy = (g + 2 * h + i) - (a + 2 * b + c);
        return Math.abs(gx) + Math.abs(gy);
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : Math.min(255, value);
    }

    private static int bilinear(int c00, int c10, int c01, int c11, float tx, float ty) {
        int result = 0;
        for (int shift = 0; shift <= 24; shift += 8) {
            float top = ((c00 >> shift) & 0xff) * (1 - tx) + ((c10 >> shift) & 0xff) * tx;
            float bottom = ((c01 >> shift) & 0xff) * (1 - tx) + ((c11 >> shift) & 0xff) * tx;
            result |= (Math.round(top * (1 - ty) + bottom * ty) & 0xff) << shift;
        }
        return result;
    }

    private void swapSides(int[] turned) {
        pixels = turned;
        int t = width;
        width = height;
        height = t;
    }
}
