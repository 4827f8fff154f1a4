/*
 * Keeps a reference to a CameraActivity and accepts any emitted value without acting on it or on
 * the activity.
 */
package com.lorrivex.camera.capture.xiaomi.mi11.camera;

import io.reactivex.functions.Consumer;

// No-op consumer bound to a CameraActivity.
public final class CameraActivityConsumer implements Consumer {

    private final CameraActivity activity;

    public CameraActivityConsumer(CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void accept(Object value) {
    }
}
