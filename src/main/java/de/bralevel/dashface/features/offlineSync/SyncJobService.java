/*
 * Runs a scheduled sync job: it reads flags from the job extras, starts either an instant upload
 * or a full sync, and tells the scheduler when that sync reports it is done.
 */
package de.bralevel.dashface.features.offlineSync;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;

import de.bralevel.dashface.features.logging.LogDatabaseService;
import de.bralevel.dashface.features.logging.LogLevel;

public class SyncJobService extends JobService
{
    private static final String TAG = "SyncJobService";
    public static final String SKIP_CHECK_SYNC = "SkipCheckSync";

    @Override
    public boolean onStartJob(final JobParameters params)
    {
        LogDatabaseService.INSTANCE.addLog(LogLevel.Info, "Sync", "Synchronisation durch JobService gestartet (periodic sync)");

        boolean skipCheckSync = false;
        boolean isInstantUploadJob = false;
        // The two boolean flags are read only on versions where SyncJobUtil stores them, and older
        // versions keep the false defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
        {
            skipCheckSync = params.getExtras().getBoolean(SKIP_CHECK_SYNC, false);
            isInstantUploadJob = params.getExtras().getBoolean(SyncJobUtil.IS_INSTANT_UPLOAD_JOB, false);
        }
        String triggeringEvents = params.getExtras().getString("downloadObjects");

        OfflineSyncImpl sync = new OfflineSyncImpl(needsReschedule -> {
            LogDatabaseService.INSTANCE.addLog(LogLevel.Info, "Sync", "Synchronisation des JobService (periodic sync) beendet. NeedsReschedule (nicht erfolgreich)? " + String.valueOf(needsReschedule));
            // Passing needsReschedule makes the scheduler retry the job when the sync did not
            // succeed.
            jobFinished(params, needsReschedule);
        });

        if (isInstantUploadJob)
            sync.performInstantUploadSync(this);
        else
            sync.performSync(this, triggeringEvents, skipCheckSync);

        // Returning true keeps the job alive until jobFinished is called from the callback.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params)
    {
        // Returning false means a job stopped by the system is not retried.
        return false;
    }
}
