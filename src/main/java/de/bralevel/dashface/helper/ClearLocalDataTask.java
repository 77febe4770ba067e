/*
 * Wipes the app's local data on a pool thread and then reports to a delegate and broadcasts
 * "SYNC_FINISHED". In order, it stops sync, optionally archives pending upload objects into a
 * backup, clears search data, offline tables and binary data, and resets sync settings. It then
 * deletes the download, internal-files and cache directories, keeping configuration, credential
 * and backup files. start() decides from the pending upload count whether the backup step runs.
 * The flags backupUploadObjects and keepConfigurationFiles are set on the UI thread before
 * execution and read on the worker thread by doInBackground and deleteRecursive.
 */
package de.bralevel.dashface.helper;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;

import androidx.preference.PreferenceManager;

import de.bralevel.dashface.R;
import de.bralevel.dashface.Settings;
import de.bralevel.dashface.downloadcenter.syncadapter.SyncUtils;
import de.bralevel.dashface.features.binary.BinaryDatabaseService;
import de.bralevel.dashface.features.configuration.ConfigurationFile;
import de.bralevel.dashface.features.logging.LogDatabaseService;
import de.bralevel.dashface.features.logging.LogLevel;
import de.bralevel.dashface.features.offlinebackup.OfflineBackup;
import de.bralevel.dashface.models.CoreModel;
import de.bralevel.dashface.models.SearchResult;
import de.bralevel.dashface.offline.OfflineDatabaseBaseService;
import de.bralevel.dashface.offline.OfflineDatabaseTableService;
import de.bralevel.dashface.offline.OfflineUploadBackupService;

import java.io.File;

public class ClearLocalDataTask extends AsyncTask<Void, Integer, Object> {
    private final Context context;
    private final CoreModel mCoreModel;
    /**
     * When true, pending uploads are copied into a backup archive before deletion, and files named
     * UploadBackupDatabase.sqlite survive deleteRecursive.
     */
    private boolean backupUploadObjects;
    /**
     * Read in onPreExecute, so setShowDialog must be called before start() to take effect.
     */
    private boolean mShowDialog = true;
    /**
     * When true, deleteRecursive keeps any entry whose name ends with "offlineFiles".
     */
    private boolean keepConfigurationFiles;
    private IClearLocalDataFinishDelegate mDelegate;
    private ProgressDialog mDialog;
    /**
     * When true, the offline table structure is rebuilt right after all tables are dropped, so the
     * database is immediately usable again.
     */
    private final boolean recreateOffineTables;
    private final boolean forceDelete;

    private ClearLocalDataTask(Context context, CoreModel coreModel, IClearLocalDataFinishDelegate delegate, boolean recreateOffineTables, boolean forceDelete) {
        this.context = context;
        mCoreModel = coreModel;
        mDelegate = delegate;
        this.recreateOffineTables = recreateOffineTables;

        this.forceDelete = false;
    }

    /**
     * True when either configuration file metaViews.archive or metaViews.json exists. It is static
     * so callers can check without building a task.
     */
    public static boolean hasConfigurationData() {
        return ConfigurationFile.getFileExists("metaViews.archive") || ConfigurationFile.getFileExists("metaViews.json");
    }

    public ClearLocalDataTask(Context context, CoreModel coreModel, IClearLocalDataFinishDelegate delegate, boolean recreateOffineTables) {
        this(context, coreModel, delegate, recreateOffineTables, false);
    }

