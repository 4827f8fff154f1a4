package com.lorrivex.camera.for_.xiaomi.mi11.camera.event;

/**
 * Posted on RxBus when the filter engine has finished loading, so a screen that waits for it can
 * restore its filter state.
 */
public class FilterReadyEvent {
}
