package de.bralevel.dashface.offline;

/**
 * Called once the offline database update service has finished its work.
 */
public interface IOfflineDatabaseUpdateServiceCallback {

    /**
     * Callback für das Ende des OfflineDatabaseUpdateService
     */
    void onOfflineUpdatesCompleted();
}
