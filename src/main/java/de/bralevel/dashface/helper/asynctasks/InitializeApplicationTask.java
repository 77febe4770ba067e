/*
 * Loads local state in the background at app start. It opens the search result database, calls the
 * core model getters for the root meta views and the data templates by key so the cache is read,
 * and deletes expired push notifications. Then it notifies the callback on the UI thread.
 */
package de.bralevel.dashface.helper.asynctasks;

import android.os.AsyncTask;

import de.bralevel.dashface.features.push.PushNotificationDatabaseService;
import de.bralevel.dashface.models.CoreModel;
import de.bralevel.dashface.models.SearchResult;

public class InitializeApplicationTask extends AsyncTask<Void,Integer,Object>
{
    public interface IInitalizeApplicationCallback
    {
        void onInitializeApplicationFinished();
    }

    CoreModel mCoreModel;
    IInitalizeApplicationCallback mCallback;

    public InitializeApplicationTask(CoreModel coreModel, IInitalizeApplicationCallback callback)
    {
        super();
        mCallback = callback;
        mCoreModel = coreModel;
    }

    @Override
    protected Object doInBackground(Void... params)
    {
        // Datenbank beim Start öffnen
        SearchResult.initDB();

        // Ladevorgang LocalStorage
        // - Einlesen des Caches
        mCoreModel.getRootMetaViews();
        // The return values are ignored; the calls are made only for their loading side effect.
        mCoreModel.getDataTemplatesByKey();
        new PushNotificationDatabaseService(mCoreModel).deleteExpiredNotifications();


        // There is no result to pass on, because the callback takes no arguments.
        return null;
    }

    @Override
    protected void onPostExecute(Object result)
    {
        super.onPostExecute(result);

        // Called even though nothing signals failure; any exception thrown above would end the
        // task before this point.
        mCallback.onInitializeApplicationFinished();
    }
}
