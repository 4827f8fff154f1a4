/*
 * Stand-in for the GL engine's texture (lookup table) filter (the engine is a renderer and a
 * camera device, not rebuilt here): the colour lookup done on the CPU.
 */
package com.elvaren.android.engine.filter;

import android.graphics.Bitmap;

import com.elvaren.android.engine.core.EngineResources;

/**
 * Maps every colour through a lookup texture: a square image of tiles (the common 512x512 one
 * holds 8x8 tiles of 64x64), the tile chosen by blue, the place in the tile by red (across) and
 * green (down). The intensity (0..1) mixes the looked-up colour into the original.
 */
public class TextureFilter extends GLFilter {

    public enum TextureType {
        LOOKUP
    }

    private TextureType textureType = TextureType.LOOKUP;
    private Bitmap texture;
    private float intensity = 1f;

    public void setTexture(TextureType type, Bitmap texture) {
        this.textureType = type != null ? type : TextureType.LOOKUP;
        this.texture = texture;
    }

    public void setIntensity(float intensity) {
        this.intensity = Math.max(0f, Math.min(1f, intensity));
    }

    @Override
    public TextureFilter copy() {
        TextureFilter copy = new TextureFilter();
        copy.setTexture(textureType, texture);
        copy.intensity = intensity;
        copy.setEnabled(isEnabled());
        return copy;
    }

    @Override
    public void init() {
        super.init();
        if (texture != null && !texture.isRecycled()) {
            EngineResources.lookupPixels(texture);
        }
    }

    @Override
    protected Bitmap process(Bitmap input, Bitmap source) {
        if (texture == null || texture.isRecycled() || intensity <= 0f) {
            return input;
        }
        int lutWidth = texture.getWidth();
        int lutHeight = texture.getHeight();
        int levels = (int) Math.round(Math.cbrt((double) lutWidth * lutHeight));
        if (levels < 2 || lutWidth % levels != 0 || lutHeight % levels != 0
                || (lutWidth / levels) * (lutHeight / levels) < levels) {
            return input;
        }
        int tilesPerRow = lutWidth / levels;
        int[] lut = EngineResources.lookupPixels(texture);
        int[] pixels = pixelsOf(input);
        float scale = (levels - 1) / 255f;
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            int r = (c >> 16) & 0xff;
            int g = (c >> 8) & 0xff;
            int b = c & 0xff;
            float blue = b * scale;
            int tileLow = (int) blue;
            int tileHigh = Math.min(levels - 1, tileLow + 1);
            float t = blue - tileLow;
            int x = Math.round(r * scale);
            int y = Math.round(g * scale);
            int low = lut[index(tileLow, tilesPerRow, levels, lutWidth, x, y)];
            int high = lut[index(tileHigh, tilesPerRow, levels, lutWidth, x, y)];
            float lr = ((low >> 16) & 0xff) * (1 - t) + ((high >> 16) & 0xff) * t;
            float lg = ((low >> 8) & 0xff) * (1 - t) + ((high >> 8) & 0xff) * t;
            float lb = (low & 0xff) * (1 - t) + (high & 0xff) * t;
            pixels[i] = (c & 0xff000000)
                    | (clamp255(r + (lr - r) * intensity) << 16)
                    | (clamp255(g + (lg - g) * intensity) << 8)
                    | clamp255(b + (lb - b) * intensity);
        }
        return bitmapOf(pixels, input.getWidth(), input.getHeight());
    }

    private static int index(int tile, int tilesPerRow, int levels, int lutWidth, int x, int y) {
        int tileX = (tile % tilesPerRow) * levels;
        int tileY = (tile / tilesPerRow) * levels;
        return (tileY + y) * lutWidth + tileX + x;
    }
}
