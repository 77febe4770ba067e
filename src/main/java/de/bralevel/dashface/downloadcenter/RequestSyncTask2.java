package de.bralevel.dashface.downloadcenter;

import android.os.AsyncTask;
import android.util.Log;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.Settings;
import de.bralevel.dashface.downloadcenter.syncadapter.SyncUtils;
import de.bralevel.dashface.features.binary.BinaryDownloadHelper;
import de.bralevel.dashface.features.logging.LogDatabaseService;
import de.bralevel.dashface.features.logging.LogLevel;
import de.bralevel.dashface.models.CoreModel;
import de.bralevel.dashface.models.DataTemplateFieldModel;
import de.bralevel.dashface.models.DataTemplateModel;
import de.bralevel.dashface.models.MetaObjectModel;
import de.bralevel.dashface.models.SearchResult;
import de.bralevel.dashface.network.RequestSyncNetworkTask2;
import de.bralevel.dashface.offline.OfflineDatabaseSaveService;
import de.bralevel.dashface.views.rows.BinaryDetailRow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Runs a Synchronization task in the background and returns the result to the calling context (thread) after
 * finishing it's work. After each package, a progress update is published so that the actual
 * sync process can be tracked for each package.
 */
public class RequestSyncTask2 extends AsyncTask<Void, Integer, Integer> {

    private final DataTemplateModel templateModel;
    private final String metaObjectId;
    private final int startPacket;
    private final IRequestSyncResultDelegate delegate;
    private final CoreModel mCoreModel;
    private RequestSyncNetworkTask2 task = null;
    private final OfflineDatabaseSaveService mSaveService;
    /**
     * Null unless the sanity check was requested. Each key returned by the server is removed from
     * the list, and the keys left after a complete loop are deleted locally.
     */
    private List<String> mSanityCheckLocalPrimaryKeys;
    /**
     * Set when a packet has failed too often; onPostExecute then cancels the sync through
     * SyncUtils.
     */
    private boolean mCancelSync = false;
    private volatile boolean mContinuationStored = false;
    private final boolean firstCharge;

    /**
     * Prepare variables for the RequestSyncTask
     *
     * @param templateModel       The meta object which should be synced
     * @param delegate            The delegate to catch the result of the task
     * @param salesModel          Reference to the CoreModel which should be used for this process
     * @param firstCharge         If set to true, the offline table for this object will be truncated before inserting
     *                            the returned values from the server
     * @param loadSanityCheckKeys If set to true, the local primary keys are loaded so that objects no longer
     *                            returned by the server can be deleted locally
     * @param startPacket         When used as a continued sync, this parameter holds the startup number of the package-loop
     */
    public RequestSyncTask2(final DataTemplateModel templateModel, final IRequestSyncResultDelegate delegate, CoreModel salesModel, boolean firstCharge, boolean loadSanityCheckKeys, int startPacket) {
        super();
        metaObjectId = templateModel.getMetaObjectId();
        this.startPacket = startPacket;
        this.templateModel = templateModel;
        this.delegate = delegate;
        mCoreModel = salesModel;
        this.firstCharge = firstCharge;
        mSaveService = new OfflineDatabaseSaveService(salesModel);

        // The local key list is read in the constructor, on the thread that creates the task,
        // before any packet is fetched.
        if (loadSanityCheckKeys) {
            if (templateModel.getUseOfflineTable()) {
                mSanityCheckLocalPrimaryKeys = mSaveService.getPrimaryKeyList(templateModel, false);
            } else {
                mSanityCheckLocalPrimaryKeys = SearchResult.getPrimaryKeyList(templateModel.getMetaObjectId());
            }
        }
    }

    /**
     * Runs the sync on the caller's thread instead of through execute. Since isCancelled() stays
     * false, only the packet count or the retry limit ends the loop.
     */
    public void runOnCurrentThread() {
        Integer result = doInBackground();
        onPostExecute(result);
    }

