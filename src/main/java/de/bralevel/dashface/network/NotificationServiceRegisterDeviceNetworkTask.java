/*
 * Registers this device with the notification server and expects a boolean answer. It sends the
 * push handle given at construction, the device id, the user id and clientType 2 to
 * registerDevice.
 */
package de.bralevel.dashface.network;

import de.bralevel.dashface.helper.Util;
import de.bralevel.dashface.models.CoreModel;

import org.json.JSONException;

public class NotificationServiceRegisterDeviceNetworkTask extends WebServiceNetworkTask {
    private final String pnsHandle;

    public NotificationServiceRegisterDeviceNetworkTask(CoreModel coreModel, String pnsHandle) {
        super(coreModel);
        this.pnsHandle = pnsHandle;
    }

    @Override
    public void start() {

        try {
            this.mRequestParams.put("pnsHandle", this.pnsHandle);
            this.mRequestParams.put("deviceId", Util.getUniqueUserDeviceId());
            this.mRequestParams.put("userId", this.mCoreModel.getCredentials().getUserId());
            this.mRequestParams.put("clientType", 2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The BOOLEAN format is set before the load call, just as the undelivered-notifications
        // task sets LIST.
        this.responseFormat = WebServiceHandler.ResponseFormat.BOOLEAN;
        this.loadWithCustomServer(this.mCoreModel.getNotificationServerUrl(), "registerDevice", 0);
    }
}
