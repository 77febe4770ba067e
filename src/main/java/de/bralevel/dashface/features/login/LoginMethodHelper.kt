/*
 * Runs the two handshake requests against the configured handshake URI and turns any failure into
 * null. Each method reads the application settings, builds a new Retrofit service for that URI,
 * then performs the request on the IO dispatcher, so callers may use it from any coroutine.
 */
package de.bralevel.dashface.features.login

import de.bralevel.dashface.DashfaceApplication
import de.bralevel.dashface.network.NetworkInterfaceInstance
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LoginMethodHelper {
    /**
     * LoginHandshakeResult stores a method by ordinal, so reordering entries shifts the mapping: 0
     * is DASHFACE, 1 is OPENIDCONNECT.
     */
    enum class LoginMethod {
        DASHFACE,
        OPENIDCONNECT
    }

    suspend fun getLoginMethod(): LoginHandshakeResult? {

        val settings = DashfaceApplication.getInstance().getSettings()

        val loginhandshake =
            NetworkInterfaceInstance.getRetrofitInstance(settings.systemKonfigurationHandshakeUri)
                .create(
                    HandshakeServiceInterface::class.java
                )

        return withContext(Dispatchers.IO) {
            try {
                // The suspend call returns straight from the try, so the catch also covers the
                // HTTP errors Retrofit throws for non-success replies.
                return@withContext loginhandshake.loginHandshake()
            } catch (ex: java.lang.Exception) {
                // any network or parsing failure yields no result
                return@withContext null
            }

        }
    }

    suspend fun handshakeWithToken(accessToken: String): ValidateLoginResult? {

        val settings = DashfaceApplication.getInstance().getSettings()

        val loginhandshake =
            NetworkInterfaceInstance.getRetrofitInstance(settings.systemKonfigurationHandshakeUri)
                .create(
                    HandshakeServiceInterface::class.java
                )

        val input = HandshakeWithTokenBody(accessToken)

        return withContext(Dispatchers.IO) {
            try {
                return@withContext loginhandshake.handshakeWithToken(input)
            } catch (ex: java.lang.Exception) {
                // any network or parsing failure yields no result
                return@withContext null
            }

        }
    }
}
