/*
 * Requests a named notification template from the notification server's getTemplateNotification
 * operation, passing the template name, user id and service language key but no device id.
 */
package de.bralevel.dashface.network

import de.bralevel.dashface.helper.Util
import de.bralevel.dashface.models.CoreModel
import org.json.JSONException

/**
 * Queries a notification template on push notification server
 *
 */
class GetTemplateNotificationNetworkTask(coreModel : CoreModel, private val templateName: String) : WebServiceNetworkTask(coreModel) {

    override fun start() {
        try {
            mRequestParams.put("templateName", templateName)
            mRequestParams.put("userId", mCoreModel.credentials.userId)
            mRequestParams.put("languageKey", Util.getServiceLanguageKey())
        } catch (e : JSONException) {
            // A failed put is only logged, and the request below is still sent.
            e.printStackTrace()
        }
        loadWithCustomServer(mCoreModel.notificationServerUrl, "getTemplateNotification", 0)
    }
}
