/*
 * Stand-in for a Play-services measurement internal (what the measurement service knows of one
 * installed app), not part of this build.
 */
package com.google.android.gms.measurement.internal;

/** The measurement record of one app: its app instance id. */
public final class AppInstanceInfo {

    private final String appInstanceId;

    AppInstanceInfo(String appInstanceId) {
        this.appInstanceId = appInstanceId;
    }

    public String getAppInstanceId() {
        return appInstanceId;
    }
}
