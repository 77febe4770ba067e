/*
 * Retrofit declaration for the batch-save POST, which sends the body as JSON and parses the reply
 * into BatchSaveResult.
 */
package de.bralevel.dashface.features.batchSave

import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

interface BatchSaveServiceInterface {
    @Headers("Content-Type:application/json")
    @POST("smartCRM/batchsave")
    suspend fun batchSave(@Body info: BatchSaveBody) : BatchSaveResult
}
