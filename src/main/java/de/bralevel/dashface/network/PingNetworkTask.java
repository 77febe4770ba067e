/*
 * Calls iphone/ping with no parameters and a 90000 ms (90 second) argument.
 */
package de.bralevel.dashface.network;

import de.bralevel.dashface.models.CoreModel;

public class PingNetworkTask extends WebServiceNetworkTask {
    public PingNetworkTask(CoreModel coreModel) {
        super(coreModel);
    }

    @Override
    public void start() {
        this.load("iphone/ping", 90000);
    }
}
