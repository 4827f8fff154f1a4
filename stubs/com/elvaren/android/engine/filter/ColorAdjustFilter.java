/*
 * Stand-in for the GL engine's colour adjustment filter (the engine is a renderer and a camera
 * device, not rebuilt here): the same adjustments done on the CPU.
 */
package com.elvaren.android.engine.filter;

import android.graphics.Bitmap;

import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Brightness, contrast, saturation, sharpening and vignette in one pass. Only the types added
 * with {@link #addType} are applied; each starts at its neutral value and is moved by a
 * {@link FilterAdjuster}.
 */
public class ColorAdjustFilter extends GLFilter {

    public enum Type {
        /** Offset added to each channel, -1..1 of full scale; neutral 0. */
        BRIGHTENESS(0f),
        /** Factor around mid grey, 0..2; neutral 1. */
        CONTRAST(1f),
        /** Factor away from the grey of the same luminance, 0..2; neutral 1. */
        SATURATION(1f),
        /** Unsharp-mask amount, 0..2; neutral 0. */
        SHARPEN(0f),
        /** Darkening towards the corners, 0..1; neutral 0. */
        VIGNETTE(0f);

        final float neutral;

        Type(float neutral) {
            this.neutral = neutral;
        }
    }

    private final Set<Type> types = new LinkedHashSet<>();
    private final Map<Type, Float> values = new EnumMap<>(Type.class);

    public void addType(Type type) {
        if (type != null) {
            types.add(type);
        }
    }

    /** Offset added to each channel, -1..1 of full scale. */
    public void setBrightness(float brightness) {
        setValue(Type.BRIGHTENESS, brightness);
    }

    /** Factor around mid grey, 0..2. */
    public void setContrast(float contrast) {
        setValue(Type.CONTRAST, contrast);
    }

    /** Factor away from grey, 0..2. */
    public void setSaturation(float saturation) {
        setValue(Type.SATURATION, saturation);
    }

    /** Unsharp-mask amount, 0..2 (negative values soften). */
    public void setSharpness(float sharpness) {
        setValue(Type.SHARPEN, sharpness);
    }

    void setValue(Type type, float value) {
        values.put(type, value);
    }

    private float valueOf(Type type) {
        Float value = values.get(type);
        return value != null ? value : type.neutral;
    }

    @Override
    public ColorAdjustFilter copy() {
        ColorAdjustFilter copy = new ColorAdjustFilter();
        copy.types.addAll(types);
        copy.values.putAll(values);
        copy.setEnabled(isEnabled());
        return copy;
    }

    @Override
    protected Bitmap process(Bitmap input, Bitmap source) {
        boolean changes = false;
        for (Type type : types) {
            if (valueOf(type) != type.neutral) {
                changes = true;
            }
        }
        if (!changes) {
            return input;
        }
        int width = input.getWidth();
        int height = input.getHeight();
        int[] pixels = pixelsOf(input);

        float sharpen = types.contains(Type.SHARPEN) ? valueOf(Type.SHARPEN) : 0f;
        int[] blurred = sharpen != 0f
                ? boxBlur(boxBlur(pixels, width, height, 1, true), width, height, 1, false) : null;
        float brightness = types.contains(Type.BRIGHTENESS) ? valueOf(Type.BRIGHTENESS) * 255f : 0f;
        float contrast = types.contains(Type.CONTRAST) ? valueOf(Type.CONTRAST) : 1f;
        float saturation = types.contains(Type.SATURATION) ? valueOf(Type.SATURATION) : 1f;
        float vignette = types.contains(Type.VIGNETTE) ? valueOf(Type.VIGNETTE) : 0f;
        float cx = width / 2f;
        float cy = height / 2f;
        float maxDistance = (float) Math.sqrt(cx * cx + cy * cy);

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = y * width + x;
                int c = pixels[i];
                float r = (c >> 16) & 0xff;
                float g = (c >> 8) & 0xff;
                float b = c & 0xff;
                if (blurred != null) {
                    int s = blurred[i];
                    r += sharpen * (r - ((s >> 16) & 0xff));
                    g += sharpen * (g - ((s >> 8) & 0xff));
                    b += sharpen * (b - (s & 0xff));
                }
                r += brightness;
                g += brightness;
                b += brightness;
                r = (r - 128f) * contrast + 128f;
                g = (g - 128f) * contrast + 128f;
                b = (b - 128f) * contrast + 128f;
                float luminance = 0.299f * r + 0.587f * g + 0.114f * b;
                r = luminance + (r - luminance) * saturation;
                g = luminance + (g - luminance) * saturation;
                b = luminance + (b - luminance) * saturation;
                if (vignette > 0f) {
                    float dx = x - cx;
                    float dy = y - cy;
                    float d = (float) Math.sqrt(dx * dx + dy * dy) / maxDistance;
                    float t = Math.max(0f, Math.min(1f, (d - 0.3f) / 0.7f));
                    float shade = 1f - vignette * t * t * (3f - 2f * t);
                    r *= shade;
                    g *= shade;
                    b *= shade;
                }
                pixels[i] = (c & 0xff000000) | (clamp255(r) << 16) | (clamp255(g) << 8) | clamp255(b);
            }
        }
        return bitmapOf(pixels, width, height);
    }
}
