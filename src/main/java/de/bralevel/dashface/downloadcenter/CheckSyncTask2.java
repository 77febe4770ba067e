package de.bralevel.dashface.downloadcenter;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import de.bralevel.dashface.LoginScreenActivity;
import de.bralevel.dashface.downloadcenter.syncadapter.SyncUtils;
import de.bralevel.dashface.enums.LicenseStatus;
import de.bralevel.dashface.models.CoreModel;
import de.bralevel.dashface.models.DataTemplateModel;
import de.bralevel.dashface.models.SearchResult;
import de.bralevel.dashface.network.CheckSyncNetworkTask2;
import de.bralevel.dashface.offline.OfflineDatabaseSaveService;

import java.util.Map;

/**
 * Runs the checksync2 service for one meta object in the background. It removes the keys deleted
 * on the server locally, runs the sanity check of the local object count and checks the license
 * status of the answer before the delegate gets the result.
 */
public class CheckSyncTask2 extends AsyncTask<Void, Void, Object> {

    private final CoreModel mCoreModel;
    private final DataTemplateModel templateModel;
    private final boolean firstLoad;
    private final int localObjectCount;
    private final ICheckSyncResultDelegate delegate;
    private CheckSyncNetworkTask2 task = null;
    private boolean mSanityCheckFailed = false;

    /**
     * @param firstLoad        Nothing is stored locally, so the server is asked to send every entry
     *                         (resetClient)
     * @param localObjectCount Number of objects stored locally, compared with the server's counts
     */
    public CheckSyncTask2(CoreModel salesModel, DataTemplateModel templateModel, boolean firstLoad, int localObjectCount, ICheckSyncResultDelegate delegate) {
        super();
        mCoreModel = salesModel;
        this.templateModel = templateModel;
        this.firstLoad = firstLoad;
        this.localObjectCount = localObjectCount;
        this.delegate = delegate;
    }

    /**
     * Runs the check on the caller's thread, so the delegate has been called before this returns.
     */
    public void runOnCurrentThread() {
        Object result = doInBackground();
        onPostExecute(result);
    }

    @Override
    protected Object doInBackground(Void... params) {
        startCheck(firstLoad);

        // The server counts the objects it expects on the device as changed, unchanged or deleted.
        // If the local count differs, the check is repeated with resetClient, so that the request
        // sync returns every object and the local ones it no longer returns can be deleted.
        if (!firstLoad && !isCancelled() && task.getResponse() instanceof Map && task.isSucceed() && hasLicense()
                && localObjectCount != task.getNumChangedEntries() + task.getNumUnchangedEntries() + task.getDeletedEntries().size()) {
            mSanityCheckFailed = true;
            startCheck(true);
        }

        if (task.getResponse() instanceof Map && hasLicense()) {
            deleteLocalObjects(task.getDeletedEntries());
        }

        return task.getResponse();
    }

    /**
     * A license the server does not grant (only LicenseValid and LicenseUpdateRequested are
     * accepted, as at login) cancels the sync and sends the user to the login, which shows the
     * server's message; the delegate is not called then. A failed request reaches the delegate
     * with all counts at 0.
     */
    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof Map && !hasLicense()) {
            Context context = mCoreModel.getCurrentContext();
            SyncUtils.CancelSync(context);

            Intent intent = new Intent(context, LoginScreenActivity.class);
            intent.putExtra("LicenseExpired", true);
            intent.putExtra("Message", task.getMessage());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
            return;
        }

        if (delegate != null) {
            delegate.checkSyncCompleted(task, templateModel.getMetaObjectId(), mSanityCheckFailed);
        }
    }

    @Override
    protected void onCancelled() {
        if (task != null) {
            task.cancelNetworkTask();
        }
    }

    private void startCheck(boolean resetClient) {
        task = new CheckSyncNetworkTask2(mCoreModel);
        task.setMetaObjectId(templateModel.getMetaObjectId());
        task.setResetClient(resetClient);
        task.start();
    }

    private boolean hasLicense() {
        LicenseStatus licenseStatus = task.getLicenseStatus();
        return licenseStatus == LicenseStatus.LicenseValid || licenseStatus == LicenseStatus.LicenseUpdateRequested;
    }

    /**
     * Removes the objects the server reported as deleted from the local store of their template
     * (sync v2, where templates with an offline table keep their objects there).
     */
    private void deleteLocalObjects(Map<String, String> deletedEntries) {
        if (deletedEntries == null || deletedEntries.isEmpty()) {
            return;
        }

        OfflineDatabaseSaveService saveService = new OfflineDatabaseSaveService(mCoreModel);

        for (String primaryKey : deletedEntries.keySet()) {
            if (templateModel.getUseOfflineTable()) {
                saveService.deleteObject(templateModel, primaryKey);
            } else {
                SearchResult.removeOfflineObject(templateModel.getMetaObjectId(), primaryKey);
            }
        }
    }
}
