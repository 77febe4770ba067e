package de.bralevel.dashface.network;

import de.bralevel.dashface.models.CoreModel;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class used to check files for offline usage.
 */

public class CheckOfflineFilesNetworkTask extends WebServiceNetworkTask {

    /**
     * File name to path, sent as a list of {"Key", "Value"} objects.
     */
    private final Map<String, String> mFileData;

    /**
     * @param coreModel A reference to the central core model used for the different services.
     * @param fileModel The file data, sent as key/value pairs.
     */
    public CheckOfflineFilesNetworkTask(CoreModel coreModel, Map<String, String> fileModel) {
        super(coreModel);
        mFileData = fileModel;
    }

    @Override
    public void start() {
        try {
            JSONObject element;
            JSONArray mvalue = new JSONArray();

            // A JSONException on one entry skips only that entry.
            for (Map.Entry<String, String> entry : mFileData.entrySet()) {
                element = new JSONObject();
                try {
                    String fileName = entry.getKey();
                    String filePath = entry.getValue();
                    element.put("Key", fileName);
                    element.put("Value", filePath);
                    mvalue.put(element);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            mRequestParams.put("groupId", mCoreModel.getCredentials().getGroupId());
            mRequestParams.put("fileData", mvalue);
            mRequestParams.put("clientType", 2);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        load("smartCRM/files");
    }
}
