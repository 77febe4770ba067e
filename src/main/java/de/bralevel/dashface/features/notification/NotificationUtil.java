/*
 * Registers the app's notification channel under a fixed ID, named after the app, with low
 * importance and vibration off; channels exist only from Android O, so older versions return
 * early.
 */
package de.bralevel.dashface.features.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.R;

public class NotificationUtil
{
    /**
     * Public so notification code can target this channel; the ID must stay stable, since a
     * changed ID registers a separate channel.
     */
    public static final String CHANNEL_ID = "dashface_channel_01";

    public static void createNotificationChannel() {
        Context context = DashfaceApplication.getInstance();
        CharSequence name = context.getString(R.string.app_name);

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            return;
        }

        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
        channel.enableVibration(false);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            notificationManager.createNotificationChannel(channel);
        }
    }
}
