/*
 * Holds the fields of a handshake reply and keeps one cached copy rebuilt from storage. The map
 * constructor parses a server reply. save writes the version, the auth method ordinal and the
 * public key to CoreModel shared preferences, puts the log database password into app settings,
 * and then clears the cache. On the next access, instance rebuilds the object from those two
 * stores through restore.
 */
package de.bralevel.dashface.features.handshake

import de.bralevel.dashface.DashfaceApplication
import de.bralevel.dashface.models.CoreModel
import de.bralevel.dashface.models.ServiceResult

class HandshakeResult : ServiceResult
{
    constructor(r: Map<String, Any?>?) : super(r)
    {
        if (r == null)
            return

        // A value that is not a String becomes null rather than failing the cast.
        version = if (r.get("Version") is String) r["Version"] as String? else null
        val am = r["AuthMethod"]
        if (am != null)
            // The number is used as an index into AuthMethod.values(), so 1 selects the second
            // constant.
            authMethod = AuthMethod.values()[(am as Number).toInt()]
        publicKey = if (r.get("PublicKey") is String) r["PublicKey"] as String? else null

        val lp = if (r.get("LogDBPassword") is String) r["LogDBPassword"] as String? else null
        // A missing or non-string password becomes an empty string.
        logDBPassword = lp ?: ""
    }

    constructor() : super(null)
    {
    }

    // Fields
    var version: String? = null

    var authMethod: AuthMethod? = null
        private set

    var publicKey : String? = null
        private set

    var logDBPassword : String? = null
        private set

    companion object {

        fun restore () : HandshakeResult
        {
            // Read shared preferences
            val sp = CoreModel.getInstance().sharedPreferences

            // Create instance
            val result = HandshakeResult(null)

            // Restore values
            result.version = sp.getString(Handshake_Version, "")
            // With nothing saved, ordinal 0 selects the first AuthMethod constant.
            result.authMethod = AuthMethod.values()[sp.getInt(Handshake_AuthMethod, 0)]
            result.publicKey = sp.getString(Handshake_PublicKey, "")

            // Log database password is stored in settings
            val lp = DashfaceApplication.getInstance().settings.logDatabasePassword
            result.logDBPassword = lp ?: ""

            // Done
            return result
        }

        /**
         * Built lazily, and built again after each save because save resets mInstance.
         */
        @JvmStatic val instance : HandshakeResult
            get() {
                if (HandshakeResult.mInstance==null)
                    HandshakeResult.mInstance = restore()

                return HandshakeResult.mInstance!!
            }

        private var mInstance : HandshakeResult? = null
        private const val Handshake_Version   = "Handshake_Version"
        private const val Handshake_AuthMethod  = "Handshake_AuthMethod"
        private const val Handshake_PublicKey = "Handshake_PublicKey"

        @JvmStatic
        fun save (result: HandshakeResult?) {
            // Read shared preferences
            val editor = CoreModel.getInstance().sharedPreferences.edit()

            // Save values
            if (result != null) {
                editor.putString(Handshake_Version, result.version)
                // A non-null result must have authMethod set here, or the non-null assertion
                // throws.
                editor.putInt(Handshake_AuthMethod, result.authMethod!!.ordinal)
                editor.putString(Handshake_PublicKey, result.publicKey)
            } else {
                // Passing null removes all three keys and sets the stored log database password to
                // null.
                editor.remove(Handshake_Version)
                editor.remove(Handshake_AuthMethod)
                editor.remove(Handshake_PublicKey)
            }

            // Log database password is stored in settings
            DashfaceApplication.getInstance().settings.logDatabasePassword = result?.logDBPassword

            // Reset cached instance
            HandshakeResult.mInstance = null

            // Apply changes
            editor.commit();
        }
    }
}
