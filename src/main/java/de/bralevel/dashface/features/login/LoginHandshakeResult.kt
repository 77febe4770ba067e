/*
 * Reply of loginHandshake; PerformableLoginProcedure holds a LoginMethod ordinal, defaulting to
 * DASHFACE.
 */
package de.bralevel.dashface.features.login

data class LoginHandshakeResult(
    val PerformableLoginProcedure: Int = LoginMethodHelper.LoginMethod.DASHFACE.ordinal,
    val WellKnownResult: String,
    val ClientId: String,
    val ReturnUrl: String
)
