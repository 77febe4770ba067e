/*
 * Holds one data object as a map of field names to string values, with flags for permissions,
 * newness, deletion and sync state, and keeps it consistent when primary keys change elsewhere in
 * the app. Each instance registers a local broadcast receiver for "PRIMARY_KEY_CHANGED" in its
 * constructor, so finished instances (or lists of them) are passed to Destroy to unregister it.
 * loadFields and getDisplayFieldTexts read fields from the save cache, the offline table or the
 * object store, depending on mOfflineObjectId, mSaveCacheId and the data template. The
 * getJavaScript methods render the state as a JSON string for scripts, and storeToOfflineDB writes
 * changes back through the same storage choice.
 */
package de.bralevel.dashface.models;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.downloadcenter.syncadapter.SyncUtils;
import de.bralevel.dashface.enums.DLC_UploadStatus;
import de.bralevel.dashface.interfaces.IMetaObjectChangeHandler;
import de.bralevel.dashface.interfaces.IReloadRequiredHandler;
import de.bralevel.dashface.offline.OfflineDatabaseBaseService;
import de.bralevel.dashface.offline.OfflineDatabaseSaveService;

import java.io.Serializable;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Fields marked transient (handlers, DLC status and selection, the pop flag, the receiver and its
 * registration flag) are not written when an instance is serialized.
 */
public class MetaObjectModel implements Serializable{

    private static final long serialVersionUID = 5L;
    /**
     * Field name to string value. It stays null until a constructor, setFields or loadFields sets
     * it, and setFields and overwriteWith store the given map itself, so two models can end up
     * sharing one map.
     */
    private Map<String, String> mFields;
    private boolean mCanDelete;
    private boolean mCanModify;
    private boolean mHasChanged;
    private boolean mIsFirstView;
    private boolean mIsNew;
    private boolean mIsDeleted;
    private transient DLC_UploadStatus dlcStatus;

    private String mPrimaryKey;
    /**
     * -1 means there is no save cache entry; loadFields then leaves only an empty map.
     */
    private int mSaveCacheId = -1;

    /**
     * For tagging the MetaObjectModel with a string. It only could be used to give the model more information
     */
    private String mTag;

    /**
     * Notified when the state of this object was overwritten by another model.
     */
    private transient IMetaObjectChangeHandler changeDelegate;

    private transient IReloadRequiredHandler reloadRequiredHandler;

    /**
     * Indicates, that the object must be finished immediately after changes were saved.
     */
    private transient boolean mPopOnFinishEditing;

    private String mCrc;
    private boolean mIsAptDummy;
    private String mMetaObjectId;
    /**
     * -1 means the object is not in offline storage, which makes loadFields and
     * getDisplayFieldTexts fall back to the save cache.
     */
    private long mOfflineObjectId = -1;
    private String mLastSaveMetaViewId;
    /**
     * Reported to scripts through getSyncStateJS, which overrides it with 2 while a sync is active
     * or running.
     */
    private int mSyncState = 0;
    private boolean mIsClientCreated;
    private long mLastChange;
    private transient boolean dlcSelected;

    /**
     * Unregisters the key-change receiver of a single model, or of each model in a list; null and
     * other types are ignored. Without this the broadcast manager keeps the receiver, and through
     * it the model, registered.
     */
    public static void Destroy(Object object) {
        if(object == null) return;
        if(object instanceof MetaObjectModel) {
            ((MetaObjectModel) object).unregisterPrimaryKeyBroadcastListener();
        }
        if(object instanceof List) {
            // A list passed here must hold only MetaObjectModel elements, because each element is
            // cast to that type.
            for (MetaObjectModel model : ((List<MetaObjectModel>) object)) {
                model.unregisterPrimaryKeyBroadcastListener();

            }
        }
    }


    /**
     * Every instance subscribes to key-change broadcasts from the moment it is built.
     */
    public MetaObjectModel() {
        registerPrimaryKeyBroadcastListener();
    }

    public MetaObjectModel(Map<String, String> fields) {
        this();
        mFields = fields;
    }

