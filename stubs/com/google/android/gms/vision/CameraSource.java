/*
 * Stand-in for the Play services vision camera source (outside code, not available here): only
 * its shutter callback type is used by the app.
 */
package com.google.android.gms.vision;

/** The vision camera source; the app uses its shutter callback type. */
public class CameraSource {

    /** Called at the moment a picture is taken. */
    public interface ShutterCallback {
        void onShutter();
    }

    private CameraSource() {
    }
}
