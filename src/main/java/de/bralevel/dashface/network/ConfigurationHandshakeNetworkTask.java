/*
 * Sends the stored user name to the configuration handshake service, whose URI comes from the
 * application settings, using the handshake method and a 90000 ms (90 second) argument.
 */
package de.bralevel.dashface.network;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.models.CoreModel;

import org.json.JSONException;

public class ConfigurationHandshakeNetworkTask extends WebServiceNetworkTask {
    public ConfigurationHandshakeNetworkTask(CoreModel coreModel) {
        super(coreModel);
    }

    @Override
    public void start() {
        try {
            // A null user name is sent as an empty string, so the parameter is always present.
            if (this.mCoreModel.getCredentials().getUserName() == null) {
                this.mRequestParams.put("username", "");
            } else {
                this.mRequestParams.put("username", this.mCoreModel.getCredentials().getUserName());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.loadWithCustomServer(DashfaceApplication.getInstance().getSettings().getSystemKonfigurationHandshakeUri(), "handshake", 90000);
    }
}
