package com.google.android.gms.measurement.internal;

import java.util.List;
import java.util.Map;

/**
 * Each instance holds one tag, fixed at construction, and hands it to the service with every
 * response it receives.
 */
final class TaggedUploadCallback implements UploadCallback {
    private final MeasurementService mService;
    private final String mTag;

    TaggedUploadCallback(MeasurementService measurementService, String tag) {
        mService = measurementService;
        mTag = tag;
    }

    @Override
    public final void onUploadComplete(String packageName, int timestamp, Throwable throwable, byte[] blob, Map<String, List<String>> headers) {
        // Only the status, error and body are forwarded, together with the stored tag.
        mService.handleUploadResponse(timestamp, throwable, blob, mTag);
    }
}
