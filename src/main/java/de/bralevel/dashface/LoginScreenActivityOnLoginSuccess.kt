/*
 * Lets callers outside LoginScreenActivity run askUserForBiometricAuthentication on a given
 * activity as a suspending call.
 */
package de.bralevel.dashface

private suspend fun LoginScreenActivity.askForBiometricAfterLogin() {
    askUserForBiometricAuthentication(this)
}

internal suspend fun onLoginSuccessCoroutine(activity: LoginScreenActivity) = activity.askForBiometricAfterLogin()
