package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase's RemoteMessage: a push message read from the extras that delivered it, with
 * FCM's keys ("from", "gcm.notification.body"); the other extras are the data payload.
 */
public final class RemoteMessage {

    private final Bundle mExtras;

    public RemoteMessage(Bundle extras) {
        mExtras = extras != null ? extras : new Bundle();
    }

    public String getFrom() {
        return mExtras.getString("from");
    }

    public Notification getNotification() {
        return mExtras.containsKey("gcm.notification.body") ? new Notification(mExtras.getString("gcm.notification.body")) : null;
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : mExtras.keySet()) {
            if (!key.equals("from") && !key.startsWith("gcm.") && !key.startsWith("google."))
                data.put(key, String.valueOf(mExtras.get(key)));
        }
        return data;
    }

    public static class Notification {

        private final String mBody;

        Notification(String body) {
            mBody = body;
        }

        public String getBody() {
            return mBody;
        }
    }
}
