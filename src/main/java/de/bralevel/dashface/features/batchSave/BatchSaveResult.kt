/*
 * Holds the server's batch-save reply as an untyped key-value map.
 */
package de.bralevel.dashface.features.batchSave

data class BatchSaveResult(
    val BatchSaveResult: Map<String, Any>
)
