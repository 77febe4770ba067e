/*
 * Fetches account aggregations through the network task in the background, then replaces the core
 * model's aggregations on the UI thread. A null response is reported as failure with the
 * status_failed string. An Exception is reported with its localized message. Any other result is
 * parsed, the old aggregations are removed, new ones with unseen keys are added, the set is saved,
 * and success is reported with an empty message.
 */
package de.bralevel.dashface.helper.asynctasks;

import android.os.AsyncTask;

import de.bralevel.dashface.R;
import de.bralevel.dashface.interfaces.IDownloadProgressListener;
import de.bralevel.dashface.models.CoreModel;
import de.bralevel.dashface.models.turnover.AggregationRoot;
import de.bralevel.dashface.network.SyncAccountNetworkTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SyncAccountTask extends AsyncTask<Void,Integer,Object>
{
    private final CoreModel mCoreModel;
    private final SyncAccountNetworkTask mSyncAccountNetworkTask;
    private final ISyncAccountTaskCallback mSyncAccountTaskCallback;

    public interface ISyncAccountTaskCallback
    {
        void onSyncAccountTaskFinished(boolean success, String errorMessage);
    }

    public SyncAccountTask(CoreModel coreModel, IDownloadProgressListener progressListener, ISyncAccountTaskCallback callback)
    {
        mSyncAccountNetworkTask = new SyncAccountNetworkTask(coreModel);
        // The listener is optional; without it the network task is left with no progress listener
        // set.
        if(progressListener != null) {
            mSyncAccountNetworkTask.setProgressListener(progressListener);
        }
        mCoreModel = coreModel;
        mSyncAccountTaskCallback = callback;
    }

    @Override
    protected Object doInBackground(Void... params)
    {
        mSyncAccountNetworkTask.start();
        // The raw response is returned as is; all interpretation happens in onPostExecute on the
        // UI thread.
        return mSyncAccountNetworkTask.getResponse();
    }

    @Override
    protected void onPostExecute(Object result)
    {
        super.onPostExecute(result);

        // A null response gets a generic localized message, because there is no exception to read
        // one from.
        if(result == null)
        {
            mSyncAccountTaskCallback.onSyncAccountTaskFinished(false, mCoreModel.getCurrentContext().getString(R.string.status_failed));
        }
        else if(result instanceof Exception)
        {
            mSyncAccountTaskCallback.onSyncAccountTaskFinished(false, ((Exception)result).getLocalizedMessage());
        }
        else
        {
            List<AggregationRoot> aggregations = AggregationRoot.aggregationsFromObject((Map)result);
            // Iterating a copy means removeAggregation never changes the collection being looped
            // over.
            List<AggregationRoot> oldAggregations = new ArrayList<AggregationRoot>();
            for(AggregationRoot aggregationRoot : mCoreModel.getAggregations())
            {
                oldAggregations.add(aggregationRoot);
            }

            for(AggregationRoot oldAggregation : oldAggregations)
            {
                mCoreModel.removeAggregation(oldAggregation);
            }

            // When parsing yields null, the old aggregations have still been removed, so the empty
            // state is saved and success is reported.
            if(aggregations != null)
            {
                for(AggregationRoot aggregation : aggregations)
                {
                    // A key already in the model's key map is skipped.
                    if (!mCoreModel.getAggregationsByKey().containsKey(aggregation.getKey()))
                    {
                        mCoreModel.addAggregation(aggregation);
                    }
                }
            }

            // Saved after every successful response, even when nothing was added.
            mCoreModel.saveAggregations();

            mSyncAccountTaskCallback.onSyncAccountTaskFinished(true, "");
        }
    }
}
