/*
 * Stand-in for the GL engine's frame-rate meter (the engine is a renderer and a camera device,
 * not rebuilt here).
 */
package com.elvaren.android.engine.fps;

import android.os.SystemClock;

/**
 * Counts the frames the preview draws and reports the rate about once a second.
 */
public class FpsMeter {

    /** Receives the frames drawn in the last second. */
    public interface OnFpsListener {
        void onFps(int fps);
    }

    private final OnFpsListener listener;
    private long windowStart = -1;
    private int frames;

    public FpsMeter(OnFpsListener listener) {
        this.listener = listener;
    }

    /** Called by the preview for every frame it draws. */
    public void tick() {
        long now = SystemClock.uptimeMillis();
        if (windowStart < 0) {
            windowStart = now;
        }
        frames++;
        long elapsed = now - windowStart;
        if (elapsed >= 1000) {
            int fps = Math.round(frames * 1000f / elapsed);
            frames = 0;
            windowStart = now;
            if (listener != null) {
                listener.onFps(fps);
            }
        }
    }
}
