package de.bralevel.dashface.features.handshake

import android.content.Context
import androidx.preference.PreferenceManager

/**
 * Update step for the encryption of 4.0: passwords are stored through PasswordSecurityProvider
 * and the local databases are opened with DBUtil's password. Nothing stored by earlier versions
 * is known to need converting, so the check only records that it ran.
 */
object EncryptionAppUpdateHelper {
    private const val UPDATE_4_0_CHECKED = "EncryptionUpdate4_0Checked"

    @JvmStatic
    fun checkUpdate4_0(context: Context) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        if (!preferences.getBoolean(UPDATE_4_0_CHECKED, false)) {
            preferences.edit().putBoolean(UPDATE_4_0_CHECKED, true).apply()
        }
    }
}
