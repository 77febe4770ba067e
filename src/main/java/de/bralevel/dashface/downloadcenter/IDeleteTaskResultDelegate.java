package de.bralevel.dashface.downloadcenter;

import de.bralevel.dashface.models.SaveResult;
import de.bralevel.dashface.network.DeleteNetworkTask;

/**
 * Receives the result of a DeleteTask.
 */
public interface IDeleteTaskResultDelegate {

    /**
     * result is never null; a missing server answer comes as a failed SaveResult.
     */
    void deleteTaskDidCompleteWithResult(DeleteNetworkTask task, SaveResult result);
}
