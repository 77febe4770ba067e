/*
 * Static helpers that drive synchronisation. They schedule or cancel a periodic JobScheduler job
 * under id 0, start one-off syncs through SyncJobUtil after a connectivity check, and stop a
 * running sync through a local broadcast. They also show and remove three notifications, each
 * under its own fixed id, so a repeated post replaces the earlier one. Succeed, busy and running
 * flags are kept in SharedPreferences, and the map of upload errors is stored as a JSON
 * configuration file.
 */
package de.bralevel.dashface.downloadcenter.syncadapter;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.bralevel.dashface.R;
import de.bralevel.dashface.Settings;
import de.bralevel.dashface.downloadcenter.DownloadCenterActivity;
import de.bralevel.dashface.features.configuration.ConfigurationFile;
import de.bralevel.dashface.features.logging.LogDatabaseService;
import de.bralevel.dashface.features.logging.LogLevel;
import de.bralevel.dashface.features.offlineSync.SyncJobService;
import de.bralevel.dashface.features.offlineSync.SyncJobUtil;
import de.bralevel.dashface.helper.Connectivity;
import de.bralevel.dashface.helper.Theme;
import de.bralevel.dashface.helper.Util;
import de.bralevel.dashface.models.CoreModel;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Hilfsklasse zur Verwaltung des Synch-Ablaufes
 *
 */
public class SyncUtils {

    static final String GROUP_KEY_EMAILS = "dashface_group_key";
    /**
     * The create and update methods share SYNC_NOTIFICATION_ID, so each update replaces the
     * progress notification in place instead of adding another.
     */
    private static final int SYNC_NOTIFICATION_ID = 65614562;
    private static final int BUSY_NOTIFICATION_ID = 65614572;
    private static final int UPLOAD_ERROR_SYNC_NOTIFICATION_ID = 65613862;

    /**
     * With auto sync on, the periodic job is scheduled or replaced. Otherwise job id 0 is
     * cancelled, the same id CreatePeriodicSynchAlarm uses, so the two branches act on one job.
     */
    public static void CreateSyncAccount(Context context) {
        Settings settings = new Settings(context);

        if (settings.isAutoSync()) {
            CreatePeriodicSynchAlarm(context, settings, settings.getAutoSyncInterval());
        } else {
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

            // Cancel scheduled jobs
            scheduler.cancel(0);
        }
    }