    @Override
    protected Integer doInBackground(Void... params) {

        int packetCount = templateModel.getDlcNumPackets();

        Log.i("SYNC", "Start SYNC: " + templateModel.getName());
        Log.i("SYNC", "Pakete: -> " + packetCount);

        int countOfSyncedObjects = 0;
        int retryCount = 0;

        if (packetCount == 0) {
            publishProgress(0);
            return 0;
        }

        // Starts at startPacket so an interrupted sync can continue. i advances after a stored or
        // skipped packet, never on a retry.
        int i = startPacket;
        boolean allPacketsFetched = startPacket == 0;
        while (i < packetCount && !isCancelled()) {
            Log.i("SYNC", templateModel.getName() + ": Paket " + (i + 1) + "von " + packetCount);

            templateModel.setDlcCurrentPacket(i);

            task = new RequestSyncNetworkTask2(mCoreModel, metaObjectId, i);
            task.setMetaObjectId(metaObjectId);
            task.start();

            Object result = task.getResponse();

            // A failed packet is retried after 5 s, up to 5 retries (6 attempts in all). After
            // that, the continuation data is stored and the sync stops.
            if (result instanceof Exception) {
                Exception e = (Exception) result;

                if (mCoreModel != null && mCoreModel.getUseLogging())
                {
                    LogDatabaseService.INSTANCE.addLog(LogLevel.Info, "Sync", "Sync Exception bei MetaObjekt: " +  templateModel.getName() + "; Retry-Count: " + retryCount);
                    LogDatabaseService.INSTANCE.addLog(LogLevel.Info, "Sync", e.getLocalizedMessage());
                }

                if (retryCount >= 5) {
                    publishProgress(i);

                    mCancelSync = true;
                    setContinuationProperties(packetCount, i);
                    // The continuation keeps the original count, while the template's count
                    // shrinks to i + 1 so that i counts as the last packet. Returning here skips
                    // the sanity deletion and commitLastPackage.
                    templateModel.setDlcNumPackets(i + 1);
                    return countOfSyncedObjects;
                }

                try {
                    Thread.sleep(5000);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }

                // retry the same package
                retryCount++;

                continue;
            }

            // A successful response restores the full retry budget for the next packet.
            retryCount = 0; //clear

            DataTemplateModel mosc = DashfaceApplication.getInstance().getCoreModel().getDataTemplatesByKey().get(metaObjectId);
            if (mosc == null) {
                allPacketsFetched = false;
                i++;
                continue;
            }

            DataTemplateFieldModel primaryKeyField = mosc.getKeyField();

            if (primaryKeyField == null) {
                allPacketsFetched = false;
                i++;
                continue;
            }

            List<MetaObjectModel> metaObjectModels = new ArrayList<>();

            Map<String, Object> r = (Map<String, Object>) result;

            Map<String, Object> requestSyncResult = (Map<String, Object>) r.get("RequestSync2Result");

            List<Map<String, Object>> resultList = (List<Map<String, Object>>) requestSyncResult.get("Result");

            for (int i2 = 0; i2 < resultList.size(); ++i2) {
                Map<String, Object> currentObject = resultList.get(i2);

                // load the data into the basic meta object model
                List<Map<String, String>> fieldList = (List<Map<String, String>>) currentObject.get("DataFields");
                MetaObjectModel object = new MetaObjectModel(fieldList);
                object.unregisterPrimaryKeyBroadcastListener();

                // now assign the primary key value to the 'primaryKey' String variable of the model

                String primaryKey = object.getFields().get(primaryKeyField.getName());
                object.setPrimaryKey(primaryKey);

                if (mSanityCheckLocalPrimaryKeys != null) {
                    // List.remove drops only one occurrence, so a key listed twice locally keeps
                    // one entry.
                    mSanityCheckLocalPrimaryKeys.remove(primaryKey);
                }

                Object canDelete = currentObject.get("CanDelete");

                if (canDelete != null) {
                    object.setCanDelete((Boolean) canDelete);
                }

                Object canModify = currentObject.get("CanModify");

                if (canModify != null) {
                    object.setCanModify((Boolean) canModify);
                }

                Object crc = currentObject.get("CRC");

                if (crc != null) {
                    object.setCrc((String) crc);
                }

                object.setMetaObjectId(metaObjectId);

                metaObjectModels.add(object);
            }

            // The raw response map is not used after parsing.
            r.clear();

            // Templates with an offline table are stored through the save service, others through
            // SearchResult. A failure stores the continuation at this packet and stops the sync.
            try {
                if (mosc.getUseOfflineTable()) {
                    mSaveService.storeSyncResults(metaObjectModels, mosc, firstCharge);
                } else {
                    SearchResult.storeSyncResults(metaObjectModels, mCoreModel, mosc, firstCharge);
                }
            } catch (Exception e) {
                e.printStackTrace();
                mCancelSync = true;
                setContinuationProperties(packetCount, i);
                return countOfSyncedObjects;
            }

            if (mosc.isLoadOfflineBinaryData()) {
                List<BinaryDetailRow> binaryRows = mCoreModel.findBinaryFieldsForMetaObject(mosc);
                // The await keeps the next packet from being requested until the helper reports
                // that this packet's binaries are finished. An interrupt just ends the wait.
                CountDownLatch countDownLatch = new CountDownLatch(1);
                BinaryDownloadHelper helper = new BinaryDownloadHelper(binaryRows, metaObjectModels);

                helper.setFinishedHandler(countDownLatch::countDown);
                helper.startWork();

                try {
                    countDownLatch.await();
                } catch (InterruptedException e) {
                }
            }

            countOfSyncedObjects += metaObjectModels.size();
            metaObjectModels.clear();

            publishProgress(i);
            i++;
        }

        // Runs only when every packet from the first on was fetched, not after an early return.
        if (allPacketsFetched && !isCancelled() && mSanityCheckLocalPrimaryKeys != null && mSanityCheckLocalPrimaryKeys.size() > 0) {
            deleteSanityObjects();
        }

        // Requests the index equal to the packet count, one past the last data packet. On success
        // the interruption state is cleared; otherwise the continuation is stored at that index.
        commitLastPackage();

        Log.i("SYNC", templateModel.getName() + " - " + countOfSyncedObjects + " Objekte synchronisiert");
        return countOfSyncedObjects;
    }

