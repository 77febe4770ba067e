/*
 * Sends an FCM token to the notification service off the main thread. registerToken launches a
 * coroutine on the default dispatcher, which builds and starts the register-device network task
 * with the core model. Any exception is only logged, so the caller gets no result.
 */
package de.bralevel.dashface.features.push

import android.util.Log

import de.bralevel.dashface.models.CoreModel
import de.bralevel.dashface.network.NotificationServiceRegisterDeviceNetworkTask

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class RegisterDeviceTask(private val fcmToken: String) {

    fun registerToken() {
        // A new scope is created on each call, so the caller cannot cancel or await the work.
        CoroutineScope(Dispatchers.Default).launch {
            try {
                val notificationLoaderTask = NotificationServiceRegisterDeviceNetworkTask(
                    CoreModel.getInstance(),
                    fcmToken
                )
                notificationLoaderTask.start()
                if (notificationLoaderTask.isSuccess) {
                    notificationLoaderTask.response
                }
            } catch (e: Exception) {
                Log.e("MainActivity", "Failed to retrieve secure notification - " + e.message)
            }
        }
    }

}
