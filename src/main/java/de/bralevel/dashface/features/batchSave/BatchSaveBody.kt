/*
 * Request payload posted to the batch-save endpoint, naming the object, view, action and records.
 */
package de.bralevel.dashface.features.batchSave

data class BatchSaveBody(
    val userId: String,
    val metaObjectId: String,
    val metaViewId: String,
    val aktionId: String,
    val primaryKeys: List<String>,

    val languageKey: String,
    val deviceId: String
    )
