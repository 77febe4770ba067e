/*
 * Receives Firebase push messages and turns each into a system notification. onMessageReceived
 * reads a notification id from the message and logs it when logging is on. It then asks
 * BackendNotificationLoader, on the main thread, to load that id. The loader's callback passes the
 * result to sendNotification, which broadcasts a local refresh event and posts the notification.
 * createChannelAndHandleNotifications sets up the channel and group that this class and the
 * undelivered-notification loader both post into.
 */
package de.bralevel.dashface.features.push;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import de.bralevel.dashface.LaunchActivity;
import de.bralevel.dashface.R;
import de.bralevel.dashface.features.logging.LogDatabaseService;
import de.bralevel.dashface.features.logging.LogLevel;
import de.bralevel.dashface.models.CoreModel;

import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class FirebaseService extends FirebaseMessagingService {

    /**
     * Shared numeric id for every posted notification; the tag passed with it is what tells them
     * apart.
     */
    public static final int NOTIFICATION_ID = 1;
    public static final String NOTIFICATION_CHANNEL_ID = "df-channel-push_notifications";
    public static final String NOTIFICATION_CHANNEL_GROUP_ID = "df-channel-push_notifications_group";

    private String TAG = "FirebaseService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {



        Log.d(TAG, "From: " + remoteMessage.getFrom());

        String notificationId = null;

        if (remoteMessage.getNotification() != null) {
            // Check if message contains a notification payload.
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            // With a notification payload, the body text is used as the notification id, not as
            // text to show.
            notificationId = remoteMessage.getNotification().getBody();
        }
        else{
            Map<String, String>  messageDataMap = remoteMessage.getData();

            // A data-only message supplies whichever value its map iterator yields first as the
            // id.
            notificationId = messageDataMap.values().iterator().next();

        }

        final String messageBody = notificationId;
        CoreModel coreModel = new CoreModel(this.getApplicationContext());
        if (coreModel.getUseLogging()) {
            LogDatabaseService.INSTANCE.addLogAsync(LogLevel.PushNotification, "onMessageReceived", messageBody);
        }

        // The loader is created and started on the main looper; this method returns without
        // waiting for it.
        new Handler(Looper.getMainLooper()).post(() -> {
            BackendNotificationLoader notificationLoader = new BackendNotificationLoader(coreModel, (succeeded, notification, error) -> {
                // The callback ignores the success flag and error text; a null notification is
                // dropped by sendNotification.
                sendNotification(notification);
            });

            notificationLoader.loadWithNotificationId(messageBody, false);
        });


    }

    private void sendNotification(NotificationElementModel notification) {
        if(notification == null){
            return;
        }

        try {
            final String INTENT_ON_NEW_NOTIFICATION_RECIEVED = "NOTIFICATION_RECIEVED";

            Intent intent = new Intent(INTENT_ON_NEW_NOTIFICATION_RECIEVED);

            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

            Intent resultIntent = new Intent(this, LaunchActivity.class);

            // The notification's fields travel as extras of the launch intent.
            notification.writeIntoIntent(resultIntent);

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

            // The request code is derived from the notification id, so each distinct notification
            // keeps its own pending intent. FLAG_CANCEL_CURRENT replaces a matching earlier pending
            // intent, so a tap carries this notification's extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, String.valueOf(notification.getNotificationId()).hashCode(), resultIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(notification.getNotificationTitle())
                    .setContentText(notification.getNotificationMessage())
                    .setSmallIcon(R.drawable.dashface_test4)
                    .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                    .setGroup(NOTIFICATION_CHANNEL_GROUP_ID)
                    .setTimeoutAfter(new Duration(DateTime.now(), notification.getExpirationDate()).getMillis());

            // Set the content intent.
            builder.setContentIntent(pendingIntent);

            // Tagged with the notification id, so a second message with the same id replaces its
            // notification, while different ids stack.
            notificationManager.notify(notification.getNotificationId(), NOTIFICATION_ID, builder.build());
        }
        catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Does anything only on Android O and above; an existing channel with this id is updated
     * rather than duplicated.
     */
    public static void createChannelAndHandleNotifications(Context contxt) {

        int importance;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The user-visible name of the channel.
            String name = String.format("%s %s", contxt.getString(R.string.app_name), contxt.getString(R.string.notifications));

            // The user-visible description of the channel.
            String description = name;


            importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);

            // Configure the notification channel.
            mChannel.setDescription(description);
            mChannel.setShowBadge(true);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(true);
            // The first value is a delay and the second a vibration length: a 200 ms pause, then
            // 200 ms of vibration.
            mChannel.setVibrationPattern(new long[]{200, 200});

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(contxt);

            notificationManager.createNotificationChannel(mChannel);

            // The group is registered on its own; the channel is not assigned to it here.
            NotificationChannelGroup group = new NotificationChannelGroup(NOTIFICATION_CHANNEL_GROUP_ID, contxt.getString(R.string.notifications));

            notificationManager.createNotificationChannelGroup(group);
        }
    }

}