    public boolean start() {
        OfflineDatabaseBaseService offlineDatabaseService = new OfflineDatabaseBaseService(mCoreModel);
        // Any positive count turns on the backup step. For example, 3 pending uploads without
        // forceDelete set backupUploadObjects to true before the task is queued.
        int amountOfUploadObjects = offlineDatabaseService.getUploadObjectCount();

        //Löschen wird erzwungen oder es gibt keine ausstehenden Uploads
        if (this.forceDelete || (amountOfUploadObjects <= 0)) {
            //Keine Upload-Daten => löschen
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            //Ausstehende Uploads vor dem Löschen in einem Backup sichern
            backupUploadObjects = true;
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return true;
    }

    public void setShowDialog(boolean showDialog) {
        mShowDialog = showDialog;
    }

    /**
     * Returns this so the call can be chained, e.g. new
     * ClearLocalDataTask(...).setKeepConfigurationFiles(true).start().
     */
    public ClearLocalDataTask setKeepConfigurationFiles(boolean keepFiles) {
        keepConfigurationFiles = keepFiles;
        return this;
    }

    protected void onPreExecute() {
        if (mShowDialog) {
            mDialog = new ProgressDialog(context, Theme.AlertDialogTheme());
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.setCancelable(false);
            mDialog.setMessage(context.getText(R.string.deleting_local_data));
            mDialog.setIndeterminate(true);
            mDialog.show();
        }
    }

    /**
     * Order matters here. Sync is cancelled before anything is removed, and the upload backup is
     * taken before deleteAllTables drops the offline tables it copies from.
     */
    protected Object doInBackground(Void... args) {
        //Download aktualisierungs threads stoppen
        SyncUtils.CancelSync(context);

        File backupFile = null;
        //Evtl. noch einen Offline Backup erstellen
        if (backupUploadObjects) {
            backupFile = backupUploadObjects();
            // Calls onProgressUpdate on the UI thread, which resets the dialog message once the
            // backup step is done.
            publishProgress();
        }

        //Lokale Daten löschen

        //Suchfilter löschen
        SearchResult.clearData();

        //Offline Daten löschen
        try {
            // Any exception in table or binary clearing is printed and swallowed, so the settings,
            // file and preference steps below still run.
            OfflineDatabaseTableService offlineDatabaseService = new OfflineDatabaseTableService(mCoreModel);
            offlineDatabaseService.deleteAllTables();
            if (recreateOffineTables)
                offlineDatabaseService.createOfflineTableStructure();

            BinaryDatabaseService binaryDatabaseService = new BinaryDatabaseService(mCoreModel);
            binaryDatabaseService.clearData();
        } catch (Exception e) {
            e.printStackTrace();
        }


        //Sync-Status zurücksetzen
        Settings settings = new Settings(context);
        settings.setOfflineObjectsChecked(false);
        settings.resetSyncInterruptionState();

        //Downloads löschen
        File downloadDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // getExternalFilesDir returns null when external storage is unavailable; in that case the
        // external download step is skipped.
        if (downloadDir != null) {
            if (downloadDir.exists()) {
                System.out.println("1. External Downloads: lösche " + downloadDir.getName());
                deleteRecursive(downloadDir);
            }
        }

        //Interner Download ordner löschen
        File downloadDirIntern = new File(context.getFilesDir() + File.separator);
        // The whole internal files directory is passed, so deleteRecursive walks all internal
        // storage and keeps only the protected names.
        if (downloadDirIntern.exists()) {
            System.out.println("2. Internal Downloads: lösche " + downloadDirIntern.getName());
            deleteRecursive(downloadDirIntern);
        }

        //Cache löschen
        deleteRecursive(context.getCacheDir());

        // Removing LastDownloadSyncDateString means the next sync starts without a stored
        // last-sync date.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove("LastDownloadSyncDateString");

        // Mit Commit das löschen zu erzwingen
        editor.commit();
        // Null when no backup was requested or the archive lacks the upload database; onPostExecute
        // reports a backup only if this is a File.
        return backupFile;
    }

    protected void onProgressUpdate(Integer... args) {
        if (mDialog != null) mDialog.setMessage(context.getText(R.string.deleting_local_data));
    }

    /**
     * Always reports result true and canceled false. backupCreated is true only when a backup was
     * requested and backupUploadObjects() returned a File. The broadcast goes out whether or not a
     * delegate is set.
     */
    protected void onPostExecute(Object result) {
        if (mDialog != null) mDialog.cancel();

        if (mDelegate != null)
            mDelegate.onClearLocalDataFinished(true, backupUploadObjects && result instanceof File, false);

        Intent resultBroadcast = new Intent("SYNC_FINISHED");
        context.sendBroadcast(resultBroadcast);
    }

    public void setClearLocalDataFinishDelegate(IClearLocalDataFinishDelegate delegate) {
        mDelegate = delegate;
    }

    public boolean isBackupUploadObjects() {
        return backupUploadObjects;
    }

    /**
     * Works depth-first: children are handled before the entry itself, so a directory is emptied
     * before its own delete is attempted. File.delete returns false on a non-empty directory, so a
     * directory that still holds a kept file stays. A child whose name ends with "offline_backup"
     * is skipped entirely, and nothing beneath it is visited.
     */
    private void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                if(!child.getName().endsWith("offline_backup"))
                deleteRecursive(child);
            }
        }

        // Konfigurationsdateien, Zugangsdaten und Backups bleiben erhalten
        if (fileOrDirectory.getName().endsWith(".archive") || fileOrDirectory.getName().endsWith("credentials.plist")
                || fileOrDirectory.getName().endsWith(".json") || backupUploadObjects
                && fileOrDirectory.getName().endsWith("UploadBackupDatabase.sqlite") || fileOrDirectory.getName().endsWith("offline_backup")
                || keepConfigurationFiles && fileOrDirectory.getName().endsWith("offlineFiles")
        ) {
            // && binds tighter than ||, so the UploadBackupDatabase.sqlite rule applies only while
            // backupUploadObjects is set, and the offlineFiles rule only while
            // keepConfigurationFiles is set. For example, data.json is always kept, while
            // UploadBackupDatabase.sqlite is deleted when no backup was requested.
            return;
        }
        fileOrDirectory.delete();
    }

    /**
     * Offers three choices. Delete runs the task without a backup. Cancel logs the choice and
     * reports (false, false, true) to the delegate without running. Send upload data turns on the
     * backup and then runs the task.
     */
    private void showExportChoiceDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context, Theme.AlertDialogTheme());
        builder.setMessage(R.string.handle_local_upload_data_message);
        builder.setCancelable(false)
                .setPositiveButton(R.string.delete_local_data,
                        (di, i) -> {
                            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                        })
                .setNegativeButton(android.R.string.cancel,
                        (di, i) -> {
                            LogDatabaseService.INSTANCE.addLog(LogLevel.Info, "ClearData", "Daten löschen wurde vom Benutzer abgebrochen");
                            di.cancel();

                            if (mDelegate != null) mDelegate.onClearLocalDataFinished(false, false, true);
                        })
                .setNeutralButton(R.string.send_upload_data,
                        (di, i) -> {
                            LogDatabaseService.INSTANCE.addLog(LogLevel.Info, "ClearData", "Upload-Daten werden in einem Backup gesichert");
                            backupUploadObjects = true;
                            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        });

        final AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Copies the pending upload objects and the update sequence from the offline database into the
     * backup database. It then has OfflineBackup create the backup folder, build an archive and
     * delete old archives, and returns the archive file.
     */
    private File backupUploadObjects() {
        OfflineDatabaseBaseService db = new OfflineDatabaseBaseService(mCoreModel);
        OfflineUploadBackupService bc = new OfflineUploadBackupService(mCoreModel);

        //Vorbereiten
        bc.deleteAllTables();
        // The backup tables are dropped and regenerated first, so the archive holds only the
        // objects copied in this run.
        bc.generateBackupTableStructure();

        //Kopieren
        bc.saveBackupObjects(db.getUploadObjects(false));
        bc.saveUpdateSequence(db.getUpdateSequence());

        new OfflineUploadBackupService(mCoreModel);
        OfflineBackup.createOfflineBackupFolder();
        File backupFile = OfflineBackup.createOfflineBackArchive();
        OfflineBackup.deleteOldArchives();

        return backupFile;
    }

    /**
     * Parameters are the overall result, whether a backup archive was made, and whether the user
     * cancelled. This class passes (true, …, false) on completion and (false, false, true) on
     * cancel.
     */
    public interface IClearLocalDataFinishDelegate {
        void onClearLocalDataFinished(boolean result, boolean backupCreated, boolean canceled);
    }

}
