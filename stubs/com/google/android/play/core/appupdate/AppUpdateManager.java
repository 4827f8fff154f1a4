/*
 * Stand-in for Play Core's in-app update manager (the Play in-app update library is not part of
 * this build). There is no store to ask, so it answers "no update available": no update flow is
 * ever started, nothing is downloaded and no install state is ever reported.
 */
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;

import com.elvaren.base.util.log.Logger;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.tasks.Task;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Asks for and runs updates of this app. */
public class AppUpdateManager {

    private final String packageName;
    private final List<InstallStateUpdatedListener> listeners = new CopyOnWriteArrayList<>();

    AppUpdateManager(Context context) {
        this.packageName = context.getPackageName();
    }

    /** The update information for this app: no update is available. */
    public Task<AppUpdateInfo> getAppUpdateInfo() {
        return Task.forResult(new AppUpdateInfo(packageName, AppUpdateInfo.UPDATE_NOT_AVAILABLE));
    }

    /**
     * Starts the store's update flow when the info allows an update of that type.
     *
     * @return false when the info allows no such update
     * @throws IntentSender.SendIntentException when an allowed flow cannot be started
     */
    public boolean startUpdateFlowForResult(AppUpdateInfo info, int appUpdateType, Activity activity,
                                            int requestCode) throws IntentSender.SendIntentException {
        if (info == null || activity == null || !info.isUpdateTypeAllowed(appUpdateType)) {
            return false;
        }
        throw new IntentSender.SendIntentException("no store can run the update flow for " + info.packageName
                + " (request " + requestCode + ")");
    }

    /** Keeps the listener to be told of install state changes. */
    public void registerListener(InstallStateUpdatedListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
            Logger.d("AppUpdate", "install listener registered (" + listeners.size() + ")");
        }
    }

    /** Stops telling the listener of install state changes. */
    public void unregisterListener(InstallStateUpdatedListener listener) {
        listeners.remove(listener);
    }

    /** Installs a downloaded update; fails, as no update has been downloaded. */
    public Task<Void> completeUpdate() {
        return Task.forException(new IllegalStateException("no update has been downloaded for " + packageName));
    }
}
