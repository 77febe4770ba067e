package de.bralevel.dashface

import android.content.Intent
import android.net.Uri
import androidx.lifecycle.Lifecycle

/**
 * Performs setup of the login screen
 */
private fun LoginScreenActivity.setUpLoginScreen() {
    if (mApplication.settings.isFeatureFlexibleLoginMethodEnabled) {
        changeNativeLoginVisibility(false)
    }

    hideFeatureDependingViews()

    resetDemo()
    viewBinding.errorDetail.error = ""

    // Check if we are saving the passwords
    if (mApplication.settings.savePassword) {
        // Display '********' as password if one is saved
        if (mCoreModel.credentials.pwHash != "") {
            // The stored hash is never shown; the fixed mask only signals that a saved password
            // exists.
            viewBinding.inputPassword.setText("********")
        }
    }

    // Deep-link launches take values from the URL, so mCachedHash is not loaded from stored
    // credentials here.
    if (Intent.ACTION_VIEW == intent.action) {
        // Scan the intent for login credentials
        readSettingsFromURL(intent)
    } else {
        viewBinding.apply {
            inputService.setText(mCoreModel.credentials.serviceUrl)
            inputClient.setText(mCoreModel.credentials.clientName)
            inputEmail.setText(mCoreModel.credentials.userName)
            checkBoxSavePassword.isChecked = mApplication.settings.savePassword
        }

        mCachedHash = mCoreModel.credentials.pwHash
    }


    // Check if we were forced to login due to an expired license
    if (intent.hasExtra("LicenseExpired") && intent.getBooleanExtra("LicenseExpired", false)) {
        // Show the message passed in as extra
        val message = intent.getStringExtra("Message")
        // Covers both a missing and an empty message by falling back to the generic no-license
        // text.
        if (message.isNullOrEmpty()) {
            showError(getString(R.string.no_license_description))
        } else {
            showError(message)
        }
    }

    // Check if we came to login from push
    if (intent.hasExtra("IS_PUSH_INTENT")) {
        // The extra's presence alone forces login; its value is ignored.
        mForceLogin = true
    }

    // Listeners are attached before the automatic paths below, which rely on them, e.g.
    // performClick on btnLogin.
    viewBinding.apply {
        linkSignup.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(DashfaceApplication.getInstance().settings.registerAccountUri)))
        }

        linkDemo.setOnClickListener {

            linkLoadDemoClick()
        }

        btnLogin.setOnClickListener {
            login()
        }

        btnLoadLoginMethod.setOnClickListener {
            loadLoginMethod()
        }
        btnFingerprint.setOnClickListener {
            authenticateUserBiometrical()
        }
    }

    // At most one automatic path runs: flexible login method, then biometrics, then the push
    // auto-login.
    if (mApplication.settings.isFeatureFlexibleLoginMethodEnabled) {
        loadLoginMethod()
    }
    // If biometrical authentication is allowed - continue with that
    else if (mCoreModel.useBiometricalAuthentication()) {
        authenticateUserBiometrical()
    }
    // else - if the screen is resumed and we came from the push service
    else if (lifecycle.currentState == Lifecycle.State.RESUMED &&
            mForceLogin) {
        // With a saved password the login click is replayed; otherwise the user is asked to
        // re-enter it.
        if (mApplication.settings.savePassword) {
            // Simulate a click
            viewBinding.btnLogin.performClick()
        } else {
            // Inform the user that we should re-enter our password
            showHint(getString(R.string.notification_login_password_hint))
        }
    }
}

internal fun onCreateCoroutine(activity: LoginScreenActivity) = activity.setUpLoginScreen()
