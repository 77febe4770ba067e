package de.bralevel.dashface.features.handshake

import android.content.Context
import java.security.MessageDigest
import java.util.UUID

/**
 * Password of the local databases. It is derived from an installation id that is created once and
 * kept in the app's private preferences, so it is the same on every launch and differs between
 * installations.
 */
object DBUtil {
    private const val PREFERENCES_NAME = "Installation"
    private const val INSTALLATION_ID = "InstallationId"

    /**
     * Hex digits only, so the value can also stand in an SQL literal (ATTACH ... KEY '...').
     */
    @JvmStatic
    fun getDatabasePassword(context: Context): CharArray {
        val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        var installationId = preferences.getString(INSTALLATION_ID, null)
        if (installationId == null) {
            installationId = UUID.randomUUID().toString()
            preferences.edit().putString(INSTALLATION_ID, installationId).commit()
        }

        val digest = MessageDigest.getInstance("SHA-256").digest((context.packageName + installationId).toByteArray())
        return digest.joinToString("") { "%02x".format(it) }.toCharArray()
    }
}
