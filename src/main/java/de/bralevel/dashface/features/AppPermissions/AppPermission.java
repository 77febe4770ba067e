/*
 * Asks the user for one runtime permission at a time and reports the outcome to an
 * IAppPermissionCallback. requestPermission answers at once when the permission is already
 * granted; otherwise it stores the callback and starts the system request with request code 1.
 * onRequestPermissionsResult must be called with the system's answer for the stored callback to
 * fire, and it then clears the callback. Only one pending callback is kept, so a second request
 * made before the answer replaces the first.
 */
package de.bralevel.dashface.features.AppPermissions;

import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import de.bralevel.dashface.BaseActivity;

public final class AppPermission {

    /**
     * Callback waiting for a system answer, or null when nothing is pending; a new request
     * overwrites it.
     */
    private static IAppPermissionCallback mCurrenCallback = null;

    private AppPermission() {
        //private constructor to enforce utility class
    }

    public static void requestPermission(BaseActivity activity, String permission, IAppPermissionCallback callback) {
        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            mCurrenCallback = callback;
            // It's not granted, so request it
            ActivityCompat.requestPermissions(activity, new String[]{permission}, 1);
        } else if (callback != null) {
            // Permission is already granted
            callback.result(true);
        }
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (mCurrenCallback != null) {
            // Only the first result is read, because exactly one permission is requested; an empty
            // array is reported as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                mCurrenCallback.result(true);
            else
                mCurrenCallback.result(false);

            //Callback called -> throw away handler
            mCurrenCallback = null;
        }
    }
}
