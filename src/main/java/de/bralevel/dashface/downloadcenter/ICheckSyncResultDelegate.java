package de.bralevel.dashface.downloadcenter;

import de.bralevel.dashface.network.WebServiceNetworkTask;

/**
 * Receives the result of a CheckSyncTask or CheckSyncTask2.
 */
public interface ICheckSyncResultDelegate {

    /**
     * task is the CheckSyncNetworkTask or CheckSyncNetworkTask2 holding the counts. sanityCheckFailed
     * asks the following request sync to delete the local objects the server no longer returns.
     */
    void checkSyncCompleted(WebServiceNetworkTask task, String metaObjectId, boolean sanityCheckFailed);
}
