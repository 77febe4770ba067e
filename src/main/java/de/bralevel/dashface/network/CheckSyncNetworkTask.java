/*
 * Compares the device's records of one meta object with the server during sync. Callers set the
 * meta object id and a map from local primary keys to entry dates. start() sends these as a
 * Key/Value array with the user and device ids, and processResult reads change counts and deleted
 * keys from CheckSyncResult. setLocalObject must be called before start(), whose loop iterates
 * that map.
 */
package de.bralevel.dashface.network;

import de.bralevel.dashface.helper.Util;
import de.bralevel.dashface.models.CoreModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The checkSync method searches deleted database entries and helps to check database integrity during synchronization phases.
 */

public class CheckSyncNetworkTask extends WebServiceNetworkTask {

    private String metaObjectId;
    private Map<String, String> localObjects;
    /**
     * Maps each primary key the server reports as deleted to this task's metaObjectId.
     */
    private Map<String, String> deletedEntries;
    private int numPackets, numChangedEntries, numUnchangedEntries, numCreatedEntries;

    public CheckSyncNetworkTask(CoreModel coreModel) {
        super(coreModel);
    }

    public void setMetaObjectId(String metaObjectId) {
        this.metaObjectId = metaObjectId;
    }

    public void setLocalObject(Map<String, String> localObjects) {
        this.localObjects = localObjects;
    }

    public Map<String, String> getDeletedEntries() {
        return deletedEntries;
    }

    @Override
    public void start() {
        JSONObject element;
        JSONArray mvalue = new JSONArray();

        // Each local entry becomes {"Key": primaryKey, "Value": entryDate}. An entry that fails to
        // serialize is skipped without dropping the rest of the array.
        for (Map.Entry<String, String> entry : localObjects.entrySet()) {
            element = new JSONObject();
            try {
                String primaryKey = entry.getKey();
                String entryDate = entry.getValue();
                element.put("Key", primaryKey);
                element.put("Value", entryDate);
                mvalue.put(element);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            mRequestParams.put("userId", mCoreModel.getCredentials().getUserId());
            mRequestParams.put("deviceId", Util.getUniqueUserDeviceId());
            mRequestParams.put("metaObjectId", metaObjectId);
            mRequestParams.put("deviceData", mvalue);
            mRequestParams.put("languageKey", Util.getServiceLanguageKey());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Recreated before each load, so keys from an earlier run never mix into the new result.
        deletedEntries = new HashMap<String, String>();

        load("smartCRM/checksync");
    }

    @Override
    protected boolean processResult(Map<String, Object> results) {
        Map<String, Object> data = (Map<String, Object>) results.get("CheckSyncResult");

        // If CheckSyncResult is missing, the method returns true and leaves the counters as they
        // were. Otherwise it returns false after filling them.
        if (data != null) {
            List<Map<String, Object>> deletedEntriesArray = (List<Map<String, Object>>) data.get("DeletedEntries");
            // Counts are read through Number, so an integer or a floating JSON value works, with
            // 3.0 becoming 3.
            numPackets = ((Number) data.get("NumPackets")).intValue();
            numChangedEntries = ((Number) data.get("Changed")).intValue();
            numUnchangedEntries = ((Number) data.get("Unchanged")).intValue();
            numCreatedEntries = ((Number) data.get("New")).intValue();

            int entryCount = deletedEntriesArray.size();

            int iterator = 0;

            while (iterator < entryCount) {
                Map<String, Object> deletedData = deletedEntriesArray.get(iterator);
                String primaryKey = (String) deletedData.get("PrimaryKey");
                // A primary key listed twice collapses into a single map entry.
                deletedEntries.put(primaryKey, metaObjectId);
                iterator++;
            }
            return false;
        } else {
            return true;
        }
    }

    public int getNumPackets() {
        return numPackets;
    }

    public void setNumPackets(int num) {
        this.numPackets = num;
    }

    public int getNumUnchangedEntries() {
        return numUnchangedEntries;
    }

    public int getNumChangedEntries() {
        return numChangedEntries;
    }

    public int getNumCreatedEntries() {
        return numCreatedEntries;
    }
}
