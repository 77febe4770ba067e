/*
 * Reconfigures the app from a server configuration response. On the UI thread it first empties
 * both search caches, removes four sync flags from the default preferences and deletes the client
 * image. In the background the network task fetches the response, which is parsed into meta views,
 * stored in the core model and saved. Failure travels as an Exception value inside the Object
 * result: onPostExecute passes its localized message to the callback, and otherwise stamps
 * LastSynchDate and reports success with an empty message.
 */
package de.bralevel.dashface.helper.asynctasks;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import androidx.preference.PreferenceManager;

import de.bralevel.dashface.interfaces.IDownloadProgressListener;
import de.bralevel.dashface.models.CoreModel;
import de.bralevel.dashface.models.MetaViewModel;
import de.bralevel.dashface.network.ConfigureApplicationNetworkTask;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigureApplicationTask extends AsyncTask<Void,Integer,Object>
{
    /**
     * Shared by all three phases; it supplies the context for preferences and receives the parsed
     * configuration.
     */
    private final CoreModel mCoreModel;
    private final IConfigureApplicationCallback mConfigureApplicationCallback;

    public interface IConfigureApplicationCallback
    {
        void onConfigureApplicationFinished(boolean success, String errorMessage);
    }

    /**
     * Built in the constructor with the same core model and progress listener, so download
     * progress is reported while doInBackground runs.
     */
    private final ConfigureApplicationNetworkTask mConfigureApplicationNetworkTask;

    public ConfigureApplicationTask(CoreModel coreModel, IDownloadProgressListener progressListener, IConfigureApplicationCallback callback)
    {
        super();
        mConfigureApplicationNetworkTask = new ConfigureApplicationNetworkTask(coreModel);
        mConfigureApplicationNetworkTask.setProgressListener(progressListener);
        mCoreModel = coreModel;
        mConfigureApplicationCallback = callback;
    }

    @Override
    protected void onPreExecute()
    {
        Log.d("Config","onPreExecute");
        mCoreModel.setLastSearchCache(new HashMap<>());
        mCoreModel.clearSearchCache();

        // Die Synch-Flags in den Prefs löschen
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(mCoreModel.getCurrentContext()).edit();
        prefs.remove("LastDownloadSyncDateString");
        prefs.remove("SYNC_RUNNING");
        prefs.remove("LastDownloadSyncSucceed");
        prefs.remove("LastSynchDate");
        // commit writes synchronously, so the flags are gone from disk before doInBackground
        // starts.
        prefs.commit();

        //Aktuelles Clientbild löschen.
        mCoreModel.getCredentials().deleteClientImage();
    }

    @Override
    protected Object doInBackground(Void... params)
    {
        Log.d("Config","doInBackground start");
        // start runs on this background thread, and getResponse is read only after start returns.
        mConfigureApplicationNetworkTask.start();
        Log.d("Config","doInBackground response");
        Object result = mConfigureApplicationNetworkTask.getResponse();
        // Network errors come back as Exception objects rather than thrown, and are returned
        // unchanged so onPostExecute reports them.
        if(result instanceof Exception)
        {
            return result;
        }

        // Existing meta views are cleared before the new response is parsed.
        mCoreModel.clearMetaViews();

        Log.d("Config","initMetaViews");
        List<MetaViewModel> metaViews = MetaViewModel.initMetaViews((Map)result);
        Log.d("Config","initMetaViews fertig");

        if(metaViews == null)
        {
            // A null parse result is wrapped as an Exception so it reaches the callback like a
            // network error.
            return new Exception("Invalid configuration response");
        }
        mCoreModel.updateMetaViews(metaViews);

        Log.d("Config","saveMetaViews");
        // The raw response map is saved, not the parsed list.
        mCoreModel.saveMetaViews((Map)result);

        Log.d("Config","saveMetaViews fertig");

        return result;
    }

    @Override
    protected void onPostExecute(Object result)
    {
        super.onPostExecute(result);

        // Any Exception result, from the network or from parsing, ends here with success false and
        // no preference written.
        if(result instanceof Exception)
        {
            mConfigureApplicationCallback.onConfigureApplicationFinished(false, ((Exception)result).getLocalizedMessage());
            return;
        }

        // "Synch durchgeführt" Flag in den Prefs setzen
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(mCoreModel.getCurrentContext()).edit();
        // Only a successful run records the sync time, stored as epoch milliseconds of the current
        // moment.
        prefs.putLong("LastSynchDate", Calendar.getInstance().getTimeInMillis());
        prefs.commit();

        mConfigureApplicationCallback.onConfigureApplicationFinished(true, "");
    }
}
