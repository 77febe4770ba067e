/*
 * Requests the smartCRM root configuration for the current user and group. It sends the language
 * key, group id, user id and clientType 2 through the default load, with no duration argument.
 */
package de.bralevel.dashface.network;

import de.bralevel.dashface.helper.Util;
import de.bralevel.dashface.models.CoreModel;

import org.json.JSONException;

public class ConfigureApplicationNetworkTask extends WebServiceNetworkTask {
    public ConfigureApplicationNetworkTask(CoreModel coreModel) {
        super(coreModel);
    }

    @Override
    public void start() {
        try {
            this.mRequestParams.put("languageKey", Util.getServiceLanguageKey());
            this.mRequestParams.put("groupId", this.mCoreModel.getCredentials().getGroupId());
            this.mRequestParams.put("userId", this.mCoreModel.getCredentials().getUserId());
            // clientType 2 is the same value that the logon, template and device-registration
            // requests send.
            this.mRequestParams.put("clientType", 2);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        this.load("smartCRM/root");
    }
}
