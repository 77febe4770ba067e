package de.bralevel.dashface.features.delete;

import android.app.Activity;
import android.os.AsyncTask;

import de.bralevel.dashface.R;
import de.bralevel.dashface.features.AsyncServiceBase;
import de.bralevel.dashface.models.CoreModel;
import de.bralevel.dashface.models.DataTemplateModel;
import de.bralevel.dashface.models.MetaObjectModel;
import de.bralevel.dashface.models.SearchResult;
import de.bralevel.dashface.network.DeleteNetworkTask;
import de.bralevel.dashface.offline.OfflineDatabaseSaveService;

import java.util.HashMap;
import java.util.Map;

/**
 * Deletes one meta object either online or in the offline store, from where the next sync
 * deletes it on the server, and reports the outcome to the callback.
 */
public class DeleteService extends AsyncServiceBase {

    private final DataTemplateModel mTemplateModel;
    private final MetaObjectModel metaObjectModel;
    private final String mMetaViewId;
    private DeleteCompletedCallback mDeleteCompletedCallback;
    private boolean mIsFromScripting = false;

    public DeleteService(Activity context, DataTemplateModel dtModel, MetaObjectModel objectModel,
                         String metaViewId) {
        super(context);
        mTemplateModel = dtModel;
        metaObjectModel = objectModel;
        mMetaViewId = metaViewId;
    }

    /**
     * Scripts pass an object that holds only its meta object id and primary key. Offline, its
     * flags and fields are then read from the offline table.
     */
    public DeleteService(Activity context, DataTemplateModel dtModel, MetaObjectModel objectModel,
                         boolean mIsFromScripting) {
        this(context, dtModel, objectModel, (String) null);
        this.mIsFromScripting = mIsFromScripting;
    }

    public void setDeleteCompletedCallback(DeleteCompletedCallback deleteCompletedCallback) {
        this.mDeleteCompletedCallback = deleteCompletedCallback;
    }

    public void delete() {
        mAsyncTask = new DeleteTask();
        ((DeleteTask) mAsyncTask).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected int getDialogText() {
        return R.string.deleting_Data;
    }

    public interface DeleteCompletedCallback {
        /**
         * Called from onPostExecute. deleted is false when the server refused the delete, no
         * answer came or the object is not in the offline table.
         */
        void onDeleteCompleted(boolean deleted);
    }

    /**
     * Loescht ein einzelnes Objekt
     *
     */
    protected class DeleteTask extends DialogAsyncTask<Object, Integer, Boolean> {

        protected DeleteTask() {
            super();
        }

        @Override
        protected Boolean doInBackground(Object[] params) {
            if (CoreModel.getInstance().saveOnline(mTemplateModel.getMetaObjectId())) {
                return deleteOnline();
            }
            return deleteOffline();
        }

        @Override
        protected void onPostExecute(Boolean deleted) {
            super.onPostExecute(deleted);
            if (mDeleteCompletedCallback != null) {
                mDeleteCompletedCallback.onDeleteCompleted(deleted);
            }
        }

        /**
         * Sends all fields of the object, with the key field added when missing. A failed delete
         * shows the server's message through DeleteNetworkTask when that runs on the UI thread.
         */
        private boolean deleteOnline() {
            String keyFieldName = mTemplateModel.getKeyField().getName();
            Map<String, String> fields = new HashMap<>();
            if (metaObjectModel.getFields() != null) {
                fields.putAll(metaObjectModel.getFields());
            }
            if (!fields.containsKey(keyFieldName)) {
                fields.put(keyFieldName, metaObjectModel.getPrimaryKey());
            }

            DeleteNetworkTask task = new DeleteNetworkTask(CoreModel.getInstance(), fields, mTemplateModel.getMetaObjectId());
            task.start();

            boolean deleted = task.getResponse() instanceof Map && task.getSaveResult() != null && task.getSaveResult().getSucceed();

            // The local copy of an offline object goes as well, as SaveService updates it after an
            // online save.
            if (deleted && mTemplateModel.isOfflineObject()) {
                if (mTemplateModel.getUseOfflineTable()) {
                    new OfflineDatabaseSaveService(CoreModel.getInstance()).deleteObject(mTemplateModel, metaObjectModel.getPrimaryKey());
                } else {
                    SearchResult.removeOfflineObject(mTemplateModel.getMetaObjectId(), metaObjectModel.getPrimaryKey());
                }
            }
            return deleted;
        }

        /**
         * Like the offline delete of the detail view: an object created offline is removed, any
         * other one is recorded as deleted for the next sync.
         */
        private boolean deleteOffline() {
            String keyFieldName = mTemplateModel.getKeyField().getName();
            String primaryKey = metaObjectModel.getPrimaryKey();

            if (!mTemplateModel.getUseOfflineTable()) {
                Map<String, String> keyFields = new HashMap<>();
                keyFields.put(keyFieldName, primaryKey);
                int id = SearchResult.saveUpdate(mTemplateModel.getMetaObjectId(), metaObjectModel.getIsNew(), true,
                        keyFields, keyFieldName, "", mMetaViewId);
                if (mTemplateModel.isOfflineObject()) {
                    if (metaObjectModel.getIsNew()) {
                        SearchResult.deleteSavedObject(id);
                        SearchResult.removeOfflineObject(mTemplateModel.getMetaObjectId(), primaryKey);
                    } else {
                        SearchResult.deleteOfflineObject(mTemplateModel.getMetaObjectId(), primaryKey, id);
                    }
                }
                return true;
            }

            OfflineDatabaseSaveService saveService = new OfflineDatabaseSaveService(CoreModel.getInstance());
            MetaObjectModel deleteObject = mIsFromScripting
                    ? saveService.loadMetaObjectModel(mTemplateModel, primaryKey, true, false)
                    : metaObjectModel;
            if (deleteObject == null) {
                return false;
            }

            if (deleteObject.getIsNew()) {
                saveService.deleteObject(mTemplateModel, primaryKey);
            } else {
                deleteObject.setIsDeleted(true);
                saveService.storeToOfflineDB(deleteObject, false, mTemplateModel, mMetaViewId, false);
            }

            if (deleteObject != metaObjectModel) {
                MetaObjectModel.Destroy(deleteObject);
            }
            return true;
        }
    }
}
