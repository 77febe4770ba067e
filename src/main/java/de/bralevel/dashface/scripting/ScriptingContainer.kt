/*
 * Hosts one view's script engine in a WebView. A page is built from a bundled HTML asset plus the
 * view's script snippets, cached to a configuration file, filled with per-session values and
 * loaded; after that, native events become JavaScript call strings that are evaluated in the page.
 * Loading runs on an IO coroutine and hands the finished page to the main thread. Every event goes
 * through callFunction, which holds calls in mCallStack until onPageFinished marks the page loaded
 * and replays them in order. The constructor picks the JavaScript interface the page sees as
 * Android, two local broadcast receivers forward sync and key-change events, and Dispose tears all
 * of this down once.
 */
package de.bralevel.dashface.scripting

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.webkit.WebViewClientCompat
import de.bralevel.dashface.DashfaceApplication
import de.bralevel.dashface.features.closeView.ICloseRequestCompletedCallback
import de.bralevel.dashface.features.configuration.ConfigurationFile
import de.bralevel.dashface.features.logging.LogDatabaseService
import de.bralevel.dashface.features.logging.LogLevel
import de.bralevel.dashface.features.offlineFiles.OfflineFileHelper
import de.bralevel.dashface.features.theming.ThemeHelper
import de.bralevel.dashface.helper.Base64
import de.bralevel.dashface.helper.Util
import de.bralevel.dashface.models.CoreModel
import de.bralevel.dashface.models.DataTemplateModel
import de.bralevel.dashface.models.MetaObjectModel
import de.bralevel.dashface.models.MetaViewModel
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.util.Calendar
import java.util.LinkedList
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Each constructor passes this container to its JS interface as the ICallbackBridge; callFunction
 * is the bridge method, and every native-to-script call in this class goes through it.
 */
class ScriptingContainer : ICallbackBridge {

    /**
     * Set by loadScript on the IO thread and read by loadGlobalPart, loadJavascript and the sync
     * receiver; search and calendar loads leave it null.
     */
    @JvmField
    var mMetaObject: MetaObjectModel? = null
    /**
     * Null until a load has started; the sync receiver checks it for an onSynchronisationCompleted
     * script before forwarding.
     */
    @JvmField
    var mMetaView: MetaViewModel? = null
    /**
     * Set in loadScript before loadGlobalPart runs; loadGlobalPart and loadJavascript dereference
     * it with !!, so neither may run before a load has begun.
     */
    internal var mCoreModel: CoreModel? = null

    /**
     * Created in init, so it exists from construction; destroyed in Dispose, after which nothing
     * here may use it.
     */
    internal lateinit var webView: WebView
    /**
     * Kept so onCloseRequested can hand it the close callback and Dispose can dispose it.
     */
    private var mJavascriptCallbackObject: JSBaseInterface? = null

    /**
     * False until onPageFinished; while it is false, callFunction queues calls and the sync
     * receiver ignores broadcasts. It is written under the mCallStack lock.
     */
    internal var webviewLoaded: Boolean = false
    /**
     * First-in-first-out list of JavaScript call strings made before the page finished loading;
     * guarded by synchronized(mCallStack) and emptied once in onPageFinished.
     */
    private val mCallStack = LinkedList<String>()
    /**
     * Makes onCreateView reach the script at most once per container, even if the host calls it
     * again.
     */
    private var _onCreateViewCalled: Boolean = false
    /**
     * True only while keyChangedReceiver is registered, so search and calendar containers, which
     * never register it, skip the unregister call.
     */
    private var mHasKeyChangedListener = false
    /**
     * Set at the end of Dispose; it makes Dispose idempotent and stops a late-finishing load from
     * touching the destroyed WebView.
     */
    private var _disposed: Boolean = false
    /**
     * The IO coroutine of the latest loadScript call, cancelled in Dispose.
     */
    private var mLoadJob: Job? = null

    // region Constructors
    constructor(listener: IScriptingCalendarViewCallbackListener?)
    {
        // The overload is picked by the listener's static type; a calendar listener gives the page
        // a JSCalendarInterface.
        init(JSCalendarInterface(DashfaceApplication.getInstance(), listener, this))
    }

    constructor(listener: IScriptingCallbackListener?) {
        // Detail listeners give the page a JSDetailInterface.
        init(JSDetailInterface(DashfaceApplication.getInstance(), listener, this))
    }

    constructor(listener: IScriptingSearchViewCallbackListener?) {
        // Search listeners give the page a JSListInterface.
        init(JSListInterface(DashfaceApplication.getInstance(), listener, this))
    }

    // endregion

