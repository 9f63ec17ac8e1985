// Stand-in for com.google.firebase.messaging.RemoteMessage: data entries and notification fields read from the delivered extras.
package com.google.firebase.messaging;

import android.net.Uri;
import android.os.Bundle;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Bundle extras;

    public RemoteMessage(Bundle extras) {
        this.extras = extras;
    }

    /** String extras other than FCM's own keys (google.*, gcm.*, from, message_type, collapse_key). */
    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                    && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    /** Null when the extras carry no "gcm.n." / "gcm.notification." key. */
    public Notification getNotification() {
        for (String key : extras.keySet()) {
            if (key.startsWith("gcm.n.") || key.startsWith("gcm.notification.")) return new Notification(extras);
        }
        return null;
    }

    public static final class Notification {
        private final Bundle extras;

        Notification(Bundle extras) {
            this.extras = extras;
        }

        private String field(String name) {
            String value = extras.getString("gcm.n." + name);
            return value != null ? value : extras.getString("gcm.notification." + name);
        }

        public String getTitle() {
            return field("title");
        }

        public String getBody() {
            return field("body");
        }

        public String getIcon() {
            return field("icon");
        }

        public Uri getImageUrl() {
            String image = field("image");
            return image == null ? null : Uri.parse(image);
        }
    }
}
