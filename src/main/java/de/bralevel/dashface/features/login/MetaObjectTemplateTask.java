/*
 * Downloads object templates in the background, stores them in the CoreModel, then prepares
 * scripting templates for the meta views while publishing progress percentages. On the UI thread
 * the callback gets true only when the response is not an Exception, the credentials are valid and
 * the service URL is non-empty.
 */
package de.bralevel.dashface.features.login;

import android.os.AsyncTask;

import de.bralevel.dashface.interfaces.IDownloadProgressListener;
import de.bralevel.dashface.models.CoreModel;
import de.bralevel.dashface.models.DataTemplateModel;
import de.bralevel.dashface.models.MetaViewModel;
import de.bralevel.dashface.network.ObjectTemplatesNetworkTask;
import de.bralevel.dashface.scripting.ScriptingContainer;

import java.util.List;
import java.util.Map;

/**
 * Asynchronous task to receive the object templates from the backend.
 */
public class MetaObjectTemplateTask extends AsyncTask<Void, Integer, Object>
{

    private CoreModel mCoreModel;
    private final ObjectTemplatesNetworkTask mObjectTemplatesNetworkTask;
    private IMetaObjectTemplateTaskCallback mCallback;

    public MetaObjectTemplateTask(final CoreModel coreModel, final IDownloadProgressListener downloadProgressListener, IMetaObjectTemplateTaskCallback completedCallback)
    {
        mCoreModel = coreModel;
        mCallback = completedCallback;
        mObjectTemplatesNetworkTask = new ObjectTemplatesNetworkTask(coreModel);
        mObjectTemplatesNetworkTask.setProgressListener(downloadProgressListener);
    }

    @Override
    protected Object doInBackground(Void... voids)
    {
        mObjectTemplatesNetworkTask.start();
        Object result = mObjectTemplatesNetworkTask.getResponse();

        // Only a Map response is processed; any other result, such as an Exception, is returned
        // untouched for onPostExecute to judge.
        if (result instanceof Map)
        {
            Map resultMap = (Map) result;
            List<DataTemplateModel> dataTemplates = DataTemplateModel.initDataTemplates(resultMap);

            mCoreModel.updateDataTemplates(dataTemplates);
            mCoreModel.saveDataTemplates();

            // Progress 0 is published once the templates are stored and saved, before any script
            // work.
            publishProgress(0);

            int metaViewCount = mCoreModel.getMetaViewsByKey().size();
            int j = 0;

            for (MetaViewModel metaViewModel : mCoreModel.getMetaViewsByKey().values())
            {
                try
                {
                    if (metaViewModel.hasAtLeastOneScript())
                    {
                        metaViewModel.setScriptingTemplate(ScriptingContainer.prepareAndSaveScriptingTemplate(metaViewModel, mCoreModel));
                    }

                    // Division happens before multiplication: with 3 views, 100 / 3 is 33, so the
                    // steps are 33, 66, 99 and never reach 100. metaViewCount is nonzero here
                    // because the loop body runs only when there are views.
                    publishProgress(100 / metaViewCount * (++j));
                }
                catch (Exception ex)
                {
                    // A failing view is skipped without advancing j, so the percentages for later
                    // views lag by one step.
                    ex.printStackTrace();
                }
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Object result)
    {
        super.onPostExecute(result);

        // Credential validity is checked whatever the download returned, so a Map result still
        // reports false when the credentials are invalid.
        if (result instanceof Exception || !mCoreModel.getCredentials().getIsValid())
        {
            mCallback.onMetaObjectTemplateTaskCallbackCompleted(false);
        }
        else if (mCoreModel.getCredentials().getIsValid() && !mCoreModel.getCredentials().getServiceUrl().equals(""))
        {
            mCallback.onMetaObjectTemplateTaskCallbackCompleted(true);
        }
        else
        {
            mCallback.onMetaObjectTemplateTaskCallbackCompleted(false);
        }
    }
}
