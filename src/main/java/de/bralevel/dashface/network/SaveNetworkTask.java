/*
 * Saves one meta object's field values to the service and reconciles the local copy with the
 * service's answer. start turns the field map into an array of Key/Value objects and posts it with
 * the user, view, language and device details. processResult reads the SaveResult. On failure it
 * sets the object's sync state to 3. On success it sets the sync state to 0, and for a new object
 * it also swaps the client key for the service id, updates local storage and reports the key
 * change to the core model. The constructor captures the key value first, so the pre-save key
 * remains available afterwards.
 */
package de.bralevel.dashface.network;

import de.bralevel.dashface.helper.Util;
import de.bralevel.dashface.models.CoreModel;
import de.bralevel.dashface.models.DataTemplateModel;
import de.bralevel.dashface.models.MetaObjectModel;
import de.bralevel.dashface.models.SaveResult;
import de.bralevel.dashface.models.SearchResult;
import de.bralevel.dashface.offline.OfflineDatabaseSaveService;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaveNetworkTask extends WebServiceNetworkTask
{
    private final Map<String, String> mData;
    private final String mMetaViewId;
    private final String mMetaObjectId;
    private final boolean mIsNew;
    private final MetaObjectModel mMetaObject;
    private final String mKeyField;
    private SaveResult mSaveResult;
    /**
     * Keeps the key value from construction, so the pre-save key is still known after
     * processResult replaces it on the meta object.
     */
    private String mOldKeyFieldValue;

    public SaveNetworkTask(CoreModel coreModel, Map<String, String> data, final String metaObjectId, String metaViewId,
                           final boolean isNew, final MetaObjectModel metaObject,
                           final String keyField)
    {
        super(coreModel);
        mData = data;
        mMetaObjectId = metaObjectId;
        mMetaViewId = metaViewId;
        mIsNew = isNew;
        mMetaObject = metaObject;
        mKeyField = keyField;
        if (keyField != null) {
            // Stays null when no key field is given or when the data lacks that key.
            mOldKeyFieldValue = data.get(keyField);
        }
    }

    public SaveResult getSaveResult()
    {
        return mSaveResult;
    }

    public String getKeyField()
    {
        return mKeyField;
    }

    public String getMetaObjectId()
    {
        return mMetaObjectId;
    }

    public Map<String, String> getFields()
    {
        return mData;
    }

    public String getOldKeyFieldValue() {
        return mOldKeyFieldValue;
    }


    public void start()
    {
        final JSONArray fields = new JSONArray();
        for (final String key : mData.keySet())
        {
            final JSONObject field = new JSONObject();
            try
            {
                field.put("Key", key);
                field.put("Value", mData.get(key));
                fields.put(field);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        try
        {
            mRequestParams.put("userId", mCoreModel.getCredentials().getUserId());
	        mRequestParams.put("metaObjectId", mMetaObjectId);
            mRequestParams.put("metaViewId", mMetaViewId);
            mRequestParams.put("data", fields);
            // isNew is sent as the string "true" or "false", not as a JSON boolean.
            mRequestParams.put("isNew", Boolean.valueOf(mIsNew).toString());
            mRequestParams.put("languageKey", Util.getServiceLanguageKey());
            mRequestParams.put("deviceId", Util.getUniqueUserDeviceId());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

		load("smartCRM/save");
    }

    @Override
    protected boolean processResult(final Map<String, Object> result)
    {
        final Map<String, Object> saveResult = (Map<String, Object>) result.get("SaveResult");
        mSaveResult = new SaveResult(saveResult);
        DataTemplateModel dataTemplate = mCoreModel.getDataTemplatesByKey().get(mMetaObjectId);
        OfflineDatabaseSaveService saveService = new OfflineDatabaseSaveService(mCoreModel);

        // A missing or unsuccessful result sets sync state 3. It goes to the offline table when
        // the template uses one and to the search results otherwise. Without a meta object nothing
        // is recorded.
        if (mSaveResult == null || !mSaveResult.getSucceed())
        {
            if (mMetaObject == null) {
                return false;
            }
            if (dataTemplate.getUseOfflineTable()) {
                saveService.updateSyncState(dataTemplate, mMetaObject.getPrimaryKey(), 3);
            } else {
                SearchResult.updateSyncState(mMetaObjectId, mMetaObject.getPrimaryKey(), 3);
            }

            return false;
        }

        if (mMetaObject != null && mIsNew)
        {
            // Without a usable key field there is no id to swap, so the new object is only marked
            // as synced.
            if (mKeyField == null || mKeyField.length() == 0)
            {
                mMetaObject.setSyncState(0);
                if (dataTemplate.getUseOfflineTable()) {
                    saveService.uploadSucceed(dataTemplate, mMetaObject, mOldKeyFieldValue);
                }
                return false;
            }
            // Example: a returned id "A1B2-..." is stored as "a1b2-...". Only when the returned id
            // equals the zero id compared below is the key value the client sent kept instead.
            final String entityId = mSaveResult.getEntityId().toLowerCase();
            String realEntityId;
            if (mSaveResult.getEntityId().equals("00000000-0000-0000-0000-000000000000"))
            {
        	    realEntityId = mData.get(mKeyField);
            }
            else
            {
                realEntityId = entityId;
            }

            // Without an offline table, the temporary entry under the client key is removed from
            // the search results before storeToOfflineDB stores the object under its new key.
            if (!dataTemplate.getUseOfflineTable()) {
                //Remove tmp object
                SearchResult.removeOfflineObject(mMetaObjectId, mData.get(mKeyField));
            }

            if (mMetaObject.getFields().containsKey(mKeyField))
            {
                mMetaObject.getFields().remove(mKeyField);
            }

            mMetaObject.getFields().put(mKeyField, realEntityId);
            mMetaObject.setPrimaryKey(realEntityId);
            mMetaObject.setIsNew(false);
            mMetaObject.setIsClientCreated(false);
            mMetaObject.setSyncState(0);

            if (dataTemplate.getUseOfflineTable()) {
                saveService.uploadSucceed(dataTemplate, mMetaObject, mOldKeyFieldValue);
            } else {
                mMetaObject.storeToOfflineDB(dataTemplate, mMetaViewId, -1, mCoreModel);
            }

            // Reports the change from the key value captured at construction to the new id,
            // together with the key field and the meta object id.
            mCoreModel.notifyMetaObjectPrimaryKeyChanged(mMetaObjectId, mOldKeyFieldValue, realEntityId, mKeyField);
        }
	    else if (mMetaObject != null)
        {
            mMetaObject.setSyncState(0);
            if (dataTemplate.getUseOfflineTable()) {
                saveService.uploadSucceed(dataTemplate, mMetaObject, mOldKeyFieldValue);
            }
        }

        // Every path returns false, whether the save failed or succeeded.
        return false;
    }
}
