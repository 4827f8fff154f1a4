/*
 * Stand-in for Play Core's update information (the Play in-app update library is not part of this
 * build).
 */
package com.google.android.play.core.appupdate;

/** What the store knows about an update of this app. */
public class AppUpdateInfo {

    static final int UPDATE_NOT_AVAILABLE = 1;
    static final int UPDATE_AVAILABLE = 2;

    private static final int TYPE_FLEXIBLE = 0;
    private static final int TYPE_IMMEDIATE = 1;

    final String packageName;
    private final int updateAvailability;

    AppUpdateInfo(String packageName, int updateAvailability) {
        this.packageName = packageName;
        this.updateAvailability = updateAvailability;
    }

    /** 1 = no update, 2 = update available, 3 = an update already in progress. */
    public int updateAvailability() {
        return updateAvailability;
    }

    /** Whether an update of the given type (0 flexible, 1 immediate) can be started now. */
    public boolean isUpdateTypeAllowed(int appUpdateType) {
        return updateAvailability == UPDATE_AVAILABLE
                && (appUpdateType == TYPE_FLEXIBLE || appUpdateType == TYPE_IMMEDIATE);
    }
}
