/*
 * Drives the login screen: it builds a fresh core model and display mode in the background, then
 * shows either the native credential form or an OpenID Connect authorization-code flow, depending
 * on what the login-method lookup returns. Native login runs as a chain of callbacks: validate the
 * form, store credentials, optionally fetch configuration, test the connection, perform the
 * service handshake, then run the login task, ending in onLoginSuccess, onLoginFailed or
 * onLoginExpired. loginOpenId enters the same chain at loginStep2 and skips form validation. The
 * shared flag mCredentialsChanged is built up along the chain and finally decides which workloads
 * the sync activity is asked to run. Coroutines run in a scope tied to this activity and are
 * cancelled in onDestroy.
 */
package de.bralevel.dashface

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import de.bralevel.dashface.databinding.LoginViewBinding
import de.bralevel.dashface.downloadcenter.syncadapter.SyncUtils
import de.bralevel.dashface.features.appSettings.SettingKeys
import de.bralevel.dashface.features.configuration.ConfigurationEntity
import de.bralevel.dashface.features.configurationHandshake.ConfigurationHandshakeSettings
import de.bralevel.dashface.features.configurationHandshake.ConfigurationHandshakeTask
import de.bralevel.dashface.features.handshake.HandshakeResult
import de.bralevel.dashface.features.handshake.HandshakeTask
import de.bralevel.dashface.features.logging.LogDatabaseService
import de.bralevel.dashface.features.login.LoginMethodHelper
import de.bralevel.dashface.features.login.LoginTask
import de.bralevel.dashface.features.login.OpenIdWellKnown
import de.bralevel.dashface.features.login.ValidateLoginResult
import de.bralevel.dashface.fragments.ChangePasswordDialogFragment
import de.bralevel.dashface.helper.ClearLocalDataTask
import de.bralevel.dashface.helper.asynctasks.TestConnectionTask
import de.bralevel.dashface.models.CoreModel
import de.bralevel.dashface.models.SearchResult
import java.util.Locale
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.ResponseTypeValues

class LoginScreenActivity : BaseActivity(), CoroutineScope {
    /**
     * MainScope combines a SupervisorJob with Dispatchers.Main, so a bare launch in this class
     * runs on the UI thread, and one failing child does not cancel the others.
     */
    private val mainScope = MainScope()
    override val coroutineContext: CoroutineContext
        get() = mainScope.coroutineContext

    val mApplication: DashfaceApplication by lazy {
        mApplication()
    }

    lateinit var mCoreModel: CoreModel
    /**
     * Starts false for every attempt and is ORed with each credential setter's Boolean result, so
     * one true result keeps it true; onLoginSuccess and the offline branch of loginStep3 read it.
     */
    var mCredentialsChanged = false
    /**
     * Compared with the current password hash only when logging in offline; a differing value is
     * restored and the attempt is rejected.
     */
    var mCachedHash: String? = null
    /**
     * When set, onResume either clicks login automatically (password saved) or shows a hint, and
     * onLoginSuccess forwards this activity's extras to the next screen.
     */
    internal var mForceLogin = false

    internal lateinit var viewBinding: LoginViewBinding

    companion object {
        /**
         * Read as Boolean extras from the launching intent in onLoginSuccess and turned into
         * delete-data and sync-configuration workloads.
         */
        const val EXTRA_WAS_WL_DELETE_DATA = "EXTRA_WAS_WL_DELETE_DATA"
        const val EXTRA_WAS_WL_SYNC_CONFIGURATION = "EXTRA_WAS_WL_SYNC_CONFIGURATION"

        /**
         * Request code passed to startActivityForResult for the browser authorization and matched
         * in onActivityResult.
         */
        const val RC_AUTH = 1234

        /**
         * Mask text in the password field; when the field still equals it, login keeps the stored
         * password instead of replacing it.
         */
        private const val FAKEPASSWORD = "********"
        private const val TAG = "LoginActivity"
    }

    /**
     * Assigned in loadLoginMethod or restored from settings in loadLoginMethodFailed;
     * onActivityResult and loginOpenId rely on one of these having run first.
     */
    private lateinit var authState: AuthState
    private lateinit var authService: AuthorizationService

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewBinding = LoginViewBinding.inflate(layoutInflater)
        setContentView(viewBinding.root)

