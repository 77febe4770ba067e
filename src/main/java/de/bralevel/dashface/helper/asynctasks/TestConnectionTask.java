/*
 * Checks whether the service is reachable through the core model. It can run as an AsyncTask or
 * synchronously through runOnCurrentThread. Either way onPostExecute stores the result for
 * getResult and passes it to the optional callback.
 */
package de.bralevel.dashface.helper.asynctasks;

import android.os.AsyncTask;

import de.bralevel.dashface.models.CoreModel;

public class TestConnectionTask extends AsyncTask<Void, Void, Boolean> {

    private final CoreModel mCoreModel;
    /**
     * Passed to testServiceReachable; it stays false with the single-argument constructor.
     */
    private boolean mIgnoreUseCache;
    private boolean mResult;
    private TestConnectionCallback mTestedCallback;

    public TestConnectionTask(CoreModel coreModel) {
        super();
        mCoreModel = coreModel;
    }

    public TestConnectionTask(CoreModel coreModel, boolean ignoreUseCache) {
        super();
        mCoreModel = coreModel;
        mIgnoreUseCache = ignoreUseCache;
    }

    public void runOnCurrentThread(){
        // Both phases run on the calling thread, which blocks until the check ends, and the
        // callback fires on that same thread.
        boolean result = doInBackground().booleanValue();
        onPostExecute(result);
    }

    public void setTestedCallback(TestConnectionCallback callback){
        mTestedCallback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // A null core model yields false without trying the service.
        return mCoreModel != null && mCoreModel.testServiceReachable(mIgnoreUseCache);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Until this runs, getResult returns false.
        mResult = result;

        if(mTestedCallback != null){
            mTestedCallback.onConnectionTested(result);
        }
    }

    public boolean getResult(){
        return mResult;
    }

    @FunctionalInterface
    public interface TestConnectionCallback {
        void onConnectionTested(boolean connectionTestResult);
    }
}
