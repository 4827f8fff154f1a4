/*
 * Wraps a MeasurementService lookup in a Callable so the app instance id can be fetched as a task;
 * call asks the service for app info using the stored metadata.
 */
package com.google.android.gms.measurement.internal;

import java.util.concurrent.Callable;

final class AppInstanceIdCallable implements Callable {
    private final MeasurementService mService;
    private final AppMetadata mAppMetadata;

    AppInstanceIdCallable(MeasurementService measurementService, AppMetadata appMetadata) {
        mService = measurementService;
        mAppMetadata = appMetadata;
    }

    @Override
    public final Object call() throws Exception {
        AppInstanceInfo appInstanceInfo = mService.getAppInfo(mAppMetadata);
        if (appInstanceInfo != null) {
            return appInstanceInfo.getAppInstanceId();
        }
        // A missing app info is logged and answered with null, so the caller gets null rather than
        // an exception.
        mService.getLogger().getLogChannel().log("App info was null when attempting to get app instance id");
        return null;
    }
}