        // initialize runs off the UI thread and must finish before onCreateCoroutine, because it
        // assigns the lateinit mCoreModel that later UI code reads.
        launch(Dispatchers.IO) {
            initialize()

            // continue on the UI thread once initialization is done
            withContext(Dispatchers.Main) {
                onCreateCoroutine(this@LoginScreenActivity)
            }
        }
    }

    public override fun onResume() {
        super.onResume()

        // Ensure local database is initialized
        SearchResult.initDB()

        // mForceLogin defaults to false, so this only acts when something has set it before the
        // activity resumes.
        if (mForceLogin) {
            if (mApplication.settings.savePassword) {
                viewBinding.btnLogin.performClick()
            } else {
                showHint(getString(R.string.notification_login_password_hint))
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        if (requestCode == RC_AUTH) {
            // Both parsers read the same result intent; a successful response and an error are
            // told apart by which one is non-null, and if both are null nothing happens.
            val authResponse = AuthorizationResponse.fromIntent(data!!)
            val authException = AuthorizationException.fromIntent(data)

            when {
                authResponse != null -> {
                    // Authorization flow successful.
                    authState.update(authResponse, authException)

                    // Exchanges the authorization code for tokens asynchronously; the lambda
                    // receives either a token response or an exception.
                    authService.performTokenRequest(authResponse.createTokenExchangeRequest()) {
                        tokenResponse, ex ->
                        when {
                            tokenResponse != null -> {
                                // Token Exchange successful.
                                authState.update(tokenResponse, ex)
                                val settings = mApplication.settings
                                // Persisting the state lets loadLoginMethodFailed reuse a
                                // still-valid token the next time the login-method lookup fails.
                                settings.saveOpenIdAuthState(authState)

                                // Only a present access token starts the service handshake;
                                // without one the progress state is left as is.
                                if (tokenResponse.accessToken != null) {
                                    handshakeWithServiceAndToken(tokenResponse.accessToken!!)
                                }
                            }
                            else -> {
                                // Token Exchange failed.
                                viewBinding.btnLoadLoginMethod.visibility = VISIBLE
                                // Showing the reload button again lets the user restart the flow
                                // through loadLoginMethod.
                                showHint("${getText(R.string.logon_failed_header)}:\n${ex?.message}")
                            }
                        }
                    }
                }
                authException != null -> {
                    viewBinding.btnLoadLoginMethod.visibility = VISIBLE
                    showHint("${getText(R.string.logon_failed_header)}:\n${authException.message}")
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the coroutine scope, so pending login or initialization coroutines stop with the
        // activity; the authorization service is disposed only if loadLoginMethod created it.
        cancel()
        if (::authService.isInitialized) {
            authService.dispose()
        }
    }

    private suspend fun initialize() {
        // Clears application state and installs a brand-new CoreModel, so every visit to this
        // screen starts from an empty model.
        mApplication.clean()
        mCoreModel = CoreModel()
        mApplication.setCoreModel(mCoreModel)

        // init FirstTimeDisplayMode
        initFirstTimeDisplayMode()

        SyncUtils.SetSyncRunning(false, this)

        var mode: DashfaceApplication.DisplayMode
        // Any stored value other than "TABLET" selects PHONE; for example, a first launch in
        // portrait stores "PHONE" and ends in PHONE mode.
        val smode = CoreModel.getInstance().sharedPreferences.getString(
            "displayMode", "TABLET"
        )
        mode = if (smode == "TABLET")
            DashfaceApplication.DisplayMode.TABLET
        else
            DashfaceApplication.DisplayMode.PHONE
        mApplication.setDisplayMode(mode)
    }

    /**
     * Writes the display mode only when the key is missing, so a saved choice is never
     * overwritten; apply() updates the in-memory preferences at once, so the read in initialize
     * already sees the new value.
     */
    private fun initFirstTimeDisplayMode() {
        val pref = CoreModel.getInstance().sharedPreferences
        if (pref.contains("displayMode")) {
            //Not the first time, everything is ok and displayMode already set
            return
        }
        val prefEdit = pref.edit()

        if (resources.configuration.orientation ==
            Configuration.ORIENTATION_PORTRAIT
        ) {
            prefEdit.putString("displayMode", "PHONE")
        } else {
            prefEdit.putString("displayMode", "TABLET")
        }
        prefEdit.apply()
    }

    internal fun showError(errorMessage: String) {
        viewBinding.flError.visibility = VISIBLE

        // trimIndent drops the leading newline and the trailing blank line, leaving the
        // upper-cased header, a newline, then the message.
        val errorText=("\n" + getString(R.string.error_view_header).uppercase(Locale.getDefault()) +
                "\n" + errorMessage + "\n            ").trimIndent()
        viewBinding.errorDetail.text=errorText

        // Fades the border from opaque to clear over 600 ms; seven reverse repeats make eight
        // passes (4.8 s), and the eighth runs back toward opaque, so the border ends fully
        // visible.
        val anim = AlphaAnimation(1.0f, 0.0f)
        anim.duration = 600
        anim.interpolator = LinearInterpolator()
        anim.repeatCount = 7
        anim.repeatMode = Animation.REVERSE
        viewBinding.viewErrorBorder.startAnimation(anim)
    }

    internal fun showHint(errorMessage: String) {
        viewBinding.flHint.visibility = VISIBLE

        // Same layout as showError: upper-cased header line, then the message, with the blank
        // first and last lines removed by trimIndent.
        val hintText=("\n" + getString(R.string.information).uppercase(Locale.getDefault()) +
                "\n" + errorMessage + "\n            ").trimIndent()
        viewBinding.hintDetail.text=hintText

        val anim = AlphaAnimation(1.0f, 0.0f)
        anim.duration = 600
        anim.interpolator = LinearInterpolator()
        anim.repeatCount = 7
        anim.repeatMode = Animation.REVERSE
        viewBinding.viewHintBorder.startAnimation(anim)
    }

    internal fun readSettingsFromURL(intent: Intent) {
        // reads settings passed to the app via URL link
        val data = intent.data ?: return
        // The configuration reader gets the first chance; the legacy query parameters are used
        // only when it returns false.
        val out = ConfigurationHandshakeSettings(this)
            .readSettingsFromUri(data)

        if (!out) {
            // look for legacy process
            val clientName = data.getQueryParameter("clientName")
            if (clientName != null) {
                viewBinding.inputClient.setText(clientName)
            }
            val userName = data.getQueryParameter("userName")
            if (userName != null) {
                viewBinding.inputEmail.setText(userName)
            }
            val serviceUrl = data.getQueryParameter("serviceUrl")
            if (serviceUrl != null) {
                viewBinding.inputService.setText(serviceUrl)
            }
            val passWd = data.getQueryParameter("Password")
            if (passWd != null) {
                viewBinding.inputPassword.setText(passWd)
            }

            // Caching is switched off only on this legacy path, not when the configuration reader
            // succeeded.
            DashfaceApplication.getInstance().coreModel.setUseCache(false)
        }
    }

    internal fun hideFeatureDependingViews() {
        // Visibility is set in two layers: feature flags first, then the settings configuration;
        // both layers only hide or disable, so a visible entry never brings back a view a flag has
        // hidden.
        val featureCustomServiceAndClientEnabled = mApplication.settings.isFeatureCustomServiceAndClientEnabled
        if (!featureCustomServiceAndClientEnabled) {
            viewBinding.inputServiceLayout.visibility = GONE
            viewBinding.inputClientLayout.visibility = GONE
        }
        if (!mApplication.settings.isFeatureRegisterAccountEnabled) {
            viewBinding.linkSignup.visibility = GONE
        }
        if (!mApplication.settings.isFeatureDemoEnabled) {
            viewBinding.linkDemo.visibility = GONE
        }

        //Refine feature visibility based on the settings configuration
        val settingsConfiguration = DashfaceApplication.getInstance().settings.settingsConfiguration
        if (settingsConfiguration != null) {
            val demoEntry = settingsConfiguration.getEntry(SettingKeys.DEMO)
            // An invisible entry hides its view; a visible but read-only entry keeps it shown and
            // disables it. The same rule repeats for each field below.
            if (!demoEntry.isVisible) {
                viewBinding.linkDemo.visibility = GONE
            } else if (demoEntry.isReadonly) {
                viewBinding.linkDemo.isEnabled = false
            }

            val serviceUrlEntry = settingsConfiguration.getEntry(SettingKeys.SERVICE_URL)
            if (!serviceUrlEntry.isVisible) {
                viewBinding.inputServiceLayout.visibility = GONE
            } else if (serviceUrlEntry.isReadonly) {
                viewBinding.inputServiceLayout.isEnabled = false
            }

            val clientEntry = settingsConfiguration.getEntry(SettingKeys.CLIENT)
            if (!clientEntry.isVisible) {
                viewBinding.inputClientLayout.visibility = GONE
            } else if (clientEntry.isReadonly) {
                viewBinding.inputClientLayout.isEnabled = false
            }

            val usernameEntry = settingsConfiguration.getEntry(SettingKeys.USERNAME)
            if (!usernameEntry.isVisible) {
                viewBinding.inputEmailLayout.visibility = GONE
            } else if (usernameEntry.isReadonly) {
                viewBinding.inputEmailLayout.isEnabled = false
            }

            val passwordEntry = settingsConfiguration.getEntry(SettingKeys.PASSWORD)
            if (!passwordEntry.isVisible) {
                viewBinding.inputPasswordLayout.visibility = GONE
            } else if (passwordEntry.isReadonly) {
                viewBinding.inputPasswordLayout.isEnabled = false
            }

            val savePasswordEntry = settingsConfiguration.getEntry(SettingKeys.SAVE_PASSWORD)
            if (!savePasswordEntry.isVisible) {
                viewBinding.checkBoxSavePassword.visibility = GONE
            } else if (savePasswordEntry.isReadonly) {
                viewBinding.checkBoxSavePassword.isEnabled = false
            }
        }
    }

    /***
     * linkLoadDemoClick
     * Callback from link clicked
     */
    fun linkLoadDemoClick() {
        //check if there is already a configuration loaded
        if (ClearLocalDataTask.hasConfigurationData()) {
            // The overwrite prompt appears only when configuration data exists and a service URL
            // is set; otherwise demo settings load at once, and Cancel leaves everything
            // unchanged.
            if (mCoreModel.credentials.serviceUrl != "") { //we have some config data
                val builder = AlertDialog.Builder(this)
                builder.setTitle(R.string.information)
                    .setMessage(R.string.demo_overwrite_configuration)
                    .setCancelable(false)
                    .setPositiveButton(R.string.yes)
                    { dialog, _ ->
                        dialog.cancel()
                        loadDemoSettings()
                    }
                    .setNegativeButton(android.R.string.cancel)
                    { _, _ ->
                    }

                val alert = builder.create()
                alert.show()
            } else {
                loadDemoSettings()
            }
        } else {
            loadDemoSettings()
        }
    }

    fun loadDemoSettings() {
        // Fills the form with demo values, hides service and client, and locks the save-password
        // box unchecked, so onLoginSuccess stores savePassword as false.
        mApplication.setIsDemoMode(true)
        viewBinding.inputService.setText(getString(R.string.demo_serviceUrl))
        viewBinding.inputClient.setText(getString(R.string.demo_clientName))
        viewBinding.inputEmail.setText(getString(R.string.demo_userName))
        viewBinding.inputPassword.setText(getString(R.string.demo_password))
        viewBinding.checkBoxSavePassword.isChecked = false
        viewBinding.inputServiceLayout.visibility = GONE
        viewBinding.inputClientLayout.visibility = GONE
        viewBinding.checkBoxSavePassword.isEnabled = false
        // Clicks login 200 ms later rather than directly from this call.
        viewBinding.btnLogin.postDelayed(
            { viewBinding.btnLogin.performClick() },
            200
        ) // trigger the login after a short delay
    }

    /**
     * Demo mode is always switched off, but credentials are cleared only when both the service URL
     * and the client name still match the demo values.
     */
    internal fun resetDemo() { //reset settings if still on demo
        mApplication.setIsDemoMode(false)
        if (mCoreModel.credentials.serviceUrl == getString(R.string.demo_serviceUrl))
            if (mCoreModel.credentials.clientName == getString(R.string.demo_clientName)) {
                mCoreModel.credentials.setServiceUrl("")
                mCoreModel.credentials.setClientName("")
                mCoreModel.credentials.setUserName("")
                mCoreModel.credentials.setNewPassword(charArrayOf())
            }
    }

    internal fun authenticateUserBiometrical() {

        val executor = ContextCompat.getMainExecutor(this)
        val biometricManager = BiometricManager.from(this)
        // Returns silently unless the device reports BIOMETRIC_SUCCESS, so devices without
        // enrolled biometrics simply stay on the form.
        when (biometricManager.canAuthenticate( )) {
            BiometricManager.BIOMETRIC_SUCCESS -> {
            }
            else -> {
                return
            }
        }
        val buildTitle = getString(R.string.app_name) + " " + getString(R.string.login)

        val promptInfo: BiometricPrompt.PromptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(buildTitle)
            .setSubtitle(getText(R.string.biometrical_authentication))
            .setNegativeButtonText(getText(android.R.string.cancel))
            .build()

        val biometricPrompt: BiometricPrompt =
            BiometricPrompt(this, executor, object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    super.onAuthenticationSucceeded(result)
                    // On success the stored network password is put into the field and login is
                    // clicked, running the normal login chain.
                    viewBinding.inputPassword.setText(mCoreModel.credentials.networkAuthPassword)
                    viewBinding.btnLogin.performClick()
                }

                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    super.onAuthenticationError(errorCode, errString)
                    // Showing the fingerprint button lets the user start the prompt again after an
                    // error or an unrecognized attempt.
                    viewBinding.btnFingerprint.visibility = VISIBLE

                }

                override fun onAuthenticationFailed() {
                    super.onAuthenticationFailed()
                    viewBinding.btnFingerprint.visibility = VISIBLE

                }
            })

        biometricPrompt.authenticate(promptInfo)
    }

    internal suspend fun askUserForBiometricAuthentication(context: Context) {
        val biometricManager = BiometricManager.from(this)
        when (biometricManager.canAuthenticate()) {
            BiometricManager.BIOMETRIC_SUCCESS -> {
            }
            else -> {
                return
            }
        }
        // Marked as asked before the dialog opens, so a dismissed dialog also counts as asked.
        mApplication.settings.isUserAskedForBiometricalAuthentication = true
        // Suspends until the dialog reports a choice; dismiss() does not fire the cancel listener,
        // so each path resumes the continuation once: Yes, No, or Back/outside-tap mapped to
        // BUTTON_NEUTRAL.
        val res = suspendCoroutine<Int> { cont ->
            val alert = AlertDialog.Builder(context)
            alert.setTitle(R.string.biometrical_authentication)
                .setMessage(R.string.biometrical_authentication_message)
                .setPositiveButton(getString(R.string.yes), DialogInterface.OnClickListener { dialogInterface, _ ->
                    dialogInterface.dismiss()
                    cont.resume(DialogInterface.BUTTON_POSITIVE)
                })
                .setNegativeButton(getString(R.string.no), DialogInterface.OnClickListener { dialogInterface, _ ->
                    dialogInterface.dismiss()
                    cont.resume(DialogInterface.BUTTON_NEGATIVE)
                })
                .setOnCancelListener { _ ->
                    cont.resume(DialogInterface.BUTTON_NEUTRAL)
                }
                .create()
                .show()
        }

        // Only Yes activates biometric login; No and cancelling both store false.
        when (res) {
            DialogInterface.BUTTON_POSITIVE -> { // It's clear that the user wants to use the biometrical authentication
                mApplication.settings.setUserActivatedBiometricalAuthentication(true)
            }
            else -> {
                mApplication.settings.setUserActivatedBiometricalAuthentication(false)
            }

        }
    }


    internal fun loadLoginMethod() {
        launch {
            // Runs on the UI thread through mainScope; the reload button stays hidden while the
            // lookup is in progress.
            viewBinding.btnLoadLoginMethod.visibility = GONE
            viewBinding.progressLogin.visibility = VISIBLE
            val loginMethodHelper = LoginMethodHelper()
            val loginHandshakeResult = loginMethodHelper.getLoginMethod()

            // when loginHandshakeResult is null, loading the login method failed
            viewBinding.progressLogin.visibility = GONE

            // A null result means the lookup failed; the procedure is otherwise matched against
            // the ordinal of OPENIDCONNECT, and every other value is treated as native login.
            if (loginHandshakeResult == null) {
                loadLoginMethodFailed()
            } else if (loginHandshakeResult.PerformableLoginProcedure == LoginMethodHelper.LoginMethod.OPENIDCONNECT.ordinal) {
                mApplication.settings.lastKnownLoginMethod =
                    LoginMethodHelper.LoginMethod.OPENIDCONNECT
                // The server's discovery document arrives as a JSON string and is parsed with Gson
                // to get the authorization and token endpoints.
                val wellKnown = Gson().fromJson(
                    loginHandshakeResult.WellKnownResult,
                    OpenIdWellKnown::class.java
                )

                val config = AuthorizationServiceConfiguration(
                    Uri.parse(wellKnown.authorization_endpoint),
                    Uri.parse(wellKnown.token_endpoint)
                ) // authorization endpoint // token endpoint
                // A fresh AuthState per flow, later updated in onActivityResult with the
                // authorization and token responses.
                authState = AuthState( config )

                // create the authorization request:
                val request = AuthorizationRequest.Builder(
                    config,
                    loginHandshakeResult.ClientId, // the client ID, typically pre-registered and static
                    ResponseTypeValues.CODE, // the response_type value: we want a code
                    Uri.parse(
                        getText(R.string.OIDC_CallbackScheme)
                            .toString() + "://oidc_callback"
                    )  // the redirect URI
                )
                    .setScopes("openid", "profile", "email", "offline_access") // setting open id scope
                    .setPrompt("login") // always login
                    .setLoginHint(mCoreModel.credentials.userName)
                    .build()


                // Any previous service is disposed before a new one is created, so repeated
                // lookups do not leave old instances alive.
                if (::authService.isInitialized) {
                    authService.dispose()
                }
                authService = AuthorizationService(baseContext)
                val authIntent = authService.getAuthorizationRequestIntent( request )
                // The browser result comes back through onActivityResult under RC_AUTH.
                startActivityForResult(authIntent, RC_AUTH)
            } else {
                mApplication.settings.lastKnownLoginMethod =
                    LoginMethodHelper.LoginMethod.DASHFACE

                // changeNativeLoginVisibility shows every native view, so
                // hideFeatureDependingViews must follow to hide again what flags and configuration
                // disable.
                changeNativeLoginVisibility( true )
                hideFeatureDependingViews()

                // in case of native login, we might try to use biometrical authentication
                // if it is available and activated
                if (mCoreModel.useBiometricalAuthentication()) {
                    // useBiometricalAuthentication decides whether the prompt opens right after
                    // the native form appears.
                    authenticateUserBiometrical()
                }
            }
        }
    }

    private fun handshakeWithServiceAndToken(accessToken: String) {
        launch {
            handshakeWithServiceAndTokenCoroutine( accessToken, this@LoginScreenActivity )
        }
    }

    /** login with credentials
     */
    internal fun loginOpenId(credentials: ValidateLoginResult) {
        // Service URL, client and user name come from the validation result instead of the form,
        // and the access token is stored as the password hash; validate and the configuration
        // handshake are skipped.
        mCredentialsChanged = false
        mCredentialsChanged = mCredentialsChanged or
                mCoreModel.credentials.setUserName(credentials.Name)
        mCredentialsChanged = mCredentialsChanged or
                mCoreModel.credentials.setServiceUrl(credentials.dashfaceServiceUrl)
        mCredentialsChanged = mCredentialsChanged or
                mCoreModel.credentials.setClientName(credentials.dashfaceClient)
        mCoreModel.credentials.setPwHash(
            authState.accessToken
        )

        viewBinding.progressLogin.visibility = VISIBLE
        viewBinding.flError.visibility = GONE
        viewBinding.flHint.visibility = GONE

        // go straight to login step2
        loginStep2()
    }


    private fun loadLoginMethodFailed() {

        // After an earlier OpenID login, a failed lookup falls back to the saved auth state; the
        // reload button stays visible unless a usable token allows an immediate handshake.
        if (mApplication.settings.lastKnownLoginMethod == LoginMethodHelper.LoginMethod.OPENIDCONNECT) {
            // when there was an succeeded oidc login in the past, we do want to try it again
            viewBinding.btnLoadLoginMethod.visibility = VISIBLE
            val authState =  mApplication.settings.openIdAuthState
            if (authState != null) {
                this.authState = authState
                // The handshake runs only when the saved state is authorized, needs no refresh,
                // and holds a non-null access token; otherwise the user must reload the login
                // method.
                if (this.authState.isAuthorized) { // when authorization is already available, just perform handshake with service
                    // the handshake is only performed when the token does not need a refresh
                    if (!this.authState.needsTokenRefresh) {
                        val accessToken = this.authState.accessToken
                        if (accessToken != null) {
                            viewBinding.btnLoadLoginMethod.visibility = GONE
                            handshakeWithServiceAndToken(accessToken)
                        }
                    }

                }
            }
        } else {
            // yes, we show everything
            changeNativeLoginVisibility( true )

            //And refine visibility
            hideFeatureDependingViews()
        }
    }


    internal fun changeNativeLoginVisibility( show : Boolean ) {
        // Toggles all eight native-login views together, including the demo and signup links
        // regardless of feature flags.
        val visibility = if (show) VISIBLE else GONE
        viewBinding.inputServiceLayout.visibility = visibility
        viewBinding.inputClientLayout.visibility = visibility
        viewBinding.inputEmailLayout.visibility = visibility
        viewBinding.inputPasswordLayout.visibility = visibility
        viewBinding.btnLogin.visibility = visibility
        viewBinding.linkDemo.visibility = visibility
        viewBinding.linkSignup.visibility = visibility
        viewBinding.checkBoxSavePassword.visibility = visibility
    }

    /***
     * login
     * Callback from button clicked
     */
    fun login() {
        Log.d(TAG, "Login")
        // Hides the soft keyboard and any earlier error before validating.
        val rootView = findViewById<ViewGroup>(android.R.id.content)
        DashfaceApplication.getInstance().hideSoftInput(rootView)
        viewBinding.flError.visibility = GONE

        // An empty message makes onLoginFailed reset the progress and button without an error
        // panel, since validate already marked the fields.
        if (!validate()) {
            onLoginFailed("")
            return
        }

        viewBinding.btnLogin.isEnabled = false
        viewBinding.progressLogin.visibility = VISIBLE

        mCredentialsChanged = false
        val username = viewBinding.inputEmail.text.toString()
        mCredentialsChanged = mCredentialsChanged or
                mCoreModel.credentials.setUserName(username)

        val password = viewBinding.inputPassword.text.toString()
        // The characters are copied straight from the field's Editable into a CharArray before the
        // new password is stored.
        if (password != FAKEPASSWORD) {
            val password2CharArray = CharArray(viewBinding.inputPassword.length())
            viewBinding.inputPassword.text.getChars(
                0, viewBinding.inputPassword.length(),
                password2CharArray, 0
            )
            mCoreModel.credentials.setNewPassword(password2CharArray)
        }

        val featureCustomServiceAndClientEnabled = mApplication.settings.isFeatureCustomServiceAndClientEnabled
        // With custom service and client allowed, they come from the form; otherwise a
        // configuration handshake supplies them before loginStep2.
        if (featureCustomServiceAndClientEnabled) {
            mCredentialsChanged = mCredentialsChanged or
                    mCoreModel.credentials.setServiceUrl(viewBinding.inputService.text.toString())
            mCredentialsChanged = mCredentialsChanged or
                    mCoreModel.credentials.setClientName(viewBinding.inputClient.text.toString())

            loginStep2()
        } else {
            // Runs on the thread pool; a successful result updates the stored credentials, a
            // result reporting failure shows its message, and with no result at all login
            // continues using the credentials already in the model.
            val task = ConfigurationHandshakeTask(
                mCoreModel
            ) { resultOK, result ->
                if (resultOK && result!!.succeed) {
                    mCredentialsChanged =
                        mCredentialsChanged or
                        mApplication.getCoreModel().credentials
                            .updateFromConfigurationHandshakeResult(result)
                    loginStep2()
                } else if (resultOK && result != null && !result.succeed) {
                    onLoginFailed(result.message)
                } else if (!resultOK && result == null) {
                    loginStep2() //login with settings file setup
                }
            }
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    /**
     * Shared entry for the form path, the configuration handshake callback and loginOpenId; it
     * goes straight on to the connection test.
     */
    internal fun loginStep2() {
        loginStep3()
    }

    private fun loginStep3() {
        // Branching uses mCoreModel.isNetworkConnected after the test; only online logins continue
        // to the service handshake.
        val task = TestConnectionTask(mCoreModel)
        task.setTestedCallback { connected: Boolean ->
            if (mCoreModel.isNetworkConnected) {
                loginStep4()
            } else {
                // Are we in offline mode (use data collected before)
                if (!mCredentialsChanged && ClearLocalDataTask.hasConfigurationData()) {
                    // Offline login needs unchanged credentials and locally stored configuration;
                    // an expired login is rejected before any hash check.
                    val settings = mApplication.settings
                    if (settings.isLoginExpired) {
                        onLoginFailed("Login expired")
                        return@setTestedCallback
                    }

                    // For example, a cached hash "A" with a current hash "B" restores "A" and
                    // fails, while a null cached hash accepts the offline login.
                    if (mCachedHash != null && mCachedHash != mCoreModel.credentials.pwHash) {
                        mCoreModel.credentials.pwHash = mCachedHash
                        onLoginFailed(getString(R.string.logon_failed))
                    } else {
                        onLoginSuccess()
                    }
                } else {
                    val errorMessage = getString(R.string.logon_failed_message)
                    onLoginFailed(errorMessage)
                }
            }
        }
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    private fun loginStep4() {
        // The log database password is read before the handshake replaces
        // HandshakeResult.instance, so old and new values can be compared afterwards.
        val logPW = HandshakeResult.instance.logDBPassword
        val handshakeTask = HandshakeTask(
            mCoreModel
        ) { resultOK, handshakeResult ->
            if (resultOK) {
                LogDatabaseService.checkPasswordChanged(
                    logPW,
                    handshakeResult?.logDBPassword
                )
            }
            // Only a failure that carries a result stops here; a failure with a null result still
            // goes on to loginStep5 with null.
            if (!resultOK && handshakeResult != null) {
                onLoginFailed(handshakeResult.message)
            } else {
                loginStep5(handshakeResult)
            }
        }

        handshakeTask.load()
    }

    private fun loginStep5(handshakeResult: HandshakeResult?) {
        // The callback checks an expired login first, so an expired login opens the
        // change-password dialog even if the connection and login succeeded.
        val loginTask = LoginTask(
            mCoreModel,
            handshakeResult, mCredentialsChanged
        ) { connected, loggedIn, errorMessage ->
            if (mApplication.settings.isLoginExpired) {
                onLoginExpired()
            } else if (connected && loggedIn) {
                // A connected, logged-in user without a license fails with the license message
                // instead of going on.
                if (!mCoreModel.credentials.hasLicense) {
                    val errorMessage2 = getString(R.string.no_license_description)
                    onLoginFailed(errorMessage2)
                } else {
                    onLoginSuccess()
                }
            } else if (!connected) {
                onLoginFailed(
                    "Verbindung zum Service fehlgeschlagen\n" +
                            errorMessage
                )
            } else if (!loggedIn) {
                onLoginFailed(errorMessage)
            }
        }

        loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Moves the whole task to the background instead of calling super, so this screen stays in
     * place behind the launcher.
     */
    override fun onBackPressed() {
        // move the task to the background instead of going back
        moveTaskToBack(true)
    }

    /**
     * Builds the intent for the sync activity: workload extras come from mCredentialsChanged,
     * cache and server flags, and the extras of the intent that launched this screen.
     */
    fun onLoginSuccess() {
        viewBinding.btnLogin.isEnabled = true

        val settings = DashfaceApplication.getInstance().settings
        settings.savePassword = viewBinding.checkBoxSavePassword.isChecked

        // Read before the local val named intent below shadows the activity's intent; after that,
        // this.intent is needed to reach the launching intent.
        val wasWLDeleteData = intent.getBooleanExtra(
            EXTRA_WAS_WL_DELETE_DATA, false
        )
        val wasWLSyncConfiguration = intent.getBooleanExtra(
            EXTRA_WAS_WL_SYNC_CONFIGURATION, false
        )

        val intent = Intent(this, SyncConfigurationActivity::class.java)

        if (mCredentialsChanged ||
            mCoreModel.getCredentials().getDeleteOfflineCache() ||
            wasWLDeleteData
        ) {
            intent.putExtra("WORKLOAD_DELETE_DATA", true)
        }

        if (mCredentialsChanged ||
            mCoreModel.credentials.serverUpdated ||
            wasWLSyncConfiguration
        ) {
            intent.putExtra("WORKLOAD_SYNC_CONFIGURATION", true)
        }

        // The log is cleared only when the credentials changed and logging is turned off.
        if (mCredentialsChanged &&
            !mCoreModel.useLogging
        ) {
            intent.putExtra("WORKLOAD_CLEAR_LOG", true)
        }

        if (mForceLogin) {
            intent.putExtras(this.intent.extras!!)
        }

        // New credentials reset the biometric question, so the user is asked again, and the
        // current configuration id is rebuilt from service URL, client and user name.
        if (mCredentialsChanged) {
            mApplication.settings.setUserAskedForBiometricalAuthentication(false)
            // Update the configuration Id
            val serviceUrl = mCoreModel.credentials.serviceUrl
            val clientName = mCoreModel.credentials.clientName
            val userName = mCoreModel.credentials.userName

            mCoreModel.currentConfigurationId = ConfigurationEntity.createConfigurationEntity(
                serviceUrl,
                clientName,
                userName
            )
        }

        // if this is the very first time we login while ALLOW_BIOMETRIC_LOGIN is not present or true,
        // we ask the user whether he wants to use biometrics for login

        launch {
            val lastKnownLoginMethod =
                mApplication.settings.lastKnownLoginMethod
            val isFirstLoginTime =
                !mApplication.settings.isUserAskedForBiometricalAuthentication
            val isLoginMethodDashfaceNative =
                lastKnownLoginMethod == LoginMethodHelper.LoginMethod.DASHFACE

            // Asks only on a native login that has not been asked yet, and only when
            // ALLOW_BIOMETRIC_LOGIN is unset or true; the non-short-circuit or evaluates both
            // entry reads.
            if (isFirstLoginTime && isLoginMethodDashfaceNative &&
                (!mApplication.settings.settingsConfiguration.getEntry(SettingKeys.ALLOW_BIOMETRIC_LOGIN)
                    .hasValue() or
                        mApplication.settings.settingsConfiguration.getEntry(SettingKeys.ALLOW_BIOMETRIC_LOGIN)
                            .valueBool)
            ) {
                // The next activity starts only after this call returns, so the question is
                // settled before the sync screen opens.
                withContext(Dispatchers.Main) {
                    onLoginSuccessCoroutine( this@LoginScreenActivity )
                }
            }

            // just start the SyncConfigurationActivity
            startActivity(intent)
            // Finishing removes the login screen from the back stack once the sync activity is
            // started.
            finish()
        }
    }

    fun onLoginFailed(errorMessage: String) {
        // An empty message only resets the progress indicator and login button; callers use this
        // after field errors are already shown.
        if (errorMessage != "") {
            showError(errorMessage)
        }
        viewBinding.progressLogin.visibility = GONE
        viewBinding.btnLogin.isEnabled = true
    }

    fun onLoginExpired(){
        // The dialog gets the core model and true; progress and the button are reset so the user
        // can log in again afterwards.
        val dialog = ChangePasswordDialogFragment( mCoreModel, true)
        dialog.show(supportFragmentManager, "changePasswordDialog")

        viewBinding.progressLogin.visibility = GONE
        viewBinding.btnLogin.isEnabled = true
    }

    fun validate(): Boolean {
        // Every check runs even after an earlier one fails, so all missing fields show their
        // errors at once; the password mask counts as a filled password.
        var valid = true

        // Service and client are required only when the custom service feature is on, matching the
        // branch taken in login.
        val featureCustomServiceAndClientEnabled = mApplication.settings.isFeatureCustomServiceAndClientEnabled
        if (featureCustomServiceAndClientEnabled) {

            val service: String
            val client: String

            service = viewBinding.inputService.text.toString()
            client = viewBinding.inputClient.text.toString()

            if (service.isEmpty()) {
                viewBinding.inputService.error = getString(R.string.service_url_missing)
                valid = false
            } else {
                viewBinding.inputService.error = null
            }

            if (client.isEmpty()) {
                viewBinding.inputClient.error = getString(R.string.client_missing)
                valid = false
            } else {
                viewBinding.inputClient.error = null
            }
        }

        val email: String
        val password: String

        email = viewBinding.inputEmail.text.toString()
        password = viewBinding.inputPassword.text.toString()

        if (email.isEmpty()) {
            viewBinding.inputEmail.error = getString(R.string.user_name_missing)
            valid = false
        } else {
            viewBinding.inputEmail.error = null
        }

        if (password.isEmpty()) {
            viewBinding.inputPassword.error = getString(R.string.password_missing)
            valid = false
        } else {
            viewBinding.inputPassword.error = null
        }

        return valid
    }
}
