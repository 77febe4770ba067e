/*
 * Fetches a URI with a GET request and reports to the scripting container on the main thread. Data
 * arrives Base64-encoded with success true; an exception or a null response gives an empty string
 * and false.
 */
package de.bralevel.dashface.scripting

import de.bralevel.dashface.helper.Base64
import de.bralevel.dashface.network.WebServiceHandler

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun JSBaseInterface.loadDataFromUri(
    uri: String,
    callBackId: String
) {
    // Load resource from uri
    val wsh = WebServiceHandler(
        WebServiceHandler.RequestMethod.GET,
        uri
    )
    try {
        wsh.load(null)
        val data = wsh.responseData
        if (data != null) {
            // The callback runs on the main dispatcher and is skipped if mScriptingContainer is
            // null.
            withContext(Dispatchers.Main) {
                mScriptingContainer?.onLoadedDataFromUri(
                    callBackId,
                    Base64.encodeBytes(data),
                    true
                )
            }
            // Returning here skips the failure report below.
            return
        }
    } catch (ex: Exception) {
        // reported as failure below
    }
    withContext(Dispatchers.Main) {
        mScriptingContainer?.onLoadedDataFromUri(
            callBackId,
            "", false
        )
    }
}