    private fun init(jsInterface: JSBaseInterface) {
        mJavascriptCallbackObject = jsInterface

        webView = WebView(DashfaceApplication.getInstance())
        webView.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                // Every console line the page writes is handed to the JS interface before the
                // default handling runs.
                jsInterface.appendConsoleMessage(consoleMessage.message())
                return super.onConsoleMessage(consoleMessage)
            }
        }

        val settings = webView.settings
        // Needed because the page's handlers and every evaluateJavascript call rely on script
        // execution.
        settings.javaScriptEnabled = true

        webView.webViewClient = object : WebViewClientCompat() {
            override fun onPageFinished(view: WebView, url: String) {
                Log.d("dashface", "Page finished: $url")
                // Only finished loads whose URL does not contain "javascript" release the queue.
                if (!url.contains("javascript")) {
                    // Page is ready: run the calls queued while it was loading
                    synchronized(mCallStack) {
                        // The flag is set before the replay so each callFunction below evaluates
                        // directly instead of queuing again; the lock is re-entrant, so the nested
                        // synchronized block in callFunction does not block.
                        webviewLoaded = true
                        for (s in mCallStack) {
                            callFunction(s)
                        }
                        // The queue is cleared after the loop, so each queued call is replayed
                        // exactly once; later calls skip the queue because webviewLoaded stays
                        // true.
                        mCallStack.clear()
                    }
                }
            }
        }
        // WebView injects this object under the global name Android on the next page load, so it
        // has to be added before loadScript loads the page.
        webView.addJavascriptInterface(jsInterface, "Android")
        // Registered for every kind of container and removed only in Dispose; the receiver does
        // nothing until the page has loaded.
        LocalBroadcastManager.getInstance(DashfaceApplication.getInstance())
                .registerReceiver(syncChangedReceiver, IntentFilter("SYNC_PROGRESS_CHANGED"))
    }

    @Throws(IOException::class)
    fun loadDetailViewScripting(mobileSales: CoreModel, metaObject: MetaObjectModel?, metaView: MetaViewModel) {

        loadScript(mobileSales, metaObject, metaView)
        // Only detail views listen for primary key changes; search and calendar loads skip this
        // registration.
        registerPrimaryKeyBroadcastListener()
    }

    private fun loadScript(mobileSales: CoreModel, metaObject: MetaObjectModel?, metaView: MetaViewModel) {
        // Template work and file I/O run on an IO coroutine, so the method returns at once; the
        // job is kept so Dispose can cancel it.
        mLoadJob = CoroutineScope(Dispatchers.IO).launch {
            // Check if there is a buffered scripting template
            if (metaView.scriptingTemplate == null) {
                // A null template means none is held in memory yet, so the prepared file saved by
                // an earlier prepareAndSaveScriptingTemplate is tried.
                metaView.scriptingTemplate = loadPreparedScriptingTemplate(metaView.metaViewId, metaView.metaObjectId)
            }
            // Empty means no prepared file could be read, so the page is built from the asset and
            // saved. If that throws, the template stays empty and an empty page is loaded.
            if (metaView.scriptingTemplate.length == 0) {
                try {
                    metaView.scriptingTemplate = prepareAndSaveScriptingTemplate(metaView, mobileSales)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // This is a copy, so the per-load substitutions below never change the cached
            // metaView.scriptingTemplate.
            val pageSource = StringBuilder(metaView.scriptingTemplate)

            // The fields are set before loadGlobalPart, which reads mCoreModel and mMetaObject.
            mMetaObject = metaObject
            mMetaView = metaView
            mCoreModel = mobileSales

            this@ScriptingContainer.loadGlobalPart(pageSource)

            val dataString = pageSource.toString()

            // WebView may only be used on the main thread, so the final step switches there.
            withContext(Dispatchers.Main) {
                // Dispose may have run while the template was being built; if so, the destroyed
                // WebView must not be touched.
                if (_disposed) return@withContext
                val loggingInstance = JSScriptLogging(mMetaView, mMetaObject)
                // Added before loadDataWithBaseURL so the logging object is injected into this
                // page.
                webView.addJavascriptInterface(loggingInstance, "dashfaceNativeLog")
                // The asset base URL lets relative references in the page resolve against the
                // app's assets folder.
                webView.loadDataWithBaseURL("file:///android_asset/", dataString, "text/html", "UTF-8", null)
            }
        }
    }

    @Throws(IOException::class)
    fun loadSearchScripting(mobileSales: CoreModel, metaObjectId: String?, metaView: MetaViewModel) {
        // metaObjectId is not used; search pages load with no meta object, so [[metaObject]]
        // becomes empty.
        loadScript(mobileSales, null, metaView)
    }

    @Throws(IOException::class)
    fun loadCalendarScripting(mobileSales: CoreModel, metaView: MetaViewModel) {
        // Like search, calendar pages load with no meta object and no key-change listener.
        loadScript(mobileSales, null, metaView)
    }

    fun updateMetaObject(metaObject: MetaObjectModel) {
        // Only the isNew flag reaches the script, for example updateMetaObject(true) for a new
        // object.
        val javaScriptString = String.format(
                "updateMetaObject(%b)",
                metaObject.isNew
        )
        callFunction(javaScriptString)
    }

    fun refreshGlobalProperty() {
        // Reads the global values from the CoreModel singleton rather than mCoreModel and
        // serialises them to JSON. The bytes are Base64-encoded so quotes and newlines cannot
        // break the JS string literal.
        val globalJson = JSONObject(CoreModel.getInstance().scriptingGlobalValues).toString().toByteArray()
        val encoded = Base64.encodeBytes(globalJson)

        val javascript = String.format("dashface_refreshGlobal(\"%s\")", encoded)
        callFunction(javascript)
    }

    // region private methods

    /**
     * Quotes a value as a JavaScript string literal.
     */
    private fun jsString(value: String?): String = JSONObject.quote(value.toString())

    /**
     * For each property a global reference placeholder is defined. This placeholder will be replaced by the propertyValue in global
     * Javascript.
     *
     * @param currentPage Page source
     */
    internal fun loadGlobalPart(currentPage: StringBuilder) {
        // Runs after the template was saved, so the saved file keeps these placeholders and they
        // are filled again on every load with the current values. An empty page is left unchanged.
        if (currentPage.toString() != "") {

            Util.replaceAll(currentPage, "[[languageKey]]", Locale.getDefault().language)
            Util.replaceAll(currentPage, "[[countryKey]]", Util.languageCountryKey)
            // Falls back to "false" when no CoreModel is set.
            Util.replaceAll(currentPage, "[[isOnline]]", mCoreModel?.isNetworkConnected()?.toString() ?: "false")

            val scriptingGlobalValues = mCoreModel!!.scriptingGlobalValues
            val fullArrayString = JSONObject(scriptingGlobalValues).toString()
            // The placeholder becomes a whole statement, for example $.global = {"a":1};, so the
            // template must put it where a statement is allowed.
            Util.replaceAll(currentPage, "[[globalValueArray]]", "$.global = $fullArrayString;")

            if (mMetaObject != null) {
                // Detail pages get the meta object's JavaScript form; search and calendar pages
                // get an empty string.
                Util.replaceAll(currentPage, "[[metaObject]]", mMetaObject!!.javaScriptRepresentation)
            } else {
                Util.replaceAll(currentPage, "[[metaObject]]", "")
            }

            // logging
            Util.replaceAll(currentPage, "[[isLogging]]", mCoreModel!!.useLogging.toString())

            try {
                // If getPackageInfo throws, the exception is caught and [[AppVersion]] is left in
                // the page as it is.
                val version = if (mCoreModel == null) "" else
                    mCoreModel!!.currentContext.packageManager.getPackageInfo(mCoreModel!!.currentContext.packageName, 0).versionName
                Util.replaceAll(currentPage, "[[AppVersion]]", version)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            Util.replaceAll(currentPage, "[[ConfigVersion]]", if (mCoreModel == null) "" else mCoreModel!!.credentials.configVersion)
            Util.replaceAll(currentPage, "[[ServiceVersion]]", if (mCoreModel == null) "" else mCoreModel!!.credentials.serviceVersion)

            // Written as the enum's ordinal number, so the script side depends on the declaration
            // order of that enum.
            Util.replaceAll(currentPage, "[[CloseRequestDefault]]", if (mCoreModel == null) "" else mCoreModel!!.credentials.defaultCloseViewAction.ordinal.toString())
            Util.replaceAll(currentPage, "[[SystemVersion]]", Build.VERSION.RELEASE)

            // Theme
            Util.replaceAll(currentPage, "[[Theme]]", (if (ThemeHelper.isDark()) "1" else "0"))
        }
    }

    // endregion

    // region CallBackCaller
    override fun callFunction(callString: String) {
        // The check and the add share a lock with onPageFinished, so each call is either queued
        // before the replay or finds the flag already true.
        synchronized(mCallStack) {
            if (!webviewLoaded) {
                mCallStack.add(callString)
                return
            }
        }
        // Without a root activity, the call is dropped, not queued.
        if (DashfaceApplication.getInstance().rootActivity == null) {
            return
        }
        try {

            // Posted to the main thread because evaluateJavascript must run there, while callers
            // such as the load coroutine may run on other threads.
            CoroutineScope(Dispatchers.Main).launch {
                loadJavascript(callString)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun loadJavascript(javascript: String) {
        // With logging on, each call is stored together with the view name and primary key, for
        // example "View: Orders, PK: 42".
        if (mCoreModel!!.useLogging) {
            val message = String.format("View: %s, PK: %s", mMetaView!!.name, if (mMetaObject != null) mMetaObject!!.primaryKey else "")
            LogDatabaseService.addLogAsync(LogLevel.ScriptingCall, message, javascript)
        }
        // The result callback is null, so the script's return value is discarded.
        webView.evaluateJavascript(javascript, null)
    }

    // endregion

    // region BroadcastListener
    private fun registerPrimaryKeyBroadcastListener() {
        // Receive new PrimaryKey event and notify scripting layer
        LocalBroadcastManager.getInstance(DashfaceApplication.getInstance())
                .registerReceiver(keyChangedReceiver, IntentFilter("PRIMARY_KEY_CHANGED"))
        mHasKeyChangedListener = true
    }

    private fun unregisterPrimaryKeyBroadcastListener() {
        if (mHasKeyChangedListener) {
            LocalBroadcastManager.getInstance(DashfaceApplication.getInstance())
                    .unregisterReceiver(keyChangedReceiver)
            mHasKeyChangedListener = false
        }
    }

    // endregion

    // region NativeCaller
    fun onCreateView() {
        // The guard is set only after the call has been made or queued, so the first call always
        // goes through.
        if (_onCreateViewCalled)
            return

        callFunction("onCreateView()")
        _onCreateViewCalled = true
    }

    fun onViewIsShown() {
        callFunction("onViewIsShown()")
    }

    fun onSave() {
        callFunction("onSave()")
    }

    fun onMessageAnswered(callBackId: String?, answer: Any?) {
        // Booleans go through as a plain true or false literal, without encoding.
        if (answer is Boolean) {
            val js = String.format("onMessageAnswered(%s,%b)", jsString(callBackId), answer)
            callFunction(js)
        } else {
            var stringAnswer: String
            // Array items are joined with commas, so ["a","b"] gives a,b, and then the trailing
            // comma is removed to leave a,b. An empty array gives an empty string, and an item
            // whose get fails adds only its comma.
            if (answer is JSONArray) {

                val builder = StringBuilder()
                val len = answer.length()
                for (i in 0 until len) {
                    try {
                        builder.append(answer.get(i).toString())
                    }
                    catch (ex: JSONException) {
                        ex.printStackTrace()
                    }
                    builder.append(",") // separate entries
                }
                var answerResult = builder.toString()
                // trim only strips whitespace and control characters, so the last character is
                // still the loop's comma and the substring removes exactly that comma.
                answerResult = answerResult.trim { it <= ' ' }
                // Drop the trailing separator
                stringAnswer = if (answerResult.isEmpty()) answerResult else answerResult.substring(0, answerResult.length - 1)
            }
            else if (answer is Calendar) {
                // Dates go as epoch milliseconds in a quoted string rather than Base64, with an
                // extra true argument.
                val js = String.format("onMessageAnswered(%s,\"%s\", true)", jsString(callBackId), answer.timeInMillis)
                callFunction(js)
                return
            }
            else {
                stringAnswer = answer.toString()
            }

            // All other answers, including the joined array, are Base64-encoded so any characters
            // survive inside the JS string literal.
            val encoded = Base64.encodeBytes(stringAnswer.toByteArray())

            val js = String.format("onMessageAnswered(%s,\"%s\")", jsString(callBackId), encoded)
            callFunction(js)
        }
    }

    // Search
    fun onKeyDown(fullString: String?, key: String?, keycode: Int) {
        // Strings pass through jsString, so quotes are escaped, and a null arrives in the script
        // as the text "null".
        val js = String.format("onKeyDown(%s,%s, %d)", jsString(fullString), jsString(key), keycode)
        callFunction(js)
    }

    // Detail
    fun onKeyDown(fullString: String?, key: String?, keycode: Int, rowId: String?, fieldName: String?) {
        // The same handler name as the search overload, with row id and field name added.
        val js = String.format("onKeyDown(%s,%s, %d, %s,%s)", jsString(fullString), jsString(key), keycode, jsString(rowId), jsString(fieldName))
        callFunction(js)
    }

    fun onSublistKeyDown(metaViewId: String?, primaryKey: String?, rowId: String?, fieldName: String?, fullString: String?, key: String?, keycode: Int) {
        val js = String.format("onSublistKeyDown(%s,%s,%s,%s,%s,%s, %d)", jsString(metaViewId), jsString(primaryKey), jsString(rowId), jsString(fieldName), jsString(fullString), jsString(key), keycode)
        callFunction(js)
    }

    fun onStartEditing() {
        callFunction("onStartEditing()")
    }

    fun onFieldChanged(rowId: String?, fieldName: String?, fieldValue: String?) {
        // Caution!!!!
        // Never allow null-values in field changed
        val rowIdValue = rowId ?: ""
        // Nulls become empty strings before quoting; otherwise jsString would turn them into the
        // text "null".
        val fieldNameValue = fieldName ?: ""
        val fieldValueValue = fieldValue ?: ""
        // The value is Base64-encoded while the ids are JSON-quoted; for example the value abc is
        // sent as "YWJj".
        val javascript = String.format("onFieldChanged(%s,%s,\"%s\")", jsString(rowIdValue), jsString(fieldNameValue), Base64.encodeBytes(fieldValueValue.toByteArray()))
        callFunction(javascript)
    }

    fun onSublistFieldChanged(metaViewId: String?, primaryKey: String?, rowId: String?, fieldName: String?, fieldValue: String?) {
        // Caution!!!!
        // Never allow null-values in field changed
        val primarykeyValue = primaryKey ?: ""
        val rowIdValue = rowId ?: ""
        val fieldNameValue = fieldName ?: ""
        val fieldValueValue = fieldValue ?: ""
        val javascript = String.format("onSublistFieldChanged(%s, %s, %s,%s,\"%s\")", jsString(metaViewId), jsString(primarykeyValue), jsString(rowIdValue), jsString(fieldNameValue), Base64.encodeBytes(fieldValueValue.toByteArray()))
        callFunction(javascript)
    }

    fun onActionIconClicked(rowId: String?, fieldName: String?, fieldValue: String) {
        // fieldValue cannot be null here, so it is encoded directly.
        val encoded = Base64.encodeBytes(fieldValue.toByteArray())
        val javascript = String.format("onActionIconClicked(%s,%s,\"%s\")", jsString(rowId), jsString(fieldName), encoded)
        callFunction(javascript)
    }

    fun onPrintRequested() {
        val javascript = "onPrintRequested()"
        callFunction(javascript)
    }

    fun onDateChanged(day: Int, month: Int, year: Int)
    {
        // Passed as plain integers in day, month, year order, with no range check here.
        val javascript = String.format("onDateChanged(%d,%d,%d)", day, month, year)
        callFunction(javascript)
    }

    fun onLoadedDataFromUri(callBackId: String?, result: String?, success: Boolean) {
        // result is sent as JSON-quoted text, not Base64.
        val stringValue = String.format("onLoadedDataFromUri(%s,%s,%b)", jsString(callBackId), jsString(result), success)
        callFunction(stringValue)
    }

    fun onLocationRequestFinished(success: Boolean, latitude: Double, longitude: Double) {
        // Locale.US keeps the decimal separator a dot whatever the device locale; %f prints six
        // decimals, so 52.52 becomes 52.520000.
        val stringValue = String.format(Locale.US, "onLocationRequestFinished(%b,%f,%f)", success, latitude, longitude)
        callFunction(stringValue)
    }

    fun onNetworkStateChanged(isOnline: Boolean) {
        val stringValue = String.format("onNetworkStateChanged(%b)", isOnline)
        callFunction(stringValue)
    }

    @JvmOverloads
    fun onSaveFinished(success: Boolean, fieldArray: String?, needsReload: Boolean = false) {
        // fieldArray is passed as a quoted string without being parsed; the overload without
        // needsReload sends false.
        val value = String.format("onSaveFinished(%b,%s, %b)", success, jsString(fieldArray), needsReload)
        callFunction(value)
    }

    fun onDelete() {
        callFunction("onDelete()")
    }

    fun onSearch(key: String?) {
        val javascript = String.format("onSearch(%s)", jsString(key))
        callFunction(javascript)
    }

    fun onSearchCompleted(currentResults: Int, totalResults: Int, succeed: Boolean) {
        // Counts go as integers; 20 shown of 150 found with success gives
        // onSearchCompleted(20,150,true).
        val message = String.format("onSearchCompleted(%d,%d,%b)", currentResults, totalResults, succeed)
        callFunction(message)
    }

    fun onSublistLoadCompleted(metaViewId: String?, currentResults: Int) {
        val javascript = String.format("onSublistLoadCompleted(%s,%d)", jsString(metaViewId), currentResults)
        callFunction(javascript)
    }

    fun onSublistItemCreated(metaViewId: String?, primaryKey: String?) {
        val javascript = String.format("onSublistItemCreated(%s, %s)", jsString(metaViewId), jsString(primaryKey))
        callFunction(javascript)
    }

    fun onSublistItemDeleted(metaViewId: String?, primaryKey: String?) {
        val javascript = String.format("onSublistItemDeleted(%s, %s)", jsString(metaViewId), jsString(primaryKey))
        callFunction(javascript)
    }

    fun addSublistSearchResultItem(metaViewId: String?, index: Int, value: String) {
        // Each result item is Base64-encoded and sent with its index, one call per item.
        val encoded = Base64.encodeBytes(value.toByteArray())
        val javascript = String.format("addSublistSearchResultItem(%s, %d,\"%s\")", jsString(metaViewId), index, encoded)
        callFunction(javascript)
    }

    fun addSearchResultItem(index: Int, value: String) {
        val encoded = Base64.encodeBytes(value.toByteArray())
        val javascript = String.format("addSearchResultItem(%d,\"%s\")", index, encoded)
        callFunction(javascript)
    }

    fun onSerialInterfaceInitialized(succeed: Boolean)
    {
        callFunction(String.format("onSerialInterfaceInitialized(%b)", succeed))
    }

    fun onSerialInterfaceAnswerReceived(commandIndex: Int, command: String?, answer: String?, callbackId: String?)
    {
        // Command, answer and callback id are JSON-quoted, not encoded.
        callFunction(String.format("onSerialInterfaceAnswerReceived(%d,%s,%s,%s)", commandIndex, jsString(command), jsString(answer), jsString(callbackId)))
    }

    fun onSerialInterfaceCancelled() {
        callFunction("onSerialInterfaceCancelled()")
    }

    fun onSerialInterfaceUserCancelled() {
        callFunction("onSerialInterfaceUserCancelled()")
    }

    fun onRFIDChipScanned(content: String) {
        // Scanned content is Base64-encoded, like field values.
        val encoded = Base64.encodeBytes(content.toByteArray())
        callFunction(String.format("onRFIDChipScanned(\"%s\")", encoded))
    }

    fun onCloseRequested(callback: ICloseRequestCompletedCallback?) {
        // The callback is handed to the JS interface first, so it is already set when
        // onCloseRequested runs in the page.
        mJavascriptCallbackObject?.setCloseRequestCompletedCallback(callback)
        callFunction("onCloseRequested()")
    }

    fun onListActionRequested(aktionId: String?, actionKeys: List<String>?) {
        // The keys become a JSON array, which is then Base64-encoded; for example k1 and k2 are
        // sent as the encoding of ["k1","k2"].
        val js = JSONArray(actionKeys).toString()
        val base = Base64.encodeBytes(js.toByteArray())
        callFunction(String.format("onListActionRequested(%s, \"%s\")", jsString(aktionId), base))
    }

    // endregion

    // region NativeUiCallers
    internal fun onSynchronisationCompleted(metaObjectId: String?) {
        val javascript = String.format("onSynchronisationCompleted(%s)", jsString(metaObjectId))
        callFunction(javascript)
    }

    internal fun changeMetaObjectPrimaryKey(metaObjectId: String?, oldPrimaryKey: String?, newPrimaryKey: String?, keyFieldName: String?) {
        // All four values are JSON-quoted; an old key of null arrives as the text "null".
        val javascript = String.format("changeMetaObjectPrimaryKey(%s, %s, %s, %s)", jsString(metaObjectId), jsString(oldPrimaryKey), jsString(newPrimaryKey), jsString(keyFieldName))
        callFunction(javascript)
    }

    // endregion

    // region Dispose
    fun Dispose() {
        // Runs once. The pending load is cancelled before the WebView is destroyed, and both
        // receivers are removed so no broadcast reaches a destroyed page.
        if (!_disposed) {
            mLoadJob?.cancel()
            mJavascriptCallbackObject?.Dispose()
            LocalBroadcastManager.getInstance(DashfaceApplication.getInstance())
                    .unregisterReceiver(syncChangedReceiver)
            unregisterPrimaryKeyBroadcastListener()
            webView.destroy()
            _disposed = true
        }
    }

    // endregion

    // region Broadcast receivers
    private val syncChangedReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val state = intent.extras!!.getInt("type")
            val metaObjectId = intent.extras!!.getString("metaObjectId")
            // Broadcasts that arrive before the page has loaded are dropped, not queued.
            if (!webviewLoaded) {
                return
            }
            // Only type 3 is acted on, and only when the view defines an
            // onSynchronisationCompleted script.
            if (state == 3 && mMetaView != null && mMetaView!!.hasScriptForKey("onSynchronisationCompleted")) {
                // Sync completed
                // notify scripting layer
                onSynchronisationCompleted(metaObjectId)
            }
        }
    }

    private val keyChangedReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val metaObjectId = intent.extras!!.getString("metaObjectId")
            val oldPrimaryKey = intent.extras!!.getString("oldPrimaryKey")
            val newPrimaryKey = intent.extras!!.getString("newPrimaryKey")
            val fieldName = intent.extras!!.getString("keyFieldName")

            // Forwards when the key changed or no old key was given: old 1 and new 2 forwards, old
            // 2 and new 2 is skipped, and an old key of null always forwards.
            if (oldPrimaryKey == null || oldPrimaryKey != newPrimaryKey)
                changeMetaObjectPrimaryKey(metaObjectId, oldPrimaryKey, newPrimaryKey, fieldName)
        }
    }

    // endregion

    // region Helper methods
    internal fun loadPreparedScriptingTemplate(metaViewId: String, metaObjectId: String): StringBuilder {

        val content = StringBuilder()
        try {
            // Reads the file that prepareAndSaveScriptingTemplate wrote under the same generated
            // name.
            val configFile = ConfigurationFile.getFile(getFileName(metaViewId, metaObjectId))
            if (configFile != null) {
                val bytes = ByteArrayInputStream(
                        configFile.fileContent
                )
                val inputReader = InputStreamReader(bytes)
                val bufferedReader = BufferedReader(inputReader)
                var line: String? = null
                // Lines are joined again with \n, so every line ending becomes \n and a trailing
                // newline is added.
                while (bufferedReader.readLine().also { line = it } != null) {
                    content.append(line)
                    content.append("\n")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Returns an empty builder when the file is missing or unreadable; loadScript treats empty
        // as meaning the template must be built.
        return content
    }

    // endregion

    companion object {
        private fun getFileName(metaViewId: String, metaObjectId: String): String {
            // For example, view V1 and object O1 give PreparedScripting_V1_O1.template, so there
            // is one file per view and object pair.
            return String.format("PreparedScripting_%s_%s.template", metaViewId, metaObjectId)
        }

        /**
         * Add methodNames here to simplify changing Scripting-Engine.
         *
         * @param metaView MetaView with all Scripting-Information
         * @return Content of full defined Page
         * @throws Exception on error during parsing etc.
         */
        @Throws(Exception::class)
        @JvmStatic
        fun prepareAndSaveScriptingTemplate(metaView: MetaViewModel, mobileSales: CoreModel?): StringBuilder {
            val content = StringBuilder()

            // Load specific muster
            val instream: InputStream
            // The asset depends on the view type: the detail types share one page, the list and
            // search types a second, and the calendar types a third.
            instream = if (metaView.viewType == MetaViewModel.ViewType.DETAIL || metaView.viewType == MetaViewModel.ViewType.DETAIL_WITH_LIST) {
                // Detail simple
                DashfaceApplication.getInstance().assets.open("ScriptingEngine/detailView.html")
            } else if (metaView.viewType == MetaViewModel.ViewType.LIST || metaView.viewType == MetaViewModel.ViewType.LISTSEARCH || metaView.viewType == MetaViewModel.ViewType.LISTSEARCHEXT
                    || metaView.viewType == MetaViewModel.ViewType.METASEARCH || metaView.viewType == MetaViewModel.ViewType.EXTSEARCHSELECT
                    || metaView.viewType == MetaViewModel.ViewType.EXTSEARCHSELECTMULTI || metaView.viewType == MetaViewModel.ViewType.SEARCHSELECT || metaView.viewType == MetaViewModel.ViewType.SEARCHSELECTMULTI
                    || metaView.viewType == MetaViewModel.ViewType.SELECTLIST || metaView.viewType == MetaViewModel.ViewType.SELECTLISTMULTI) {
                // Search simple
                DashfaceApplication.getInstance().assets.open("ScriptingEngine/searchView.html")
            } else if (metaView.viewType == MetaViewModel.ViewType.CALENDAR || metaView.viewType == MetaViewModel.ViewType.METASEARCHCALENDAR) {
                // Calendar view
                DashfaceApplication.getInstance().assets.open("ScriptingEngine/calendarView.html")
            } else {
                // Any other view type gets an empty template, and nothing is saved.
                return content
            }
            val buffer = ByteArray(instream.available())
            instream.read(buffer)
            instream.close()
            // The bytes are decoded with the platform default charset.
            content.append(String(buffer))

            // Available APIs
            Util.replaceAll(content, "[[onCreateView]]", metaView.scriptDict["onCreateView"] as String?)
            // Each handler placeholder is replaced by the view's script of the same name from
            // scriptDict; a handler missing from scriptDict is passed to Util.replaceAll as null.
            Util.replaceAll(content, "[[onViewIsShown]]", metaView.scriptDict["onViewIsShown"] as String?)
            Util.replaceAll(content, "[[onFieldChanged]]", metaView.scriptDict["onFieldChanged"] as String?)
            Util.replaceAll(content, "[[onLoadedDataFromUri]]", metaView.scriptDict["onLoadedDataFromUri"] as String?)
            Util.replaceAll(content, "[[onNetworkStateChanged]]", metaView.scriptDict["onNetworkStateChanged"] as String?)
            Util.replaceAll(content, "[[onStartEditing]]", metaView.scriptDict["onStartEditing"] as String?)
            Util.replaceAll(content, "[[onSave]]", metaView.scriptDict["onSave"] as String?)
            Util.replaceAll(content, "[[onSaveFinished]]", metaView.scriptDict["onSaveFinished"] as String?)
            Util.replaceAll(content, "[[onDelete]]", metaView.scriptDict["onDelete"] as String?)
            Util.replaceAll(content, "[[onMessageAnswered]]", metaView.scriptDict["onMessageAnswered"] as String?)
            Util.replaceAll(content, "[[onKeyDown]]", metaView.scriptDict["onKeyDown"] as String?)
            Util.replaceAll(content, "[[onSublistKeyDown]]", metaView.scriptDict["onSublistKeyDown"] as String?)
            Util.replaceAll(content, "[[onSearch]]", metaView.scriptDict["onSearch"] as String?)
            Util.replaceAll(content, "[[onSearchCompleted]]", metaView.scriptDict["onSearchCompleted"] as String?)
            Util.replaceAll(content, "[[onLocationRequestFinished]]", metaView.scriptDict["onLocationRequestFinished"] as String?)
            Util.replaceAll(content, "[[onScriptSearchCompleted]]", metaView.scriptDict["onScriptSearchCompleted"] as String?)
            Util.replaceAll(content, "[[onSublistLoadCompleted]]", metaView.scriptDict["onSublistLoadCompleted"] as String?)
            Util.replaceAll(content, "[[onSublistItemCreated]]", metaView.scriptDict["onSublistItemCreated"] as String?)
            Util.replaceAll(content, "[[onSublistItemDeleted]]", metaView.scriptDict["onSublistItemDeleted"] as String?)
            Util.replaceAll(content, "[[onScriptSaveCompleted]]", metaView.scriptDict["onScriptSaveCompleted"] as String?)
            Util.replaceAll(content, "[[onActionIconClicked]]", metaView.scriptDict["onActionIconClicked"] as String?)
            Util.replaceAll(content, "[[onSerialInterfaceInitialized]]", metaView.scriptDict["onSerialInterfaceInitialized"] as String?)
            Util.replaceAll(content, "[[onSerialInterfaceAnswerReceived]]", metaView.scriptDict["onSerialInterfaceAnswerReceived"] as String?)
            Util.replaceAll(content, "[[onSerialInterfaceCancelled]]", metaView.scriptDict["onSerialInterfaceCancelled"] as String?)
            Util.replaceAll(content, "[[onSerialInterfaceUserCancelled]]", metaView.scriptDict["onSerialInterfaceUserCancelled"] as String?)
            Util.replaceAll(content, "[[onRFIDChipScanned]]", metaView.scriptDict["onRFIDChipScanned"] as String?)
            Util.replaceAll(content, "[[onDateChanged]]", metaView.scriptDict["onDateChanged"] as String?)
            Util.replaceAll(content, "[[onSynchronisationCompleted]]", metaView.scriptDict["onSynchronisationCompleted"] as String?)
            Util.replaceAll(content, "[[onSublistFieldChanged]]", metaView.scriptDict["onSublistFieldChanged"] as String?)
            Util.replaceAll(content, "[[onPrintRequested]]", metaView.scriptDict["onPrintRequested"] as String?)
            Util.replaceAll(content, "[[onCloseRequested]]", metaView.scriptDict["onCloseRequested"] as String?)
            Util.replaceAll(content, "[[onListActionRequested]]", metaView.scriptDict["onListActionRequested"] as String?)

            // Import user specific values
            var dataTemplate = ""
            // Uses the credentials' JavaScript form, or an empty string when there is no
            // CoreModel.
            Util.replaceAll(content, "[[userPlaceholder]]", mobileSales?.credentials?.javaScriptRepresentation
                    ?: "")
            Util.replaceAll(content, "[[metaViewModel]]", metaView.javascriptRepresentation)
            // A data template is inserted only when the page has the placeholder, the view names a
            // meta object and the CoreModel has data templates; every other case replaces the
            // placeholder with an empty string.
            if (content.indexOf("[[metaObjectTemplate]]") != -1 && metaView.metaObjectId != "") {
                var template: DataTemplateModel? = null
                if (mobileSales != null && mobileSales.getDataTemplatesByKey() != null && !mobileSales.getDataTemplatesByKey().isEmpty()) {
                    val templateDict = mobileSales.getDataTemplatesByKey()
                    if (templateDict.containsKey(metaView.metaObjectId)) {
                        template = templateDict[metaView.metaObjectId]
                    }
                    if (template != null) {
                        // A null script leaves dataTemplate empty.
                        val templateScript = template.createAndStoreJavascriptRepresentation()
                        if (templateScript != null) {
                            dataTemplate = templateScript
                        }
                    }
                    Util.replaceAll(content, "[[metaObjectTemplate]]", dataTemplate)
                } else {
                    Util.replaceAll(content, "[[metaObjectTemplate]]", "")
                }
            } else {
                Util.replaceAll(content, "[[metaObjectTemplate]]", "")
            }

            // Custom global
            if (content.indexOf("[[global]]") != -1) {
                // Replaced only when the placeholder is present, using the script stored under
                // "global".
                Util.replaceAll(content, "[[global]]", metaView.scriptDict["global"] as String?)
            }

            // File embedding
            val finalScriptFile = OfflineFileHelper.replaceFilePlaceholderWithContent(content)
            // File placeholders are expanded before saving, so the cached file already holds the
            // embedded content.
            val metaViewId = metaView.metaViewId
            val metaObjectId = metaView.metaObjectId
            val fileName = getFileName(metaViewId, metaObjectId)
            // Saved before loadGlobalPart runs, so the file keeps the per-session placeholders
            // that each load fills in later.
            ConfigurationFile.saveFile(fileName, finalScriptFile.toByteArray())
            // A new builder holding the final text; loadScript stores it as
            // metaView.scriptingTemplate.
            return StringBuilder(finalScriptFile)
        }
    }
}
