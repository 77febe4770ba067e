/*
 * Requests the smartCRM object templates through the default load, with no duration argument. It
 * sends the same language key, group id, user id and clientType 2 as the root configuration
 * request, and processResult is not overridden here.
 */
package de.bralevel.dashface.network;

import de.bralevel.dashface.helper.Util;
import de.bralevel.dashface.models.CoreModel;

import org.json.JSONException;

public class ObjectTemplatesNetworkTask extends WebServiceNetworkTask {
    public ObjectTemplatesNetworkTask(CoreModel coreModel)
    {
        super(coreModel);
    }

    @Override
    public void start()
    {
        try {
            this.mRequestParams.put("languageKey", Util.getServiceLanguageKey());
            this.mRequestParams.put("groupId", this.mCoreModel.getCredentials().getGroupId());
            this.mRequestParams.put("userId", this.mCoreModel.getCredentials().getUserId());
            this.mRequestParams.put("clientType", 2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.load("smartCRM/template");
    }


}
