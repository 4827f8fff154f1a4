/*
 * Single no-argument callback, onFailed, that lets a listener be told of a failure.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.edit;

public interface FailureListener {
    void onFailed();
}
