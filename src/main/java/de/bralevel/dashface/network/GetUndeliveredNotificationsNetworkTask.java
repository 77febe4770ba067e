/*
 * Fetches notifications not yet delivered to this user and device by calling
 * getUndeliveredNotifications with the user, device and language. The call goes to the
 * notification server URL that the core model supplies.
 */
package de.bralevel.dashface.network;

import de.bralevel.dashface.helper.Util;
import de.bralevel.dashface.models.CoreModel;

import org.json.JSONException;

public class GetUndeliveredNotificationsNetworkTask extends WebServiceNetworkTask {
    public GetUndeliveredNotificationsNetworkTask(CoreModel coreModel) {
        super(coreModel);
    }

    @Override
    public void start() {
        try {
            this.mRequestParams.put("userId", this.mCoreModel.getCredentials().getUserId());
            this.mRequestParams.put("deviceId", Util.getUniqueUserDeviceId());
            this.mRequestParams.put("languageKey", Util.getServiceLanguageKey());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The notification service answers with a list
        this.responseFormat = WebServiceHandler.ResponseFormat.LIST;
        // Goes to the notification server rather than the default one. The last argument is 0,
        // unlike the 90000 the handshake tasks pass.
        this.loadWithCustomServer(this.mCoreModel.getNotificationServerUrl(), "getUndeliveredNotifications", 0);
    }

}
