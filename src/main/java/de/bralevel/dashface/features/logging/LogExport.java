package de.bralevel.dashface.features.logging;

import android.app.Activity;
import android.os.AsyncTask;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.R;
import de.bralevel.dashface.features.AsyncServiceBase;
import de.bralevel.dashface.features.offlinebackup.OfflineBackup;
import de.bralevel.dashface.helper.Util;

import java.io.File;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

/**
 * Export the local sqlite database ( logging) to share extern.
 */
public class LogExport extends AsyncServiceBase
{
    public LogExport(Activity context)
    {
        super(context);
        // The wait dialog shows the text from getDialogText while the archive is built.
        this.setShowWaitDialog(true);
    }

    /**
     * Creates the export file und opens the share dialog to distribute the file.
     */
    public void shareLog()
    {
        // The thread pool executor lets the export run alongside other AsyncTasks instead of
        // queuing behind them.
        mAsyncTask = new CopyTask();
        mAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected int getDialogText()
    {
        return R.string.preparing_export;
    }

    /**
     * Copies the client offline backup data and the logging database to a
     * compressed archive and provides the result file to be shared with other
     * applications.
     */
    protected class CopyTask extends DialogAsyncTask<Object, Void, File>
    {
        @Override
        protected File doInBackground(Object... objects)
        {
            // A fixed name in the cache directory means each export reuses the same path.
            File logAndBackupExport = new File(DashfaceApplication.getInstance().getCacheDir(), "LogAndBackupExport.zip");
            // Any earlier archive is removed first, since zip4j adds entries to an existing zip
            // instead of replacing it.
            if (logAndBackupExport.exists())
            {
                try
                {
                    logAndBackupExport.delete();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            ZipFile zipFile = new ZipFile(logAndBackupExport);
            // A ZipException is only printed; the archive, complete or not, is still returned and
            // shared.
            try
            {
                zipFile.addFile(LogDatabaseService.INSTANCE.getDatabaseFile());
                zipFile.addFolder(OfflineBackup.getOfflineBackupFolder());
            }
            catch (ZipException e)
            {
                e.printStackTrace();
            }
            return logAndBackupExport;
        }

        @Override
        protected void onPostExecute(File logAndBackupExport)
        {
            super.onPostExecute(logAndBackupExport);
            Util.shareFile(mContext, logAndBackupExport);
        }
    }

}
