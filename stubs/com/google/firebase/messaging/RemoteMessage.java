/*
 * Stand-in for Firebase Cloud Messaging's message (Firebase is not part of this build). It reads the
 * message from the extras of the delivering intent, in the wire format FCM uses: data pairs as
 * plain extras, the notification part under "gcm.notification.*".
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** A push message: its data pairs and, if it has one, its notification part. */
public class RemoteMessage {

    private static final String NOTIFICATION_PREFIX = "gcm.notification.";
    private static final String NOTIFICATION_PREFIX_SHORT = "gcm.n.";

    private final Bundle extras;
    private Map<String, String> data;

    public RemoteMessage(Bundle extras) {
        this.extras = extras == null ? new Bundle() : new Bundle(extras);
    }

    /** The data pairs, without the keys FCM reserves for itself. */
    public Map<String, String> getData() {
        if (data == null) {
            Map<String, String> map = new HashMap<>();
            for (String key : extras.keySet()) {
                if (isReserved(key)) {
                    continue;
                }
                String value = extras.getString(key);
                if (value != null) {
                    map.put(key, value);
                }
            }
            data = Collections.unmodifiableMap(map);
        }
        return data;
    }

    /** The notification part, or null when the message carries data only. */
    public Notification getNotification() {
        String title = notificationField("title");
        String body = notificationField("body");
        boolean flagged = "1".equals(extras.getString(NOTIFICATION_PREFIX_SHORT + "e"))
                || "1".equals(extras.getString(NOTIFICATION_PREFIX + "e"));
        if (title == null && body == null && !flagged) {
            return null;
        }
        return new Notification(title, body);
    }

    private String notificationField(String name) {
        String value = extras.getString(NOTIFICATION_PREFIX + name);
        return value != null ? value : extras.getString(NOTIFICATION_PREFIX_SHORT + name);
    }

    private static boolean isReserved(String key) {
        return key.startsWith("google.") || key.startsWith("gcm.") || key.equals("from")
                || key.equals("message_type") || key.equals("collapse_key");
    }

    /** The notification part of a message. */
    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
