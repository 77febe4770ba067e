/*
 * Handles a view intent that carries a link: it reads the query parameters, asks
 * BackendNotificationLoader for a notification element, and then forwards the user. The loader
 * callback feeds appLinkElementReceived, which calls forwardAppLink either directly or after an
 * error dialog is dismissed. forwardAppLink ends by calling finish() on this activity. It starts
 * RootViewActivity when other activities of the task lie below this one, and LoginScreenActivity
 * when this activity is the task root.
 */
package de.bralevel.dashface

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle

import androidx.fragment.app.FragmentActivity

import de.bralevel.dashface.features.push.BackendNotificationLoader
import de.bralevel.dashface.features.push.NotificationElementModel
import de.bralevel.dashface.models.CoreModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

class AppLinkActivity : FragmentActivity(), CoroutineScope by MainScope() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.app_link_activity)

        // Check the incoming deeplink
        if (Intent.ACTION_VIEW == intent.action) {
            val data = intent.data
            if (data != null) {
                val notificationId = data.getQueryParameter("AppLinkId")
                val template = data.getQueryParameter("template")
                val key = data.getQueryParameter("key")

                // The callback ignores its first argument and passes only the element and the
                // error message on.
                val loader = BackendNotificationLoader(CoreModel(applicationContext)) { _, notification, error ->
                    appLinkElementReceived(notification, error)
                }

                // AppLinkId wins over template and key. If neither is present, nothing loads and
                // the activity stays on its layout.
                if (notificationId != null) {
                    loader.loadWithNotificationId(notificationId, true)
                } else if (template != null && key != null) {
                    loader.loadWithTemplate(template, key)
                }
            }
        }
    }

    private fun appLinkElementReceived(element: NotificationElementModel?, error: String?) {
        // A null element continues to the navigation below once the dialog is dismissed.
        if (element == null) {
            AlertDialog.Builder(this)
                    .setTitle("Link action failed")
                    .setMessage(error ?: "")
                    .setPositiveButton(android.R.string.ok, null)
                    .setOnDismissListener { forwardAppLink(null) }
                    .create()
                    .show()
            return
        }
        forwardAppLink(element)
    }

    private fun forwardAppLink(element: NotificationElementModel?) {

        if (!isTaskRoot) {
            // If the element is null or no root activity is registered, nothing is started and
            // finish() just reveals the activity beneath.
            if (element != null && DashfaceApplication.getInstance().rootActivity != null) {
                // We have a valid root activity
                val rootActivityIntent = Intent(this, RootViewActivity::class.java)

                val extras = intent.extras
                extras?.let { rootActivityIntent.putExtras(extras) }

                // The original extras are copied first and the element is written afterwards, so
                // RootViewActivity receives both.
                element.writeIntoIntent(rootActivityIntent)
                // CLEAR_TOP reuses a RootViewActivity already in the task and removes the
                // activities above it.
                rootActivityIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(rootActivityIntent)
            }
            finish()
            return
        }

        // This activity is the task root, so continue through the login screen
        val loginIntent = Intent(this, LoginScreenActivity::class.java)

        val extras = intent.extras
        extras?.let { loginIntent.putExtras(extras) }

        // After a failed load the element is null, so the login screen gets only the original
        // extras.
        element?.writeIntoIntent(loginIntent)

        startActivity(loginIntent)
        finish()
    }
}