    /**
     * Each entry supplies a "Name" and a "Value" key; for example [{Name=A, Value=1}, {Name=B,
     * Value=2}] becomes {A=1, B=2}. A later entry with the same name overwrites an earlier one,
     * and a null or empty list gives an empty map.
     */
    public MetaObjectModel(List<Map<String, String>> fields) {
        this();
        if (fields == null || fields.size() == 0) mFields = new HashMap<>();
        else {
            mFields = new HashMap<>(fields.size());
            for (int i = 0; i < fields.size(); i++) {
                Map<String, String> field = fields.get(i);
                mFields.put(field.get("Name"), field.get("Value"));
            }
        }
    }

    /**
     * Replaces the fields from storage. With no offline id, a save cache entry is read if one
     * exists and a non-null map is guaranteed. Otherwise templates with an offline table are
     * looked up by primary key, and all other templates by offline id. If the offline-table lookup
     * finds nothing, mFields is left unchanged.
     */
    public void loadFields(CoreModel core, DataTemplateModel dt) {
        if (getOfflineObjectId() == -1) {
            if (getSaveCacheId() != -1)
                this.setFields(SearchResult.loadSaveCacheFields(mSaveCacheId, dt, false));
            if(mFields == null) this.mFields = new HashMap<>();
        } else {
            if (dt.getUseOfflineTable()) {
                MetaObjectModel mo = new OfflineDatabaseBaseService(core).loadMetaObjectModel(dt, this.getPrimaryKey(), true, false);
                if (mo != null) {
                    this.setFields(mo.getFields());
                    // The temporary model registered its own receiver in its constructor, so it is
                    // released once its map has been taken.
                    Destroy(mo);
                }

            } else
                this.setFields(SearchResult.loadObjectFields(this.getOfflineObjectId(), dt, false));
        }
    }

    /**
     * Uses the same source selection as loadFields but passes true where loadFields passes false,
     * and returns the map instead of storing it. The offline table is queried by row id here
     * rather than by primary key. An empty map comes back when no source applies or nothing is
     * found.
     */
    public Map<String, String> getDisplayFieldTexts(CoreModel core, DataTemplateModel dt) {
        if (getOfflineObjectId() == -1) {
            if (getSaveCacheId() != -1) {
                return SearchResult.loadSaveCacheFields(mSaveCacheId, dt, true);
            }
        } else {
            if (dt.getUseOfflineTable()) {
                MetaObjectModel mo = new OfflineDatabaseBaseService(core).loadMetaObjectModelByRowId(dt, getOfflineObjectId(), true, true);
                if (mo == null) return new HashMap<>();
                Map<String, String> fields = mo.getFields();
                Destroy(mo);
                return fields;
            } else
                return SearchResult.loadObjectFields(getOfflineObjectId(), dt, true);
        }
        return new HashMap<>();
    }

    /**
     * Reports the object as being synced (2) while a sync is active or running,
     * otherwise the stored sync state.
     */
    private int getSyncStateJS() {
        // Either an active or a running sync makes scripts see state 2.
        if(SyncUtils.IsSyncActive(DashfaceApplication.getInstance())) return 2;
        if(SyncUtils.GetSyncRunning(DashfaceApplication.getInstance())) return 2;
        return mSyncState;
    }
    /**
     *
     * @return gives back the JS represendation as a default JavaScriptObject.
     */
    public String getJavaScriptRepresentation() {
        // Wraps the object in an assignment to $.metaObject so the result can run as a script
        // statement.
        return "$.metaObject = " + getJavaScriptObject() + ";";
    }

