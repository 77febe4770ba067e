/*
 * Wraps one save request that is built in the constructor: doInBackground starts it and returns
 * its response, and onPostExecute turns that response into a SaveResult for the delegate.
 * runOnCurrentThread runs both steps synchronously on the caller's thread instead of through
 * execute. Any response that is not a Map, null included, produces a failed SaveResult with a
 * fixed network error message, and the delegate is called once per run either way.
 */
package de.bralevel.dashface.downloadcenter;

import android.content.Context;
import android.os.AsyncTask;

import de.bralevel.dashface.models.CoreModel;
import de.bralevel.dashface.models.MetaObjectModel;
import de.bralevel.dashface.models.SaveResult;
import de.bralevel.dashface.network.SaveNetworkTask;

import java.util.Map;

/**
 * The SaveTask allows to save an object to the server on a background thread.
 */
public class SaveTask extends AsyncTask<Void, Integer, Object> {


    /**
     * Network task to save an object on the server
     */
    private final SaveNetworkTask mSaveNetworkTask;
    /**
     * Called without a null check, so it must not be null.
     */
    private final ISaveTaskResultDelegate delegate;

    public SaveTask(CoreModel salesModel, Context context, Map<String, String> data, String metaObjectId, String metaViewId, boolean isNew, MetaObjectModel metaObject, String keyField, ISaveTaskResultDelegate delegate) {
        this.delegate = delegate;
        mSaveNetworkTask = new SaveNetworkTask(salesModel, data, metaObjectId, metaViewId, isNew, metaObject, keyField);
    }

    public void runOnCurrentThread() {
        Object result = doInBackground();
        onPostExecute(result);
    }

    @Override
    protected Object doInBackground(Void... params) {
        mSaveNetworkTask.start();

        return mSaveNetworkTask.getResponse();
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);

        SaveResult currentResult;

        // A Map response means the server answered, and getSaveResult supplies the outcome, which
        // can still be unsuccessful.
        if (result != null && result instanceof Map) {
            currentResult = mSaveNetworkTask.getSaveResult();
            delegate.saveTaskDidCompleteWithResult(mSaveNetworkTask, currentResult);
        }
        else{
            currentResult = new SaveResult(null);
            currentResult.setSucceed(false);
            currentResult.setMessage("NetworkException - please try again or contact your administrator");

            delegate.saveTaskDidCompleteWithResult(mSaveNetworkTask, currentResult);
        }

    }


}
