/*
 * Asks the smartCRM checksync2 service how one meta object's data differs on this device, then
 * keeps the counts, status and deleted keys from the answer for callers to read. Callers set
 * metaObjectId and resetClient before start(). start() copies them into the request along with the
 * user, device and language, and resets the deleted-entries map. processResult() fills the
 * counters, message, success flag and license status from CheckSync2Result, and maps each deleted
 * primary key to the task's metaObjectId.
 */
package de.bralevel.dashface.network;

import de.bralevel.dashface.enums.LicenseStatus;
import de.bralevel.dashface.helper.Util;
import de.bralevel.dashface.models.CoreModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

public class CheckSyncNetworkTask2 extends WebServiceNetworkTask {
    private int numPackets;
    private int numUnchangedEntries;
    private String metaObjectId;
    private int numChangedEntries;
    private int numCreatedEntries;
    private boolean resetClient;
    /**
     * Maps the primary key of each deleted entry to metaObjectId. The map is created anew in
     * start(), so it is null until start() runs, and a second start() drops earlier results.
     */
    private Map<String, String> deletedEntries;
    private String mMessage;
    private boolean mSucceed;
    private LicenseStatus mLicenseStatus;

    public CheckSyncNetworkTask2(CoreModel coreModel) {
        super(coreModel);
    }

    public void setMetaObjectId(String metaObjectId) {
        this.metaObjectId = metaObjectId;
    }

    public void setResetClient(boolean resetClient) {
        this.resetClient = resetClient;
    }

    public Map<String, String> getDeletedEntries() {
        return this.deletedEntries;
    }

    @Override
    public void start() {
        try {
            this.mRequestParams.put("userId", this.mCoreModel.getCredentials().getUserId());
            this.mRequestParams.put("deviceId", Util.getUniqueUserDeviceId());
            this.mRequestParams.put("metaObjectId", this.metaObjectId);
            this.mRequestParams.put("resetClient", this.resetClient);
            this.mRequestParams.put("languageKey", Util.getServiceLanguageKey());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.deletedEntries = new HashMap<>();
        // The second argument is ten minutes in milliseconds: 10 × 60000 = 600000, cast to int.
        this.load("smartCRM/checksync2", (int) TimeUnit.MINUTES.toMillis(10));
    }

    @Override
    protected boolean processResult(Map<String, Object> result) {
        // Returns false when CheckSync2Result is present. When it is absent, returns true and
        // leaves every field unchanged.
        Map<String, Object> responseData = (Map<String, Object>) result.get("CheckSync2Result");
        if (responseData != null) {
            List<Map<String, Object>> deletedEntries = (List<Map<String, Object>>) responseData.get("DeletedEntries");
            // Each count is read through Number, so any numeric type the parser produced is
            // accepted.
            this.numPackets = ((Number) responseData.get("NumPackets")).intValue();
            this.numChangedEntries = ((Number) responseData.get("Changed")).intValue();
            this.numUnchangedEntries = ((Number) responseData.get("Unchanged")).intValue();
            this.numCreatedEntries = ((Number) responseData.get("New")).intValue();
            this.mSucceed = ((boolean) responseData.get("Succeed"));
            this.mMessage = (String) responseData.get("Message");
            // LicenseStatus is an index into the enum's declared order: 0 selects the first
            // constant and 1 the second. A number at or past the constant count throws
            // ArrayIndexOutOfBoundsException. A missing key defaults to LicenseValid.
            if (responseData.containsKey("LicenseStatus")) {
                this.mLicenseStatus = LicenseStatus.values()[((Number) responseData.get("LicenseStatus")).intValue()];
            } else {
                this.mLicenseStatus = LicenseStatus.LicenseValid;
            }
            for (Map<String, Object> deletedEntry : deletedEntries) {
                String primaryKey = (String) deletedEntry.get("PrimaryKey");
                // Every deleted key maps to the same metaObjectId, and a repeated key overwrites
                // its earlier entry.
                this.deletedEntries.put(primaryKey, metaObjectId);
            }
            return false;
        } else {
            return true;
        }
    }



    @Override
    void requestNotSuccessful(Exception ex) {
        super.requestNotSuccessful(ex);
    }

    public int getNumPackets() {
        return numPackets;
    }

    public void setNumPackets(int numPackets) {
        this.numPackets = numPackets;
    }

    public int getNumUnchangedEntries() {
        return this.numUnchangedEntries;
    }

    public int getNumChangedEntries() {
        return this.numChangedEntries;
    }

    public int getNumCreatedEntries() {
        return this.numCreatedEntries;
    }



    @Override
    public String getMessage() {
        return this.mMessage;
    }

    public boolean isSucceed() {
        return mSucceed;
    }

    public LicenseStatus getLicenseStatus() {
        return mLicenseStatus;
    }

}
