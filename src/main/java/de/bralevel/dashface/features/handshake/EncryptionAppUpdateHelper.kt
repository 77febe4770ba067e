package de.bralevel.dashface.features.handshake

import android.content.Context

/**
 * Update step for the encryption of 4.0: passwords are stored through PasswordSecurityProvider
 * and the local databases are opened with DBUtil's password. Nothing stored by earlier versions
 * is known to need converting, so the step has nothing to do.
 */
object EncryptionAppUpdateHelper {
    @JvmStatic
    fun checkUpdate4_0(context: Context) {
    }
}
