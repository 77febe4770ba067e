/*
 * Reports that a sync ended and whether it should be retried later.
 */
package de.bralevel.dashface.features.offlineSync;

public interface ISyncFinishedCallback
{
    void onSynchronisationFinished(boolean needsReschedule);
}
