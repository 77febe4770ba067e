/*
 * Calls smartCRM/requestsync for a meta object and packet number, sending the user, device, meta
 * object, packet and language key. It uses the default load with no duration argument.
 */
package de.bralevel.dashface.network;

import de.bralevel.dashface.helper.Util;
import de.bralevel.dashface.models.CoreModel;

import org.json.JSONException;

public class RequestSyncNetworkTask extends WebServiceNetworkTask {
    private String metaObjectId;
    private int packet;

    /**
     * The setters replace the constructor's values, but only count when called before start(),
     * which copies the fields into the request.
     */
    public void setMetaObjectId(String metaObjectId) {
        this.metaObjectId = metaObjectId;
    }

    public void setPacket(int packet) {
        this.packet = packet;
    }

    public RequestSyncNetworkTask(CoreModel coreModel, String metaObjectId, int packet) {
        super(coreModel);
        this.metaObjectId = metaObjectId;
        this.packet = packet;
    }

    @Override
    public void start() {
        try {
            this.mRequestParams.put("userId", this.mCoreModel.getCredentials().getUserId());
            this.mRequestParams.put("deviceId", Util.getUniqueUserDeviceId());
            this.mRequestParams.put("metaObjectId", this.metaObjectId);
            this.mRequestParams.put("packet", this.packet);
            this.mRequestParams.put("languageKey", Util.getServiceLanguageKey());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.load("smartCRM/requestsync");
    }

}
