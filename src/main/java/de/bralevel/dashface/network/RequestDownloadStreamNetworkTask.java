/*
 * Calls requestDownloadStream with a meta object id, the data and path field names and a load id.
 * It wraps the LoadBinaryResult answer in a BinaryResult that getBinaryResult() returns.
 */
package de.bralevel.dashface.network;

import de.bralevel.dashface.models.BinaryResult;
import de.bralevel.dashface.models.CoreModel;

import java.util.Map;
import java.util.UUID;

import org.json.JSONException;

public class RequestDownloadStreamNetworkTask extends WebServiceNetworkTask {

    private final String mMetaObjectId;
    private final String mFieldNameData;
    private final String mFieldNamePath ;
    private final String mMetaObjectLoadId;
    /**
     * Null until processResult() has run.
     */
    private BinaryResult mBinaryResult;

    public BinaryResult getBinaryResult() {
        return this.mBinaryResult;
    }

    public RequestDownloadStreamNetworkTask(CoreModel coreModel, String metaObjectId, String fieldNameData, String fieldNamePath,String metaObjectLoadId)
    {
        super(coreModel);

        this.mMetaObjectId = metaObjectId;
        this.mFieldNameData = fieldNameData;
        this.mFieldNamePath = fieldNamePath;
        this.mMetaObjectLoadId = metaObjectLoadId;
    }

    @Override
    public void start()
    {
        try {
            this.mRequestParams.put("userId", this.mCoreModel.getCredentials().getUserId());
            this.mRequestParams.put("metaObjectId", this.mMetaObjectId);
            this.mRequestParams.put("fieldNameData", this.mFieldNameData);
            this.mRequestParams.put("fieldNamePath", this.mFieldNamePath);
            this.mRequestParams.put("metaObjectLoadId", this.mMetaObjectLoadId);
            // A new random UUID each time start() runs, so two runs of one task send different
            // download ids.
            this.mRequestParams.put("downloadId", UUID.randomUUID().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // This method name has no smartCRM/ or iphone/ prefix, unlike the other default-server
        // calls here.
        this.load("requestDownloadStream");
    }

    @Override
    protected boolean processResult(Map<String, Object> result) {
        Map<String, Object> loadBinaryResultResult = (Map<String, Object>) result.get("LoadBinaryResult");

        this.mBinaryResult = new BinaryResult(loadBinaryResultResult);
        this.mBinaryResult.getSucceed();

        // Returns false whatever BinaryResult reports; callers check getBinaryResult() for
        // success.
        return false;
    }

}
