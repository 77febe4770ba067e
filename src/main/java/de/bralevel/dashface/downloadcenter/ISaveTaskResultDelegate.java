package de.bralevel.dashface.downloadcenter;

import de.bralevel.dashface.models.SaveResult;
import de.bralevel.dashface.network.SaveNetworkTask;

/**
 * Receives the result of a SaveTask.
 */
public interface ISaveTaskResultDelegate {

    /**
     * result is never null; a missing server answer comes as a failed SaveResult.
     */
    void saveTaskDidCompleteWithResult(SaveNetworkTask task, SaveResult result);
}
