package de.bralevel.dashface.downloadcenter;

import android.content.Context;
import android.os.AsyncTask;

import de.bralevel.dashface.models.CoreModel;
import de.bralevel.dashface.models.SaveResult;
import de.bralevel.dashface.network.DeleteNetworkTask;

import java.util.Map;

/**
 * The DeleteTask allows to delete an object on the server on a background thread.
 */
public class DeleteTask extends AsyncTask<Void, Integer, Object> {

    /**
     * Network task to delete an object on the server
     */
    private final DeleteNetworkTask mDeleteNetworkTask;
    private final IDeleteTaskResultDelegate delegate;

    public DeleteTask(CoreModel salesModel, Context context, Map<String, String> fields, String metaObjectId, IDeleteTaskResultDelegate delegate) {
        this.delegate = delegate;
        mDeleteNetworkTask = new DeleteNetworkTask(salesModel, fields, metaObjectId);
    }

    /**
     * Runs the delete on the caller's thread, so the delegate has been called before this returns.
     */
    public void runOnCurrentThread() {
        Object result = doInBackground();
        onPostExecute(result);
    }

    @Override
    protected Object doInBackground(Void... params) {
        mDeleteNetworkTask.start();

        return mDeleteNetworkTask.getResponse();
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);

        // The server's result is kept even when the response became an exception, which happens
        // when the error dialog of DeleteNetworkTask cannot be shown off the UI thread. Without
        // any result a failed SaveResult with a fixed message is passed, so the delegate is
        // called in every case.
        SaveResult currentResult = mDeleteNetworkTask.getSaveResult();

        if (currentResult == null) {
            currentResult = new SaveResult(null);
            currentResult.setSucceed(false);
            currentResult.setMessage("NetworkException - please try again or contact your administrator");
        }

        delegate.deleteTaskDidCompleteWithResult(mDeleteNetworkTask, currentResult);
    }
}
