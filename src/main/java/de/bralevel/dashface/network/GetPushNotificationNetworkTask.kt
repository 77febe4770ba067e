/*
 * Requests one notification's payload from the notification server's getNotification operation,
 * sending the notification id with the user id, device id and service language key as request
 * parameters.
 */
package de.bralevel.dashface.network

import de.bralevel.dashface.helper.Util
import de.bralevel.dashface.models.CoreModel
import org.json.JSONException

/**
 * Queries a notification payload on push notification server
 *
 */
class GetPushNotificationNetworkTask(coreModel : CoreModel, private val notificationId: String) : WebServiceNetworkTask(coreModel) {

    override fun start() {
        try {
            mRequestParams.put("notificationId", notificationId)
            mRequestParams.put("userId", mCoreModel.credentials.userId)
            mRequestParams.put("deviceId", Util.getUniqueUserDeviceId())
            mRequestParams.put("languageKey", Util.getServiceLanguageKey())
        } catch (e : JSONException) {
            // A failed put is only logged; the request below is still sent with whatever
            // parameters were set before the failure.
            e.printStackTrace()
        }
        loadWithCustomServer(mCoreModel.notificationServerUrl, "getNotification", 0)
    }
}
