package com.lorrivex.camera.for_.xiaomi.mi11.filter;

import android.text.TextUtils;

/**
 * How a filter is drawn: the colour lookup image it maps colours through (none for the plain
 * picture), the overlay image drawn over the result (none when the filter has no effect layer)
 * and the strength the pack suggests.
 */
public class FilterSpec {

    /** Shader that draws the picture unchanged. */
    public static final String SHADER_ORIGINAL = "original";
    /** Shader that maps the colours through the lookup texture. */
    public static final String SHADER_LOOKUP = "lookup";

    private final String texture;
    private final String options;
    private final float strength;

    /**
     * @param texture  lookup image in the pack's asset folder, or "" for none
     * @param options  overlay image in the pack's asset folder, or "" for none
     * @param strength 0 to 1
     */
    public FilterSpec(String texture, String options, float strength) {
        this.texture = texture == null ? "" : texture;
        this.options = options == null ? "" : options;
        this.strength = Math.max(0f, Math.min(1f, strength));
    }

    public String getTexture() {
        return texture;
    }

    /** The shader that draws the filter: the lookup shader when there is a lookup texture. */
    public String getShader() {
        return TextUtils.isEmpty(texture) ? SHADER_ORIGINAL : SHADER_LOOKUP;
    }

    public float getStrength() {
        return strength;
    }

    /** The overlay image drawn over the filtered picture, or "" when the filter has none. */
    public String getOptions() {
        return options;
    }

    /** True when the filter draws an overlay (an effect layer) over the picture. */
    public boolean hasOverlay() {
        return !TextUtils.isEmpty(options);
    }
}
