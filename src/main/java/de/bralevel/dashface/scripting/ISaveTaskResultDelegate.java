package de.bralevel.dashface.scripting;

import de.bralevel.dashface.models.SaveResult;
import de.bralevel.dashface.network.SaveNetworkTask;

/**
 * SaveTask calls this on the UI thread with a null saveResult when the response is not a Map.
 */
interface ISaveTaskResultDelegate {
	/**
	 * Result handler for the save task.
	 * 
	 * @param saveTask
	 * @param saveResult
	 * @param callbackId
	 */
	void saveTaskDidCompleteWithResult(SaveNetworkTask saveTask,
			SaveResult saveResult, String callbackId);
}
