/*
 * Lets the user change their password: it checks the old password against the stored hash,
 * validates the new one and sends the change to the service off the main thread. changePassword
 * runs the quick field checks first. It then starts a coroutine that may test the new password
 * against the credentials' regex in a hidden WebView, compares the repeat field, and sends either
 * SHA-1 hashes or RSA-encrypted passwords, depending on useHashedPassword. ChangePasswordTask
 * makes the network call and handles the reply. On success it shows a confirmation, clears the
 * fields and saves newPassword through the credentials.
 */
package de.bralevel.dashface.fragments

import android.app.AlertDialog
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.fragment.app.DialogFragment
import de.bralevel.dashface.DashfaceApplication
import de.bralevel.dashface.R
import de.bralevel.dashface.databinding.ChangePasswordViewBinding
import de.bralevel.dashface.features.ServiceCapabilities
import de.bralevel.dashface.features.handshake.AuthMethod
import de.bralevel.dashface.features.handshake.HandshakeResult
import de.bralevel.dashface.helper.Util
import de.bralevel.dashface.models.CoreModel
import de.bralevel.dashface.network.ChangePasswordNetworkTask
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class ChangePasswordDialogFragment : DialogFragment {
    /**
     * Main-thread scope, so the validation coroutine can set field errors directly after the
     * WebView answers.
     */
    private val scope = MainScope()
    /**
     * Set only after every check has passed, and read by savePasswordOnDevice after the service
     * reports success.
     */
    private var newPassword: String? = null
    private lateinit var viewBinding: ChangePasswordViewBinding
    private lateinit var mModel: CoreModel
    /**
     * Only the two-argument constructor sets this; it decides whether flHint is shown.
     */
    private var showHint: Boolean = false
    /**
     * Created only when a validation regex exists; validatePassword, its only reader, runs only in
     * that case.
     */
    private lateinit var helperWebView: WebView

    // The system recreates the dialog with this constructor, so it takes the application's model.
    constructor() : this(DashfaceApplication.getInstance().coreModel)

    /**
     * Prepares a JavaScript-enabled WebView up front so validatePassword can evaluate the regex
     * later without building one per click.
     */
    constructor(coreModel: CoreModel?) : super() {
        if (coreModel != null) {
            mModel = coreModel
            if (coreModel.credentials.passwordValidationRegex.isNotEmpty()) {
                helperWebView = WebView(coreModel.currentContext)
                helperWebView.settings.javaScriptEnabled = true
                helperWebView.loadData("", null, null)
            }
        }
    }

    /**
     * @param coreModel the core model
     * @param showHint  whether the hint should be shown.
     */
    constructor(coreModel: CoreModel?, showHint: Boolean) : this(coreModel) {
        // Runs after the one-argument constructor, so the model and WebView are already set up.
        this.showHint = showHint
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the dialog is built without a title bar.
        setStyle(STYLE_NO_TITLE, 0)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        dialog?.setTitle(R.string.change_password)
        viewBinding = ChangePasswordViewBinding.inflate(inflater)

        // Cancel only closes the dialog; OK starts the whole check-and-send chain.
        viewBinding!!.buttonCancel.setOnClickListener { dismiss() }
        viewBinding!!.buttonOK.setOnClickListener { changePassword() }
        if (showHint) {
            viewBinding!!.flHint.visibility = View.VISIBLE
        }
        return viewBinding!!.root
    }

    private fun changePassword() {
        // In demo mode OK does nothing at all: no checks, no error and no request.
        if (DashfaceApplication.getInstance().isDemoMode) {
            return
        }

        val oldPW = viewBinding!!.inputPasswordOld.text.toString()
        val newPW = viewBinding!!.inputPasswordNew.text.toString()
        val repNewPW = viewBinding!!.inputPasswordRepeatNew.text.toString()
        val characters: CharArray
        val oldPwHash: String

        // Checked before any field, so a service lacking the feature yields one error dialog
        // rather than field errors.
        if (!ServiceCapabilities.supportsFeature(ServiceCapabilities.FEATURE.Change_Password)) {
            errorOccurred(getString(R.string.service_version_too_small))
            return
        }

        if (oldPW.isEmpty()) {
            viewBinding.inputPasswordOldLayout.error = getString(R.string.old_password_wrong)
            return
        } else {
            viewBinding.inputPasswordOldLayout.error = null
        }
        // The typed old password is hashed and compared with the stored pwHash; a mismatch shows
        // the same error as an empty field. In the hashed path, this hash is also the old value
        // that gets sent.
        characters = oldPW.toCharArray()
        oldPwHash = Util.SHA1(characters)
        if (oldPwHash != mModel.credentials.pwHash) {
            viewBinding.inputPasswordOldLayout.error = getString(R.string.old_password_wrong)
            return
        } else {
            viewBinding.inputPasswordOldLayout.error = null
        }

        // without a credential passwordValidationRegex the default minimum length check applies
        if (mModel.credentials.passwordValidationRegex.isEmpty() && newPW.length < 8) {
            viewBinding.inputPasswordNewLayout.error = getString(R.string.password_too_short)
            return
        } else {
            viewBinding.inputPasswordNewLayout.error = null
        }

        // A coroutine is needed because validatePassword suspends until the WebView callback
        // delivers its result.
        scope.launch {
            if (mModel.credentials.passwordValidationRegex.isEmpty()) {
                viewBinding.inputPasswordNewLayout.error = null
            } else if (!validatePassword(newPW)) {
                viewBinding.inputPasswordNewLayout.error = mModel.credentials.invalidPasswordMessage
                return@launch
            }

            // The repeat field is compared only after regex validation passes, so each click shows
            // at most one of these two errors.
            if (newPW != repNewPW) {
                viewBinding.inputPasswordRepeatNewLayout.error = getString(R.string.passwords_dont_match)
                return@launch
            } else {
                viewBinding.inputPasswordRepeatNewLayout.error = null
                // remember new password for saving on device
                newPassword = newPW
            }

            // The hashed path sends SHA-1 hashes of both passwords; for AD or ADFS, both
            // plaintexts are RSA-encrypted with the handshake's public key instead.
            if (useHashedPassword()) {
                val newHash = Util.SHA1(newPW.toCharArray())

                ChangePasswordTask(oldPwHash!!, newHash).execute()
            } else {
                val oldEncrypted = Util.RSAEncryptString(oldPW.toCharArray(), HandshakeResult.instance.publicKey)
                val newEncrypted = Util.RSAEncryptString(newPW.toCharArray(), HandshakeResult.instance.publicKey)

                ChangePasswordTask(oldEncrypted, newEncrypted).execute()
            }
            // The keyboard is hidden once the task is started, whatever its outcome.
            DashfaceApplication.getInstance().hideSoftInput(view as ViewGroup?)
        }
    }

    /**
     *
     * Display dialog to user to signalize that an error occurred while changing the password.
     *
     * @param errorText the message to show
     */
    private fun errorOccurred(errorText: String?) {
        val builder = AlertDialog.Builder(activity)

        builder.setTitle(R.string.error_header).setMessage(errorText).setCancelable(false)
                .setNegativeButton(android.R.string.ok) { dialog, _ -> dialog.cancel() }
        val dialog = builder.create()
        dialog.show()
    }

    /**
     *
     * Save new password on user device.
     */
    private fun savePasswordOnDevice() {
        val credentials = mModel.credentials

        // Relies on changePassword having set newPassword before the task was started.
        credentials.setNewPassword(newPassword!!.toCharArray())
    }

    /**
     * @return true if there is no handshake result or the auth method is neither AD nor ADFS.
     */
    private fun useHashedPassword(): Boolean {
        val handshakeResult = HandshakeResult.instance

        // Example: authMethod AD gives false, so the RSA path is taken; a null handshake result
        // gives true.
        return (handshakeResult == null
                || (handshakeResult.authMethod != AuthMethod.AD && handshakeResult.authMethod != AuthMethod.ADFS))
    }

    /**
     * Validates password using the password regex
     * @param password the password
     * @return true if it succeeded to validate
     */
    private suspend fun validatePassword(password: String): Boolean = suspendCoroutine { continuation ->
        // the password is passed as an escaped JavaScript string literal
        val toValidate = """
                    (function validate(){
                     return ${mModel.credentials.passwordValidationRegex}.test(${JSONObject.quote(password)});
                    })();
                    """

        helperWebView.evaluateJavascript(toValidate, object : ValueCallback<String>{
            override fun onReceiveValue(validationResult: String?) {
                // evaluateJavascript reports a JSON-encoded value, so a match arrives as the
                // string "true". Any other value, including null, resolves to false.
                continuation.resume(validationResult.equals("true"))
            }
        })
    }

    /**
     *
     * Class defining a task for changing the password to the core.
     *
     */
    private inner class ChangePasswordTask(oldPwHash: String, newHash: String) :
            AsyncTask<Void?, Int?, Any?>() {
        /**
         * Built in init from the two values chosen by changePassword, either hashes or
         * RSA-encrypted strings.
         */
        private val changeTask: ChangePasswordNetworkTask

        /**
         * Runs on a background thread and hands changeTask.response to onPostExecute, which
         * branches on its type.
         */
        override fun doInBackground(vararg p0: Void?): Any? {
            changeTask.start()
            return changeTask.response
        }

        override fun onPostExecute(result: Any?) {
            super.onPostExecute(result)

            // A Map means the service answered, and success is read from serviceResult. An
            // Exception shows its message; any other result, null included, shows nothing.
            if (result is Map<*, *>) {
                val serviceResult = changeTask.serviceResult
                if (serviceResult.succeed) {
                    val builder = AlertDialog.Builder(activity)

                    builder.setTitle(R.string.status_success)
                            .setMessage(R.string.password_changed).setCancelable(false)
                            .setNegativeButton(android.R.string.ok) { dialog, _ ->
                                dialog.cancel()
                                // The dialog closes only from the success confirmation, so after
                                // an error it stays open for another attempt.
                                dismiss()
                            }
                    builder.create().show()
                    viewBinding.inputPasswordOld.setText("")
                    viewBinding.inputPasswordNew.setText("")
                    viewBinding.inputPasswordRepeatNew.setText("")
                    // The device copy is updated only after the service has accepted the change.
                    savePasswordOnDevice()
                } else {
                    errorOccurred(
                            String.format(
                                    getString(R.string.password_change_service_error),
                                    serviceResult.message
                            )
                    )
                }
            } else if (result is Exception) {
                errorOccurred(result.localizedMessage)
            }
        }

        /**
         * Despite the parameter names, these values are RSA-encrypted passwords when AD or ADFS is
         * used.
         */
        init {
            changeTask =
                    ChangePasswordNetworkTask(mModel)
            changeTask.setNewHash(newHash)
            changeTask.setOldHash(oldPwHash)
        }
    }
}
