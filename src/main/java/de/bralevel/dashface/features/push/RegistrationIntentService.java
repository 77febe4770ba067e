/*
 * Fetches the device's Firebase Cloud Messaging token and registers it through RegisterDeviceTask.
 * onHandleIntent only starts the token request; registerDevice runs from the completion listener
 * rather than within onHandleIntent.
 */
package de.bralevel.dashface.features.push;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;

import okhttp3.MediaType;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {

            // A listener added without an executor runs on the main thread, so registration runs
            // there. A failed token fetch is logged and nothing is registered.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (!task.isSuccessful()) {
                    Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                    return;
                }

                // Get new FCM registration token
                String deviceToken = task.getResult();

                Log.d(TAG, "FCM Registration Token: " + deviceToken);

                registerDevice(deviceToken);
            });


        }
        catch (Exception e){
            Log.e("MainActivity", "Failed to retrieve secure notification - " + e.getMessage());
        }

    }

    /**
     * Failures from creating or running the registration task are logged and not retried.
     */
    private void registerDevice(String deviceToken){
        try{
            RegisterDeviceTask registerTokenTask = new RegisterDeviceTask(deviceToken);
            registerTokenTask.registerToken();
        }
        catch (Exception e){
            Log.e("MainActivity", "Failed to retrieve secure notification - " + e.getMessage());
        }
    }
}
