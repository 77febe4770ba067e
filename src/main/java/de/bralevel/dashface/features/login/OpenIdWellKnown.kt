/*
 * Fields of an OpenID Connect discovery document, named after its JSON keys.
 */
package de.bralevel.dashface.features.login

data class OpenIdWellKnown(
    val issuer: String,
    val authorization_endpoint: String,
    val token_endpoint: String,
    val device_authorization_endpoint: String
)
