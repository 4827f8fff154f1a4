/*
 * Stand-in for the Flurry analytics SDK (not part of this build). Errors are written to the
 * device log only; nothing is sent.
 */
package com.flurry.android;

import com.elvaren.base.util.log.Logger;

public final class FlurryAgent {

    private FlurryAgent() {
    }

    /** Records an error report: its id, its message and where it came from. */
    public static void onError(String errorId, String message, String errorClass) {
        Logger.e("Flurry", "error " + errorId + " in " + errorClass + ": " + message);
    }
}
