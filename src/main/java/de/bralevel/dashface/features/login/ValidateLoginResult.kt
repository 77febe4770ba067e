/*
 * User identity, access token and dashface service endpoints returned by handshakeWithToken once
 * the token is accepted.
 */
package de.bralevel.dashface.features.login

data class ValidateLoginResult(
    val Name: String,
    val UserId: String,
    val Accesstoken: String,
    val dashfaceClient: String,
    val dashfaceServiceUrl: String,
    val dashfaceDisplayName: String,
    val dashfaceManagementServiceUrl: String
)
