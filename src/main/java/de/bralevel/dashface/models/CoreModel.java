/*
 * Holds the app-wide cached configuration: aggregations, data templates, meta views, scripting
 * globals and the last search results per meta view. It also decides whether a search or save goes
 * online or uses offline data. Most getters first call a hydrate method, which loads its
 * collection from a stored archive or configuration file the first time. The matching save methods
 * write the collections back. A search goes from performSearch to performSearchWithDict, which
 * asks searchOnline(metaObjectId) whether to stay online. If not, OfflineSearchTask searches local
 * data in the background, updates the meta view's paging fields and passes the results to the
 * delegate.
 */
package de.bralevel.dashface.models;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.bralevel.dashface.AggregationsArchive;
import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.DataTemplateSyncstateArchive;
import de.bralevel.dashface.DataTemplatesArchive;
import de.bralevel.dashface.MetaViewsArchive;
import de.bralevel.dashface.R;
import de.bralevel.dashface.SearchCacheArchive;
import de.bralevel.dashface.Settings;
import de.bralevel.dashface.features.configuration.ConfigurationEntity;
import de.bralevel.dashface.features.configuration.ConfigurationFile;
import de.bralevel.dashface.fragments.viewtypes.SearchMetaViewFragment;
import de.bralevel.dashface.fragments.viewtypes.WebViewFragment;
import de.bralevel.dashface.helper.Holder;
import de.bralevel.dashface.helper.Util;
import de.bralevel.dashface.interfaces.IFragmentManager;
import de.bralevel.dashface.interfaces.IMetaObjectSearchDelegate;
import de.bralevel.dashface.models.turnover.AggregationRoot;
import de.bralevel.dashface.network.PingNetworkTask;
import de.bralevel.dashface.offline.OfflineDatabaseSearchService;
import de.bralevel.dashface.views.rows.BinaryDetailRow;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CoreModel {

    /**
     * Shared instance. The no-argument constructor always replaces it, the context constructor
     * fills it only when it is empty, and clearInstance resets it to null.
     */
    private static CoreModel instance = null;

    /**
     * Only stored and read through its getter and setter; nothing in this class acts on it.
     */
    private boolean didShowOfflineDialog;

    private final UserCredential mCredentials;
    private final Context currentContext;
    private SharedPreferences sharedPreferences;

    private DashfaceApplication mApplication = null;

    /**
     * Null until hydrateAggregations runs. From then on, addAggregation and removeAggregation keep
     * this list and mAggregationsByKey in step.
     */
    private List<AggregationRoot> mAggregations;
    private Map<String, AggregationRoot> mAggregationsByKey;
    /**
     * Null until the first hydrate or update call. It is keyed by metaObjectId, and several
     * methods read it directly without hydrating first.
     */
    private Map<String, DataTemplateModel> mDataTemplatesByKey;
    /**
     * Maps a metaViewId to its last result list. It stays null until restoreSearchCache finishes
     * or setLastSearchCache is called, and every search-cache method returns early while it is
     * null.
     */
    private Map<String, List<MetaObjectModel>> mLastSearchCache;
    /**
     * Holds only views that have no parent ids when filled by updateMetaViews. Being null is the
     * signal hydrateMetaViews uses to load from storage.
     */
    private List<MetaViewModel> mRootMetaViews;
    private Map<String, MetaViewModel> mMetaViewsByKey;
    /**
     * Starts as true and is changed only by testServiceReachable. isNetworkConnected returns this
     * stored value unless a re-test is requested.
     */
    private boolean isServiceReachable = true;
    private UserCredential.SettingsComparison mSettingsComparison;

    private HashMap<String, String> scriptingGlobalValues;

    /**
     * Static single-thread executor shared by all instances. Search-cache file writes therefore
     * run one at a time, in the order they were submitted.
     */
    private static final ExecutorService searchCacheWriter = Executors.newSingleThreadExecutor();

    private IFragmentManager mMasterActivityManager;

    /**
     * Stays -1 when no current configuration entity exists at construction time.
     */
    private long currentConfigurationId = -1;

    public static CoreModel getInstance() {
        return instance;
    }

    public static void clearInstance() {
        instance = null;
    }

    /**
     * Uses the application as context and always registers itself as the shared instance.
     * mApplication is set only here, so with the other constructor searchOnline and saveOnline
     * build a fresh Settings from the context instead.
     */
    public CoreModel() {
        super();

        mApplication = DashfaceApplication.getInstance();
        currentContext = mApplication;
        instance = this;

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(currentContext);
        mCredentials = new UserCredential(currentContext);

        ConfigurationEntity configurationEntity = ConfigurationEntity.findCurrentConfigurationEntity();
        if (configurationEntity != null) {
            currentConfigurationId = configurationEntity.getId();
        }

        // The restore runs on its own thread, so mLastSearchCache may still be null right after
        // construction. Saves made during that window are dropped.
        restoreSearchCache();
    }

    /**
     * Takes the shared slot only if it is empty and does not restore the search cache.
     * mLastSearchCache therefore stays null unless setLastSearchCache is called.
     */
    public CoreModel(Context context) {
        super();

        if (instance == null)
            instance = this;

        currentContext = context;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(currentContext);
        mCredentials = new UserCredential(currentContext);

        ConfigurationEntity configurationEntity = ConfigurationEntity.findCurrentConfigurationEntity();
        if (configurationEntity != null) {
            currentConfigurationId = configurationEntity.getId();
        }
    }

    /**
     * Loads the globals lazily on the first call and returns the live map, so callers that change
     * it change this cache.
     */
    public HashMap<String, String> getScriptingGlobalValues() {
        if (scriptingGlobalValues == null) {
            scriptingGlobalValues = SearchResult.loadGlobalValues();
        }

        return scriptingGlobalValues;
    }

    /**
     * Loads the map first if needed so that an early write does not create a map that misses the
     * stored values. The change is held in memory only.
     */
    public void setScriptingGlobalValue(String key, String value) {
        if (scriptingGlobalValues == null) {
            scriptingGlobalValues = SearchResult.loadGlobalValues();
        }

        scriptingGlobalValues.put(key, value);
    }

    public Context getCurrentContext() {
        return currentContext;
    }

    public long getCurrentConfigurationId() {
        return currentConfigurationId;
    }

    public void setCurrentConfigurationId(long currentConfigurationId) {
        this.currentConfigurationId = currentConfigurationId;
    }

    public SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }

    public List<AggregationRoot> getAggregations() {
        hydrateAggregations();
        return mAggregations;
    }

    /**
     * Does not hydrate, so this is null until getAggregations or another hydrating path has run.
     */
    public Map<String, AggregationRoot> getAggregationsByKey() {
        return mAggregationsByKey;
    }

    public UserCredential getCredentials() {
        return mCredentials;
    }

    /**
     * Debug permissions turn logging on by themselves; otherwise the credential's client-logging
     * flag decides.
     */
    public boolean getUseLogging() {

        boolean result = DashfaceApplication.getInstance().hasDebugPermissions();
        if (!result) {
            result = mCredentials.getClientLoggingEnabled();
        }

        return result;
    }

    public boolean getPushNotificationsEnabled() {
        return mCredentials.getPushNotificationsEnabled();
    }

    public boolean isInstantUploadEnabled() {
        return mCredentials.isInstantUploadEnabled();
    }

    public Map<String, DataTemplateModel> getDataTemplatesByKey() {
        hydrateDataTemplates();
        return mDataTemplatesByKey;
    }

    /**
     * Scans by name in HashMap order and returns the first match. If two templates share a name,
     * which one comes back is unspecified; null means no match.
     */
    public DataTemplateModel getDataTemplateByName(String name) {

        hydrateDataTemplates();

        for (DataTemplateModel model : mDataTemplatesByKey.values()) {
            if (model.getName().equals(name)) {
                return model;
            }
        }

        return null;
    }

    public void setLastSearchCache(Map<String, List<MetaObjectModel>> lastSearch) {
        this.mLastSearchCache = lastSearch;
    }

    public IFragmentManager getMasterActivityManager() {
        return mMasterActivityManager;
    }

    public void setMasterActivityManager(IFragmentManager masterActivity) {
        this.mMasterActivityManager = masterActivity;
    }

    public Map<String, MetaViewModel> getMetaViewsByKey() {
        hydrateMetaViews();
        return mMetaViewsByKey;
    }

    public List<MetaViewModel> getRootMetaViews() {
        hydrateMetaViews();
        return mRootMetaViews;
    }

    /**
     * Trims and lower-cases the whole service URL, then replaces every "service.svc" with the
     * mixed-case name. For example, " App/Service.svc " becomes "app/StreamService.svc".
     */
    public String getStreamingServerUrl() {
        return getCredentials().getServiceUrl().trim()
                .toLowerCase()
                .replace("service.svc", "StreamService.svc");
    }

    /**
     * Same derivation as the streaming URL, ending in "NotificationService.svc" instead.
     */
    public String getNotificationServerUrl() {
        return getCredentials().getServiceUrl().trim()
                .toLowerCase()
                .replace("service.svc", "NotificationService.svc");
    }

    public UserCredential.SettingsComparison getSettingsComparison() {
        return mSettingsComparison;
    }

    public void setSettingsComparison(UserCredential.SettingsComparison mSettingsComparison) {
        this.mSettingsComparison = mSettingsComparison;
    }

    private void addAggregation(Map<String, Object> aggregationData) {
        addAggregation(new AggregationRoot(aggregationData));
    }

    /**
     * An entry whose key is already present is ignored, so reloading the archive cannot create
     * duplicates. The collections must already exist, which requires hydrateAggregations to have
     * run.
     */
    public void addAggregation(AggregationRoot aggregationRoot) {

        if (mAggregationsByKey.containsKey(aggregationRoot.getKey()))
            return;

        mAggregations.add(aggregationRoot);
        mAggregationsByKey.put(aggregationRoot.getKey(), aggregationRoot);
    }

    /**
     * Runs only while mAggregations is null. A missing archive leaves both collections empty and
     * they are not reloaded later. Null entries are skipped and repeated keys are dropped by
     * addAggregation.
     */
    private void hydrateAggregations() {
        if (mAggregations != null)
            return;

        mAggregations = new ArrayList<>();
        mAggregationsByKey = new HashMap<>();

        AggregationsArchive archive = (AggregationsArchive) Util.deserialize(currentContext, "aggregations.archive", AggregationsArchive.class.getName());
        if (archive != null) {
            for (int i = 0; i < archive.getData().size(); i++) {
                Map<String, Object> data = archive.getData().get(i);
                if (data != null) {
                    addAggregation(data);
                }
            }
        }

    }

    /**
     * Unknown keys are ignored. The list removal relies on AggregationRoot equality, while the map
     * removal uses the key.
     */
    public void removeAggregation(AggregationRoot aggregationRoot) {
        if (!mAggregationsByKey.containsKey(aggregationRoot.getKey()))
            return;

        mAggregations.remove(aggregationRoot);
        mAggregationsByKey.remove(aggregationRoot.getKey());
    }

    /**
     * Writes each root's metadata in list order. If aggregations were never hydrated, an empty
     * archive is written.
     */
    public void saveAggregations() {
        AggregationsArchive archive = new AggregationsArchive();
        if (mAggregations != null) {
            for (AggregationRoot root : mAggregations) {
                archive.add(root.getMetaData());
            }
        }

        Util.serialize("aggregations.archive", archive);
    }


    /**
     * Looks up the template without hydrating and returns the object's value in that template's
     * key field. Returns null when the object or the template is missing.
     */
    public String getMetaObjectSearchKey(MetaObjectModel object, String metaObjectId) {
        if (object == null)
            return null;

        DataTemplateModel model = mDataTemplatesByKey.get(metaObjectId);
        if (model != null) {
            return object.getFields().get(model.getKeyField().getName());
        }

        return null;
    }

    /**
     * Returns the template's key field name without hydrating; null for a null id or an unknown
     * template.
     */
    public String getMetaObjectKeyField(String metaObjectId) {
        if (metaObjectId == null)
            return null;

        DataTemplateModel model = mDataTemplatesByKey.get(metaObjectId);
        if (model != null) {
            return model.getKeyField().getName();
        }

        return null;
    }

    /**
     * Keeps only templates flagged as offline objects and sorts them by name. The casts hold
     * because every entry added here is a DataTemplateModel.
     */
    public List<DLCDownloadObject> getOfflineObjects() {
        List<DLCDownloadObject> result = new ArrayList<>();
        for (String key :
                getDataTemplatesByKey().keySet()) {
            DataTemplateModel dataTemplateModel = getDataTemplatesByKey().get(key);
            if (dataTemplateModel.isOfflineObject())
                result.add(dataTemplateModel);
        }
        Collections.sort(result, (lhs, rhs) -> ((DataTemplateModel)lhs).getName().compareTo(((DataTemplateModel)rhs).getName()));
        return result;
    }

    /**
     * Pages are ceil(totalResults / results per page). For example, 45 stored results at 20 per
     * page give ceil(2.25) = 3. An unknown template gives 0, and a template with no positive page
     * size counts as 1 page.
     */
    public int getOfflineSearchPages(String searchString, String metaObjectId, String metaViewId) {
        int totalResults = SearchResult.totalResults(metaViewId, searchString);
        DataTemplateModel dataTemplateModel = mDataTemplatesByKey.get(metaObjectId);

        if (dataTemplateModel == null)
            return 0;

        if (dataTemplateModel.getNumResults() > 0) {
            return (int) Math.ceil((float) totalResults / (float) dataTemplateModel.getNumResults());

        } else {
            return 1;
        }
    }

    public boolean getHasOfflineObjects() {
        hydrateDataTemplates();
        if (mDataTemplatesByKey == null)
            return false;

        for (String key : mDataTemplatesByKey.keySet()) {
            if (mDataTemplatesByKey.get(key).isOfflineObject()) {
                return true;
            }
        }

        return false;
    }

    public int getOfflineObjectCount() {
        hydrateDataTemplates();
        if (mDataTemplatesByKey == null)
            return 0;

        int count = 0;

        for (String key : mDataTemplatesByKey.keySet()) {
            if (mDataTemplatesByKey.get(key).isOfflineObject()) {
                count++;
            }
        }

        return count;
    }

    /**
     * Acts only when the search should not go online; an online search is not started here. The
     * task runs on the shared thread pool, so several offline searches can overlap.
     */
    public void performSearchWithDict(Map<String, String> dict, String metaObjectId, String metaViewId, String identifier, int page, Object delegate) {

            if (!searchOnline(metaObjectId)) {
                OfflineSearchTask searchTask = new OfflineSearchTask(dict, metaObjectId, metaViewId, identifier, page, delegate);
                searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
    }

    /**
     * Wraps the single search string in a one-entry dictionary so it takes the same path as a
     * field-by-field search.
     */
    public void performSearch(String searchString, String metaObjectId, String metaViewId, String identifier, int page, Object delegate) {

        Map<String, String> dict = new HashMap<>();
        dict.put("", searchString);

        performSearchWithDict(dict, metaObjectId, metaViewId, identifier, page, delegate);
    }


    /**
     * Replaces the whole map, keyed by metaObjectId, and a later template with the same id
     * overwrites an earlier one. A null list leaves the map empty.
     */
    public void updateDataTemplates(List<DataTemplateModel> models) {
        if (mDataTemplatesByKey == null) {
            mDataTemplatesByKey = new HashMap<>();

        } else {
            mDataTemplatesByKey.clear();
        }

        if (models == null)
            return;

        for (DataTemplateModel dataTemplate : models) {
            mDataTemplatesByKey.put(dataTemplate.getMetaObjectId(), dataTemplate);
        }
    }

    /**
     * Reloads whenever the map is null or empty, so an empty configuration is read again on each
     * call. A missing file returns before sync states are read. A read or parse failure is only
     * printed, and the method continues with whatever data the archive holds.
     */
    private void hydrateDataTemplates() {
        if (mDataTemplatesByKey != null && mDataTemplatesByKey.size() > 0)
            return;

        mDataTemplatesByKey = new HashMap<>();

        DataTemplatesArchive archive = new DataTemplatesArchive();
        ObjectMapper mapper = new ObjectMapper();

        try {
            ConfigurationFile configurationFile = ConfigurationFile.getFile("dataTemplates.archive");
            if (configurationFile == null)
                return;

            archive.setData(mapper.readValue(configurationFile.getFileContent(), new TypeReference<List<Map<String, Object>>>() {

            }));

        } catch (Exception e) {
            e.printStackTrace();
        }

        int count = archive.getData().size();
        if (count > 0) {
            List<DataTemplateModel> dataTemplates = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                // Each model is built from its stored map, and clearData is called after the model
                // is added.
                DataTemplateModel model = new DataTemplateModel(archive.getData().get(i));
                dataTemplates.add(model);
                model.clearData();
            }
            updateDataTemplates(dataTemplates);
        }

        // Must come after the templates exist, because sync states are attached to templates that
        // are already in the map.
        hydrateDataTemplateSyncStates();
    }

    /**
     * Matches each stored sync-state entry to a loaded template by its "metaObjectId" value.
     * Entries for ids that are not loaded are ignored.
     */
    private void hydrateDataTemplateSyncStates() {
        if (mDataTemplatesByKey == null)
            return;

        DataTemplateSyncstateArchive archive = new DataTemplateSyncstateArchive();
        ObjectMapper mapper = new ObjectMapper();

        try {
            ConfigurationFile configurationFile = ConfigurationFile.getFile("dataTemplateSyncstate.archive");
            if (configurationFile == null)
                return;

            archive.setData(mapper.readValue(configurationFile.getFileContent(), new TypeReference<List<Map<String, Object>>>() {

            }));

        } catch (Exception e) {
            e.printStackTrace();
        }

        int count = archive.getData().size();
        if (count > 0) {

            for (int i = 0; i < count; i++) {
                String metaObjectId = (String) archive.getData().get(i).get("metaObjectId");
                if (mDataTemplatesByKey.containsKey(metaObjectId)) {
                    mDataTemplatesByKey.get(metaObjectId).setSyncStateData(archive.getData().get(i));
                }
            }
        }
    }

    /**
     * getData is read before clearData on each model, so the archive receives the data before it
     * is cleared. Requires the template map to exist. A write failure is only printed.
     */
    public void saveDataTemplates() {
        DataTemplatesArchive archive = new DataTemplatesArchive();
        for (DataTemplateModel model : mDataTemplatesByKey.values()) {
            archive.add(model.getData());
            model.clearData();
        }


        ObjectMapper mapper = new ObjectMapper();
        try {
            ConfigurationFile.saveFile("dataTemplates.archive", mapper.writeValueAsBytes(archive.getData()));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes each template's sync-state map as JSON, calling clearData on each model after reading
     * it. Failures are only printed.
     */
    public void saveDataTemplateSyncState() {
        DataTemplateSyncstateArchive archive = new DataTemplateSyncstateArchive();
        for (DataTemplateModel model : mDataTemplatesByKey.values()) {
            archive.add(model.getSyncStateData());
            model.clearData();
        }

        ObjectMapper mapper = new ObjectMapper();
        try {
            ConfigurationFile.saveFile("dataTemplateSyncstate.archive", mapper.writeValueAsBytes(archive.getData()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the views that list parentMetaViewId among their parents, sorted by a compare
     * sequence stored on each view. The sequence comes from the parent-specific number at the
     * matching index, or from the view's own sequenceNo when that number is missing or 0. For
     * example, parentIds [A, B] with parentSequenceNos [3, 7] sort under B by 7. The sort is
     * stable, so ties keep HashMap order. Returns an empty list if views were never hydrated.
     */
    public List<MetaViewModel> getMetaViewChildren(String parentMetaViewId) {
        List<MetaViewModel> result = new ArrayList<>();
        if (mMetaViewsByKey == null)
            return result;

        for (MetaViewModel model : mMetaViewsByKey.values()) {
            if (model.getParentIds().size() == 0)
                continue;

            int compareSequence = 0;
            for (int i = 0; i < model.getParentIds().size(); i++) {
                if (model.getParentIds().get(i).equals(parentMetaViewId)) {
                    result.add(model);
                    // When parentSequenceNos is not empty, it must have an entry at the same index
                    // as the matching parent id.
                    compareSequence = model.getParentSequenceNos().size() > 0 ? model.getParentSequenceNos().get(i) : 0;
                    if (compareSequence > 0) {
                        model.setCompareSequence(compareSequence);
                    } else {
                        model.setCompareSequence(model.getSequenceNo());
                    }
                    break;
                }
            }
        }

        Collections.sort(result, (lhs, rhs) -> {
            if (lhs.getCompareSequence() < rhs.getCompareSequence()) {
                return -1;
            } else if (lhs.getCompareSequence() > rhs.getCompareSequence()) {
                return 1;
            }

            return 0;
        });

        return result;
    }

    /**
     * Filters the sorted children by view type, keeping their order. With no types given the
     * result is empty.
     */
    public List<MetaViewModel> getMetaViewChildren(String parentMetaViewId, MetaViewModel.ViewType... viewTypes) {
        List<MetaViewModel.ViewType> filteredViewTypes = Arrays.asList(viewTypes);
        List<MetaViewModel> children = getMetaViewChildren(parentMetaViewId);

        List<MetaViewModel> result = new ArrayList<>();

        for (MetaViewModel model : children) {
            if (filteredViewTypes.contains(model.getViewType())) {
                result.add(model);
            }
        }

        return result;
    }

    /**
     * Narrows to children whose metaObjectId matches, ignoring case. Each child's metaObjectId
     * must be non-null.
     */
    private List<MetaViewModel> getMetaViewChildren(String parentMetaViewId, String metaObjectId,
                                                   MetaViewModel.ViewType... viewTypes) {
        List<MetaViewModel> childMetaViews = getMetaViewChildren(parentMetaViewId, viewTypes);
        List<MetaViewModel> result = new ArrayList<>();
        for (MetaViewModel model: childMetaViews) {
            if (model.getMetaObjectId().equalsIgnoreCase(metaObjectId))
                result.add(model);
        }

        return result;
    }


    /**
     * Returns the lowest-sequence matching child, or null when none matches.
     */
    public MetaViewModel getFirstChildMetaView(String parentMetaViewId, String metaObjectId,
                                               MetaViewModel.ViewType... viewTypes) {

        List<MetaViewModel> childMetaViews = getMetaViewChildren(parentMetaViewId, metaObjectId, viewTypes);

        if (childMetaViews != null && childMetaViews.size() > 0)
            return childMetaViews.get(0);

        return null;
    }


    /**
     * Maps each child's placeholder id, as a string, to the child's metaViewId. Only the first
     * matching parent entry that has a placeholder at the same index counts. A later child with
     * the same placeholder overwrites the earlier one. The views must already be hydrated.
     */
    public Map<String, String> getPlaceholderChildrenMap(String parentMetaViewId) {
        Map<String, String> result = new HashMap<>();
        List<MetaViewModel> metaViews = new ArrayList<>(mMetaViewsByKey.values());
        // Iterating to the map's size is valid because the list was just copied from the same map.
        for (int i = 0; i <mMetaViewsByKey.size(); i++ ){
            MetaViewModel model = metaViews.get(i);

            if (model.getParentIds().size() == 0) {
                continue;
            }

            for (int j = 0; j < model.getParentIds().size(); j++) {
                if (model.getParentIds().get(j).equals(parentMetaViewId)) {
                    if (model.getParentPlaceholderIds() != null && model.getParentPlaceholderIds().size() > j) {
                        result.put(String.valueOf(model.getParentPlaceholderIds().get(j)), model.getMetaViewId());
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Unlike updateMetaViews, this adds the view to the root list whether or not it has parents.
     * An id already present is ignored.
     */
    public void addMetaView(MetaViewModel metaViewModel) {
        if (mMetaViewsByKey.containsKey(metaViewModel.getMetaViewId()))
            return;

        mRootMetaViews.add(metaViewModel);
        mMetaViewsByKey.put(metaViewModel.getMetaViewId(), metaViewModel);
    }

    /**
     * Clears the old collections before replacing them, so callers still holding the old
     * references see them emptied. The fresh non-null list stops hydrateMetaViews from reloading.
     */
    public void clearMetaViews() {

        if (mRootMetaViews != null)
            mRootMetaViews.clear();

        if (mMetaViewsByKey != null)
            mMetaViewsByKey.clear();

        mRootMetaViews = new ArrayList<>();
        mMetaViewsByKey = new HashMap<>();
    }

    /**
     * Rebuilds both collections. Only views without parent ids become roots, and a later view with
     * an id already seen replaces the earlier one in the map. The list must not be null.
     */
    public void updateMetaViews(List<MetaViewModel> metaViews) {
        if (mRootMetaViews == null) {
            mRootMetaViews = new ArrayList<>();
        } else {
            mRootMetaViews.clear();
        }

        if (mMetaViewsByKey == null) {
            mMetaViewsByKey = new HashMap<>();

        } else {
            mMetaViewsByKey.clear();
        }

        for (MetaViewModel model : metaViews) {
            if (model.getParentIds().size() == 0 && !mRootMetaViews.contains(model)) {
                mRootMetaViews.add(model);
            }
            mMetaViewsByKey.put(model.getMetaViewId(), model);
        }
    }

    /**
     * Runs only while mRootMetaViews is null. It prefers metaViews.json and falls back to the
     * serialized archive. If both are empty, the collections stay empty and are not reloaded.
     */
    private void hydrateMetaViews() {
        if (mRootMetaViews != null)
            return;

        mRootMetaViews = new ArrayList<>();
        mMetaViewsByKey = new HashMap<>();

        List<Map<String, Object>> archiveData = hydrateMetaViewsFromJson();

        if (archiveData == null) {
            MetaViewsArchive archive = (MetaViewsArchive) Util.deserialize(currentContext, "metaViews.archive", MetaViewsArchive.class.getName());
            if (archive != null) {
                archiveData = archive.getData();
            }
        }

        if (archiveData != null) {
            int count = archiveData.size();
            if (count > 0) {
                List<MetaViewModel> metaViews = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    metaViews.add(new MetaViewModel(archiveData.get(i)));
                }
                updateMetaViews(metaViews);
            }
        }
    }

    /**
     * Returns null when the file is missing or cannot be parsed, which sends hydrateMetaViews to
     * the archive fallback.
     */
    private List<Map<String, Object>> hydrateMetaViewsFromJson() {
        ObjectMapper mapper = new ObjectMapper();

        try {
            ConfigurationFile configurationFile = ConfigurationFile.getFile("metaViews.json");
            if (configurationFile == null)
                return null;

            return mapper.readValue(configurationFile.getFileContent(), new TypeReference<List<Map<String, Object>>>() {

            });

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Stores the "LoadViewsResult" list from a service response as metaViews.json. The in-memory
     * views are not refreshed; they pick up the file only after they are cleared to null and
     * hydrated again.
     */
    public void saveMetaViews(Map<String, Object> serviceResultData) {
        if (serviceResultData == null) {
            return;
        }

        List<Map<String, Object>> metaViews = (List<Map<String, Object>>) serviceResultData.get("LoadViewsResult");

        if (metaViews == null)
            return;

        ObjectMapper mapper = new ObjectMapper();
        try {
            ConfigurationFile.saveFile("metaViews.json", mapper.writeValueAsBytes(metaViews));

        } catch (JsonGenerationException e) {
            e.printStackTrace();

        } catch (JsonMappingException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes only the file; entries already held in mLastSearchCache stay available.
     */
    public void clearSearchCache() {
        File file = mApplication.getFileStreamPath("searchCache.archive");
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Falls back to an empty map when no archive can be read, which turns on saving and lookups.
     */
    private void restoreSearchCache() {

        new Thread(() -> {
            SearchCacheArchive archive =
                    (SearchCacheArchive) Util.deserialize(currentContext, "searchCache.archive", SearchCacheArchive.class.getName());

            if (archive != null) {
                mLastSearchCache = archive.getData();
            } else {
                mLastSearchCache = new HashMap<>();
            }
        }).start();
    }

    public void saveSearchResult(List<MetaObjectModel> result, MetaViewModel metaView) {
        saveSearchResult(result, metaView.getMetaViewId());
    }

    /**
     * The entry for metaViewId is replaced, and a copy of the whole cache is rewritten on a
     * background thread, one write at a time, after every save.
     */
    public void saveSearchResult(List<MetaObjectModel> result, String metaViewId) {
        // Skips the save entirely while the cache is not yet restored.
        if (mLastSearchCache == null) {
            return;
        }

        mLastSearchCache.put(metaViewId, result);

        // The map is copied, but the result lists inside it are the same objects that the cache
        // holds.
        SearchCacheArchive archive = new SearchCacheArchive(new HashMap<String, List<MetaObjectModel>>(mLastSearchCache));
        searchCacheWriter.execute(() -> {
            Util.serialize("searchCache.archive", archive);
        });
    }

    /**
     * Returns null both for a missing entry and for an entry stored as null.
     */
    public List<MetaObjectModel> getLastSearchResult(String metaViewId) {
        if (mLastSearchCache == null)
            return null;

        if (mLastSearchCache.containsKey(metaViewId)) {
            return mLastSearchCache.get(metaViewId);
        }

        return null;
    }

    /**
     * Changes memory only; the file keeps the entry until the next saveSearchResult rewrites it.
     */
    public void removeLastSearchResult(String metaViewId) {
        if (mLastSearchCache == null)
            return;

        if (mLastSearchCache.containsKey(metaViewId)) {
            mLastSearchCache.remove(metaViewId);
        }
    }


    /**
     * In cache mode, unless ignoreCache is set, the service is marked unreachable without a ping.
     * Otherwise the service counts as reachable only when the ping response is a Map; null, an
     * Exception or any other type gives false.
     */
    public boolean testServiceReachable(boolean ignoreCache) {

        if (!ignoreCache && useCache()) {
            isServiceReachable = false;
            return false;
        }

        PingNetworkTask ping = new PingNetworkTask(this);
        ping.start();
        Object result = ping.getResponse();

        if (result != null && !(result instanceof Exception)) {
            isServiceReachable = result instanceof Map;
        } else {
            isServiceReachable = false;
        }

        return isServiceReachable;
    }

    public boolean isNetworkConnected() {
        return isNetworkConnected(false);
    }

    /**
     * Cache mode returns false without changing the stored state. A stored false is re-tested only
     * when the caller asks, while a stored true is returned without a new ping.
     */
    public boolean isNetworkConnected(boolean testIfServiceReachable) {

        if (useCache()) // cache does not use network
            return false;

        if (!isServiceReachable && testIfServiceReachable) {
            testServiceReachable(true); // <- reset connection status
        }
        return isServiceReachable;
    }

    public boolean searchOnline() {
        return searchOnline(false);
    }

    /**
     * MANUALLY and any other mode follow the network state, while AUTOMATIC always searches
     * offline.
     */
    public boolean searchOnline(boolean testIfServiceReachable) {
        Settings settings;
        if (mApplication != null) {
            settings = mApplication.getSettings();
        } else {
            settings = new Settings(currentContext);
        }

        if (settings.getOfflineMode() == Settings.OfflineMode.MANUALLY) {
            return isNetworkConnected(testIfServiceReachable);

        } else if (settings.getOfflineMode() == Settings.OfflineMode.AUTOMATIC) {
            return false;
        }

        return isNetworkConnected(testIfServiceReachable);
    }

    public boolean searchOnline(String metaObjectId) {
        return searchOnline(metaObjectId, false);
    }

    /**
     * An empty id or one without a template falls back to the mode-only rule. In AUTOMATIC mode,
     * offline-object templates search offline and the others go online when the service is
     * connected.
     */
    public boolean searchOnline(String metaObjectId, boolean testIfServiceReachable) {
        if (metaObjectId == null || metaObjectId.isEmpty() || !this.getDataTemplatesByKey().containsKey(metaObjectId))
            return searchOnline(testIfServiceReachable);

        Settings settings;
        if (mApplication != null) {
            settings = mApplication.getSettings();
        } else {
            settings = new Settings(currentContext);
        }

        DataTemplateModel dataTemplate = this.getDataTemplatesByKey().get(metaObjectId);

        if (settings.getOfflineMode() == Settings.OfflineMode.MANUALLY) {
            return isNetworkConnected(testIfServiceReachable);

        } else if (settings.getOfflineMode() == Settings.OfflineMode.AUTOMATIC) {
            if (dataTemplate.isOfflineObject()) {
                return false;
            } else {
                return isNetworkConnected(testIfServiceReachable);
            }

        }

        return isNetworkConnected(testIfServiceReachable);
    }


    /**
     * Outside MANUALLY mode this returns true only if no listed template is an offline object,
     * without checking the network. An empty list gives true. Every id must have a template, or
     * the lookup yields null.
     */
    public boolean searchOnline(List<String> metaObjectIds) {
        Settings settings;
        if (mApplication != null) {
            settings = mApplication.getSettings();
        } else {
            settings = new Settings(currentContext);
        }

        if (settings.getOfflineMode() == Settings.OfflineMode.MANUALLY) {
            return isNetworkConnected();
        }

        boolean hasOffline = false;
        for (String metaObjectId : metaObjectIds) {
            DataTemplateModel model = getDataTemplatesByKey().get(metaObjectId);
            if (model.isOfflineObject()) {
                hasOffline = true;
            }
        }

        return !hasOffline;
    }

    /**
     * In AUTOMATIC mode, saving goes online only for templates that are not offline objects and
     * only while connected. Other modes depend on the connection alone.
     */
    public boolean saveOnline(String metaObjectId) {
        Settings settings;
        if (mApplication != null) {
            settings = mApplication.getSettings();
        } else {
            settings = new Settings(currentContext);
        }

        DataTemplateModel dataTemplate = this.getDataTemplatesByKey().get(metaObjectId);

        if (settings.getOfflineMode() == Settings.OfflineMode.MANUALLY) {
            return isNetworkConnected();

        } else if (settings.getOfflineMode() == Settings.OfflineMode.AUTOMATIC) {

            return !dataTemplate.isOfflineObject() && isNetworkConnected();
        }

        return isNetworkConnected();
    }

    /**
     * Offline indicators show only outside AUTOMATIC mode while not connected.
     */
    public boolean useOfflineIndicatorInViews() {
        return !(mApplication.getSettings().getOfflineMode() == Settings.OfflineMode.AUTOMATIC) && !isNetworkConnected();
    }

    /**
     * Read fresh from the default preferences on each call, defaulting to false.
     */
    public boolean useCache() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(currentContext);
        return sharedPreferences.getBoolean("useCache", false);
    }

    /**
     * commit writes synchronously, so a useCache call right after this sees the new value.
     */
    public void setUseCache(boolean value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(currentContext).edit();
        editor.putBoolean("useCache", value);
        editor.commit();
    }


    /**
     * Biometrics apply only when the password is not saved and the user has turned them on.
     */
    public boolean useBiometricalAuthentication() {
        return !mApplication.getSettings().getSavePassword()
                && mApplication.getSettings().hasUserActivatedBiometricalAuthentication();
    }

    /**
     * Gathers binary rows from every meta view bound to the template's metaObjectId, hydrating
     * views first if needed. A null template yields an empty list.
     */
    public List<BinaryDetailRow> findBinaryFieldsForMetaObject(DataTemplateModel dtModel) {
        List<BinaryDetailRow> fields = new ArrayList<>();

        if (mMetaViewsByKey == null)
            hydrateMetaViews();

        if(mMetaViewsByKey != null && dtModel != null)
        for (String key : mMetaViewsByKey.keySet()) {
            MetaViewModel tempMV = mMetaViewsByKey.get(key);
            if(tempMV.getMetaObjectId() != null) {
                if(tempMV.getMetaObjectId().equals(dtModel.getMetaObjectId()))
                    fields.addAll(tempMV.getBinaryRowsFromDefinition());
            }
        }

        return fields;
    }

    public boolean getDidShowOfflineDialog() {
        return didShowOfflineDialog;
    }

    public void setDidShowOfflineDialog(boolean value) {
        didShowOfflineDialog = value;
    }

    /**
     * sendBroadcastSync runs the matching local receivers before this method returns.
     */
    public void notifyMetaObjectPrimaryKeyChanged(String metaObjectId, String oldKey, String newKey, String keyField) {
        Intent intent = new Intent("PRIMARY_KEY_CHANGED");

        intent.putExtra("metaObjectId", metaObjectId);
        intent.putExtra("oldPrimaryKey", oldKey);
        intent.putExtra("newPrimaryKey", newKey);
        intent.putExtra("keyFieldName", keyField);

        LocalBroadcastManager.getInstance(getCurrentContext()).sendBroadcastSync(intent);
    }


    /**
     * Runs one offline search. It shows a progress dialog after a short delay, searches local data
     * in the background, writes paging totals onto the meta view and hands the results to the
     * delegate in onPostExecute.
     */
    class OfflineSearchTask extends AsyncTask<Void, Void, List<MetaObjectModel>> {

        /**
         * Filled by the search services through the holder. The offline-object branch replaces it
         * with a fresh holder before searching.
         */
        Holder<Integer> totalResults = new Holder<>(0);

        final Map<String, String> searchDict;
        final String metaObjectId;
        final String metaViewId;
        final String searchId;
        final int page;
        final Object delegate;

        private Handler dialogHandler;
        private Runnable dialogRunner;

        /**
         * Created only if the delayed runnable fires; it stays null for searches that finish
         * within the delay.
         */
        private ProgressDialog mDialog;
        /**
         * This starts as the constructor's identifier, which is also stored in searchId;
         * setSearchIdentifier can replace it.
         */
        private String searchIdentifier;

        /**
         * Set to false by onCancelled and read on the background thread after the search and
         * before reporting, hence volatile.
         */
        private volatile boolean running = true;

        public OfflineSearchTask(Map<String, String> searchDict, String metaObjectId, String metaViewId, String searchId, int page, Object delegate) {
            this.searchDict = searchDict;
            this.metaObjectId = metaObjectId;
            this.metaViewId = metaViewId;
            this.searchId = searchId;
            this.searchIdentifier = searchId;
            this.page = page;
            this.delegate = delegate;
        }

        @Override
        protected void onPreExecute() {
            // Posted with a 100 ms delay so fast searches finish without a dialog appearing.
            // Dismissing the dialog with back or the cancel button cancels the task with
            // interruption.
            dialogRunner = () -> {
                if (OfflineSearchTask.this.isCancelled())
                    return;

                try {
                    mDialog = new ProgressDialog(DashfaceApplication.getInstance().getRootActivity());
                    mDialog.setCanceledOnTouchOutside(false);
                    mDialog.setCancelable(true);
                    mDialog.setOnCancelListener(arg0 -> cancel(true));
                    mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mDialog.getContext().getString(android.R.string.cancel),
                            (arg0, arg1) -> cancel(true)
                    );

                    mDialog.setMessage(mDialog.getContext().getText(R.string.searching));
                    mDialog.setIndeterminate(true);
                    mDialog.show();

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            };

            // A Handler created without arguments uses the looper of the thread calling
            // onPreExecute, which is the thread that started the task.
            dialogHandler = new Handler();
            dialogHandler.postDelayed(dialogRunner, 100);
        }

        @Override
        protected List<MetaObjectModel> doInBackground(Void... args) {

            String searchString = SearchResult.searchKeyFromMap(searchDict);

            MetaViewModel metaViewModel = null;
            DataTemplateFieldModel keyFieldModel = null;

            if (getMetaViewsByKey().containsKey(metaViewId)) {
                metaViewModel = getMetaViewsByKey().get(metaViewId);
            }

            if (metaObjectId != null && !metaObjectId.isEmpty()) {
                DataTemplateModel dataTemplateModel = getDataTemplatesByKey().get(metaObjectId);

                if (dataTemplateModel != null) {
                    keyFieldModel = dataTemplateModel.getKeyField();
                }

                // Requesting page 2 or later when the view already shows that page returns null,
                // so nothing is delivered.
                if (metaViewModel != null && page > 1) {
                    if (metaViewModel.getCurrentSearchPage() == page)
                        return null;
                }

                if (dataTemplateModel != null && dataTemplateModel.isOfflineObject()) {
                    totalResults = new Holder<>(0);

                    List<MetaObjectModel> result = null;

                    if (dataTemplateModel.getUseOfflineTable()) {
                        result = new OfflineDatabaseSearchService(CoreModel.this).searchWithDict(searchDict, metaViewId, dataTemplateModel, page, false, totalResults);
                    } else {
                        result = SearchResult.searchWithDict(searchDict, metaObjectId, metaViewId, dataTemplateModel, page, dataTemplateModel.getNumResults(), totalResults);
                    }

                    if (!running)
                        return null;

                    // If the meta view is unknown, the offline result is dropped and the method
                    // falls through to return null.
                    if (metaViewModel != null) {
                        metaViewModel.setTotalSearchResults(totalResults.value);

                        if (dataTemplateModel.getNumResults() > 0) {
                            // Same page count as getOfflineSearchPages: 0 results at 20 per page
                            // give 0 pages, and 41 give 3.
                            metaViewModel.setTotalSearchPages((int) Math.ceil((float) totalResults.value / (float) dataTemplateModel.getNumResults()));

                        } else {
                            metaViewModel.setTotalSearchPages(1);
                        }

                        metaViewModel.setCurrentSearchPage(page);
                        // Called on the background thread, so the delegate's searchComplete runs
                        // off the main thread.
                        searchComplete(result);
                        return result;
                    }

                } else {
                    // For templates that are not offline objects, this reads stored results keyed
                    // by the search string and needs the template's key field. The page count
                    // comes from the stored total.
                    List<MetaObjectModel> result = null;
                    if (keyFieldModel != null) {
                        result = SearchResult.loadResults(metaObjectId, metaViewId, searchString, page, keyFieldModel.getName());
                    }

                    if (metaViewModel != null) {
                        metaViewModel.setTotalSearchPages(getOfflineSearchPages(searchString, metaObjectId, metaViewId));
                        metaViewModel.setCurrentSearchPage(page);
                        searchComplete(result);
                        return result;
                    }
                }
            } else { // no metaObjectId given
                // With no metaObjectId, this searches every detail and list child of the view. The
                // result is returned even when the view itself is unknown.
                List<MetaObjectModel> result = performMetaSearch();
                if (metaViewModel != null) {
                    metaViewModel.setTotalSearchResults(totalResults.value);
                    metaViewModel.setCurrentSearchPage(page);
                }
                searchComplete(result);
                return result;
            }

            return null;
        }

        @Override
        protected void onPostExecute(List<MetaObjectModel> result) {
            // A SearchMetaViewFragment already got results through searchComplete, so here it only
            // receives nulls. A WebViewFragment gets results with totals, and any other delegate
            // must implement IMetaObjectSearchDelegate.
            if (result != null && running) {
                if (delegate instanceof SearchMetaViewFragment) {
                    ((IMetaObjectSearchDelegate) delegate).displaySearchResult(null, null);

                } else if (delegate instanceof WebViewFragment) {
                    WebViewFragment fragment = (WebViewFragment) delegate;

                    fragment.searchComplete(result, metaViewId, metaObjectId, totalResults != null ? totalResults.value : 0);

                } else {
                    ((IMetaObjectSearchDelegate) delegate).displaySearchResult(result, searchIdentifier);
                }
            }

            // Removes a dialog that has not been shown yet, whether or not results were delivered.
            dialogHandler.removeCallbacks(dialogRunner);

            if (mDialog != null)
                mDialog.dismiss();
        }

        @Override
        protected void onCancelled() {
            System.out.println("cancelled Task");
            this.running = false;
        }

        public String getSearchIdentifier() {
            return searchIdentifier;
        }

        public void setSearchIdentifier(String searchIdentifier) {
            this.searchIdentifier = searchIdentifier;
        }

        /**
         * Only a SearchMetaViewFragment is notified here; it is skipped once the task is
         * cancelled.
         */
        private void searchComplete(List<MetaObjectModel> result) {
            if (!running || isCancelled())
                return;

            if (result != null) {
                if (delegate instanceof SearchMetaViewFragment) {
                    ((IMetaObjectSearchDelegate) delegate).searchComplete(result, totalResults != null ? totalResults.value : 0);
                }
            }
        }

        /**
         * Sums totals over all children, including those whose templates are not offline objects,
         * which add 0. For example, children with 12 and 5 hits give 17. The searches pass the
         * parent metaViewId. Each child's metaObjectId must have a template.
         */
        private List<MetaObjectModel> performMetaSearch() {

            List<MetaObjectModel> result = new ArrayList<>();

            List<MetaViewModel> children = getMetaViewChildren(metaViewId,
                    MetaViewModel.ViewType.DETAIL,
                    MetaViewModel.ViewType.DETAIL_WITH_LIST,
                    MetaViewModel.ViewType.VIEWLIST);

            this.totalResults.value = 0;

            for (MetaViewModel metaViewModel : children) {
                Holder<Integer> tempResult = new Holder<>(0);
                DataTemplateModel dataTemplate = getDataTemplatesByKey().get(metaViewModel.getMetaObjectId());

                if (dataTemplate.isOfflineObject()) {
                    List<MetaObjectModel> tempMetaObjects = null;
                    if (dataTemplate.getUseOfflineTable()) {
                        tempMetaObjects = new OfflineDatabaseSearchService(DashfaceApplication.getInstance().getCoreModel()).searchWithDict(searchDict, metaViewId, dataTemplate, page, false, tempResult);

                    } else {
                        tempMetaObjects = SearchResult.searchWithDict(searchDict, metaViewModel.getMetaObjectId(), metaViewId, dataTemplate, page, dataTemplate.getNumResults(), tempResult);
                    }

                    if (tempMetaObjects != null) {
                        for (MetaObjectModel metaObject : tempMetaObjects) {
                            if (metaObject.getFields().containsKey(dataTemplate.getKeyField().getName())) {
                                // Sets the primary key from the key field value when the record
                                // holds that field.
                                metaObject.setPrimaryKey(metaObject.getFields().get(dataTemplate.getKeyField().getName()));
                            }
                        }

                        result.addAll(tempMetaObjects);
                    }
                }

                this.totalResults.value += tempResult.value;
            }

            return result;
        }
    }
}
