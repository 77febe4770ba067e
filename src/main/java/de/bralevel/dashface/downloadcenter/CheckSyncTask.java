package de.bralevel.dashface.downloadcenter;

import android.os.AsyncTask;

import de.bralevel.dashface.models.CoreModel;
import de.bralevel.dashface.models.SearchResult;
import de.bralevel.dashface.network.CheckSyncNetworkTask;

import java.util.Map;

/**
 * Runs the checksync service for one meta object in the background: the server compares the
 * local keys and CRCs with its data and returns the counts and the keys deleted there,
 * which are removed locally before the delegate gets the result.
 */
public class CheckSyncTask extends AsyncTask<Void, Void, Object> {

    private final String metaObjectId;
    private final ICheckSyncResultDelegate delegate;
    private final CheckSyncNetworkTask task;

    /**
     * @param localObjects Primary key to CRC of every object stored locally
     */
    public CheckSyncTask(CoreModel salesModel, String metaObjectId, Map<String, String> localObjects, ICheckSyncResultDelegate delegate) {
        super();
        this.metaObjectId = metaObjectId;
        this.delegate = delegate;

        task = new CheckSyncNetworkTask(salesModel);
        task.setMetaObjectId(metaObjectId);
        task.setLocalObject(localObjects);
    }

    @Override
    protected Object doInBackground(Void... params) {
        task.start();

        // The v1 sync keeps every object in SearchResult, with or without an offline table.
        if (task.getResponse() instanceof Map) {
            for (String primaryKey : task.getDeletedEntries().keySet()) {
                SearchResult.removeOfflineObject(metaObjectId, primaryKey);
            }
        }

        return task.getResponse();
    }

    /**
     * The delegate is called for a failed request too; the counts then stay 0.
     */
    @Override
    protected void onPostExecute(Object result) {
        if (delegate != null) {
            delegate.checkSyncCompleted(task, metaObjectId, false);
        }
    }

    @Override
    protected void onCancelled() {
        task.cancelNetworkTask();
    }
}
