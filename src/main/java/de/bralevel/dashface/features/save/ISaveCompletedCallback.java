/*
 * Receives the save result after the save task's onPostExecute step.
 */
package de.bralevel.dashface.features.save;

import de.bralevel.dashface.models.SaveResult;

public interface ISaveCompletedCallback {
    void onSaveCompleted(SaveResult saveResult);
}
