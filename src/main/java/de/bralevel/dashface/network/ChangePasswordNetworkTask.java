/*
 * Sends a password change for the current user. Callers set the old and new hashes, then start()
 * posts them with the user name, group id and language key to the password endpoint. processResult
 * stores the ChangePasswordResult for getServiceResult. The hashes must be set before start(),
 * which reads the fields when it is called.
 */
package de.bralevel.dashface.network;

import de.bralevel.dashface.helper.Util;
import de.bralevel.dashface.models.CoreModel;
import de.bralevel.dashface.models.ServiceResult;

import java.util.Map;

import org.json.JSONException;

/**
 * A class used to change the user password.
 */

public class ChangePasswordNetworkTask extends WebServiceNetworkTask {

    private String mOldHash;
    private String mNewHash;
    private ServiceResult mServiceResult;

    public ChangePasswordNetworkTask(CoreModel coreModel) {
        super(coreModel);
    }

    public String getOldHash() {
        return mOldHash;
    }

    public void setOldHash(String oldHash) {
        mOldHash = oldHash;
    }

    public String getNewHash() {
        return mNewHash;
    }

    public void setNewHash(String newHash) {
        mNewHash = newHash;
    }

    public ServiceResult getServiceResult() {
        return mServiceResult;
    }

    public void setServiceResult(ServiceResult serviceResult) {
        mServiceResult = serviceResult;
    }

    @Override
    public void start() {
        try {
            mRequestParams.put("username", mCoreModel.getCredentials().getUserName());
            // If a hash was never set it is null here, and JSONObject.put with a null value
            // removes the key, so the request then omits it.
            mRequestParams.put("oldHash", mOldHash);
            mRequestParams.put("newHash", mNewHash);
            mRequestParams.put("groupId", mCoreModel.getCredentials().getGroupId());
            mRequestParams.put("languageKey", Util.getServiceLanguageKey());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        load("iphone/password");
    }

    @Override
    protected boolean processResult(Map<String, Object> results) {
        Map<String, Object> data = (Map<String, Object>) results.get("ChangePasswordResult");
        // Replaces any result supplied earlier through setServiceResult.
        mServiceResult = new ServiceResult(data);
        return false;
    }
}
