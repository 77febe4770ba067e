/*
 * Sends a batch save for a list of primary keys and reports the outcome through a callback.
 * batchSave builds the request body from the stored credentials and device data, then posts it on
 * an IO coroutine, and any failure in the request becomes a null result.
 */
package de.bralevel.dashface.features.batchSave

import de.bralevel.dashface.helper.Util
import de.bralevel.dashface.models.CoreModel
import de.bralevel.dashface.network.NetworkInterfaceInstance
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BatchSaveService {
    // Returns null when the request fails
    private suspend fun batchSaveAction(body: BatchSaveBody) : BatchSaveResult? {
        // The service URL is read on each call rather than once per service.
        val baseUrl = CoreModel.getInstance().credentials.serviceUrl
        val retrofitInstance =
            NetworkInterfaceInstance.getRetrofitInstance(baseUrl).create(
                BatchSaveServiceInterface::class.java)
        try {
            return retrofitInstance.batchSave(body)
        } catch (e: Exception) {
            return null
        }
    }

    fun batchSave(metaObjectId:String, metaViewId:String, aktionId: String, actionKeys : List<String>, callbackInterface: IBatchSaveCallbackInterface) {
        // When online saving is off, no request is sent and the callback fires at once on the
        // caller's thread.
        if(!CoreModel.getInstance().saveOnline(metaObjectId))
        {
            callbackInterface.onBatchSaveCompleted(null)
            return
        }

        val userId = CoreModel.getInstance().credentials.userId
        val languageKey = Util.getServiceLanguageKey()
        val deviceId = Util.getUniqueUserDeviceId()
        val body =  BatchSaveBody(userId, metaObjectId, metaViewId, aktionId, actionKeys, languageKey, deviceId)
        CoroutineScope(Dispatchers.IO).launch {
            val batchSaveResult = batchSaveAction(body)
            if(batchSaveResult!=null)
            {
                // Both outcomes reach the callback on the main thread.
                withContext(Dispatchers.Main) {
                    callbackInterface.onBatchSaveCompleted(batchSaveResult)
                }
            }
            else
            {
                withContext(Dispatchers.Main) {
                    callbackInterface.onBatchSaveCompleted(null)
                }
            }
        }
    }
}