    /**
     *
     * @return gives back the JS represendation as a default JavaScriptObject.
     */
    public String getJavaScriptObject() {
        // Booleans are written unquoted and the fields go through JSONObject, which escapes them.
        // The meta object id is inserted between quotes as it is, and a null id appears as the
        // quoted text null.
        return String.format("{\"metaObjectId\" : \"%s\", \"isNew\" : %s,\"isDeleted\" : %s, \"canDelete\" : %s, \"canModify\" : %s, \"dataFields\" : %s, \"syncState\" : %d}"
                , mMetaObjectId, String.valueOf(mIsNew), String.valueOf(mIsDeleted), String.valueOf(mCanDelete), String.valueOf(mCanModify), new JSONObject(mFields).toString(), getSyncStateJS());
    }
    /**
     *
     * @return gives back the JS represendation as an interface JavaScriptObject.
     */
    public String getJavaScriptObject(DataTemplateModel dt) {
        // Builds dataFields from the template's field list rather than from the stored map. Stored
        // fields that are not in the template are left out, and template fields with no value
        // appear as JSON null.
        JSONObject fields = new JSONObject();
        // If a lookup throws, the loop stops, and the fields collected so far are still written
        // out below.
        try {
            for (DataTemplateFieldModel field : dt.getDataTemplateFields().values()) {
                String value = getFields().get(field.getName());
                if(value == null) {
                    fields.put(field.getName(),(String)null);
                    continue;
                }
                // Key field values always stay strings, even when the field type is NUMBER.
                if (field.getIsKeyField())
                    fields.put(field.getName(), value);
                else {
                    // numbers are parsed with the default locale
                    switch (field.getFieldType()) {
                        case NUMBER:
                            // An empty number value stays an empty string instead of becoming 0 or
                            // null.
                            if (value.equals(""))
                                fields.put(field.getName(), "");
                            else {
                                // Parsing depends on the device locale: under a German locale
                                // "1.234,5" becomes 1234.5, while under an English locale "1.234"
                                // becomes 1.234. NumberFormat.parse reads only the leading number,
                                // so "12abc" becomes 12.
                                NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());
                                Number num = 0;
                                try {
                                    num = nf.parse(value);
                                } catch (ParseException e) {
                                    fields.put(field.getName(), value);
                                    // Leaves the switch with the raw text already stored, so an
                                    // unparseable number is passed through unchanged.
                                    break;
                                }
                                double fieldvalue = num.doubleValue();
                                fields.put(field.getName(), fieldvalue);
                            }
                            break;
                        default:
                            fields.put(field.getName(), value);
                            break;
                    }

                }
            }
        } catch (Exception e) {
        }
        return String.format("{\"metaObjectId\" : \"%s\", \"isNew\" : %s,\"isDeleted\" : %s, \"canDelete\" : %s, \"canModify\" : %s, \"dataFields\" : %s, \"syncState\" : %d}"
                , mMetaObjectId, String.valueOf(mIsNew), String.valueOf(mIsDeleted), String.valueOf(mCanDelete), String.valueOf(mCanModify), fields.toString(), getSyncStateJS());
    }

    public boolean getCanDelete() {
        return mCanDelete;
    }

    public void setCanDelete(boolean mCanDelete) {
        this.mCanDelete = mCanDelete;
    }

    public boolean getCanModify() {
        return mCanModify;
    }

    public void setCanModify(boolean mCanModify) {
        this.mCanModify = mCanModify;
    }

    public Map<String, String> getFields() {
        return mFields;
    }


    /**
     * Merges the passed fields with the metaobjects fields, while all fields with equal key will be overwritten by the passed fields
     * @param fields the fields that should be merged into othe objects fields
     */
    public void mergeFields(Map<String, String> fields){
        // Builds a new map instead of changing the current one, so a map shared with another model
        // is not altered; mFields must be non-null here. For example, {A=1, B=2} merged with {B=3,
        // C=4} gives {A=1, B=3, C=4}.
        if(fields == null) return;
        Map<String, String> newFields = new HashMap<>(mFields);
        for(String key : fields.keySet()){
            newFields.put(key, fields.get(key));
        }
        this.mFields = newFields;
    }

    /**
     * Stores the reference itself, so later changes made through either holder are visible to
     * both.
     */
    public void setFields(Map<String, String> mFields) {
        this.mFields = mFields;
    }

    public boolean getHasChanged() {
        return mHasChanged;
    }

    public void setHasChanged(boolean mHasChanged) {
        this.mHasChanged = mHasChanged;
    }

    public boolean getIsNew() {
        return mIsNew;
    }

    public void setIsNew(boolean mIsNew) {
        this.mIsNew = mIsNew;
    }

    public boolean getIsFirstView() {
        return mIsFirstView;
    }

    public void setIsFirstView(boolean mIsFirstView) {
        this.mIsFirstView = mIsFirstView;
    }

    public boolean getIsDeleted() {
        return mIsDeleted;
    }

    public void setIsDeleted(boolean mIsDeleted) {
        this.mIsDeleted = mIsDeleted;
    }

    public String getTag() {
        return mTag;
    }

    public void setTag(String tag) {
        this.mTag = tag;
    }

    public boolean isAptDummy() {
        return mIsAptDummy;
    }

    public void setIsAptDummy(boolean mIsAptDummy) {
        this.mIsAptDummy = mIsAptDummy;
    }

    public int getSaveCacheId() {
        return mSaveCacheId;
    }

    public void setSaveCacheId(int mSaveCacheId) {
        this.mSaveCacheId = mSaveCacheId;
    }

    public String getMetaObjectId() {
        return mMetaObjectId;
    }

    public void setMetaObjectId(String mMetaObjectId) {
        this.mMetaObjectId = mMetaObjectId;
    }

    public IMetaObjectChangeHandler getChangeDelegate() {
        return changeDelegate;
    }

    public void setChangeDelegate(IMetaObjectChangeHandler changeDelegate) {
        this.changeDelegate = changeDelegate;
    }

    public IReloadRequiredHandler getReloadRequiredHandler() {
        return reloadRequiredHandler;
    }

    public void setReloadRequiredHandler(IReloadRequiredHandler reloadRequiredHandler) {
        this.reloadRequiredHandler = reloadRequiredHandler;
    }

    public boolean isPopOnFinishEditing() {
        return mPopOnFinishEditing;
    }

    public void setPopOnFinishEditing(boolean mPopOnFinishEditing) {
        this.mPopOnFinishEditing = mPopOnFinishEditing;
    }

    /**
     *
     * @return the crc stored for this MetaObjectModel, or an empty string if none is set
     */
    public String getCrc() {
       return mCrc == null ? "" : mCrc;
    }

    public void setCrc(String mCrc) {
        this.mCrc = mCrc;
    }

    public String getPrimaryKey() {
        return mPrimaryKey;
    }

    public void setPrimaryKey(String mPrimaryKey) {
        this.mPrimaryKey = mPrimaryKey;
    }

    /*
     * Copies the state of the given model into this one and notifies the change delegate.
     */
    public void overwriteWith(MetaObjectModel value) {
        // Copies references, so afterwards this model shares its field map with value. The primary
        // key, offline id, sync state, client-created flag, last save view id and change delegate
        // are kept as they were. A null crc on value arrives here as an empty string, because
        // getCrc is used.
        if(value == null) return;
        mFields = value.getFields();
        mIsNew = value.getIsNew();
        mIsDeleted = value.getIsDeleted();
        mCanDelete = value.getCanDelete();
        mCanModify = value.getCanModify();
        mTag = value.getTag();
        mSaveCacheId = value.getSaveCacheId();
        mMetaObjectId = value.getMetaObjectId();
        reloadRequiredHandler = value.getReloadRequiredHandler();
        mPopOnFinishEditing = value.isPopOnFinishEditing();
        mCrc = value.getCrc();
        if(getChangeDelegate() != null)
            getChangeDelegate().objectHasChanged(this);
    }

    /**
     * This updateChangedReferenceValues-Method has the purpose to search for changed values inside the objects fields where
     * a reference leads to this metaobjectmodel and changes them accordingly
     * @param changedKeyValues the keyvalues identifying the reference and the identifying values after the change
     */
    public void updateChangedReferenceValues(Map<String, String> changedKeyValues ){
        // changedKeyValues maps each old key to its new key. The fields are reloaded from storage
        // first, so in-memory edits that were never stored are replaced before the rewrite.
        DataTemplateModel dt = CoreModel.getInstance().getDataTemplatesByKey().get(getMetaObjectId());
        this.loadFields(CoreModel.getInstance(),dt);
        for (String oldPrimaryKey : changedKeyValues.keySet()){
            // For example, with {17=42} and fields {Ref=17, Other=17}, both fields become 42, then
            // the object is stored. A store happens once for each old key that was found.
            if(this.getFields().containsValue(oldPrimaryKey)){
                // Matches are collected first and then applied together with putAll, after the
                // scan of the keys has finished.
                Map<String,String> changedFields = new HashMap<>();
                for(String key : this.getFields().keySet()){
                    if(oldPrimaryKey.equals(this.getFields().get(key))){
                      changedFields.put(key,changedKeyValues.get(oldPrimaryKey));
                    }
                }
                this.getFields().putAll(changedFields);
                storeToOfflineDB(dt, getLastSaveMetaViewId(), getSaveCacheId(), CoreModel.getInstance());

            }
        }
    }

    public DLC_UploadStatus getDlcStatus() {
        return dlcStatus;
    }

    public void setDlcStatus(DLC_UploadStatus dlcStatus) {
        this.dlcStatus = dlcStatus;
    }

    public boolean isDlcSelected() {
        return dlcSelected;
    }

    public void setDlcSelected(boolean dlcSelected) {
        this.dlcSelected = dlcSelected;
    }

    /***
     * Stores or updates this MetaObjectModel as an entry of the given datatemplate, if the datatemplate is an offline object
     * @param dt the datatemplate of this object
     * @param lastSaveMetaviewId the metaViewId describing the Metaview that should be used as identifier or be updated (relational reference)
     * @param savecacheId the save cache id used when the datatemplate has no offline table
     * @param core the core model
     */
    public void storeToOfflineDB(DataTemplateModel dt, String lastSaveMetaviewId, int savecacheId, CoreModel core){

        // Does nothing for templates that are not offline objects. The offline-table path uses
        // lastSaveMetaviewId and ignores savecacheId; the other path does the opposite.
        if(dt.isOfflineObject()){
            if(dt.getUseOfflineTable()) {
                OfflineDatabaseSaveService databaseService = new OfflineDatabaseSaveService(core);
                databaseService.storeToOfflineDB(this, false, dt, lastSaveMetaviewId, false);
            } else {
                SearchResult.storeToOfflineDB(this, savecacheId, core, false, dt, false, false);
            }
        }
    }

    public String getLastSaveMetaViewId() {
        return mLastSaveMetaViewId;
    }

    public void setLastSaveMetaViewId(String mLastSaveMetaViewId) {
        this.mLastSaveMetaViewId = mLastSaveMetaViewId;
    }

    /**
     * Tracks registration so that repeated register or unregister calls only take effect once.
     */
    private transient boolean mHasKeyChangedListener = false;
    public void registerPrimaryKeyBroadcastListener(){
        if(!mHasKeyChangedListener){
            LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(DashfaceApplication.getInstance());
            // All instances listen to the same action, so every broadcast reaches every live
            // model, and each one checks whether the broadcast concerns it.
            mgr.registerReceiver(keyChangedReceiver,new IntentFilter("PRIMARY_KEY_CHANGED"));
            mHasKeyChangedListener = true;
        }
    }

    public void unregisterPrimaryKeyBroadcastListener(){
        if(mHasKeyChangedListener) {
            LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(DashfaceApplication.getInstance());
            mgr.unregisterReceiver(keyChangedReceiver);
            mHasKeyChangedListener = false;
        }
    }

    /**
     * Handles a key change in two independent steps. If this model is the object whose key
     * changed, it takes the new key and stops being new or client-created. Then any field of this
     * model that holds the old key as its value is rewritten, and if anything changed the model is
     * saved.
     */
    private final transient BroadcastReceiver keyChangedReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            String metaObjectId = intent.getExtras().getString("metaObjectId");
            String oldPrimaryKey = intent.getExtras().getString("oldPrimaryKey");
            String newPrimaryKey = intent.getExtras().getString("newPrimaryKey");
            String keyfieldName = intent.getExtras().getString("keyFieldName");
            if (getMetaObjectId() != null && getMetaObjectId().equals(metaObjectId)
                    && getPrimaryKey() != null && getPrimaryKey().equals(oldPrimaryKey)) {
                setIsNew(false);
                setIsClientCreated(false);
                // The key field in the map is updated as well, so the map and mPrimaryKey agree.
                if (mFields != null) mFields.put(keyfieldName, newPrimaryKey);
                setPrimaryKey(newPrimaryKey);
            }

            // When the key did not change, there are no references to rewrite.
            if (oldPrimaryKey != null && oldPrimaryKey.equals(newPrimaryKey))
                return;
            boolean changed = false;
            if (mFields != null) {
                for (String key : mFields.keySet()) {
                    // After the step above, the model's own key field already holds the new key,
                    // so changed becomes true only for other fields that reference the old key.
                    // For example, {Ref=tmp-1} with old key tmp-1 and new key 1001 becomes
                    // {Ref=1001}.
                    if (mFields.get(key) != null && mFields.get(key).equals(oldPrimaryKey)) {
                        mFields.put(key, newPrimaryKey);
                        changed = true;
                    }
                }
            } else
                return;

            if (changed && getMetaObjectId() != null) {
                DataTemplateModel dt = CoreModel.getInstance().getDataTemplatesByKey().get(getMetaObjectId());
                // Saves only for offline-object templates and only when this model has a non-empty
                // key of its own.
                if (dt != null && mPrimaryKey != null && !mPrimaryKey.equals("") && dt.isOfflineObject()) {
                    // The first branch stores the in-memory model directly. The other branch first
                    // reloads the stored copy and writes through the save cache when the template
                    // has no offline table.
                    if (CoreModel.getInstance().saveOnline(getMetaObjectId())) {
                        List<MetaObjectModel> moList = new ArrayList<MetaObjectModel>();
                        // MetaObjectModel.this refers to the enclosing model, not to the receiver.
                        moList.add(MetaObjectModel.this);
                        if (dt.getUseOfflineTable()) {
                            OfflineDatabaseSaveService databaseService = new OfflineDatabaseSaveService(CoreModel.getInstance());
                            databaseService.storeToOfflineDB(moList, false, dt, getLastSaveMetaViewId(), false, true, false);
                        } else {
                            SearchResult.storeToOfflineDB(moList, -1, CoreModel.getInstance(), false, dt, false, false, false);
                        }
                    } else {
                        // Reload the stored object and merge the current fields into it
                        OfflineDatabaseBaseService db = new OfflineDatabaseBaseService(CoreModel.getInstance());
                        MetaObjectModel loadedModel = db.loadMetaObjectModel(dt, mPrimaryKey, true, false);
                        if (loadedModel != null) {
                            // Current values win on equal keys, while stored fields missing in
                            // memory are kept: stored {A=1, B=2} merged with current {B=3} gives
                            // {A=1, B=3}.
                            loadedModel.mergeFields(getFields());
                            setFields(loadedModel.getFields());
                            Destroy(loadedModel);
                        }

                        // Stays -1 for offline-table templates, where storeToOfflineDB does not
                        // use the save cache id.
                        int result = -1;
                        if (!dt.getUseOfflineTable())
                            result = SearchResult.saveUpdate(getMetaObjectId(), getIsNew(), getIsDeleted(), getFields(), dt.getKeyField().getName(), "", getLastSaveMetaViewId());
                        storeToOfflineDB(dt, getLastSaveMetaViewId(), result, CoreModel.getInstance());
                    }
                }
            }
        }
    };

    public int getSyncState() {
        return mSyncState;
    }

    public void setSyncState(int mSyncState) {
        this.mSyncState = mSyncState;
    }

    public boolean isClientCreated() {
        return mIsClientCreated;
    }

    public void setIsClientCreated(boolean isClientCreated) {
        this.mIsClientCreated = isClientCreated;
    }

    public long getOfflineObjectId() {
        return mOfflineObjectId;
    }

    public void setOfflineObjectId(long offlineObjectId) {
        this.mOfflineObjectId = offlineObjectId;
    }

    public long getLastChange() {
        return mLastChange;
    }

    public void setLastChange(long lastChange) {
        this.mLastChange = lastChange;
    }
}
