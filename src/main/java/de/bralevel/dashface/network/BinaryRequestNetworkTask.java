/*
 * Fetches the parameters needed before a binary download, choosing at construction between the
 * streaming server and the binary request endpoint. start() fills mRequestParams from the
 * BinaryFileModel and sends them. processResult then reads the response under the key that matches
 * the chosen path and stores it for getBinaryRequestResult. Both branches send the user id and the
 * same four object fields. The streaming branch adds the service id as downloadId, the other adds
 * a language key.
 */
package de.bralevel.dashface.network;

import de.bralevel.dashface.features.ServiceCapabilities;
import de.bralevel.dashface.features.binary.BinaryFileModel;
import de.bralevel.dashface.helper.Util;
import de.bralevel.dashface.models.BinaryRequestResult;
import de.bralevel.dashface.models.CoreModel;

import java.util.Map;

import org.json.JSONException;

/**
 * A class used to load stream parameters to download binary contents.
 */

public class BinaryRequestNetworkTask extends WebServiceNetworkTask {

    private final BinaryFileModel mBinaryFileModel;
    private String mFieldNameData, mFieldNamePath, mMetaObjectLoadId, mMetaObjectId, mDownloadId;
    private BinaryRequestResult mRequestResult;
    private final boolean useStreamingApi;

    /**
     * Returns a new BinaryRequestNetworkTask
     *
     * @param binaryFileModel Object holding data about the file to load.
     */
    public BinaryRequestNetworkTask(BinaryFileModel binaryFileModel) {
        super(CoreModel.getInstance());

        mBinaryFileModel = binaryFileModel;

        // Must not change between start() and processResult, because it selects both the endpoint
        // that is called and the response key that is read back.
        useStreamingApi = ServiceCapabilities.supportsFeature(ServiceCapabilities.FEATURE.Binary_Streaming);
    }

    public BinaryRequestResult getBinaryRequestResult() {
        return mRequestResult;
    }

    @Override
    public void start() {
        if (useStreamingApi) {
            try {
                mRequestParams.put("userId", mCoreModel.getCredentials().getUserId());
                mRequestParams.put("metaObjectId", mBinaryFileModel.getMetaObjectId());
                mRequestParams.put("fieldNameData", mBinaryFileModel.getFieldNameData());
                mRequestParams.put("fieldNamePath", mBinaryFileModel.getFieldNamePath());
                mRequestParams.put("metaObjectLoadId", mBinaryFileModel.getMetaObjectLoadId());
                mRequestParams.put("downloadId", mBinaryFileModel.getServiceId());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Sends to the requestDownloadStream method on the streaming server instead of the
            // default server used by load.
            loadWithCustomServer(mCoreModel.getStreamingServerUrl(), "requestDownloadStream", 0);
        } else {
            try {
                mRequestParams.put("userId", mCoreModel.getCredentials().getUserId());
                mRequestParams.put("metaObjectId", mBinaryFileModel.getMetaObjectId());
                mRequestParams.put("fieldNameData", mBinaryFileModel.getFieldNameData());
                mRequestParams.put("fieldNamePath", mBinaryFileModel.getFieldNamePath());
                mRequestParams.put("metaObjectLoadId", mBinaryFileModel.getMetaObjectLoadId());
                mRequestParams.put("languageKey", Util.getServiceLanguageKey());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Uses the default server with the binaryrequest path, and its answer is expected
            // under RequestBinaryResult.
            load("smartCRM/binaryrequest");
        }
    }

    @Override
    protected boolean processResult(Map<String, Object> results) {
        // When the expected key is absent, Map.get returns null and that null is handed to
        // BinaryRequestResult unchanged.
        Map<String, Object> data = (Map<String, Object>) results.get(useStreamingApi ? "RequestDownloadStreamResult" : "RequestBinaryResult");
        mRequestResult = new BinaryRequestResult(data);
        mRequestResult.getSucceed();
        // Returns false whichever branch was used and whatever the result reports.
        return false;
    }

    public String getFieldNameData() {
        return mFieldNameData;
    }

    public void setFieldNameData(String fieldNameData) {
        mFieldNameData = fieldNameData;
    }

    public String getFieldNamePath() {
        return mFieldNamePath;
    }

    public void setFieldNamePath(String fieldNamePath) {
        mFieldNamePath = fieldNamePath;
    }
}
