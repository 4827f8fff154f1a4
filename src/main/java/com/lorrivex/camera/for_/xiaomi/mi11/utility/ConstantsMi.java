package com.lorrivex.camera.for_.xiaomi.mi11.utility;

/** Names shared by the start-up SDK layer (MiHandler, the remote app config, the crash screen). */
public final class ConstantsMi {

    /** Log tag of that layer. */
    public static final String TAG = "MiSdk";

    /** The app's key at the crash-report service (Flurry). */
    public static final String ID_FLURRY = "lorrivex-camera-mi11";

    private ConstantsMi() {
    }
}
