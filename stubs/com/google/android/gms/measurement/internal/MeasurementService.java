/*
 * Stand-in for a Play-services measurement internal (the measurement service), not part of this
 * build. It keeps one app instance id per app and writes upload outcomes to the system log.
 */
package com.google.android.gms.measurement.internal;

import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Hands out app records and receives upload outcomes. */
public class MeasurementService {

    private static final String TAG = "Measurement";

    private final Map<String, AppInstanceInfo> appInfos = new HashMap<>();
    private final Logger logger = new Logger();

    /**
     * The record of the app the metadata names, created with a new random app instance id the first
     * time the app is asked for; null when the metadata names no app.
     */
    AppInstanceInfo getAppInfo(AppMetadata appMetadata) {
        if (appMetadata == null || appMetadata.packageName == null
                || appMetadata.packageName.isEmpty()) {
            return null;
        }
        synchronized (appInfos) {
            AppInstanceInfo info = appInfos.get(appMetadata.packageName);
            if (info == null) {
                info = new AppInstanceInfo(UUID.randomUUID().toString().replace("-", ""));
                appInfos.put(appMetadata.packageName, info);
            }
            return info;
        }
    }

    Logger getLogger() {
        return logger;
    }

    /** Logs the outcome of an upload made for the given app. */
    void handleUpload(String packageName, int status, Throwable error, byte[] response,
            Map<String, List<String>> headers) {
        int headerCount = headers == null ? 0 : headers.size();
        logger.getLogChannel().log(describe("Upload for " + packageName, status, error, response)
                + ", headers: " + headerCount);
    }

    /** Logs the outcome of an upload made under the given tag. */
    void handleUploadResponse(int status, Throwable error, byte[] response, String tag) {
        logger.getLogChannel().log(describe("Upload " + tag, status, error, response));
    }

    private static String describe(String what, int status, Throwable error, byte[] response) {
        boolean ok = error == null && status >= 200 && status < 300;
        int length = response == null ? 0 : response.length;
        return what + (ok ? " succeeded" : " failed") + ", status: " + status
                + (error == null ? "" : ", error: " + error) + ", response bytes: " + length;
    }

    /** The service's logger. */
    static final class Logger {

        private final LogChannel channel = new LogChannel(Log.WARN);

        LogChannel getLogChannel() {
            return channel;
        }
    }

    /** Writes messages to the system log at one priority. */
    static final class LogChannel {

        private final int priority;

        LogChannel(int priority) {
            this.priority = priority;
        }

        void log(String message) {
            Log.println(priority, TAG, message);
        }
    }
}
