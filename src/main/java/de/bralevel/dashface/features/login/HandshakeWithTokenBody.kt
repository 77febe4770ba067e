/*
 * Request body for handshakeWithToken, carrying the access token being validated.
 */
package de.bralevel.dashface.features.login

data class HandshakeWithTokenBody(
    val accesstoken: String
)
