/*
 * Hook run with the save result before the completion callback fires.
 */
package de.bralevel.dashface.features.save;

import de.bralevel.dashface.models.SaveResult;

public interface IAsyncAction {

    void run(SaveResult saveResult);
}
