/*
 * Picks the handshake service URL from string resources using two stored preferences, and lets a
 * URI's query parameters change them. readSettingsFromUri writes the flag and the variant through
 * setValue of SettingsBase. configurationHandshakeServiceUrl reads them back on every access and
 * shows a toast while the alternative service is on.
 */
package de.bralevel.dashface.features.configurationHandshake

import android.content.Context
import android.net.Uri
import android.widget.Toast
import de.bralevel.dashface.R
import de.bralevel.dashface.features.LocalSettings.SettingsBase

open class ConfigurationHandshakeSettings (_context: Context) : SettingsBase(_context) {

    companion object {
        const val UseAlternativeHandshakeService = "UseAlternativeHandshakeService"
        private const val SelectedAlternativeHandshakeService = "SelectedAlternativeHandshakeService"
    }

    /**
     * With the flag off, or with the PROD variant, this yields the default resource. Only DEV,
     * TEST and QS map to their own resources.
     */
    val configurationHandshakeServiceUrl: String
        get() {
            var url:String
            if (useAlternativeHandshakeService) {
                // The toast appears on every read of this property while the flag is on, not just
                // once.
                selectedAlternativeHandshakeServiceVariant?.let {
                    toasty(it)
                }

                url = when (selectedAlternativeHandshakeServiceVariant) {
                    HandshakeServiceVariant.DEV -> {
                        context.getString(R.string.SystemKonfigurationHandshakeUri_DEV)
                    }
                    HandshakeServiceVariant.TEST -> {
                        context.getString(R.string.SystemKonfigurationHandshakeUri_TEST)
                    }
                    HandshakeServiceVariant.QS -> {
                        context.getString(R.string.SystemKonfigurationHandshakeUri_QS)
                    }
                    else -> {
                        context.getString(R.string.SystemKonfigurationHandshakeUri)
                    }
                }
            }
            else {
                url = context.getString(R.string.SystemKonfigurationHandshakeUri)
            }

            return url
        }

    var useAlternativeHandshakeService: Boolean
        get() = sharedPreferences.getBoolean(UseAlternativeHandshakeService, false)
        set(value) {
            setValue(UseAlternativeHandshakeService, value)
        }

    var selectedAlternativeHandshakeServiceVariant: HandshakeServiceVariant?
        get() {
            // With nothing stored, the variant is TEST, so turning on the flag without a Service
            // parameter selects the TEST URL. A stored name must exactly match an enum constant
            // for valueOf to succeed.
            val service = sharedPreferences.getString(SelectedAlternativeHandshakeService, HandshakeServiceVariant.TEST.name)
            return service?.let { HandshakeServiceVariant.valueOf(it) }
        }
        set(value) {
            // Assigning null leaves the previously stored variant in place.
            if (value != null) {
                setValue(SelectedAlternativeHandshakeService, value.name)
            }
        }

    enum class HandshakeServiceVariant {
        DEV,
        QS,
        TEST,
        PROD
    }

    /**
     * Returns true whenever the UseAlternativeHandshakeService parameter is present, even if the
     * values do not change. For example, "?UseAlternativeHandshakeService=yes&Service=DEV" stores
     * true and DEV, while "?Service=DEV" alone changes nothing and returns false.
     */
    fun readSettingsFromUri(uri:Uri): Boolean
    {
        var updateSettings = false

        val manualHandshake = uri.getQueryParameter("UseAlternativeHandshakeService")
        if (manualHandshake != null) {
            updateSettings = true;
            // Only yes, true or 1 in any case turn the flag on. Any other value, including an
            // empty one, turns it off.
            if (manualHandshake.equals("YES", ignoreCase = true) || manualHandshake.equals("true", ignoreCase = true) || manualHandshake.equals("1", ignoreCase = true)) {
                useAlternativeHandshakeService = true

                val service = uri.getQueryParameter("Service")
                if (service != null) {
                    // valueOf is case-sensitive, so "dev" falls back to PROD, which resolves to
                    // the default URL.
                    val variant = try {
                        HandshakeServiceVariant.valueOf(service)
                    } catch (e: Exception) {
                        HandshakeServiceVariant.PROD
                    }

                    selectedAlternativeHandshakeServiceVariant = variant
                }
            }
            else{
                useAlternativeHandshakeService = false
            }
        }

        return updateSettings
    }

    fun toasty(variant:HandshakeServiceVariant) {
        Toast.makeText(context, "!! Using alternative handshake: ${variant.name} !!", Toast.LENGTH_LONG).show()
    }
}
