/*
 * Stand-in for the GL engine's skin smoothing filter (the engine is a renderer and a camera
 * device, not rebuilt here): the smoothing done on the CPU.
 */
package com.elvaren.android.engine.filter;

import android.graphics.Bitmap;

/**
 * Mixes a blurred image into the original where the original's colour is skin-like, by the
 * strength. In a chain after blur filters it takes their result as the blurred image and the
 * chain's source as the original; on its own it blurs the image itself. Disabled, it gives the
 * original back, so the chain's blur is dropped as well.
 */
public class SkinSmoothFilter extends GLFilter {

    private boolean highQuality;
    private float strength = 0.5f;

    public void setHighQuality(boolean highQuality) {
        this.highQuality = highQuality;
    }

    /** 0..1. */
    public void setStrength(float strength) {
        this.strength = Math.max(0f, Math.min(1f, strength));
    }

    @Override
    public SkinSmoothFilter copy() {
        SkinSmoothFilter copy = new SkinSmoothFilter();
        copy.highQuality = highQuality;
        copy.strength = strength;
        copy.setEnabled(isEnabled());
        return copy;
    }

    @Override
    public Bitmap apply(Bitmap input, Bitmap source) {
        if (!isEnabled() && source != null && !source.isRecycled()) {
            return source;
        }
        return super.apply(input, source);
    }

    @Override
    protected Bitmap process(Bitmap input, Bitmap source) {
        Bitmap original = source != null && !source.isRecycled()
                && source.getWidth() == input.getWidth() && source.getHeight() == input.getHeight() ? source : input;
        int width = original.getWidth();
        int height = original.getHeight();
        int[] pixels = pixelsOf(original);
        int[] blurred;
        if (original == input) {
            int r = Math.max(1, Math.min(width, height) / 200);
            blurred = boxBlur(boxBlur(pixels, width, height, r, true), width, height, r, false);
            if (highQuality) {
                blurred = boxBlur(boxBlur(blurred, width, height, r, true), width, height, r, false);
            }
        } else {
            blurred = pixelsOf(input);
        }
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            int r = (c >> 16) & 0xff;
            int g = (c >> 8) & 0xff;
            int b = c & 0xff;
            float cb = 128f - 0.168736f * r - 0.331264f * g + 0.5f * b;
            float cr = 128f + 0.5f * r - 0.418688f * g - 0.081312f * b;
            float skin = inRange(cb, 77f, 127f) * inRange(cr, 133f, 173f);
            float t = strength * skin;
            if (t <= 0f) {
                continue;
            }
            int s = blurred[i];
            int nr = (int) (r * (1 - t) + ((s >> 16) & 0xff) * t);
            int ng = (int) (g * (1 - t) + ((s >> 8) & 0xff) * t);
            int nb = (int) (b * (1 - t) + (s & 0xff) * t);
            pixels[i] = (c & 0xff000000) | (nr << 16) | (ng << 8) | nb;
        }
        return bitmapOf(pixels, width, height);
    }

    /** 1 inside [low, high], falling to 0 over 10 units outside. */
    private static float inRange(float value, float low, float high) {
        if (value < low) {
            return Math.max(0f, 1f - (low - value) / 10f);
        }
        if (value > high) {
            return Math.max(0f, 1f - (value - high) / 10f);
        }
        return 1f;
    }
}
