package de.bralevel.dashface

import de.bralevel.dashface.features.login.LoginMethodHelper

/**
 * Performs a handshake with the service using the given access token
 */
private suspend fun LoginScreenActivity.handshakeWithServiceAndToken(accessToken: String) {
    val result = LoginMethodHelper().handshakeWithToken(accessToken)

    // A handshake result goes through OpenID login; null falls back to step 2.
    if (result != null) {
        loginOpenId(result)
    } else {
        loginStep2()
    }
}

internal suspend fun handshakeWithServiceAndTokenCoroutine(accessToken: String, activity: LoginScreenActivity) = activity.handshakeWithServiceAndToken(accessToken)
