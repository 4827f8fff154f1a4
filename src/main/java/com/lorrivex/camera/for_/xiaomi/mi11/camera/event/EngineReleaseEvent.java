package com.lorrivex.camera.for_.xiaomi.mi11.camera.event;

/**
 * Posted on RxBus when the GL engine's shared resources are to be released.
 */
public class EngineReleaseEvent {
}
