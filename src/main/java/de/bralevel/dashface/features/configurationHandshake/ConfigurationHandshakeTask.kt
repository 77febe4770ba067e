package de.bralevel.dashface.features.configurationHandshake

import android.os.AsyncTask
import de.bralevel.dashface.models.CoreModel
import de.bralevel.dashface.network.ConfigurationHandshakeNetworkTask

/**
 * Asks the configuration handshake service which service and client the user belongs to. The
 * callback runs on the main thread: (true, result) when the service answered, (false, null) when
 * it could not be reached or the answer had no result.
 */
class ConfigurationHandshakeTask(
    coreModel: CoreModel,
    private val mCompletedCallback: (resultOK: Boolean, result: ConfigurationHandshakeResult?) -> Unit
) : AsyncTask<Void?, Void?, ConfigurationHandshakeResult?>() {

    private val mNetworkTask = ConfigurationHandshakeNetworkTask(coreModel)

    override fun doInBackground(vararg params: Void?): ConfigurationHandshakeResult? {
        // The network call runs synchronously here on the background thread.
        mNetworkTask.start()
        val response = mNetworkTask.response as? Map<String, Any?> ?: return null
        val result = response["HandshakeResult"] as? Map<String, Any?> ?: return null
        return ConfigurationHandshakeResult(result)
    }

    override fun onPostExecute(result: ConfigurationHandshakeResult?) {
        super.onPostExecute(result)
        mCompletedCallback(result != null, result)
    }
}
