/*
 * Sends the stored client name to iphone/handshake with a 90000 ms (90 second) argument. A null
 * client name goes out as an empty string.
 */
package de.bralevel.dashface.network;

import de.bralevel.dashface.models.CoreModel;

import org.json.JSONException;

public class HandshakeNetworkTask extends WebServiceNetworkTask {
    public HandshakeNetworkTask(CoreModel coreModel) {
        super(coreModel);
    }

    @Override
    public void start() {

        try {
            if (this.mCoreModel.getCredentials().getClientName() == null) {
                this.mRequestParams.put("clientName", "");
            } else {
                this.mRequestParams.put("clientName", this.mCoreModel.getCredentials().getClientName());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.load("iphone/handshake", 90000);
    }

}
