/*
 * Runs background synchronisation with the service: performSync uploads locally changed records
 * and then downloads the configured offline objects and aggregates, while performInstantUploadSync
 * only uploads. Each entry point starts its own thread and claims the SyncUtils running flag under
 * a static lock. It then builds a fresh CoreModel and Settings, checks connectivity and the
 * service, and walks mUploadObjects and offlineObjects by index. The save, delete, check and
 * request tasks report back through the delegate methods at the end, which read currentSyncIndex
 * and the shared error and primary-key maps to decide what happens to each element. A local
 * CANCEL_CURRENT_SYNC broadcast sets a volatile flag that the loops poll, and finishSync clears
 * the running flag, the notifications and the receiver, then informs the optional callback.
 */
package de.bralevel.dashface.features.offlineSync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.R;
import de.bralevel.dashface.Settings;
import de.bralevel.dashface.downloadcenter.DeleteTask;
import de.bralevel.dashface.downloadcenter.ICheckSyncResultDelegate;
import de.bralevel.dashface.downloadcenter.IDeleteTaskResultDelegate;
import de.bralevel.dashface.downloadcenter.IRequestSyncResultDelegate;
import de.bralevel.dashface.downloadcenter.ISaveTaskResultDelegate;
import de.bralevel.dashface.downloadcenter.SaveTask;
import de.bralevel.dashface.downloadcenter.syncadapter.SyncUtils;
import de.bralevel.dashface.enums.DLC_DownloadStatus;
import de.bralevel.dashface.features.binary.BinaryDatabaseService;
import de.bralevel.dashface.features.binary.BinaryFileModel;
import de.bralevel.dashface.features.logging.LogDatabaseService;
import de.bralevel.dashface.features.logging.LogLevel;
import de.bralevel.dashface.helper.Connectivity;
import de.bralevel.dashface.helper.Util;
import de.bralevel.dashface.helper.asynctasks.TestConnectionTask;
import de.bralevel.dashface.models.CoreModel;
import de.bralevel.dashface.models.DLCDownloadObject;
import de.bralevel.dashface.models.DataTemplateModel;
import de.bralevel.dashface.models.MetaObjectModel;
import de.bralevel.dashface.models.SaveResult;
import de.bralevel.dashface.models.SearchResult;
import de.bralevel.dashface.models.turnover.AggregationRoot;
import de.bralevel.dashface.network.DeleteNetworkTask;
import de.bralevel.dashface.network.PingNetworkTask;
import de.bralevel.dashface.network.SaveNetworkTask;
import de.bralevel.dashface.network.WebServiceNetworkTask;
import de.bralevel.dashface.offline.OfflineDatabaseBaseService;
import de.bralevel.dashface.offline.OfflineDatabaseSaveService;
import de.bralevel.dashface.offline.OfflineDatabaseTableService;
import de.bralevel.dashface.upload.UploadService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class OfflineSyncImpl
        implements ICheckSyncResultDelegate,
        IRequestSyncResultDelegate,
        IDeleteTaskResultDelegate,
        ISaveTaskResultDelegate {

    /**
     * Without a callback, the outcome of a run is visible only through the SyncUtils state and the
     * SYNC_STARTED and SYNC_FINISHED broadcasts.
     */
    public OfflineSyncImpl() {
    }

    /**
     * The callback receives the value passed to finishSync. When a sync is already running it gets
     * a fixed value instead: true from performSync and false from performInstantUploadSync.
     */
    public OfflineSyncImpl(ISyncFinishedCallback syncFinishedCallback) {
        this();
        mSyncFinishedCallback = syncFinishedCallback;
    }

    private static final String TAG = "OfflineSyncImpl";
    private static final String SYNC = "SYNC";
    /**
     * Static, so the check-and-set of the SyncUtils running flag is serialised across all
     * instances; the lock covers only that step, not the sync work itself.
     */
    private static final Object lockObject = new Object();

    private CoreModel coreModel;
    private Settings mSettings;

    /**
     * Written by the cancel receiver and by uploadElementCompleted, and read between steps by the
     * sync thread, hence volatile. Each entry point resets it to false after claiming the running
     * flag.
     */
    private volatile boolean mCurrentSyncCancelled;

    /**
     * Download work list: the filtered DataTemplateModel entries first, then the AggregationRoot
     * entries marked as offline aggregates. checkSyncCompleted searches it by meta object id.
     */
    private ArrayList<DLCDownloadObject> offlineObjects;

    /**
     * True when SearchResult holds no offline objects at the start of the sync. It is passed as
     * the initial-load flag to requestSync for templates that have no offline table.
     */
    private boolean isInitialSynchronisation;

    private ISyncFinishedCallback mSyncFinishedCallback;

    /**
     * Makes finishSync skip the log check, the index rebuild, the last-sync date and the
     * offline-check reset. It also makes a lost connection during upload report false instead of
     * true to the callback.
     */
    private boolean isInstantUploadSyncJob;
    /**
     * When true, syncElementAtIndex goes straight to requestSync without running checkSync first.
     */
    private boolean skipCheckSync;

    /**
     * Shared position for both loops. The upload loop sets it before each task so that
     * uploadElementCompleted can find the element, and the download loop sets it so that
     * notifications can offset it by the upload count.
     */
    private int currentSyncIndex = 0;

    /**
     * Records to upload, collected anew for each run; finishSync destroys and clears the list at
     * the end.
     */
    private List<MetaObjectModel> mUploadObjects;
    /**
     * Maps a primary key to the error message of its failed upload. An empty message marks a
     * record that was skipped because it references a failed one, and only non-empty messages
     * trigger the error notification.
     */
    private Map<String, String> uploadErrorDictionary;
    /**
     * Maps an old primary key to the key returned after saving; it is used to rewrite references
     * in records whose upload failed.
     */
    private Map<String, String> mChangedPrimaryKeys;

    /**
     * Upload-only variant. Unlike performSync it neither marks the run as succeeded nor stores a
     * start date, it gathers uploads from two sources instead of three, and it never downloads.
     */
    public void performInstantUploadSync(final Context context) {
        new Thread(() -> {
            synchronized (lockObject) {
                // Another run owns the flag, so the callback is told false and this run leaves
                // without building any state; coreModel may still be null here, hence the check.
                if (SyncUtils.GetSyncRunning(context)) {
                    if (coreModel != null && coreModel.getUseLogging()) {
                        LogDatabaseService.INSTANCE.addLog(LogLevel.Info, "Sync", "Sync called while another sync is running - returning...");
                    }
                    if (mSyncFinishedCallback != null) {
                        mSyncFinishedCallback.onSynchronisationFinished(false);
                    }
                    return;
                }
                isInstantUploadSyncJob = true;
                if (coreModel != null) {
                    coreModel = null;
                }
                if (mSettings != null) {
                    mSettings = null;
                }
                // coreModel must be assigned before Settings is built, because getContext reads
                // the context from it.
                coreModel = new CoreModel(context);
                mSettings = new Settings(getContext());

                // The maps are fresh for each run, and the empty error map is saved at once so
                // that the stored copy starts empty.
                uploadErrorDictionary = new HashMap<>();
                mChangedPrimaryKeys = new HashMap<>();
                SyncUtils.SaveUploadErrorDictionary(uploadErrorDictionary, getContext());

                Log.i(TAG, "Beginning network synchronization");

                // This exit happens before the running flag is set; finishSync still runs its full
                // cleanup and notifies the callback.
                if (!connectionRequirementsMet()) {
                    if (coreModel.getUseLogging()) {
                        LogDatabaseService.INSTANCE.addLog(LogLevel.Info, "Sync", "Verbindungsvoraussetzungen für Synchronisation nicht erfüllt. Sync wird abgebrochen...");
                    }
                    SyncUtils.SetSyncSucceed(false, getContext());
                    finishSync(false);
                    return;
                }

                // Setting the flag inside the lock makes the check and the set atomic for all
                // callers of this class.
                SyncUtils.SetSyncRunning(true, getContext());
            }

            if (coreModel.getUseLogging()) {
                LogDatabaseService.INSTANCE.addLog(LogLevel.Info, "Sync", "Synchronisation wird gestartet");
            }

            mCurrentSyncCancelled = false;

            // Registered only after the flag is claimed, and unregistered in finishSync, so a
            // cancel broadcast reaches only the run in progress.
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(
                    mSynchronisationCancel, new IntentFilter("CANCEL_CURRENT_SYNC"));

            Intent intent = new Intent("SYNC_STARTED");
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

            // Runs the connection test synchronously on the sync thread; a failed test ends the
            // run before any upload list is built.
            TestConnectionTask testTask = new TestConnectionTask(coreModel, true);
            testTask.runOnCurrentThread();

            if (!testTask.getResult()) {
                if (coreModel.getUseLogging()) {
                    LogDatabaseService.INSTANCE.addLog(LogLevel.Info, "Sync", "Service nicht erreichbar. Sync wird abgebrochen...");
                }
                finishSync(false);
                return;
            }

            // Leftover records from an earlier run are destroyed before the list is replaced.
            if (mUploadObjects != null) {
                MetaObjectModel.Destroy(mUploadObjects);
                mUploadObjects.clear();
            }

            // Starts the ping thread, which keeps running until finishSync clears the running
            // flag.
            keepSyncAlive();
            mUploadObjects = SearchResult.getUploadObjects(false);
            OfflineDatabaseBaseService offlineDatabaseBaseService = new OfflineDatabaseBaseService(coreModel);
            mUploadObjects.addAll(offlineDatabaseBaseService.getUploadObjectsV2(false));
            currentSyncIndex = 0;

            if (mCurrentSyncCancelled) {
                finishSync(false);
                return;
            }

            // With no records to upload, no notification is shown and the run goes straight to
            // finishSync.
            if (mUploadObjects.size() > 0) {
                SyncUtils.CreateSyncNotification(getContext(), mUploadObjects.size());
                startUploadSync();
            }

            finishSync(false);
        }, "dashfaceBackgroundSync").start();
    }

    /**
     * downloadObjIds is a JSON array of meta object ids that limits which templates download, or
     * null for all of them; skipCheckOfflineObjects skips checkSync for every template.
     */
    public void performSync(final Context context, final String downloadObjIds, final boolean skipCheckOfflineObjects) {

        new Thread(() -> {
            //Sperrt den Zugriff für andere Threads. Läuft bereits eine Synchronisation,
            //wird direkt abgebrochen.
            synchronized (lockObject) {
                // A run is already in progress: this request is dropped and the callback is told
                // true.
                if (SyncUtils.GetSyncRunning(context)) {
                    Log.i(SYNC, "Sync called while another sync is running - returning...");
                    if (coreModel != null && coreModel.getUseLogging()) {
                        LogDatabaseService.INSTANCE.addLog(LogLevel.Info, "Sync", "Sync called while another sync is running - returning...");
                    }
                    if (mSyncFinishedCallback != null) {
                        mSyncFinishedCallback.onSynchronisationFinished(true);
                    }
                    return;
                }

                if (coreModel != null) {
                    coreModel = null;
                }
                if (mSettings != null) {
                    mSettings = null;
                }

                coreModel = new CoreModel(context);
                mSettings = new Settings(getContext());

                //--------------------------------------------
                //Initialisierung von Parametern für die Synchronisation
                //--------------------------------------------
                skipCheckSync = skipCheckOfflineObjects;
                isInstantUploadSyncJob = false;
                uploadErrorDictionary = new HashMap<>();
                mChangedPrimaryKeys = new HashMap<>();
                SyncUtils.SaveUploadErrorDictionary(uploadErrorDictionary, getContext());

                Log.i(TAG, "Beginning network synchronization");

                if (!connectionRequirementsMet()) {
                    String message = "Verbindungsvoraussetzungen für Synchronisation nicht erfüllt. Sync wird abgebrochen...";
                    Log.i(SYNC, message);
                    if (coreModel.getUseLogging()) {
                        LogDatabaseService.INSTANCE.addLog(LogLevel.Info, "Sync", message);
                    }
                    SyncUtils.SetSyncSucceed(false, getContext());
                    finishSync(true);
                    return;
                }

                SyncUtils.SetSyncRunning(true, getContext());
            }

            // Synchronisation wird durchgeführt.
            if (coreModel.getUseLogging()) {
                LogDatabaseService.INSTANCE.addLog(LogLevel.Info, "Sync", "Synchronisation wird gestartet");
            }
            mCurrentSyncCancelled = false;

            LocalBroadcastManager.getInstance(getContext()).registerReceiver(
                    mSynchronisationCancel, new IntentFilter("CANCEL_CURRENT_SYNC"));

            Intent intent = new Intent("SYNC_STARTED");
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

            // The run is marked as succeeded up front; any later failure or cancellation
            // overwrites this with false.
            SyncUtils.SetSyncSucceed(true, getContext());
            saveSyncStartDate();

            TestConnectionTask testTask = new TestConnectionTask(coreModel, true);
            testTask.runOnCurrentThread();

            if (!testTask.getResult()) {
                String message = "Service nicht erreichbar. Sync wird abgebrochen...";
                Log.i(SYNC, message);
                if (coreModel.getUseLogging()) {
                    LogDatabaseService.INSTANCE.addLog(LogLevel.Info, "Sync", message);
                }

                SyncUtils.SetSyncSucceed(false, getContext());
                finishSync(true);
                return;
            }

            if (mUploadObjects != null) {
                MetaObjectModel.Destroy(mUploadObjects);
                mUploadObjects.clear();
            }

            keepSyncAlive();
            //Hochzuladende Objekte einsammeln, um diese im Hintergrund hochzuladen
            mUploadObjects = SearchResult.getUploadObjects(false);
            // Saved objects are loaded by the save-cache ids already collected, and only those
            // whose id is not yet in that list are appended. For example, with ids 3 and 5
            // collected and objects 3, 5 and 8 loaded, only 8 is added.
            List<Integer> saveCacheIds = new ArrayList<>();
            for (MetaObjectModel element : mUploadObjects) {
                saveCacheIds.add(element.getSaveCacheId());
            }
            List<MetaObjectModel> savedOfflineUploadElements = SearchResult.loadSavedObjects(saveCacheIds, coreModel, false);
            for (MetaObjectModel element : savedOfflineUploadElements) {
                if (!saveCacheIds.contains(element.getSaveCacheId())) {
                    mUploadObjects.add(element);
                }
            }
            OfflineDatabaseBaseService service = new OfflineDatabaseBaseService(coreModel);
            List<MetaObjectModel> newObjectList = service.getUploadObjectsV2(false);
            mUploadObjects.addAll(newObjectList);

            // An empty offline store means a full initial load. The database index is dropped here
            // and rebuilt in finishSync.
            isInitialSynchronisation = (SearchResult.getOfflineObjectCount() == 0);
            if (isInitialSynchronisation) {
                SearchResult.removeDatabaseIndex();
            }
            Log.i(SYNC, "Urladung (initiale Synchronisation)? - " + isInitialSynchronisation + "\n");
            Log.i(SYNC, "DeviceId: " + Util.getUniqueUserDeviceId());
            Log.i(SYNC, "Skip CheckSync? " + skipCheckSync);
            Log.i(SYNC, "(Ist der Fall, wenn schon ein CheckSync ausgeführt wurde und direkt RequestSync aufgerufen werden kann)\n");

            //Zu synchronisierende Objekte
            List<String> downloadObjectIds = null;
            // For example, ["12","40"] becomes the list "12", "40". A malformed string is only
            // printed and leaves the list null, which then selects every offline object.
            if (downloadObjIds != null) {
                try {
                    JSONArray downloadIdArray = new JSONArray(downloadObjIds);
                    downloadObjectIds = new ArrayList<>();
                    for (int i = 0; i < downloadIdArray.length(); i++) {
                        downloadObjectIds.add(downloadIdArray.get(i).toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            //Bestimmt synchronisierende Objekte
            offlineObjects = new ArrayList<>();
            // With a filter, only DataTemplateModel entries whose meta object id is listed are
            // kept; other offline object types are dropped.
            if (downloadObjectIds == null) {
                offlineObjects.addAll(coreModel.getOfflineObjects());
            } else {
                for (DLCDownloadObject obj : coreModel.getOfflineObjects()) {
                    if (obj instanceof DataTemplateModel) {
                        if (downloadObjectIds.contains(((DataTemplateModel) obj).getMetaObjectId())) {
                            offlineObjects.add(obj);
                        }
                    }
                }
            }

            currentSyncIndex = 0;

            // Offline aggregates are appended after the templates whether or not a filter was
            // given.
            for (AggregationRoot def : coreModel.getAggregations()) {
                if (def.isOfflineAggregate()) {
                    offlineObjects.add(def);
                }
            }

            // A cancellation before any transfer ends the run here with finishSync(false).
            if (mCurrentSyncCancelled) {
                Log.i(SYNC, "Sync cancelled - returning");
                finishSync(false);
                return;
            }

            // Restarts binary uploads left broken by earlier runs before the record uploads begin.
            startPreviouslyBrokenBinaryUploads();

            // Uploads finish before any download starts, and the notification total counts both
            // lists.
            if (mUploadObjects.size() > 0) {
                Log.i(SYNC, "Upload wird gestartet - Elemente: " + mUploadObjects.size());
                int elementsToSync = mUploadObjects.size() + offlineObjects.size();
                SyncUtils.CreateSyncNotification(getContext(), elementsToSync);
                startUploadSync();
            }

            if (offlineObjects.size() > 0) {
                if (!mCurrentSyncCancelled) {
                    int elementsToSync = mUploadObjects.size() + offlineObjects.size();
                    SyncUtils.CreateSyncNotification(getContext(), elementsToSync);

                    // Read before the first pass, because that pass may begin at the interrupted
                    // element and skip all earlier ones. When it is set and the run was not
                    // cancelled, a second pass follows.
                    boolean lastSyncWasInterrupted = mSettings.isLastOfflineSyncInterrupted();

                    //Die nächste Zeile wird erst ausgeführt, wenn die Synchronisations-Funktion beendet ist.
                    boolean syncFailed = !startDownloadSync();
                    // On failure, startDownloadSync has already called finishSync(true), so the
                    // thread simply returns.
                    if (syncFailed) {
                        return;
                    }

                    if (!mCurrentSyncCancelled) {
                        if (lastSyncWasInterrupted) {
                            startDownloadSync();
                        }
                    }
                }
                // Reached after the downloads complete, and also after a cancellation during
                // uploads or downloads.
                finishSync(false);
            } else if (offlineObjects.size() == 0) {
                Log.i(SYNC, "Keine Offline-fähigen Objekte konfiguriert. Sync wird beendet");
                finishSync(false);
            }
        }, "dashfaceBackgroundSync").start();
    }

    /**
     * Valid only after an entry point has assigned coreModel.
     */
    private Context getContext() {
        return coreModel.getCurrentContext();
    }

    /**
     * Example: offline objects A, B and C, with an interruption stored at B, packet 3 of 7.
     * startIndex becomes 1 and B's packet count is set to 7; B starts at packet 3 and C at 0, and
     * A is not visited in this pass. Returns false after calling finishSync(true) when an element
     * fails or the run is cancelled.
     */
    private boolean startDownloadSync() {
        int packageIndex = 0;
        int moNumPackets = 0;
        int startIndex = 0;

        if (mSettings.isLastOfflineSyncInterrupted()) {
            // Wurde der letzte Offline-Sync unterbrochen, wird beim Meta-Objekt der Unterbrechung
            // mit dem gespeicherten Paket fortgesetzt.
            String metaObjectId = mSettings.getLastOfflineSyncMetaObjectId();
            for (int i = 0; i < offlineObjects.size(); i++) {
                if (offlineObjects.get(i) instanceof DataTemplateModel) {
                    if (((DataTemplateModel) offlineObjects.get(i)).getMetaObjectId().equals(metaObjectId)) {
                        packageIndex = mSettings.getLastOfflineSyncPacketNumber();
                        moNumPackets = mSettings.getLastOfflineSyncMoNumPackets();
                        ((DataTemplateModel) offlineObjects.get(i)).setDlcNumPackets(moNumPackets);
                        startIndex = i;
                        break;
                    }
                }
            }
        }

        for (int elemIndex = startIndex; elemIndex < offlineObjects.size(); elemIndex++) {
            currentSyncIndex = elemIndex;
            //Gewählter Paket-Index nur übernehmen, wenn jeweiliges Meta-Objekt der
            //Unterbrechungsstelle entspricht (unterbrochenes Meta-Objekt)
            if (!syncElementAtIndex(elemIndex, packageIndex) || mCurrentSyncCancelled) {
                finishSync(true);
                return false;
            }
            packageIndex = 0; //Nach dem ersten Durchlauf immer bei 0 starten
        }
        return true;
    }

    /**
     * Each element is processed to completion on this thread before the next one starts. The
     * cancel flag, which uploadElementCompleted can also set, stops the loop after the current
     * element.
     */
    private void startUploadSync() {
        if (mUploadObjects == null) {
            return;
        }
        for (int objIndex = 0; objIndex < mUploadObjects.size(); objIndex++) {
            currentSyncIndex = objIndex;
            syncUploadElementAtIndex(objIndex);
            if (mCurrentSyncCancelled) {
                return;
            }
        }
    }

    /**
     * Only models in Uploading state with a Broken transfer are restarted, and the first failed
     * connection check stops the rest.
     */
    private void startPreviouslyBrokenBinaryUploads() {
        BinaryDatabaseService service = new BinaryDatabaseService(coreModel);
        List<BinaryFileModel> models = service.getModelsWithState(BinaryFileModel.Status.Uploading);
        for (BinaryFileModel model : models) {
            if (model.getTransferStatus() == BinaryFileModel.TransferStatus.Broken) {
                if (!connectionRequirementsMet()) {
                    break;
                }
                new UploadService(getContext(), model, true).startUpload();
            }
        }
    }

    /**
     * Listens on the local broadcast manager for CANCEL_CURRENT_SYNC between registration in an
     * entry point and unregistration in finishSync.
     */
    private final BroadcastReceiver mSynchronisationCancel = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            cancelSynchronisation();
        }
    };

    /**
     * Sets the flag that the upload, download and delegate paths poll. It also cancels each
     * template's running check or request task. The sync thread sees the flag and finishes the
     * run itself, so the upload list is never cleared under it.
     */
    private void cancelSynchronisation() {
        mCurrentSyncCancelled = true;
        SyncUtils.SetSyncSucceed(false, getContext(), "Synchronisation wurde abgebrochen");

        // To stop running check or request sync services properly.
        if (coreModel != null) {
            Collection<DataTemplateModel> models = coreModel.getDataTemplatesByKey().values();
            for (DataTemplateModel model : models) {
                model.cancelCurrentSyncTask();
            }
        }
    }

    /**
     * Stored under LastDownloadSyncDateString in CoreModel's preferences, as a string formatted
     * with the last_update_date_format resource. commit writes synchronously on the calling
     * thread.
     */
    private void saveLastSyncDate() {
        SharedPreferences globalPreference = CoreModel.getInstance().getSharedPreferences();
        SharedPreferences.Editor editor = globalPreference.edit();
        Calendar currentDate = Calendar.getInstance();
        String formatString = (String) getContext().getText(R.string.last_update_date_format);
        String dateString = Util.stringFromDate(currentDate, formatString);
        editor.putString("LastDownloadSyncDateString", dateString);

        editor.commit();
    }

    /**
     * Stored as epoch milliseconds in the default preferences, separate from the formatted finish
     * date written by saveLastSyncDate.
     */
    private void saveSyncStartDate() {
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = preference.edit();
        Calendar currentDate = Calendar.getInstance();
        long dateLong = currentDate.getTimeInMillis();
        editor.putLong("LastDownloadSync_StartDate", dateLong);

        editor.commit();
    }

    /**
     * Uploads one record. It checks cancellation, connectivity and bounds, loads the record's
     * fields from its template and skips the record when it references a failed one. It then runs
     * a delete or save task, whose delegate callback completes the bookkeeping.
     */
    private void syncUploadElementAtIndex(int objIndex) {
        if (mCurrentSyncCancelled) {
            return;
        }

        // A lost connection ends the whole run; the callback gets true for a full sync and false
        // for an instant upload.
        if (!connectionRequirementsMet()) {
            SyncUtils.SetSyncSucceed(false, getContext(), "Verbindunsvoraussetzungen nicht erfüllt");
            finishSync(!isInstantUploadSyncJob);
            SyncUtils.RemoveSyncNotification(getContext());
            return;
        }

        // An index past the end releases the list instead of uploading anything.
        if (mUploadObjects == null || objIndex >= mUploadObjects.size()) {
            if (mUploadObjects != null) {
                MetaObjectModel.Destroy(mUploadObjects);
                mUploadObjects.clear();
            }
            return;
        }

        MetaObjectModel curObject = mUploadObjects.get(objIndex);
        SyncUtils.UpdateSyncNotification(getContext(), mUploadObjects.size(), currentSyncIndex, null);

        DataTemplateModel metaObject = coreModel.getDataTemplatesByKey().get(curObject.getMetaObjectId());

        // A record whose template is not in the configuration is skipped without an error entry.
        if (metaObject == null) {
            return;
        }

        curObject.loadFields(coreModel, metaObject);

        // Dependency check: if any field value equals a primary key that has already failed, this
        // record gets an entry with an empty message and no task runs. For example, a record whose
        // customer field holds the failed key C7 is skipped.
        if (uploadErrorDictionary.size() > 0) {
            for (String key : uploadErrorDictionary.keySet()) {
                if (curObject.getFields().containsValue(key)) {
                    uploadErrorDictionary.put(curObject.getPrimaryKey(), "");
                    curObject.setFields(null);
                    return;
                }
            }
        }

        // For offline-table templates the row is flagged delete-after-sync, unless the record is
        // new and a non-new record with the same key and template is also queued.
        if (metaObject.getUseOfflineTable()) {
            if (getShouldSetDeleteAfterSyncToOne(curObject)) {
                OfflineDatabaseSaveService offlineDatabaseSaveService = new OfflineDatabaseSaveService(coreModel);
                offlineDatabaseSaveService.changeDeleteAfterSync(metaObject, curObject.getPrimaryKey(), 1);
            }
        }

        // A record that is both new and deleted does not take this branch and goes to SaveTask
        // instead.
        if (curObject.getIsDeleted() && !curObject.getIsNew()) {
            DeleteTask task = new DeleteTask(coreModel, getContext(), curObject.getFields(), curObject.getMetaObjectId(), this);
            task.runOnCurrentThread();
        } else {

            String keyFieldName = metaObject.getKeyField().getName();
            // This instance is the delegate, so completion arrives in
            // saveTaskDidCompleteWithResult and then in uploadElementCompleted.
            SaveTask task = new SaveTask(coreModel, getContext(), curObject.getFields(), curObject.getMetaObjectId(), curObject.getLastSaveMetaViewId(), curObject.getIsNew(), curObject, keyFieldName, this);
            task.runOnCurrentThread();
        }
    }

    /**
     * May run more than once per run, for example in syncElementAtIndex and again from its caller.
     * Clearing the running flag also ends the keepSyncAlive loop. performedDownloadSync is passed
     * through to the callback unchanged.
     */
    private void finishSync(boolean performedDownloadSync) {
        try {
            OfflineDatabaseBaseService service = new OfflineDatabaseBaseService(coreModel);
            // VACUUM runs only when no upload objects remain in the offline database and the
            // service asks for it. Any failure is printed and the cleanup continues.
            if (service.getUploadObjectCount() == 0 && OfflineDatabaseBaseService.getShouldPerformVACUUM()) {
                service.performVacuum();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Full syncs rebuild the index that was dropped for an initial load, record the finish
        // date and reset the offline-objects-checked setting.
        if (!isInstantUploadSyncJob) {
            DashfaceApplication.checkLogDB();
            SearchResult.recreateDatabaseIndex();
            saveLastSyncDate();

            mSettings.setOfflineObjectsChecked(false);
        }

        // Clearing the flag lets the next performSync or performInstantUploadSync pass its running
        // check.
        SyncUtils.SetSyncRunning(false, getContext());
        SyncUtils.SaveUploadErrorDictionary(uploadErrorDictionary, getContext());
        SyncUtils.RemoveSyncNotification(getContext());
        // The error notification appears only if at least one message is non-empty; empty messages
        // mark skipped dependent records only.
        if (uploadErrorDictionary != null && uploadErrorDictionary.size() > 0) {
            for (String value : uploadErrorDictionary.values()) {
                if (value != null && !value.equals("")) {
                    SyncUtils.CreateUploadErrorSyncNotification(getContext(), uploadErrorDictionary);
                    break;
                }
            }
        }

        if (mUploadObjects != null) {
            MetaObjectModel.Destroy(mUploadObjects);
            mUploadObjects.clear();
        }

        // SYNC_FINISHED goes through the context's global sendBroadcast, whereas SYNC_STARTED uses
        // the local manager.
        Intent intent = new Intent("SYNC_FINISHED");
        getContext().sendBroadcast(intent);

        //Kein Empfang von Broadcasts mehr notwendig, da der Sync beendet ist.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mSynchronisationCancel);

        if (mSyncFinishedCallback != null) {
            mSyncFinishedCallback.onSynchronisationFinished(performedDownloadSync);
        }
    }

    /**
     * @return Gibt 'false' zurück, wenn der Sync abgebrochen oder in SyncElementAtIndex
     * die Methode finishSync() aufgerufen wurde.
     */
    private synchronized boolean syncElementAtIndex(int objIndex, int packageIndex) {
        Log.i(SYNC, "---------------------------\n");
        Log.i(SYNC, "SyncElementAtIndex: " + objIndex);

        if (mCurrentSyncCancelled) {
            Log.i(SYNC, "Sync cancelled - returning");
            return false;
        }

        if (offlineObjects != null && objIndex < offlineObjects.size() && connectionRequirementsMet()) {
            DLCDownloadObject curObject = offlineObjects.get(objIndex);

            if (curObject instanceof DataTemplateModel) {
                Log.i(SYNC, "Objekt wird verarbeitet: " + ((DataTemplateModel) curObject).getName() + " - " + ((DataTemplateModel) curObject).getMetaObjectId());
                DataTemplateModel offlineObject = (DataTemplateModel) curObject;

                try {
                    String name = ((DataTemplateModel) curObject).getName();
                    int elemSize = mUploadObjects.size() + offlineObjects.size();
                    // Download progress is offset by the upload count. For example, 4 uploads and
                    // 3 offline objects at index 1 show position 5 of 7.
                    int currIndex = mUploadObjects.size() + currentSyncIndex;
                    SyncUtils.UpdateSyncNotification(getContext(), elemSize, currIndex, name);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // With packageIndex 0 and no skip, checkSync runs first, and its delegate
                // checkSyncCompleted then issues requestSync from packet 0. Otherwise requestSync
                // is called directly from the given packet, so a resumed element never runs
                // checkSync.
                if (!skipCheckSync && packageIndex == 0) {
                    offlineObject.checkSync(coreModel, this, true);
                } else {
                    if (offlineObject.getUseOfflineTable()) {
                        OfflineDatabaseTableService offlineDatabaseTableService = new OfflineDatabaseTableService(coreModel);
                        int size = offlineDatabaseTableService.getLocalObjectCount(offlineObject);
                        // For offline-table templates the initial-load flag is true only when that
                        // template's local table is empty, independent of the run-wide flag.
                        offlineObject.requestSync(this, coreModel, size == 0 ? true : false, true, false, packageIndex);
                    } else {
                        offlineObject.requestSync(this, coreModel, isInitialSynchronisation, true, false, packageIndex);
                    }
                }
            }

            // Aggregations reload asynchronously on the main thread, and this method returns true
            // without waiting for the reload.
            if (curObject instanceof AggregationRoot) {

                SyncUtils.UpdateSyncNotification(getContext(), mUploadObjects.size() + offlineObjects.size(), mUploadObjects.size() + currentSyncIndex, ((AggregationRoot) curObject).getTitle());

                AggregationRoot theAggregation = (AggregationRoot) curObject;
                theAggregation.setDlcStatus(DLC_DownloadStatus.DLC_Status_InProgress);

                SearchResult.clearRootAggregate(theAggregation.aggregationId());

                // The reload's task builds its dialog in onPreExecute, which needs a looper thread.
                new Handler(Looper.getMainLooper()).post(() -> theAggregation.reloadWithDelegate(getContext(), coreModel, theAggregation));
            }
            return true;
        }

        // Reached when offlineObjects is null, the index is out of range or the connection check
        // fails; only the last case marks the run as failed.
        if (!connectionRequirementsMet()) {
            SyncUtils.SetSyncSucceed(false, getContext(), "Verbindunsvoraussetzungen nicht erfüllt");
        }

        finishSync(false);
        return false;
    }

    /**
     * Completes the upload at currentSyncIndex using the task result. oldPK is the key value from
     * before the save, and null for deletes.
     */
    private void uploadElementCompleted(SaveResult result, String oldPK) {
        if (mUploadObjects == null || mUploadObjects.size() == 0 || currentSyncIndex >= mUploadObjects.size()) {
            return;
        }

        // Any exception in this block is caught and ignored, so the upload loop goes on with the
        // next element.
        try {
            MetaObjectModel curObject;
            curObject = mUploadObjects.get(currentSyncIndex);
            if (result != null && result.getSucceed()) {
                Log.i(SYNC, "Upload succeed: " + curObject.getSaveCacheId());
                DataTemplateModel metaObject = coreModel.getDataTemplatesByKey().get(curObject.getMetaObjectId());
                // oldPK is compared only for records that are not deleted, so the null passed by
                // the delete callback is never used.
                if (!curObject.getIsDeleted()) {
                    if (!oldPK.equals(curObject.getPrimaryKey())) {
                        //Geänderte Primärschlüssel für Referenzen merken
                        mChangedPrimaryKeys.put(oldPK, curObject.getPrimaryKey());

                    }
                    //Binary-Files hochladen
                    BinaryDatabaseService service = new BinaryDatabaseService(coreModel);
                    // Binary files attached to the record are uploaded after the record itself,
                    // under its current key.
                    List<BinaryFileModel> models = service.getModelsForObject(curObject.getMetaObjectId(), curObject.getPrimaryKey());
                    for (BinaryFileModel model : models) {
                        if (model.getStatus() == BinaryFileModel.Status.Uploading) {
                            new UploadService(getContext(), model, true).startUpload();
                        }
                    }
                }


                // A deleted record in an offline table is removed from the table along with its
                // update-sequence entry. Otherwise a deleted record is removed from the
                // SearchResult offline store, and for templates without an offline table the saved
                // cache entry is dropped whether or not the record was deleted.
                if (metaObject.getUseOfflineTable() && curObject.getIsDeleted()) {
                    //Objekt aus der Offline-Tabelle löschen
                    OfflineDatabaseSaveService offlineDatabaseSaveService = new OfflineDatabaseSaveService(coreModel);
                    offlineDatabaseSaveService.deleteUpdateSequenceEntry(metaObject, curObject.getPrimaryKey());
                    offlineDatabaseSaveService.deleteObject(metaObject, curObject.getPrimaryKey());
                } else {
                    if (curObject.getIsDeleted()) {
                        SearchResult.removeOfflineObject(metaObject.getMetaObjectId(), curObject.getPrimaryKey());
                    }

                    if (!metaObject.getUseOfflineTable()) {
                        SearchResult.deleteSavedObject(curObject.getSaveCacheId());
                    }
                }

                curObject.setFields(null);
                MetaObjectModel.Destroy(curObject);

            } else {
                // Before the failure is recorded, references in the failed record are rewritten to
                // keys that changed earlier in this run.
                if (mChangedPrimaryKeys.size() > 0) {
                    // Beim Datensatz mit Upload-Fehler sind evtl. Referenzen auf geänderte PKs nötig
                    curObject.updateChangedReferenceValues(mChangedPrimaryKeys);
                }
                // A null result counts as a network failure and stores "Network failed" as the
                // message.
                uploadErrorDictionary.put(curObject.getPrimaryKey(), (result != null ? result.getMessage() : "Network failed"));
                SyncUtils.SetSyncSucceed(false, getContext(), "Beim Upload eines Elements wurde ein Fehler gemeldet");


                curObject.setFields(null);
                MetaObjectModel.Destroy(curObject);
                // When the credentials forbid downloading after an upload error, the remaining
                // queued records get their references rewritten and the run is finished. The
                // cancel flag then stops both the upload loop and the download step in
                // performSync.
                if (coreModel.getCredentials().isNoDownloadAfterUploadErrors()) {
                    if (mChangedPrimaryKeys.size() > 0) {
                        // Alle nachfolgenden Elemente bekommen die geänderten Referenzen
                        for (int index = currentSyncIndex + 1; index < mUploadObjects.size(); index++) {
                            MetaObjectModel object = mUploadObjects.get(index);
                            object.updateChangedReferenceValues(mChangedPrimaryKeys);
                            object.setFields(null);
                            MetaObjectModel.Destroy(object);

                        }
                    }
                    finishSync(false);
                    SyncUtils.RemoveSyncNotification(getContext());
                    mCurrentSyncCancelled = true;
                }
            }
        } catch (Exception localException) {
        }
    }

    /*
    Ein neues Objekt "currentUploadObject" darf nur dann markiert werden, wenn in der Liste der
    zu synchronisierenden Objekte kein nicht-neues Objekt mit gleichem Primärschlüssel und
    gleichem Meta-Objekt existiert (Optimistic-Lock-Konflikt).
     */
    private boolean getShouldSetDeleteAfterSyncToOne(MetaObjectModel currentUploadObject) {
        // Applies to new records only. For example, a new record with key K1 in template T returns
        // false if a non-new K1 in T is also queued; a non-new record always returns true.
        if (currentUploadObject.getIsNew()) {
            for (MetaObjectModel updateObject : mUploadObjects) {
                if (!updateObject.getIsNew()
                        && updateObject.getPrimaryKey().equals(currentUploadObject.getPrimaryKey())
                        && updateObject.getMetaObjectId().equals(currentUploadObject.getMetaObjectId())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Outside manual offline mode and with mobile sync off, only Wi-Fi counts; in manual mode or
     * with mobile sync on, any connection counts.
     */
    private boolean connectionRequirementsMet() {

        if (mSettings.getOfflineMode() != Settings.OfflineMode.MANUALLY && (!mSettings.isSyncOnMobileActive())) {
            if (!mSettings.isSyncOnMobileActive()) {
                return Connectivity.isConnectedWifi(getContext());
            }
            return Connectivity.isConnected(getContext());
        }

        return Connectivity.isConnected(getContext());
    }

    /**
     * Pings the service every 29 seconds on its own thread while the running flag is set, waiting
     * for each response. The flag is checked only before each sleep, so a run that ends mid-sleep
     * still sends one last ping.
     */
    private void keepSyncAlive() {
        new Thread(() -> {
            while (SyncUtils.GetSyncRunning(getContext())) {
                Log.i(SYNC, "keepSyncAlive - Sync Running, thread sleeping");
                try {
                    Thread.sleep(29000);
                    Log.i(SYNC, "keepSyncAlive - Ping Service");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                PingNetworkTask pingNetworkTask = new PingNetworkTask(coreModel);
                pingNetworkTask.start();
                pingNetworkTask.getResponse();
                Log.i(SYNC, "Ping done");
            }
            Log.i(SYNC, "leaving keepSyncAlive");
        }).start();
    }

    // ICheckSyncResultDelegate
    @Override
    public void checkSyncCompleted(final WebServiceNetworkTask task, final String metaObjectId, final boolean sanityCheckFailed) {
        // A cancelled run returns here without finishing, because the sync thread finishes it. An
        // id that is not among offlineObjects finishes the run.
        Log.i(SYNC, "checkSyncCompleted: " + metaObjectId);

        if (mCurrentSyncCancelled) {
            Log.i(SYNC, "Sync cancelled - returning");
            return;
        }

        for (DLCDownloadObject curObjectEntry : offlineObjects) {
            if (!(curObjectEntry instanceof DataTemplateModel)) {
                continue;
            }
            DataTemplateModel curObject = (DataTemplateModel) curObjectEntry;
            if (curObject.getMetaObjectId().equals(metaObjectId)) {
                if (curObject.getUseOfflineTable()) {
                    OfflineDatabaseTableService offlineDatabaseTableService = new OfflineDatabaseTableService(coreModel);
                    int size = offlineDatabaseTableService.getLocalObjectCount(curObject);

                    // The sanityCheckFailed value is passed on and the request starts at packet 0.
                    // The initial-load flag follows the same rule as in syncElementAtIndex.
                    curObject.requestSync(this, coreModel, size == 0 ? true : false, true, sanityCheckFailed, 0);
                } else {
                    curObject.requestSync(this, coreModel, isInitialSynchronisation, true, sanityCheckFailed, 0);
                }

                return;
            }
        }
        finishSync(false);
    }


    // MARK:  -  IRequestSyncResultDelegate
    @Override
    public void requestSyncCompleted(final int result, final String metaObjectId) {
        // Only logs; progress through the downloads and the finish are driven by
        // startDownloadSync.
        Log.i(TAG, "Sync tick completed for " + metaObjectId);
    }

    // ISaveTaskResultDelegate
    @Override
    public void saveTaskDidCompleteWithResult(final SaveNetworkTask task, final SaveResult result) {
        // The save task supplies the key value from before the save, so uploadElementCompleted can
        // detect a changed key.
        uploadElementCompleted(result, task.getOldKeyFieldValue());
    }

    // IDeleteTaskResultDelegate
    @Override
    public void deleteTaskDidCompleteWithResult(final DeleteNetworkTask task, final SaveResult result) {
        // Deletes have no old key value, so null is passed, and it goes unused for deleted
        // records.
        uploadElementCompleted(result, null);
    }
}
