/*
 * Opens a URL with an ACTION_VIEW intent started from the application's root activity.
 */
package de.bralevel.dashface.scripting

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast

import de.bralevel.dashface.DashfaceApplication
import de.bralevel.dashface.R

fun openUrl(url: String) {
    if (!url.contains(":")) {
        // try to make a valid url
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://$url"))
        DashfaceApplication.getInstance().rootActivity.startActivity(intent)
    } else {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        try {
            DashfaceApplication.getInstance().rootActivity.startActivity(intent)
        } catch (ex: ActivityNotFoundException) {
            // If no app can handle the URI, a short toast shows the noActivityFound string with
            // the url formatted in.
            Toast.makeText(
                DashfaceApplication.getInstance().rootActivity,
                String.format(
                    DashfaceApplication.getInstance().rootActivity.getString(R.string.noActivityFound),
                    url
                ),
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
