/*
 * Separates still-picture capture from video capture, and each constant overrides isVideo so
 * callers can branch without comparing constants.
 */
package com.lorrivex.camera.capture.xiaomi.mi11.camera;

public enum CaptureMode {
    PICTURE {
        @Override
        public boolean isVideo() {
            return false;
        }
    },

    VIDEO {
        @Override
        public boolean isVideo() {
            return true;
        }
    };

    public abstract boolean isVideo();
}