    @Override
    protected void onPostExecute(Integer integer) {

        // The sync is cancelled before the delegate is called, and the delegate still receives the
        // partial count.
        if (mCancelSync) {
            SyncUtils.CancelSync(CoreModel.getInstance().getCurrentContext());
        }
        if (integer == null) {
            if (delegate != null) {
                delegate.requestSyncCompleted(0, metaObjectId);
            }
        } else {
            if (delegate != null) {
                delegate.requestSyncCompleted(integer, metaObjectId);
            }
        }

    }

    @Override
    protected void onCancelled() {
        System.out.println("cancelled Task");
        if (task != null) {
            task.cancelNetworkTask();
        }
    }

    /*
    * Publishes the current percentage of where in the total sync task (basically the meta object) progress is done
    * */
    @Override
    protected void onProgressUpdate(Integer... values) {
        float progressInPercentage = (float) (((values[0] + 1) * 100.0) / templateModel.getDlcNumPackets());


        templateModel.secondaryProgressChanged(progressInPercentage, values[0], templateModel.getDlcNumPackets());
        if (values[0] + 1 == templateModel.getDlcNumPackets() || templateModel.getDlcNumPackets() == 0) {

            templateModel.secondaryProgressFinished();
        }

        // If this was a continued sync, reset the progress variables for the interrupted sync
        if (startPacket > 0 && !mContinuationStored) {
            Settings mSettings = new Settings(mCoreModel.getCurrentContext());
            mSettings.resetSyncInterruptionState();
        }
    }

    private void commitLastPackage() {
        task = new RequestSyncNetworkTask2(mCoreModel, metaObjectId, templateModel.getDlcNumPackets());
        task.setMetaObjectId(metaObjectId);
        task.start();

        if (task.isSuccess()) {
            Settings mSettings = new Settings(mCoreModel.getCurrentContext());
            mSettings.resetSyncInterruptionState();
        } else {
            setContinuationProperties(templateModel.getDlcNumPackets(), templateModel.getDlcNumPackets());
        }
    }

    /**
     * Stores where to resume: the template, its packet count and the packet number. Example: a
     * failure at index 3 of 10 stores count 10 and packet 3.
     */
    private void setContinuationProperties(int packageCount, int packageId) {
        mContinuationStored = true;
        LogDatabaseService.INSTANCE.addLog(LogLevel.Info, "Sync", "Sync failed, setting continuation properties");
        Settings mSettings = new Settings(mCoreModel.getCurrentContext());
        mSettings.setLastOfflineSyncInterrupted(true);
        mSettings.setLastOfflineSyncMetaObjectId(templateModel.getMetaObjectId());
        mSettings.setLastOfflineSyncMoNumPackets(packageCount);
        mSettings.setLastOfflineSyncPacketNumber(packageId);
    }

    private void deleteSanityObjects() {
        // The keys still in the list were not returned by the server
        // Now delete the corresponding objects here in the local table
        for (String primaryKey : mSanityCheckLocalPrimaryKeys) {
            if (templateModel.getUseOfflineTable()) {
                mSaveService.deleteObject(templateModel, primaryKey);
            } else {
                SearchResult.removeOfflineObject(metaObjectId, primaryKey);
            }
        }
    }

}