    /**
     * Triggert die Synchronisation
     *
     */
    public static void TriggerRefresh(Context context, boolean exceptionIsActive) {

        // A sync may run only if mobile sync is allowed or the device is on Wi-Fi. For example,
        // with mobile sync off and only cellular data, the method returns without syncing. With
        // exceptionIsActive true it first shows a dialog, which needs a context that can host one.
        Settings settings = new Settings(context);
        if (!settings.isSyncOnMobileActive() && !Connectivity.isConnectedWifi(context)) {
            if (exceptionIsActive) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context, Theme.AlertDialogTheme());
                builder.setTitle(R.string.information)
                        .setMessage(context.getString(R.string.connection_requirements_not_met_information))
                        .setCancelable(true).setNegativeButton(android.R.string.ok, (dialog, id) -> dialog.cancel());
                AlertDialog dlg = builder.create();
                dlg.show();
            }
            return;
        }

        // Passes null as addObjectId, so no extra object is named for this run.
        TriggerRefresh(context, null, settings.areOfflineObjectsChecked());
    }

    /**
     * Triggert die Synchronisation
     *
     */
    public static void TriggerRefresh(Context context, String addObjectId, boolean checked) {

        SyncJobUtil.triggerSync(context, addObjectId, checked);
    }

    /**
     * bricht Synch-ablauf ab
     *
     */
    public static void CancelSync(Context context) {

        LogDatabaseService.INSTANCE.addLog(LogLevel.Info, "Sync",
                "Synchronisation wurde abgebrochen");

        // Delivered only to receivers registered with LocalBroadcastManager in this process. The
        // progress notification is then removed at once, without waiting for the sync to stop.
        Intent intent = new Intent("CANCEL_CURRENT_SYNC");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        SyncUtils.RemoveSyncNotification(context);
    }

    /**
     * Returns true only if auto sync is on, a last sync date is stored and more whole minutes have
     * passed than the interval. With a 60 minute interval, 61 minutes gives true, but 60 minutes
     * and 59 seconds truncates to 60 and gives false. No stored date gives false.
     */
    public static boolean CheckSyncRequired(Context context) {
        Settings settings = new Settings(context);

        if (settings.isAutoSync()) {
            String dateString = CoreModel.getInstance().getSharedPreferences().getString("LastDownloadSyncDateString", null);

            if (dateString != null) {
                Calendar lastSyncDate = Util.dateFromString(dateString, context.getString(R.string.last_update_date_format), true);
                // Uses the Calendar from dateFromString directly, so that call must return a value
                // for the stored string.
                long dateDiff = Calendar.getInstance().getTimeInMillis() - lastSyncDate.getTimeInMillis();

                long minutes = dateDiff / 1000 / 60;

                if (minutes > settings.getAutoSyncInterval()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * erzeugt einen neuen Synch-Alarm.
     * Wenn schon vorhanden, wird dieser ueberschrieben
     *
     */
    private static void CreatePeriodicSynchAlarm(Context context, Settings settings, int alarmDuration) {
        // Uses job id 0. Scheduling under an id that is already pending replaces that job, so
        // repeated calls leave a single periodic job. setPersisted keeps the job across reboots.
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        ComponentName componentName = new ComponentName(context, SyncJobService.class);
        JobInfo.Builder builder = new JobInfo.Builder(0, componentName);
        builder.setPersisted(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Minutes become milliseconds in int arithmetic, so 15 becomes 900000. alarmDuration
            // must stay at or below 35791 for the product to fit in an int. From Android N on, the
            // smallest allowed flex window is also passed.
            builder.setPeriodic(alarmDuration * 60 * 1000, JobInfo.getMinFlexMillis());
        } else {
            builder.setPeriodic(alarmDuration * 60 * 1000);
        }

        jobScheduler.schedule(builder.build());
    }

    /**
     * Loescht den aktuellen Synch-Alarm
     *
     */
    public static void CancelSyncAlarm(Context context) {
        // Cancels an AlarmManager alarm whose PendingIntent matches a broadcast to
        // SyncAlarmReceiver with request code 0. It does not touch the JobScheduler job.
        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, SyncAlarmReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        alarmManager.cancel(sender);
    }

    /**
     * Erzeugt eine Notification fuer den synch-Vorgang
     *
     */
    public static void CreateSyncNotification(
            Context context, final int fileCount) {
        final NotificationManager mNotifyManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Any server busy notice is removed as soon as a sync starts.
        mNotifyManager.cancel(BUSY_NOTIFICATION_ID);

        final NotificationCompat.Builder nb = new NotificationCompat.Builder(context,
                "dashface_channel_01")
                .setContentTitle(context.getText(R.string.app_name))
                .setContentText(context.getText(R.string.sync))
                .setSmallIcon(R.drawable.ic_action_refresh);

        // The notification is built and posted on a new thread, so it appears after this method
        // has returned.
        new Thread(() -> {
            nb.setProgress(fileCount, 0, false);
            Notification result = nb.build();
            // The progress notification cannot be swiped away and is shown as ongoing, so only
            // RemoveSyncNotification or CancelSync clears it.
            result.flags |= Notification.FLAG_NO_CLEAR;
            result.flags |= Notification.FLAG_ONGOING_EVENT;

            mNotifyManager.notify(SYNC_NOTIFICATION_ID, result);
        }).start();
    }

    public static void UpdateSyncNotification(
            Context context, final int fileCount, final int currentIndex,
            String activeObject) {
        final NotificationManager mNotifyManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Rebuilt from scratch each time. The text is the sync label plus ": " and the object
        // name, or just the label when activeObject is null.
        final NotificationCompat.Builder nb = new NotificationCompat.Builder(context,
                "dashface_channel_01")
                .setContentTitle(context.getText(R.string.app_name))
                .setContentText(
                        context.getText(R.string.sync)
                                + (activeObject != null ? ": " + activeObject
                                : ""))
                .setSmallIcon(R.drawable.ic_action_refresh);

        new Thread(() -> {
            // For example, fileCount 10 and currentIndex 3 show the bar at 3 of 10.
            nb.setProgress(fileCount, currentIndex, false);
            Notification result = nb.build();
            result.flags |= Notification.FLAG_NO_CLEAR;
            result.flags |= Notification.FLAG_ONGOING_EVENT;

            mNotifyManager.notify(SYNC_NOTIFICATION_ID, result);
        }).start();
    }

    public static void RemoveSyncNotification(Context context) {
        NotificationManager mNotifyManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyManager.cancel(SYNC_NOTIFICATION_ID);
    }

    public static void SetSyncSucceed(boolean succeed, Context context) {
        SetSyncSucceed(succeed, context, "");
    }

    /**
     * Failure details go only to logcat. The flag is written with commit, so it is on disk when
     * the method returns. Success also clears the busy flag, but failure leaves the busy flag as
     * it was.
     */
    public static void SetSyncSucceed(boolean succeed, Context context, String errorMessage) {
        if (!succeed) {
            Log.i("SYNC", "\n-----------------------------------");
            Log.i("SYNC", "\n-----------------------------------");
            Log.i("SYNC", "Synchronisation fehlgeschlagen!");
            Log.i("SYNC", "Grund: " + errorMessage);
        }

        SharedPreferences defaultSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);

        SharedPreferences.Editor prefEditor = defaultSharedPreferences.edit();
        prefEditor.putBoolean("LastDownloadSyncSucceed", succeed);
        prefEditor.commit();

        //Wenn Sync erfolgreich war, ist der Server ganz sicher nicht beschaeftigt
        if (succeed)
            SyncUtils.setServerBusy(false, context);
    }

    public static void setServerBusy(boolean isBusy, Context context) {
        // The old value is read before writing, so the notice appears only on a change from not
        // busy to busy. Reporting busy twice in a row (true, then true) notifies just once.
        boolean oldIsServerBusy = SyncUtils.isServerBusy(context);
        SharedPreferences prefs = CoreModel.getInstance().getSharedPreferences();
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putBoolean("SyncServerBusy", isBusy);
        prefEditor.commit();

        //If Server wasn't busy before but is now, show a Message to inform the user!
        if (!oldIsServerBusy && isBusy)
            SyncUtils.CreateServerBusyNotification(context);
    }

    public static boolean isServerBusy(Context context) {
        SharedPreferences defaultSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);

        // Defaults to false when the flag has never been written.
        return defaultSharedPreferences.getBoolean("SyncServerBusy", false);
    }

    public static void CreateServerBusyNotification(Context context) {
        NotificationManager mNotifyManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);


        // BigTextStyle shows the whole message when the notification is expanded. No content
        // intent is set, so tapping it opens nothing.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, "dashface_channel_01")
                        .setContentTitle(context.getString(R.string.app_name))
                        .setContentText(context.getString(R.string.sync_state_busy_usernote))
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.sync_state_busy_usernote)))
                        .setSmallIcon(R.drawable.indicator_input_error);

        mNotifyManager.notify(BUSY_NOTIFICATION_ID, mBuilder.build());

    }

    //SetSyncRunning
    public static void SetSyncRunning(boolean syncRunning, Context context) {
        SharedPreferences prefs = CoreModel.getInstance().getSharedPreferences();
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putBoolean("SYNC_RUNNING", syncRunning);
        prefEditor.commit();
    }

    public static boolean IsSyncActive(Context context) {
        // Returns false for every call, whatever the context. The stored running flag is read by
        // GetSyncRunning.
        return false;
    }

    public static boolean GetSyncRunning(Context context) {

        SharedPreferences defaultSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);

        return defaultSharedPreferences.getBoolean("SYNC_RUNNING", false);
    }

    public static void SaveUploadErrorDictionary(Map<String, String> errorDictionary, Context context) {

        // Jackson writes the map as JSON bytes. Any exception is only printed, so the caller
        // cannot tell whether the save worked.
        ObjectMapper mapper = new ObjectMapper();

        try {
            ConfigurationFile.saveFile("UploadErrorDictionary.archive",mapper.writeValueAsBytes(errorDictionary));
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing file, a null parse result or any exception all yield a new empty HashMap, so
     * callers never receive null.
     */
    public static Map<String, String> LoadUploadErrorDictionary(Context context) {

        ObjectMapper mapper = new ObjectMapper();

        try {
            ConfigurationFile configurationFile = ConfigurationFile.getFile("UploadErrorDictionary.archive");

            if (configurationFile == null) {
                return new HashMap<String, String>();
            }
            Map<String, String> errorList = mapper.readValue(configurationFile.getFileContent(), new TypeReference<Map<String, String>>() {});

            if (errorList == null) {
                return new HashMap<String, String>();
            }

            return errorList;

        } catch (Exception e) {
            e.printStackTrace();
            return new HashMap<String, String>();
        }
    }

    /**
     * Does nothing for an empty map, and a null map throws. The expanded view shows one line per
     * error message, the summary shows the count, and tapping opens DownloadCenterActivity.
     */
    public static void CreateUploadErrorSyncNotification(Context context, Map<String, String> uploadErrorList) {
        NotificationManager mNotifyManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        int uploadErrorCount = uploadErrorList.size();

        if (uploadErrorCount == 0)
            return;

        // FLAG_IMMUTABLE satisfies the requirement on newer Android releases that a PendingIntent
        // declare whether it is mutable.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                new Intent(context, DownloadCenterActivity.class), PendingIntent.FLAG_IMMUTABLE);

        // One line per upload error
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        for (String errorMessage : uploadErrorList.values()) {
            inboxStyle.addLine(errorMessage);
        }
        inboxStyle.setBigContentTitle(context.getString(R.string.app_name));
        inboxStyle.setSummaryText(context.getString(R.string.sync_upload_errors, uploadErrorCount));

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, "dashface_channel_01")
                        .setContentTitle(context.getString(R.string.app_name))
                        .setContentText(context.getString(R.string.sync_upload_errors, uploadErrorCount))
                        .setSmallIcon(R.drawable.indicator_input_error)
                        .setStyle(inboxStyle)
                        .setContentIntent(pendingIntent);

        mNotifyManager.notify(UPLOAD_ERROR_SYNC_NOTIFICATION_ID, mBuilder.build());
    }

    public static void RemoveUploadErrorNotification(Context context) {
        NotificationManager mNotifyManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyManager.cancel(UPLOAD_ERROR_SYNC_NOTIFICATION_ID);
    }
}
