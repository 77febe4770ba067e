/*
 * Keeps the pins for each hostname in memory, backed by the archive file, and reports pin
 * failures. The single instance loads the archive on first use through the current context from
 * CoreModel; an unreadable archive starts it empty, with the failure flag set and a notification
 * posted. Adding pins appends to a hostname's list and saves the whole map. Clearing empties the
 * map, resets both static flags, saves, and removes the notification.
 */
package de.bralevel.dashface.features.certificatePinning;

import android.app.NotificationManager;
import android.content.Context;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import de.bralevel.dashface.R;
import de.bralevel.dashface.models.CoreModel;

import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.CertificatePinner;

public class PublicKeyUtil {

    /**
     * Created lazily on the first call, which also reads the archive from disk.
     */
    public static PublicKeyUtil getInstance() {
        if (instance == null)
            instance = new PublicKeyUtil();

        return instance;
    }

    private static PublicKeyUtil instance;

    private Map<String, ArrayList<String>> mHostnamePinMapping;

    /**
     * Static and true from the start; only setPinningActive changes it here, and clearAllPins sets
     * it back to true.
     */
    private static boolean mIsPinningActive = true;

    public static boolean isPinningActive() {
        return mIsPinningActive;
    }

    public static void setPinningActive(boolean newValue) {
        mIsPinningActive = newValue;
    }

    /**
     * Set only by handleFailedKeyPinning and cleared only by clearAllPins.
     */
    private static boolean mHasPinningFailed = false;

    public static boolean hasPinningFailed() {
        return mHasPinningFailed;
    }

    /**
     * The same id is used to post and to cancel, so removeNotification targets the notification
     * createNotification showed, and posting again replaces it.
     */
    private static final int NOTIFICATION_ID = 64314572;

    private PublicKeyUtil() {
        mHostnamePinMapping = PublicKeyPinArchiveLoader.hydratePublicKeyPins(CoreModel.getInstance().getCurrentContext());
        // An unreadable archive is reported as failed pinning, not taken for one without pins.
        if (mHostnamePinMapping == null) {
            mHostnamePinMapping = new HashMap<>();
            handleFailedKeyPinning();
        }
    }

    public boolean hasPinsForHostname(String hostname) {
        // A hostname mapped to an empty list counts as having no pins.
        return mHostnamePinMapping.containsKey(hostname) && mHostnamePinMapping.get(hostname).size() > 0;
    }

    public void addPins(Context context, String hostname, List<Certificate> publicKeysToPin) {

        // The first pins for a hostname start a new list; later calls append to it, with no check
        // for duplicates.
        if (!mHostnamePinMapping.containsKey(hostname))
            mHostnamePinMapping.put(hostname, new ArrayList<>());

        for (Certificate c : publicKeysToPin) {
            // OkHttp turns the certificate's public key into a pin string made of "sha256/" plus a
            // Base64 hash.
            String pin = CertificatePinner.pin(c);
            mHostnamePinMapping.get(hostname).add(pin);
        }

        PublicKeyPinArchiveLoader.savePublicKeyPins(context, mHostnamePinMapping);
    }

    public void clearAllPins() {
        mHostnamePinMapping.clear();
        mHasPinningFailed = false;
        mIsPinningActive  = true;
        PublicKeyPinArchiveLoader.savePublicKeyPins(CoreModel.getInstance().getCurrentContext(), mHostnamePinMapping);
        removeNotification(CoreModel.getInstance().getCurrentContext());
        Toast.makeText(CoreModel.getInstance().getCurrentContext(), "ok", Toast.LENGTH_LONG).show();
    }

    public List<String> getPins(String hostname) {
        // Returns the stored list itself, or null for a hostname with no entry.
        return mHostnamePinMapping.get(hostname);
    }

    public void handleFailedKeyPinning() {
        mHasPinningFailed = true;
        createNotification(CoreModel.getInstance().getCurrentContext());
    }

    public void createNotification(Context context) {
        String NOTIFICATION_CHANNEL_ID = "dashface_channel_01"; // The id of the channel.

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(context.getString(R.string.app_name)) // title for notification
                .setContentText(context.getString(R.string.public_key_pinning_failed)) // message for notification
                .setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.public_key_pinning_failed_usernote)))
                .setSmallIcon(R.drawable.indicator_input_error); // small icon for notification

        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    public void removeNotification(Context context) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(NOTIFICATION_ID);
    }

}
