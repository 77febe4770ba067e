/*
 * Sends the same user, device, meta object, packet number and language key as
 * RequestSyncNetworkTask, but to smartCRM/requestsync2 with a duration argument.
 */
package de.bralevel.dashface.network;

import de.bralevel.dashface.helper.Util;
import de.bralevel.dashface.models.CoreModel;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;

public class RequestSyncNetworkTask2 extends WebServiceNetworkTask {
    private String metaObjectId;
    private int packet;

    /**
     * The setters replace the constructor's values, but only take effect before start(), which
     * reads the fields into the request.
     */
    public void setMetaObjectId(String metaObjectId) {
        this.metaObjectId = metaObjectId;
    }

    public void setPacket(int packet) {
        this.packet = packet;
    }

    public RequestSyncNetworkTask2(CoreModel coreModel, String metaObjectId, int packet) {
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
        // Fifteen minutes in milliseconds: 15 × 60000 = 900000, cast to int. CheckSyncNetworkTask2
        // passes ten minutes.
        this.load("smartCRM/requestsync2",(int)TimeUnit.MINUTES.toMillis(15));
    }
}
