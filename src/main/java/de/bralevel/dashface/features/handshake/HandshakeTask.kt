/*
 * Runs the handshake network call on a background coroutine and reports the outcome on the main
 * thread. Each path first updates the stored HandshakeResult through save and then calls the
 * callback. The callback gets true and the parsed result only when the response is a map.
 * Otherwise, or on any exception, it gets false and null after the stored handshake is cleared.
 */
package de.bralevel.dashface.features.handshake

import de.bralevel.dashface.features.logging.LogDatabaseService
import de.bralevel.dashface.features.logging.LogLevel
import de.bralevel.dashface.models.CoreModel
import de.bralevel.dashface.network.HandshakeNetworkTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HandshakeTask(private val mCodeModel: CoreModel, private val mCompletedCallback: IHandshakeCallback?) {

    fun load() {
        // Publish work into background
        CoroutineScope(Dispatchers.Default).launch {
            try {
                // Execute network task
                val task = HandshakeNetworkTask(mCodeModel)
                task.start()
                // The safe cast yields null for any non-map response, which leads to the failure
                // branch.
                val responseDict = (task.response as? Map<String, Any?>)

                if (responseDict is Map<*, *>) {
                    // Parse result
                    val result = HandshakeResult(responseDict["HandshakeResult"] as? Map<String, Any?>)

                    // Saving before the callback means code that reads HandshakeResult.instance in
                    // the callback sees the new values.
                    HandshakeResult.save(result)
                    // Switching to Dispatchers.Main lets the callback touch UI.
                    withContext(Dispatchers.Main) {
                        mCompletedCallback?.onHandshakeTaskCompleted(true, result)
                    }
                }
                else {
                    // Done, no success
                    HandshakeResult.save(null)
                    withContext(Dispatchers.Main) {
                        mCompletedCallback?.onHandshakeTaskCompleted(false, null)
                    }
                }
            }
            catch (ex: Exception) {
                // Exceptions are logged, the stored handshake is cleared and the callback gets false.
                LogDatabaseService.addLog(LogLevel.Exception, "Handshake", "" , ex);
                HandshakeResult.save(null)
                withContext(Dispatchers.Main) {
                    mCompletedCallback?.onHandshakeTaskCompleted(false, null)
                }
            }
        }
    }
}
