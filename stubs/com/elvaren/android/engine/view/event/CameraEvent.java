/*
 * Stand-in for the camera engine's camera event (the engine is a renderer and a camera device,
 * not rebuilt here).
 */
package com.elvaren.android.engine.view.event;

/**
 * Posted on the app's RxBus by the CameraManager once an openCamera call has run: the receiver
 * asks the manager's helper whether the camera is open and sets it up, or stops it.
 */
public class CameraEvent {
}
