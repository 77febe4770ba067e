package de.bralevel.dashface.features.batchSave

/**
 * The result is null when online saving is off for the object or the request fails.
 */
interface IBatchSaveCallbackInterface {
    fun onBatchSaveCompleted(result: BatchSaveResult?)
}
