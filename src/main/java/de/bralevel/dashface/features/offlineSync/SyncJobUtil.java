/*
 * Schedules the job that SyncJobService runs, either a full sync with optional download objects or
 * an instant upload, each as a near-immediate one-off job. Flags travel in a PersistableBundle of
 * extras, which SyncJobService reads back.
 */
package de.bralevel.dashface.features.offlineSync;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.PersistableBundle;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.Settings;
import de.bralevel.dashface.models.CoreModel;

public class SyncJobUtil
{
    public static final String IS_INSTANT_UPLOAD_JOB = "IS_INSTANT_UPLOAD_JOB";

    public static void triggerSync(Context context, String downloadObjects, boolean skipCheckSync)
    {
        ComponentName serviceName = new ComponentName(context, SyncJobService.class);

        // Both methods use job ID 1, so scheduling a sync replaces any pending job. An instant
        // upload is not scheduled while a sync is pending, as that sync uploads too.
        JobInfo.Builder builder = new JobInfo.Builder(1, serviceName);
        // The job may start after 100 ms and must run within 1000 ms, whatever other constraints
        // apply.
        builder.setMinimumLatency(100);
        builder.setOverrideDeadline(1000);
        PersistableBundle bundle = new PersistableBundle();

        if (downloadObjects != null)
            bundle.putString("downloadObjects", downloadObjects);

        // PersistableBundle gained boolean values only in API 22, hence the guard; on older
        // versions SyncJobService falls back to false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
            bundle.putBoolean(SyncJobService.SKIP_CHECK_SYNC, skipCheckSync);

        builder.setExtras(bundle);

        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.schedule(builder.build());
    }

    public static void triggerInstantUploadIfRequired(Context context, CoreModel coreModel)
    {
        // Nothing is scheduled when instant upload is off or the offline mode is MANUALLY.
        if (coreModel.isInstantUploadEnabled() && DashfaceApplication.getInstance().getSettings().getOfflineMode() != Settings.OfflineMode.MANUALLY)
        {
            ComponentName serviceName = new ComponentName(context, SyncJobService.class);

            // Only a pending job without the instant-upload flag blocks here; a pending instant
            // upload is replaced by the new one.
            for (JobInfo pending : ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs())
                if (pending.getId() == 1 && !pending.getExtras().getBoolean(IS_INSTANT_UPLOAD_JOB))
                    return;

            JobInfo.Builder builder = new JobInfo.Builder(1, serviceName);
            builder.setMinimumLatency(100);
            builder.setOverrideDeadline(1000);
            PersistableBundle bundle = new PersistableBundle();

            // Below API 22 this flag is missing, so the job runs as a full sync with no download
            // objects.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
                bundle.putBoolean(IS_INSTANT_UPLOAD_JOB, true);

            builder.setExtras(bundle);

            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.schedule(builder.build());
        }
    }
}
