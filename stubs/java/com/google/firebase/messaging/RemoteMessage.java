// Stand-in for Firebase's message: read from the delivering intent's extras, where "from" is the
// sender, "notification.body" the notification part and every other key the data payload.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Bundle extras;

    public RemoteMessage(Bundle extras) {
        this.extras = extras == null ? new Bundle() : extras;
    }

    public String getFrom() {
        return extras.getString("from");
    }

    public Map<String, String> getData() {
        // Only "from" and "notification." keys are left out here; Firebase also leaves out its
        // reserved keys, such as collapse_key.
        Map<String, String> data = new HashMap<>();
        for (String key : extras.keySet())
            if (!key.equals("from") && !key.startsWith("notification."))
                data.put(key, extras.getString(key));
        return data;
    }

    public Notification getNotification() {
        return extras.containsKey("notification.body") ? new Notification(extras.getString("notification.body")) : null;
    }

    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
