package de.bralevel.dashface.downloadcenter;

/**
 * Receives the result of a RequestSyncTask or RequestSyncTask2.
 */
public interface IRequestSyncResultDelegate {

    /**
     * result is the number of objects synchronized for the meta object, 0 after a cancel.
     */
    void requestSyncCompleted(int result, String metaObjectId);
}
