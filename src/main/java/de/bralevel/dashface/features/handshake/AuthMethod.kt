package de.bralevel.dashface.features.handshake

/**
 * Authentication method the service names in its handshake. The service sends the ordinal and
 * HandshakeResult stores it, so the order of the constants must not change.
 */
enum class AuthMethod {
    CLASSIC,
    AD,
    ADFS,
    OpenIDConnect
}
