/*
 * Saves one meta object either through a network request or into local offline storage, running
 * the work in a DialogAsyncTask from the base class. The constructors fix the template, the object
 * and the meta view, and choose which field map is saved. Setters attach an optional in-task
 * action and a completion callback. save() runs the task on the shared AsyncTask thread pool,
 * while saveSync() runs the same steps on the caller's thread. Inside the task, a successful save
 * whose result asks for it triggers a reload of the object through a search by its key field.
 */
package de.bralevel.dashface.features.save;

import android.app.Activity;
import android.os.AsyncTask;

import de.bralevel.dashface.R;
import de.bralevel.dashface.features.AsyncServiceBase;
import de.bralevel.dashface.features.search.SearchService;
import de.bralevel.dashface.models.CoreModel;
import de.bralevel.dashface.models.DataTemplateModel;
import de.bralevel.dashface.models.MetaObjectModel;
import de.bralevel.dashface.models.MetaViewModel;
import de.bralevel.dashface.models.SaveResult;
import de.bralevel.dashface.models.SearchResult;
import de.bralevel.dashface.network.SaveNetworkTask;
import de.bralevel.dashface.offline.OfflineDatabaseSaveService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SaveService extends AsyncServiceBase {

    private final DataTemplateModel mTemplateModel;
    private final MetaObjectModel metaObjectModel;
    private final String mMetaViewId;
    /**
     * Field map sent by the save. It starts as a copy of the object's fields or is the caller's
     * map, and during an online save it may be replaced or have its key field removed.
     */
    private Map<String, String> mChangedFields;
    /**
     * Optional hook run inside doInBackground, so it runs on the worker thread for save() and on
     * the caller's thread for saveSync().
     */
    private IAsyncAction mAsyncAction;
    /**
     * Optional hook called from onPostExecute with the final result.
     */
    private ISaveCompletedCallback mSaveCompletedCallback;
    /**
     * Passed through to both offline storage calls in saveOffline.
     */
    private boolean mIsFromScripting = false;

    /**
     * Shared setup for the public constructors; because the map is a copy, edits to it don't reach
     * the object until mergeFields runs.
     */
    private SaveService(Activity context, DataTemplateModel dtModel, MetaObjectModel objectModel,
                        String metaViewId) {
        super(context);
        mTemplateModel = dtModel;
        metaObjectModel = objectModel;
        mMetaViewId = metaViewId;
        // copy of the current fields
        mChangedFields = new HashMap<>(objectModel.getFields());
    }

    public SaveService(Activity context, DataTemplateModel dtModel, MetaObjectModel objectModel,
                       String metaViewId, boolean mIsFromScripting) {
        this(context, dtModel, objectModel, metaViewId);
        this.mIsFromScripting = mIsFromScripting;
    }

    /**
     * Replaces the copied fields with the caller's map, which is used as is, so an online save may
     * remove the key field from that same map.
     */
    public SaveService(Activity context, DataTemplateModel dtModel, MetaObjectModel objectModel,
                       String metaViewId, Map<String, String> saveFields) {
        this(context, dtModel, objectModel, metaViewId);
        mChangedFields = saveFields;
    }

    public void setSaveCompletedCallback(ISaveCompletedCallback saveCompletedCallback) {
        this.mSaveCompletedCallback = saveCompletedCallback;
    }

    public void setAsyncAction(IAsyncAction asyncAction) {
        this.mAsyncAction = asyncAction;
    }

    /**
     * Runs on the thread pool executor rather than the default serial one, so several saves may
     * run at the same time.
     */
    public void save() {
        mAsyncTask = new SaveTask();
        ((SaveTask) mAsyncTask).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Calls doInBackground and then onPostExecute directly on the calling thread, including any
     * network request and the completion callback.
     */
    public void saveSync() {
        mAsyncTask = new SaveTask();
        ((SaveTask) mAsyncTask).runOnCurrentThread();
    }

    @Override
    protected int getDialogText() {
        return R.string.saving_Data;
    }

    /**
     * Speichert ein einzelnes Objekt
     *
     */
    protected class SaveTask extends DialogAsyncTask<Object, Integer, SaveResult> {

        protected SaveTask() {
            super();
        }

        public void runOnCurrentThread() {
            // Params are passed as null; doInBackground never reads them.
            onPostExecute(doInBackground(null));
        }

        @Override
        protected SaveResult doInBackground(Object[] params) {
            // Returned unchanged when the online branch gets a response that isn't a Map.
            SaveResult result = new SaveResult(null);

            // The save goes online when CoreModel says so for this meta object id; otherwise the
            // object is only stored locally by saveOffline.
            if (CoreModel.getInstance().saveOnline(mTemplateModel.getMetaObjectId())) {
                // An object that came from the save cache and isn't an offline object sends its
                // full field set: the changes are merged in first, then all fields are copied back
                // into mChangedFields.
                if (metaObjectModel.getSaveCacheId() > -1 && !mTemplateModel.isOfflineObject()) {
                    metaObjectModel.mergeFields(mChangedFields);
                    mChangedFields = new HashMap<>(metaObjectModel.getFields());
                }
                // Abspeichern ueber das Netzwerk
                SaveNetworkTask task = new SaveNetworkTask(CoreModel.getInstance(), mChangedFields,
                        mTemplateModel.getMetaObjectId(), mMetaViewId,
                        metaObjectModel.getIsNew(), metaObjectModel,
                        mTemplateModel.getKeyField() != null ? mTemplateModel.getKeyField().getName() : null);
                task.start();

                // On a non-Map response or a failed result, the object's fields and its new flag
                // stay as they were.
                if (task.getResponse() instanceof Map) {
                    result = task.getSaveResult();
                    if (result.getSucceed()) {
                        // Das key-field nicht in das Objekt uebernehmen
                        if (mTemplateModel.getKeyField() != null && mChangedFields.containsKey(mTemplateModel.getKeyField().getName())) {
                            mChangedFields.remove(mTemplateModel.getKeyField().getName());
                        }
                        // Once the key field is dropped, the remaining changes become the object's
                        // fields and it is no longer treated as new.
                        metaObjectModel.mergeFields(mChangedFields);
                        metaObjectModel.setIsNew(false);
                        // Offline objects also get a local copy; passing null keeps saveOffline
                        // from changing the already successful result.
                        if (mTemplateModel.isOfflineObject()) {
                            saveOffline(null);
                        } else if (metaObjectModel.getSaveCacheId() > -1) {
                                SearchResult.deleteSavedObject(metaObjectModel.getSaveCacheId());
                        }
                    }
                }
            } else {
                // Offline-only path: the changes are merged, then saveOffline with the real result
                // marks it succeeded, or failed if an exception is thrown.
                metaObjectModel.mergeFields(mChangedFields);
                saveOffline(result);
            }
            // Reload only after a success and only when the result asks for it; for the
            // offline-only path, needsReload is taken from the template.
            if (result.getSucceed() && result.getNeedsReload()) {
                reloadObject();
            }

            // Runs before returning, so the action sees the result before onPostExecute and the
            // completion callback do.
            if (mAsyncAction != null) {
                mAsyncAction.run(result);
            }
            return result;
        }

        @Override
        protected void onPostExecute(SaveResult result) {
            // The base class step runs before the completion callback is told.
            super.onPostExecute(result);
            if (mSaveCompletedCallback != null) {
                mSaveCompletedCallback.onSaveCompleted(result);
            }
        }

        /**
         * A null saveResult means the online save already succeeded. A non-null one means this is
         * the only save, and it marks the result succeeded. Exceptions are printed and swallowed,
         * and a non-null result is then marked not succeeded.
         */
        private void saveOffline(SaveResult saveResult) {
            try {
                if (mTemplateModel.isOfflineObject()) {
                    // Stays -1 when there is no result (the online save already happened) or when
                    // the template uses the offline table; otherwise it takes the id returned by
                    // saveUpdate.
                    int id = -1;
                    if (saveResult != null) {
                        saveResult.setNeedsReload(mTemplateModel.getNeedsReload());
                        saveResult.setSucceed(true);
                        saveResult.setEntityId(metaObjectModel.getPrimaryKey());
                        if (!mTemplateModel.getUseOfflineTable()) {
                            id = SearchResult.saveUpdate(
                                    mTemplateModel.getMetaObjectId(),
                                    metaObjectModel.getIsNew(),
                                    false,
                                    mChangedFields,
                                    mTemplateModel.getKeyField().getName(),
                                    "",
                                    mMetaViewId
                            );
                        }
                    }
                    // offline save
                    List<MetaObjectModel> list = new ArrayList<>();
                    // The object already carries the merged fields, so storing it saves the
                    // changes locally.
                    list.add(metaObjectModel);


                    // directly from offline table
                    if (mTemplateModel.getUseOfflineTable()) {
                        // The last flag of both storage calls is true exactly when the online save
                        // already succeeded.
                        new OfflineDatabaseSaveService(CoreModel.getInstance())
                                .storeToOfflineDB(list,
                                        false,
                                        mTemplateModel,
                                        mMetaViewId,
                                        false,
                                        saveResult == null,
                                        mIsFromScripting);
                    } else {
                        // coming from other source table
                        SearchResult.storeToOfflineDB(list,
                                id,
                                CoreModel.getInstance(),
                                false,
                                mTemplateModel,
                                false,
                                mIsFromScripting,
                                saveResult == null);
                    }
                } else {
                    // Reached only from the offline-only path with a non-null result, because the
                    // online path passes null only for offline objects; the object's whole field
                    // map is written, not just mChangedFields.
                    SearchResult.saveUpdate(mTemplateModel.getMetaObjectId(),
                            metaObjectModel.getIsNew(),
                            false,
                            metaObjectModel.getFields(),
                            mTemplateModel.getKeyField().getName(),
                            "",
                            mMetaViewId
                    );

                    saveResult.setSucceed(true);
                    saveResult.setEntityId(metaObjectModel.getPrimaryKey());
                }
                // Recorded only if nothing above threw.
                metaObjectModel.setLastSaveMetaViewId(mMetaViewId);
            } catch (Exception ex) {
                ex.printStackTrace();
                if (saveResult != null) {
                    saveResult.setSucceed(false);
                }
            }
        }

        /**
         * Searches for the object by its key field and, if it is found, copies the backend's data
         * over the current model.
         */
        private void reloadObject() {
            // If a reload is needed, perform a sync search.
            final Map<String, String> keyFieldFilter = new HashMap<>();
            // The filter holds a single entry: the key field name mapped to the object's primary
            // key, for example id to 42.
            keyFieldFilter.put(mTemplateModel.getKeyField().getName(), metaObjectModel.getPrimaryKey());

            final MetaViewModel metaViewModel =
                    CoreModel.getInstance().getMetaViewsByKey().get(mMetaViewId);
            // Falls back to an empty search id when no meta view is registered under mMetaViewId.
            final String searchId = metaViewModel != null
                    ? metaViewModel.getLastSearchId()
                    : "";
            final SearchService searchService =
                    new SearchService(mContext,
                            keyFieldFilter,
                            mTemplateModel.getMetaObjectId(),
                            mMetaViewId,
                            searchId,
                            1,
                            true
                    );
            // The callback is set before searchSync is called so it is in place when results
            // arrive; without success or without results, the model is left unchanged.
            searchService.setSearchCompletedCallback((metaObjects, searchSucceed, searchResultSize) -> {
                        // Only the first returned object is used.
                        if (searchSucceed && metaObjects.size() >= 1) {
                            MetaObjectModel reloadedObject = metaObjects.get(0);
                            // Update our model directly with the latest data from the backend.
                            // Keep some properties that should otherwise be reset
                            boolean isPopOnFinish = metaObjectModel.isPopOnFinishEditing();
                            metaObjectModel.overwriteWith(reloadedObject);
                            metaObjectModel.setPopOnFinishEditing(isPopOnFinish);
                        }
                    }
            );
            searchService.searchSync();
        }
    }
}
