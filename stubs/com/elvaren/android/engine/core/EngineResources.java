/*
 * Stand-in for the GL engine's shared resources (the engine is a renderer and a camera device,
 * not rebuilt here): what the GL engine keeps as textures is kept here as pixel arrays.
 */
package com.elvaren.android.engine.core;

import android.graphics.Bitmap;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * The engine's shared cache: the pixels of the lookup textures in use, read once per bitmap.
 * release() drops them all; they are read again when next needed.
 */
public final class EngineResources {

    private static final Map<Bitmap, int[]> LOOKUP_PIXELS = new WeakHashMap<>();

    private EngineResources() {
    }

    /** The texture's pixels, row by row; read from the bitmap on first use. */
    public static synchronized int[] lookupPixels(Bitmap texture) {
        int[] pixels = LOOKUP_PIXELS.get(texture);
        if (pixels == null) {
            pixels = new int[texture.getWidth() * texture.getHeight()];
            texture.getPixels(pixels, 0, texture.getWidth(), 0, 0, texture.getWidth(), texture.getHeight());
            LOOKUP_PIXELS.put(texture, pixels);
        }
        return pixels;
    }

    /** Frees the cached texture data. */
    public static synchronized void release() {
        LOOKUP_PIXELS.clear();
    }
}
