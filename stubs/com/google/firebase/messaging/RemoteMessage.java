/*
 * Stand-in for an FCM message (Firebase is not served here), read from the fields FCM delivers:
 * "from", the notification's "gcm.notification.title" and "gcm.notification.body", and the data
 * payload (every other field not reserved by FCM).
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Bundle fields;

    public RemoteMessage(Bundle fields) {
        this.fields = fields;
    }

    /** The sender. */
    public String getFrom() {
        return fields.getString("from");
    }

    public Notification getNotification() {
        String title = fields.getString("gcm.notification.title");
        String body = fields.getString("gcm.notification.body");
        return title == null && body == null ? null : new Notification(title, body);
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<String, String>();
        for (String key : fields.keySet()) {
            // Unlike FCM's own filter, "message_type" is not excluded here, so it lands in the
            // data map.
            if (!key.equals("from") && !key.equals("collapse_key") && !key.startsWith("gcm.") && !key.startsWith("google.")) {
                data.put(key, fields.getString(key));
            }
        }
        return data;
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        /** The title. */
        public String getTitle() {
            return title;
        }

        /** The body. */
        public String getBody() {
            return body;
        }
    }
}
