/*
 * The push token here is a random UUID kept in the application's preferences, not a registration
 * token issued by Firebase.
 */
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

/**
 * Stand-in for Firebase's FirebaseMessaging: the device's push token is a random id, made on first
 * request and kept in the application's SharedPreferences.
 */
public class FirebaseMessaging {

    private final Context mContext;

    private FirebaseMessaging(Context context) {
        mContext = context;
    }

    public static FirebaseMessaging getInstance() {
        return new FirebaseMessaging(ActivityThread.currentApplication());
    }

    public Task<String> getToken() {
        return new Task<>(() -> {
            synchronized (FirebaseMessaging.class) {
                SharedPreferences preferences = mContext.getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE);
                String token = preferences.getString("token", null);
                if (token == null) {
                    token = UUID.randomUUID().toString();
                    preferences.edit().putString("token", token).apply();
                }
                return token;
            }
        });
    }
}
