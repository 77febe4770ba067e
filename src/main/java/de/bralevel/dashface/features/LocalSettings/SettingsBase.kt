/*
 * Gives subclasses two preference stores, each built lazily from the context on first use: the
 * app's default SharedPreferences and an encrypted one. Subclasses write through setValue or
 * setValueSecured and read secured strings through getSecuredStringValue.
 */
package de.bralevel.dashface.features.LocalSettings

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

open class SettingsBase {
    constructor(_context: Context) {
        context = _context
    }

    protected val context: Context
    protected val sharedPreferences: SharedPreferences by lazy {
        PreferenceManager.getDefaultSharedPreferences(
            context
        )
    }

    /**
     * Keys are encrypted with deterministic AES256-SIV so lookups by name work; values use
     * AES256-GCM, under a master key kept in the Android Keystore.
     */
    private val encryptedSharedPreferences: SharedPreferences by lazy {
        val keyGenParameterSpec = MasterKeys.AES256_GCM_SPEC
        val mainKeyAlias = MasterKeys.getOrCreate(keyGenParameterSpec)

        EncryptedSharedPreferences.create(
            "secret_shared_prefs",
            mainKeyAlias,
            context,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    /**
     * Only Boolean, String, Int and Long are written; null or any other type still applies an
     * empty edit and leaves the key unchanged.
     */
    protected open fun setValue(key: String?, value: Any?) {
        val editor = sharedPreferences.edit()
        if (value is Boolean) {
            editor.putBoolean(key, value)
        }
        if (value is String) {
            editor.putString(key, value)
        }
        if (value is Int) {
            editor.putInt(key, value)
        }
        if (value is Long) {
            editor.putLong(key, value)
        }
        editor.apply()
    }

    protected open fun getSecuredStringValue(key: String?): String? {
        return encryptedSharedPreferences.getString(key, null)
    }

    protected open fun setValueSecured(key: String?, value: Any?) {
        val editor = encryptedSharedPreferences.edit()
        if (value is Boolean) {
            editor.putBoolean(key, value)
        } else if (value is String) {
            editor.putString(key, value)
        } else if (value is Int) {
            editor.putInt(key, value)
        } else if (value is Long) {
            editor.putLong(key, value)
        } else if (value == null) {
            editor.remove(key)
        }
        editor.apply()
    }
}
