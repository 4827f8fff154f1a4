/*
 * Stages of a multi-step capture, in the order reset, first, between and last.
 */
package com.lorrivex.camera.capture.xiaomi.mi11.camera;

public enum CaptureStage {
    RESET, FIRST, BETWEEN, LAST
}
