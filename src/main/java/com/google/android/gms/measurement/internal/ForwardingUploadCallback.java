/*
 * Adapts UploadCallback to MeasurementService by passing every argument of a finished upload,
 * unchanged and in the same order, to the service's handleUpload method.
 */
package com.google.android.gms.measurement.internal;

import java.util.List;
import java.util.Map;

final class ForwardingUploadCallback implements UploadCallback {
    private final MeasurementService mService;

    ForwardingUploadCallback(MeasurementService measurementService) {
        mService = measurementService;
    }

    @Override
    public final void onUploadComplete(String packageName, int timestamp, Throwable throwable, byte[] blob, Map<String, List<String>> headers) {
        mService.handleUpload(packageName, timestamp, throwable, blob, headers);
    }
}
