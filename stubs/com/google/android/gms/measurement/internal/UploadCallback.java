/*
 * Stand-in for a Play-services measurement internal (the callback an upload reports its outcome
 * to), not part of this build.
 */
package com.google.android.gms.measurement.internal;

import java.util.List;
import java.util.Map;

/** Told the outcome of one upload: status, error (if any), response body and headers. */
interface UploadCallback {

    void onUploadComplete(String packageName, int status, Throwable error, byte[] response,
            Map<String, List<String>> headers);
}
