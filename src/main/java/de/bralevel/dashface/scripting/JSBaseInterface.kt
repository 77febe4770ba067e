/*
 * Exposes native app features to scripts running in an Android WebView through
 * @JavascriptInterface methods. The WebView invokes these methods on a background thread, so most
 * of them parse their string arguments there and then hop to the main thread to forward the call
 * to whichever detail, search or calendar listener is set. Results reach the script in three ways.
 * Some methods return a value directly, blocking on a CountDownLatch when the work is
 * asynchronous. Question dialogs, location and serial commands answer through mScriptingContainer.
 * Search and save results are sent as JavaScript call strings through mCallbackBridge. The wait
 * dialog, console view, serial worker, close callback and fragment are per-instance state that
 * these calls share, and Dispose releases the wait dialog and the fragment.
 */
package de.bralevel.dashface.scripting

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.ProgressDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.webkit.JavascriptInterface
import android.widget.DatePicker
import android.widget.EditText
import android.widget.TimePicker
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonTypeRef
import com.fasterxml.jackson.module.kotlin.readValue

import de.bralevel.dashface.DashfaceApplication
import de.bralevel.dashface.R
import de.bralevel.dashface.dialogs.DateTimePickerDialog
import de.bralevel.dashface.features.barcode.BarcodeScanner
import de.bralevel.dashface.features.closeView.CloseViewAction
import de.bralevel.dashface.features.closeView.ICloseRequestCompletedCallback
import de.bralevel.dashface.features.delete.DeleteService
import de.bralevel.dashface.features.location.LocationHelper
import de.bralevel.dashface.features.save.SaveService
import de.bralevel.dashface.features.search.SearchService
import de.bralevel.dashface.helper.Base64
import de.bralevel.dashface.helper.Holder
import de.bralevel.dashface.helper.Theme
import de.bralevel.dashface.helper.Util
import de.bralevel.dashface.interfaces.IDisposable
import de.bralevel.dashface.models.CoreModel
import de.bralevel.dashface.models.DataTemplateFieldModel
import de.bralevel.dashface.models.MetaFieldOption
import de.bralevel.dashface.models.MetaObjectModel
import de.bralevel.dashface.models.SaveResult
import de.bralevel.dashface.models.SearchResult
import de.bralevel.dashface.offline.OfflineDatabaseBaseService
import de.bralevel.dashface.scripting.loadDataFromUri as loadDataFromUriTask

import java.time.Instant
import java.util.Calendar
import java.util.Hashtable
import java.util.Locale
import java.util.TimeZone
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import java.util.concurrent.CountDownLatch

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

open class JSBaseInterface : IDisposable {
    /**
     * Used for toasts and for starting the activity in openUrl; the dialogs and services are built
     * on the root activity from DashfaceApplication instead.
     */
    @JvmField val mContext: Context
    /**
     * Receives the JavaScript call strings built by onScriptSearchCompleted, onScriptSaveCompleted
     * and addScriptSearchResultItem. The container constructors set it to the ScriptingContainer
     * itself.
     */
    var mCallbackBridge: ICallbackBridge
    /**
     * Each listener constructor sets at most one of these three listeners, and the bridge
     * constructor sets none. Every forwarding call goes through ?., so a call aimed at an absent
     * listener does nothing.
     */
    @JvmField var mDetailViewListener: IScriptingCallbackListener? = null
    @JvmField var mSearchListener: IScriptingSearchViewCallbackListener? = null
    @JvmField var mCalendarListener: IScriptingCalendarViewCallbackListener? = null
    /**
     * Stays null when the ICallbackBridge constructor is used, so question answers, location
     * results and serial worker output then have nowhere to go.
     */
    @JvmField var mScriptingContainer: ScriptingContainer? = null
    /**
     * Set when showWaitAlert first shows the dialog and cleared only when closeWaitAlert dismisses
     * a showing dialog. While it is true, further showWaitAlert calls only retitle the open
     * dialog.
     */
    private var alertWindowIsShown = false



    /**
     * All three listener constructors delegate to the private constructor, which stores the
     * container as both mScriptingContainer and mCallbackBridge, and then each records its own
     * listener. Kotlin picks the overload from the static type of the listener argument.
     */
    constructor(c: Context, listener: IScriptingCallbackListener? , container: ScriptingContainer) : this(c,container) {
        mDetailViewListener = listener
    }

    constructor(c: Context, listener: IScriptingSearchViewCallbackListener?, container: ScriptingContainer) : this(c,container) {
        mSearchListener = listener
    }

    constructor(c: Context, listener: IScriptingCalendarViewCallbackListener?, container: ScriptingContainer) : this(c,container) {
        mCalendarListener = listener
    }

    /**
     * Shared setup for the listener constructors; it does not touch any listener field.
     */
    private constructor(c: Context, container: ScriptingContainer) {
        mContext = c
        mScriptingContainer = container
        mCallbackBridge = container
    }


    /**
     * Bridge-only variant. The search, save and delete paths still work because they report
     * through mCallbackBridge or a return value, but container-based answers do not.
     */
    constructor(c: Context, bridge: ICallbackBridge) {
        mCallbackBridge = bridge
        mContext = c
    }


    /**
     * Besides showing the toast, it signals onViewLoadFinished to the detail listener, just as
     * finishedOnCreateView does.
     */
    @JavascriptInterface
    fun showToast(toast: String?) {
        CoroutineScope(Dispatchers.Main).launch {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show()
            mDetailViewListener?.onViewLoadFinished()
        }

    }

    @JavascriptInterface
    fun finishedOnCreateView() {
        CoroutineScope(Dispatchers.Main).launch {
            mDetailViewListener?.onViewLoadFinished()
        }
    }

    /**
     * Returns true as soon as the main-thread work is queued, so the result tells the script
     * nothing about whether the field exists or was updated.
     */
    @JavascriptInterface
    fun setFieldValue(fieldName: String?, fieldValue: String?, isDate: Boolean): Boolean {
        CoroutineScope(Dispatchers.Main).launch {
            mDetailViewListener?.setFieldValue(fieldName, fieldValue, isDate)
        }
        return true
    }

    /**
     * options must be a JSON object string. For example, '{"a":1}' becomes a map with key "a" and
     * an Int value of 1. If parsing fails, the stack trace is printed, the row is left untouched
     * and true is still returned.
     */
    @JavascriptInterface
    fun setRowValue(key: String?, value: String?, options: String?, isDate: Boolean): Boolean {
        try {
            var optionList: Map<String, Any?>? = null
            if (options != null) {
                optionList = jacksonObjectMapper().readValue(options, jacksonTypeRef<Map<String, Any?>>())
            }

            CoroutineScope(Dispatchers.Main).launch {
                mDetailViewListener?.setRowValue(key, value, optionList, isDate)
            }
        }
        catch (e: Exception){
            e.printStackTrace()
        }
        return true
    }

    /**
     * options is parsed the same way as in setRowValue. A parse failure skips the update with only
     * a printed stack trace.
     */
    @JavascriptInterface
    fun setSectionText(key: String?, value: String?, options: String?) {
        try {
            var optionList: Map<String, Any?>? = null
            if (options != null)
                optionList = jacksonObjectMapper().readValue(options, jacksonTypeRef<Map<String, Any?>>())
            CoroutineScope(Dispatchers.Main).launch {
                mDetailViewListener?.setSectionText(key, value, optionList)
            }
        }
        catch (e: Exception){
            e.printStackTrace()
        }
    }



    /*******************************************************************
     * setMetaFieldOptions
     * ****************************************************************
     */
    @JavascriptInterface
    fun setMetaFieldOptions(key: String, jsonOptions: String) {
        try {
            // jsonOptions must be a JSON array of objects. Entries without a string "key" or
            // "value" are skipped, and "readonly" defaults to false. For example,
            // '[{"key":"a","value":"A"},{"key":"b"}]' yields a single option a/A that is not
            // read-only.
            val optionValues: List<Map<String, Any?>> = jacksonObjectMapper().readValue(jsonOptions)
            val options = arrayListOf<MetaFieldOption>()

            for (it in optionValues) {
                val optionKey = it["key"] as? String ?: continue
                val optionValue = it["value"] as? String ?: continue
                val readOnly = it["readonly"] as? Boolean
                val newOption = MetaFieldOption.createOption(optionKey, optionValue, readOnly ?: false)
                options.add(newOption)
            }

            // The listener is invoked on the main thread because it changes views. Any parse error
            // above is swallowed and no options are applied.
            CoroutineScope(Dispatchers.Main).launch{
                mDetailViewListener?.setMetaFieldOptions(key, options)
            }
        } catch (e: Exception) {

        }
    }
    /*******************************************************************
     * showMessage
     * ****************************************************************
     */
    @JavascriptInterface
    fun showMessage(title: String?, message: String?) {
        // Shows an info dialog whose OK button has no listener, so the script gets no notice when
        // it is closed.
        CoroutineScope(Dispatchers.Main).launch {
            val builder = AlertDialog.Builder(DashfaceApplication.getInstance().getRootActivity())

            builder.setTitle(title)
            builder.setMessage(message)
            builder.setIcon(android.R.drawable.ic_dialog_info)
            builder.setPositiveButton(android.R.string.ok, null)

            builder.create()
            builder.show()
        }
    }

    /*******************************************************************
     * scanBarcode
     * ****************************************************************
     */
    /**
     * Scan for Barcodes
     */
    @JavascriptInterface
    fun scanBarcode(): String {
        // Blocks the calling bridge thread until the scanner callback counts the latch down, and
        // then returns the identifier to the script synchronously. The Holder carries the value
        // out of the lambda. If the wait is interrupted, the initial empty string is returned.
        val latch = CountDownLatch(1)
        val barcodeValue = Holder("")

        val barcodeScanner = BarcodeScanner()
        barcodeScanner.requestBarcode(DashfaceApplication.getInstance().getRootActivity()) { identifier ->
            barcodeValue.value = identifier
            latch.countDown()
        }

        try {
            latch.await()
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }

        return barcodeValue.value
    }


    /*******************************************************************
     * isOnline
     * ****************************************************************
     */
    @JavascriptInterface
    fun isOnline(metaObjectId: String): String {
        // Returns a JSON string such as {"isOnline":true,"offlineMode":0,"isOfflineObject":false}.
        // offlineMode is sent as the enum ordinal, so the script compares numbers. saveOnline
        // receives the lowercased id, while the template lookup uses the id exactly as given.
        val isOnline = CoreModel.getInstance().saveOnline(metaObjectId.lowercase(Locale.getDefault()))
        val offlineMode = DashfaceApplication.getInstance().getSettings().offlineMode
        val dataTemplate = CoreModel.getInstance().getDataTemplatesByKey()[metaObjectId]
        val data2 = JSONObject()
        try {
            data2.put("isOnline", isOnline)
            data2.put("offlineMode", offlineMode.ordinal)
            data2.put("isOfflineObject", dataTemplate!!.isOfflineObject)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return data2.toString()
    }

    /*******************************************************************
     * askMessage
     * ****************************************************************
     */
    @JavascriptInterface
    fun askMessage(
        title: String?, message: String?, messageType: String,
        callBackId: String?, options: String?, predefinedValue: String?
    ) {
        var type: MessageType? = null
        // The themed wrapper is used only for the date and time pickers; the AlertDialog builder
        // below uses the root activity directly.
        val ctw = ContextThemeWrapper(DashfaceApplication.getInstance().getRootActivity(), Theme.AlertDialogTheme())

        // valueList holds the labels shown in order, and inverseDict maps each label back to the
        // first key that produced it. returnOnlyKey tells the selection handler whether to report
        // the key or the label.
        val valueList: MutableList<String?> = ArrayList()
        val inverseDict = Hashtable<String?, String?>()
        var returnOnlyKey = false

        // messageType is upper-cased and matched to MessageType, so "yesno" selects YESNO. An
        // unknown name throws in valueOf and leaves type null. The outer catch then returns
        // without answering, and the finally block sends the single false answer. For a valid
        // type, finally does nothing and execution continues to the dialog.
        try {
            // Parse the message type.
            type = MessageType.valueOf(messageType.uppercase(Locale.getDefault()))

            // Parse the options.
            try {
                // Try to parse options as a JSON Array.
                val oA = JSONArray(options)

                // Array form: each element becomes a label, and choosing one reports the label
                // itself. For example, '["A","B"]' answers ["B"] when B is picked.
                for (i in 0..<oA.length()) {
                    valueList.add(oA.getString(i))
                }

                returnOnlyKey = false
            } catch (ex: JSONException) {
                // Object form: labels are deduplicated, and a repeated value keeps the first key
                // seen in keys() order. For example, '{"k1":"Red","k2":"Red","k3":"Blue"}' shows
                // Red and Blue, and picking Red answers ["k1"] when k1 is iterated first.
                try {
                    // Try to parse options as a JSON Object (dict)
                    val oObj = JSONObject(options)

                    // Prepare a List to hold our dictionary keys
                    val valuesToSort: MutableList<String?> = ArrayList()

                    // get Keys iterator
                    val keys = oObj.keys()
                    while (keys.hasNext()) {
                        valuesToSort.add(keys.next())
                    }

                    // Add the values to our options List and remember the key of each value
                    for (v in valuesToSort) {
                        if (!inverseDict.containsKey(oObj.getString(v))) inverseDict.put(
                            oObj.getString(v),
                            v
                        )
                        if (!valueList.contains(oObj.getString(v))) valueList.add(oObj.getString(v))
                    }

                    returnOnlyKey = true
                } catch (e: Exception) {
                    // Options that parse as neither an array nor an object are fatal only for the
                    // OPTIONS type. The other types never read the option list, so they go on to
                    // show their dialog.
                    if (type == MessageType.OPTIONS) {
                        mScriptingContainer?.onMessageAnswered(callBackId, false)
                        return
                    }
                }
            }
        } catch (e: Exception) {
            // Also reached when a non-JSON error escapes the option parsing. A non-null type means
            // the finally block will not answer again, so the false sent here is the only answer.
            if (type != null) mScriptingContainer?.onMessageAnswered(callBackId, false)
            return
        } finally {
            // Without a valid message type no dialog is shown
            if (type == null) {
                mScriptingContainer?.onMessageAnswered(callBackId, false)
                return
            }
        }

        // Only the dialog work runs on the main thread; all the parsing above ran on the bridge
        // thread.
        CoroutineScope(Dispatchers.Main).launch {
        var datePicker: DatePickerDialog
        var timePicker: TimePickerDialog
        var datePickerListener: DatePickerDialog.OnDateSetListener
        var timePickerListener: TimePickerDialog.OnTimeSetListener

        val builder = AlertDialog.Builder(DashfaceApplication.getInstance().getRootActivity())
        builder.setTitle(title)
        builder.setIcon(android.R.drawable.ic_menu_help)
        builder.setMessage(message)
        builder.setInverseBackgroundForced(true)

        // Every button-based type answers true through this listener for its positive button and
        // false through dismissCallback for its negative button.
        val onClickListener: DialogInterface.OnClickListener = DialogInterface.OnClickListener { dialog: DialogInterface?, which: Int ->
            mScriptingContainer?.onMessageAnswered(
                callBackId,
                true
            )
        }

        val dismissCallback: DialogInterface.OnClickListener = DialogInterface.OnClickListener { dialog: DialogInterface?, which: Int ->
            mScriptingContainer?.onMessageAnswered(
                callBackId,
                false
            )
        }

        when (type) {
            MessageType.YESNO -> {
                builder.setPositiveButton(R.string.yes, onClickListener)
                builder.setNegativeButton(R.string.no, dismissCallback)
            }

            MessageType.OKCANCEL -> {
                builder.setPositiveButton(android.R.string.ok, onClickListener)
                builder.setNegativeButton(android.R.string.cancel, dismissCallback)
            }

            MessageType.OK -> builder.setPositiveButton(android.R.string.ok, onClickListener)
            // The item list replaces the message text. -1 means no item is preselected. A tap
            // answers with a one-element JSON array and closes the dialog itself because there are
            // no buttons.
            MessageType.OPTIONS -> {
                builder.setMessage(null)

                val options = valueList.toTypedArray<CharSequence?>()

                builder.setSingleChoiceItems(
                    options,
                    -1,
                    DialogInterface.OnClickListener { dialog: DialogInterface, id: Int ->
                        val jSONArray = JSONArray()
                        jSONArray.put(if (returnOnlyKey) inverseDict[valueList[id]] else valueList[id])
                        mScriptingContainer?.onMessageAnswered(callBackId, jSONArray)
                        dialog.dismiss()
                    }
                )
            }

            // Prefills edit1 with predefinedValue and puts the cursor at its end. OK answers a
            // one-element JSON array holding the text. Cancel has no listener, so it sends no
            // answer.
            MessageType.TEXT -> {
                builder.setIcon(android.R.drawable.ic_menu_edit)
                val inflater = LayoutInflater.from(DashfaceApplication.getInstance().getRootActivity())
                val textEntryView = inflater.inflate(R.layout.edit_text_dialog, null)

                builder.setView(textEntryView)

                val editText = textEntryView.findViewById<View>(R.id.edit1) as EditText
                if (predefinedValue != null) {
                    editText.setText(predefinedValue)
                    editText.setSelection(predefinedValue.length)
                }
                builder.setPositiveButton(
                    android.R.string.ok,
                    DialogInterface.OnClickListener { _: DialogInterface?, _: Int ->
                        val jsonArray = JSONArray()
                        jsonArray.put(editText.text)
                        mScriptingContainer?.onMessageAnswered(callBackId, jsonArray)
                    }
                )
                builder.setNegativeButton(android.R.string.cancel, null)
            }

            // The picker starts at today's date. The chosen day is answered as a Calendar at local
            // midnight with milliseconds zeroed. DatePicker's month is zero-based like Calendar's,
            // so it is passed through as is. Cancelling answers false.
            MessageType.DATE -> {
                val c = Calendar.getInstance()

                datePickerListener = DatePickerDialog.OnDateSetListener { picker: DatePicker?, selectedYear: Int, selectedMonth: Int, selectedDay: Int ->
                    var date = Calendar.getInstance()
                    date.set(selectedYear, selectedMonth, selectedDay, 0, 0, 0)
                    date.set(Calendar.MILLISECOND, 0)
                    mScriptingContainer?.onMessageAnswered(callBackId, date)
                }
                datePicker = DatePickerDialog(
                    ctw, datePickerListener,
                    c[Calendar.YEAR], c[Calendar.MONTH],
                    c[Calendar.DAY_OF_MONTH]
                )

                datePicker.setOnCancelListener(DialogInterface.OnCancelListener { dialog: DialogInterface? ->
                    mScriptingContainer?.onMessageAnswered(callBackId, false)
                })
                datePicker.setTitle(title)
                datePicker.setMessage(message)
                datePicker.show()
                // Returning here skips builder.create().show() at the end, because the picker is
                // its own dialog.
                return@launch
            }

            MessageType.DATETIME -> {
                // The result value dt is passed straight to onMessageAnswered; cancelling answers
                // false.
                val dateTimePicker = DateTimePickerDialog(ctw) { dt -> mScriptingContainer?.onMessageAnswered(callBackId, dt) }
                dateTimePicker.setIs24HourView()
                dateTimePicker.setOnCancelListener(DialogInterface.OnCancelListener { dialog: DialogInterface? ->
                    mScriptingContainer?.onMessageAnswered(callBackId, false)
                })
                dateTimePicker.setTitle(title)
                dateTimePicker.setMessage(message)

                dateTimePicker.show()
                return@launch
            }

            MessageType.TIME -> {
                // Keeps today's date and sets only the chosen hour and minute, with seconds
                // zeroed. The picker opens at the current time in 24-hour mode, and cancelling
                // answers false.
                val cTime = Calendar.getInstance()

                timePickerListener = TimePickerDialog.OnTimeSetListener { picker: TimePicker?, selectedHour: Int, selectedMinute: Int ->
                    var time = Calendar.getInstance()
                    time.set(Calendar.HOUR_OF_DAY, selectedHour)
                    time.set(Calendar.MINUTE, selectedMinute)
                    time.set(Calendar.SECOND, 0)
                    mScriptingContainer?.onMessageAnswered(callBackId, time)
                }

                timePicker = TimePickerDialog(
                    ctw, timePickerListener,
                    cTime[Calendar.HOUR_OF_DAY],
                    cTime[Calendar.MINUTE], true
                )
                timePicker.setOnCancelListener(DialogInterface.OnCancelListener { dialog: DialogInterface? ->
                    mScriptingContainer?.onMessageAnswered(callBackId, false)
                })
                timePicker.setTitle(title)
                timePicker.setMessage(message)
                timePicker.show()
                return@launch
            }

            else -> {}
        }
        // Reached only by YESNO, OKCANCEL, OK, OPTIONS and TEXT; the picker branches return before
        // this point.
        builder.create().show()
        }
    }



    /*******************************************************************
     * setCanEdit
     * ****************************************************************
     */
    @JavascriptInterface
    fun setCanEdit(value: String?) {
        // parseBoolean never throws and yields true only for "true" in any letter case, so null
        // gives false. The catch therefore handles a failing listener call by retrying it with
        // false.
        CoroutineScope(Dispatchers.Main).launch{
            try {
                mDetailViewListener?.setCanEdit(java.lang.Boolean.parseBoolean(value))
            } catch (e: Exception) {
                mDetailViewListener?.setCanEdit(false)
            }
        }
    }

    /*******************************************************************
     * setCanDelete
     * ****************************************************************
     */
    @JavascriptInterface
    fun setCanDelete(value: String?) {
        // Uses the same parsing and fallback as setCanEdit.
        CoroutineScope(Dispatchers.Main).launch{
            try {
                mDetailViewListener?.setCanDelete(java.lang.Boolean.parseBoolean(value))
            } catch (e: Exception) {
                mDetailViewListener?.setCanDelete(false)
            }
        }
    }

    /*******************************************************************
     * setCanSave
     * ****************************************************************
     */
    @JavascriptInterface
    fun setCanSave(value: String?) {
        // Uses the same parsing and fallback as setCanEdit.
        CoroutineScope(Dispatchers.Main).launch{
            try {
                mDetailViewListener?.setCanSave(java.lang.Boolean.parseBoolean(value))
            } catch (e: Exception) {
                mDetailViewListener?.setCanSave(false)
            }
        }
    }

    /*******************************************************************
     * triggerSave
     * ****************************************************************
     */
    @JavascriptInterface
    fun triggerSave() {
        // The save is started on the main thread by the detail listener.
        CoroutineScope(Dispatchers.Main).launch { mDetailViewListener?.triggerSave() }
    }

    /*******************************************************************
     * triggerDelete
     * ****************************************************************
     */
    @JavascriptInterface
    fun triggerDelete() {
        // The delete is started on the main thread by the detail listener.
        CoroutineScope(Dispatchers.Main).launch { mDetailViewListener?.triggerDelete() }
    }


    /*******************************************************************
     * popCurrentView
     * ****************************************************************
     */
    /**
     * Pops the current View from Backstack.
     */
    @JavascriptInterface
    fun popCurrentView() {
        // A detail listener handles the pop itself. Without one, the fragment given to setFragment
        // pops its parent manager, or else the root activity's support manager does. Any exception
        // from the pop is swallowed.
        CoroutineScope(Dispatchers.Main).launch{
            if (mDetailViewListener != null) {
                mDetailViewListener!!.popCurrentView()
            } else {
                try {
                    if (mFragment == null) {
                        DashfaceApplication.getInstance().getRootActivity().getSupportFragmentManager().popBackStack()
                    } else {
                        mFragment!!.parentFragmentManager.popBackStack()
                    }
                } catch (e: Exception) {
                    // ignore
                }
            }
        }

    }

    @JavascriptInterface
    fun triggerEdit() {
        // Forwarded on the main thread to the detail listener.
        CoroutineScope(Dispatchers.Main).launch{
            mDetailViewListener?.triggerEdit()
        }
    }

    @JavascriptInterface
    fun openUrl(url: String) {
        CoroutineScope(Dispatchers.Main).launch{
            var uri = Uri.parse(url)
            if (uri.scheme == null) {
                uri = Uri.parse("http://" + url)
            }
            val intent = Intent(Intent.ACTION_VIEW, uri)
            mContext.startActivity(intent)
        }
    }

    @JavascriptInterface
    fun highlightRowWithColor(key: String?, hexColor: String?) {
        // Sent to every listener that is set, so the same call works from detail, search and
        // calendar views.
        CoroutineScope(Dispatchers.Main).launch{
            mDetailViewListener?.highlightRowWithColor(key, hexColor)
            mSearchListener?.highlightRowWithColor(key, hexColor)
            mCalendarListener?.highlightRowWithColor(key, hexColor)
        }
    }

    @JavascriptInterface
    fun highlightSublistRowWithColor(metaViewId: String?, primaryKey: String?, hexColor: String?) {
        // Affects only the detail view's sublists; search and calendar listeners are not told.
        CoroutineScope(Dispatchers.Main).launch{
            mDetailViewListener?.highlightSublistRowWithColor(metaViewId, primaryKey, hexColor)
        }
    }

    @JavascriptInterface
    fun setRowDefaultColor(key: String?) {
        // Forwarded on the main thread to the detail listener.
        CoroutineScope(Dispatchers.Main).launch{
            mDetailViewListener?.setRowDefaultColor(key)
        }
    }



    @JavascriptInterface
    fun startBlinkAnimation(key: String?) {
        // Forwarded on the main thread to the detail listener.
        CoroutineScope(Dispatchers.Main).launch{
            mDetailViewListener?.startBlinkAnimation(key)
        }
    }



    @JavascriptInterface
    fun animateView() {
        // Forwarded on the main thread to the detail listener.
        CoroutineScope(Dispatchers.Main).launch{
            mDetailViewListener?.animateView()
        }
    }

    @JavascriptInterface
    fun setGlobalValue(key: String?, value: String?, keepInStorage: String?): Boolean {
        // The value is always stored in CoreModel and is also persisted only when keepInStorage is
        // "true" in any letter case. Afterwards the container refreshes the global property so
        // that scripts see the new value. This runs on the bridge thread.
        CoreModel.getInstance().setScriptingGlobalValue(key, value)
        if (java.lang.Boolean.parseBoolean(keepInStorage)) {
            SearchResult.saveGlobalValue(key, value)
        }
        mScriptingContainer?.refreshGlobalProperty()
        return true
    }

    @JavascriptInterface
    fun loadDataFromUri(uri: String?, callBackId: String?) {
        // Calls the top-level function imported as loadDataFromUriTask. Without that alias, the
        // unqualified name would resolve to this member and call itself. It runs on
        // Dispatchers.Default, and null arguments become empty strings.
        CoroutineScope(Dispatchers.Default).launch {
            loadDataFromUriTask(uri ?: "", callBackId ?: "")
        }
    }

    @JavascriptInterface
    fun changeRowVisibility(key: String?, visible: String?, animated: String?) {
        // Both flags are parsed with parseBoolean, so anything other than "true" means hidden or
        // not animated.
        CoroutineScope(Dispatchers.Main).launch{
            mDetailViewListener?.changeRowVisibility(
                key,
                java.lang.Boolean.parseBoolean(visible),
                java.lang.Boolean.parseBoolean(animated)
            )
        }
    }

    @JavascriptInterface
    fun setRowEditable(key: String?, editable: String?) {
        // editable is parsed with parseBoolean, so null or any other text makes the row read-only.
        CoroutineScope(Dispatchers.Main).launch{
            mDetailViewListener?.setRowEditable(key, java.lang.Boolean.parseBoolean(editable))
        }
    }

    @JavascriptInterface
    fun changeSectionVisibility(key: String?, visible: String?, animated: String?) {
        // Uses the same flag parsing as changeRowVisibility, applied to a whole section.
        CoroutineScope(Dispatchers.Main).launch{
            mDetailViewListener?.changeSectionVisibility(
                key,
                java.lang.Boolean.parseBoolean(visible),
                java.lang.Boolean.parseBoolean(animated)
            )
        }
    }


    @JavascriptInterface
    fun scrollToRow(key: String?) {
        // Forwarded on the main thread to the detail listener.
        CoroutineScope(Dispatchers.Main).launch { mDetailViewListener?.scrollToRow(key) }
    }

    @JavascriptInterface
    fun invokeSearch(key: String?) {
        // Only a search listener acts on this call.
        CoroutineScope(Dispatchers.Main).launch{
            mSearchListener?.invokeSearch(key)
        }
    }

    @JavascriptInterface
    fun invokeExtSearch(key: String?) {
        // Despite its name, key is a JSON object string of search parameters. A null key sends
        // null parameters, and a parse failure skips the search.
        try {
            var params: Map<String,Any?>? = null
            if (key != null)
                params = jacksonObjectMapper().readValue(key, jacksonTypeRef<Map<String, Any?>>())
            CoroutineScope(Dispatchers.Main).launch {
                mSearchListener?.invokeExtSearch(params)
            }
        }
        catch (e: Exception){
            e.printStackTrace()
        }
    }


    /**
     * Runs on the Timer's own thread. closeWaitAlert posts its work to the main looper, which is
     * why it can be called from here.
     */
    private inner class TimerWaitDialogTask : TimerTask() {
        override fun run() {
            closeWaitAlert()
        }
    }

    /**
     * The getter creates a ProgressDialog on the root activity when the field is null.
     * closeWaitAlert nulls the field, so the next showWaitAlert builds a fresh dialog.
     */
    internal var waitDialog: ProgressDialog? = null
        get() {
            if (field == null) {
                field = ProgressDialog(DashfaceApplication.getInstance().getRootActivity())
            }
            return field
        }

    /**
     * Set to false by each showWaitAlert and to true by closeWaitAlert. The show listener checks
     * it, so a close that arrives while the dialog is still being shown still dismisses it.
     */
    private var mWaitDialogCancelled = false
    /**
     * Holds the pending auto-close timer so that a new one or closeWaitAlert can cancel it.
     */
    private var mWaitTimer: Timer? = null

    @JavascriptInterface
    fun showWaitAlert(title: String?, message: String, autoCloseTime: Int, showCountdown: Boolean): Boolean {
        // All dialog work is posted to the main looper, and the method returns true at once
        // without waiting for the dialog.
        val mainHandler = Handler(Looper.getMainLooper())
        mainHandler.post {
            mWaitDialogCancelled = false
            if (!alertWindowIsShown) {
                alertWindowIsShown = true

                val waitDialog = waitDialog!!
                waitDialog.setTitle(title)
                waitDialog.setMessage(message)
                waitDialog.setCancelable(false)

                // The progress range is set to the auto-close seconds and the dialog is marked
                // determinate.
                waitDialog.max = autoCloseTime
                waitDialog.isIndeterminate = false

                // Once the dialog is showing, a positive autoCloseTime schedules closeWaitAlert
                // after that many seconds; 5 gives 5000 ms. Any earlier timer is cancelled first,
                // so only one auto-close is pending. With showCountdown, each tick appends the
                // remaining whole seconds to the message, so 3500 ms left shows "3".
                waitDialog.setOnShowListener { dialog ->
                    if (autoCloseTime > 0) {
                        val task = TimerWaitDialogTask()
                        val t = Timer()
                        mWaitTimer?.cancel()
                        mWaitTimer = t
                        t.schedule(task, autoCloseTime * 1000.toLong())
                        if (showCountdown) {
                            object: CountDownTimer(autoCloseTime * 1000.toLong(), 1000) {

                                override fun onTick(millisUntilFinished: Long) {
                                    val remainingTime = millisUntilFinished / 1000

                                    // Goes through the property getter rather than the local
                                    // captured when the dialog was shown.
                                    this@JSBaseInterface.waitDialog?.setMessage("$message\n$remainingTime")
                                }

                                override fun onFinish() {
                                }
                            }.start()
                        }
                    }

                    // Handles a closeWaitAlert that ran before this listener fired.
                    if (mWaitDialogCancelled) {
                        try {
                            dialog.dismiss()
                        } catch (e: Exception) {
                            //ignore
                        }

                    }
                }

                try {
                    // Guards against showing the same dialog twice; any error from show is
                    // ignored.
                    if (!waitDialog.isShowing) {
                        waitDialog!!.show()
                    }
                } catch (e: Exception) {
                    //ignore
                }

            } else {
                // A dialog is already open, so only its texts change. The existing timer,
                // countdown and show listener stay as they are.
                waitDialog!!.setTitle(title)
                waitDialog!!.setMessage(message)
            }
        }

        return true
    }

    @JavascriptInterface
    fun closeWaitAlert() {
        // Without a root activity there is no dialog to close, so nothing is posted.
        if (DashfaceApplication.getInstance().getRootActivity() == null) {
            //ignore
            return
        }

        val mainHandler = Handler(Looper.getMainLooper())
        mainHandler.post {
            // Cancels the pending auto-close, dismisses the dialog if it is showing, and drops the
            // instance so that the next show starts fresh.
            mWaitDialogCancelled = true
            mWaitTimer?.cancel()
            mWaitTimer = null
            if (waitDialog == null) return@post

            if (waitDialog!!.isShowing) {
                waitDialog!!.dismiss()
                alertWindowIsShown = false
            }

            waitDialog = null
        }
    }

    @JavascriptInterface
    fun showAutoComplete(suggestions: String?) {
        // suggestions must be a JSON array of strings. Null passes null to the listener, and a
        // parse failure shows nothing.
        try {
            var suggs: List<String>? = null
            if (suggestions != null)
                suggs = jacksonObjectMapper().readValue(suggestions, jacksonTypeRef<List<String>>())

            CoroutineScope(Dispatchers.Main).launch{
                mSearchListener?.showAutoComplete(suggs)
            }
        }
        catch (e: Exception){
            e.printStackTrace()
        }
    }

    @JavascriptInterface
    fun onSaveScriptCompleted(cancel: Boolean) {
        // Passes the script's cancel decision back to the detail listener after a save script has
        // run.
        CoroutineScope(Dispatchers.Main).launch{
            mDetailViewListener?.onSaveScriptCompleted(cancel)
        }
    }

    @JavascriptInterface
    fun onDeleteScriptCompleted(cancel: Boolean) {
        // The delete counterpart of onSaveScriptCompleted.
        CoroutineScope(Dispatchers.Main).launch { mDetailViewListener?.onDeleteScriptCompleted(cancel) }
    }



    @JavascriptInterface
    fun performSearch(dict: String?, metaObjectId: String?, metaViewId: String?, page: Int, callbackId: String, isReload: Boolean) {
        // dict is a JSON object of string filters, and null gives an empty map. Results are
        // streamed to the script. For example, three items produce addScriptSearchResultItem calls
        // with indices 0, 1 and 2, followed by onScriptSearchCompleted with 3. A null item list
        // reports 0.
        try {
            var filters: MutableMap<String, String>? = null
            if (dict != null)
                filters = jacksonObjectMapper().readValue(dict, jacksonTypeRef<MutableMap<String, String>>())
            if (filters == null) filters = HashMap<String, String>()

            val sS = SearchService(DashfaceApplication.getInstance().getRootActivity(),
                filters, metaObjectId!!, metaViewId!!, "", page, isReload, true)
            // The search runs without its wait dialog because the script controls any waiting UI
            // itself.
            sS.setShowWaitDialog(false)
            sS.setSearchCompletedCallback { items, _, _ ->
                if (items != null) {
                    for (i in items.indices) {
                        val item = items[i].getJavaScriptObject()
                        addScriptSearchResultItem(callbackId, i, item)
                    }
                    onScriptSearchCompleted(callbackId, items.size)
                } else {
                    onScriptSearchCompleted(callbackId, 0)
                }
            }

            sS.search()
        }
        catch (e: Exception){
            e.printStackTrace()
        }
    }


    /**
     * Same as createMetaObject except that the object is saved as existing (isNew false).
     */
    @JavascriptInterface
    fun saveMetaObject(
        metaObjectId: String?,
        metaViewId: String,
        fieldDict: String?,
        dateDict: String,
        canModify: Boolean,
        canDelete: Boolean,
        callBackId: String
    ) {
        saveObject(metaObjectId, metaViewId, fieldDict, dateDict, canModify, canDelete, callBackId, false)
    }

    @JavascriptInterface
    fun createMetaObject(
        metaObjectId: String?,
        metaViewId: String,
        fieldDict: String?,
        dateDict: String,
        canModify: Boolean,
        canDelete: Boolean,
        callBackId: String
    ) {
        // Same as saveMetaObject except that isNew is true, which adds a generated key when none
        // is given.
        saveObject(metaObjectId, metaViewId, fieldDict, dateDict, canModify, canDelete, callBackId, true)
    }


    private fun saveObject(
        metaObjectId: String?,
        metaViewId: String,
        fieldDict: String?,
        dateDict: String,
        canModify: Boolean,
        canDelete: Boolean,
        callBackId: String,
        isNew: Boolean
    ) {

        // Without an id or field JSON there is nothing to save, and no completion callback is
        // sent.
        if (metaObjectId == null || fieldDict == null) return

        // The parsing and the SaveService start run on the root activity's UI thread.
        DashfaceApplication.getInstance().getRootActivity().runOnUiThread {
            try {
                // fieldDict must be a JSON object of string field values.
                var fields: MutableMap<String, String>? = null
                fields =
                    jacksonObjectMapper().readValue(fieldDict, object : TypeReference<MutableMap<String, String>>() {
                    })
                if (fields == null) fields = HashMap()

                // dateDict maps field names to epoch milliseconds.
                var dates: Map<String, Long>? = null
                dates = jacksonObjectMapper().readValue(dateDict, object : TypeReference<Map<String, Long>>() {
                })
                if (dates == null) dates = HashMap<String, Long>()

                val model = CoreModel.getInstance().getDataTemplatesByKey()[metaObjectId]
                // Each date field is turned into a string in fields, replacing any value already
                // there. ISO fields get Instant.toString, which is ISO-8601 in UTC with a trailing
                // Z. Other fields use the device time zone: DATE fields get MM/dd/yyyy, TIME
                // fields get HH:mm, and every other type gets the full date and time. A name that
                // is not a field of the template throws and ends in the catch below.
                for (name in dates.keys) {
                    val dateMillis = dates[name]
                    val temp = model!!.dataTemplateFields!!
                    val field  = temp[name]!!
                    if (field.isUsingIsoDateStringFormat) {
                        val dateString = Instant.ofEpochMilli(dateMillis!!).toString()
                        fields[name] = dateString
                    } else {
                        val format = when (field.fieldType) {
                            DataTemplateFieldModel.FieldType.DATE -> "MM/dd/yyyy"
                            DataTemplateFieldModel.FieldType.TIME -> "HH:mm"
                            else -> "MM/dd/yyyy HH:mm:ss"
                        }
                        val dateString = Util.dateStringFromEpoch(dateMillis, format, TimeZone.getDefault())
                        fields[name] = dateString
                    }
                }

                // A new object whose key field is missing or empty gets a random UUID string as
                // its key.
                if (isNew) {
                    if (model!!.keyField != null){
                        val containsKeyField = fields.containsKey(model.keyField!!.getName()) && fields[model.keyField!!.getName()]!!.length > 0
                        if (!containsKeyField) {
                            fields[model.keyField!!.getName()] = UUID.randomUUID().toString()
                        }
                    }
                }

                val mo = MetaObjectModel()
                mo.setMetaObjectId(metaObjectId)
                mo.setFields(fields)
                mo.setIsNew(isNew)
                mo.setCanModify(canModify)
                mo.setCanDelete(canDelete)

                // The primary key is taken from the key field's value whenever fields contain it.
                if (model!!.keyField != null && fields.containsKey(model.keyField!!.getName())) {
                    mo.setPrimaryKey(fields[model.keyField!!.getName()])
                }

                var sh = SaveService(
                    DashfaceApplication.getInstance().getRootActivity(),
                    model, mo, metaViewId, true
                )

                // Maps the SaveResult onto the script callback: success flag, entity id and
                // message.
                sh.setSaveCompletedCallback { result: SaveResult ->
                    val saved = result.getSucceed()
                    val entityId = result.getEntityId()
                    val message = result.getMessage()
                    onScriptSaveCompleted(callBackId, saved, entityId, message)
                }
                sh.save()
            } catch (e: Exception) {
                e.printStackTrace()
                onScriptSaveCompleted(callBackId, false, null, e.message ?: "")
            }
        }
    }



    @JavascriptInterface
    fun deleteMetaObject(metaObjectId: String?, primaryKey: String?): Boolean {
        val model = CoreModel.getInstance().getDataTemplatesByKey()[metaObjectId]
        val mo = MetaObjectModel()
        mo.setMetaObjectId(metaObjectId)
        mo.setPrimaryKey(primaryKey)

        val latch = CountDownLatch(1)
        val h = Holder(false)

        val ods = DeleteService(
            DashfaceApplication.getInstance().getRootActivity(),
            model, mo, true
        )

        ods.setDeleteCompletedCallback { result: Boolean ->
            h.value = result
            latch.countDown()
        }
        ods.delete()
        try {
            latch.await()
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }

        return h.value
    }


    @JavascriptInterface
    fun setCanDeleteObject(metaViewId: String?, primaryKey: String?, canDelete: Boolean) {
        // Forwarded on the main thread; a failing listener call only prints its stack trace.
        CoroutineScope(Dispatchers.Main).launch{
            try {
                mDetailViewListener?.setCanDeleteObject(metaViewId, primaryKey, canDelete)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    @JavascriptInterface
    fun requestCurrentLocation() {
        // The answer goes through mScriptingContainer. A null location reports false with 0.0/0.0
        // coordinates; the hasLocation flag is not consulted.
        val lh = LocationHelper()
        lh.requestLocation { hasLocation: Boolean, location: Location? ->
            if (location == null) {
                this.mScriptingContainer!!.onLocationRequestFinished(false, 0.0, 0.0)
            } else {
                this.mScriptingContainer!!.onLocationRequestFinished(
                    true,
                    location.getLatitude(), location.getLongitude()
                )
            }
        }
    }

    /**
     * Allows at most one console. showConsole ignores further calls until dismissConsole clears
     * this field.
     */
    private var mConsoleView: ScriptingConsoleView? = null

    @JavascriptInterface
    fun showConsole(title: String?) {
        // Shows the console on the root activity's support fragment manager under the tag
        // "scriptingConsole".
        if (mConsoleView != null) return
        mConsoleView = ScriptingConsoleView(title)
        mConsoleView!!.show(DashfaceApplication.getInstance().getRootActivity().getSupportFragmentManager(), "scriptingConsole")
    }

    @JavascriptInterface
    fun clearConsole() {
        // Does nothing when no console is open.
        CoroutineScope(Dispatchers.Main).launch{
            mConsoleView?.clearConsoleText()
        }
    }

    @JavascriptInterface
    fun dismissConsole() {
        // Clearing the field after dismissing lets a later showConsole open a new console.
        if (mConsoleView == null) return
        mConsoleView!!.dismiss()
        mConsoleView = null
    }

    @JavascriptInterface
    fun appendConsoleMessage(message: String?) {
        // Messages sent while no console is open are dropped.
        CoroutineScope(Dispatchers.Main).launch{
            mConsoleView?.appenText(message)
        }
    }

    /**
     * Created by SI_init. Until then, SI_runCommand, SI_close and SI_cancel do nothing.
     */
    private var mSerialInterfaceWorker: SerialInterfaceScriptingWorker? = null

    @JavascriptInterface
    fun SI_init(showCommandTicker: Boolean, commandCount: Int) {
        // Each call replaces any previous worker with a new one and starts it on the main thread.
        CoroutineScope(Dispatchers.Main).launch {
            mSerialInterfaceWorker = SerialInterfaceScriptingWorker(
                mScriptingContainer,
                showCommandTicker,
                commandCount
            )
            mSerialInterfaceWorker!!.start()
        }
    }

    @JavascriptInterface
    fun SI_runCommand(commandIndex: Int, command: String?, informationText: String?, callbackId: String?) {
        // The command item is built on the bridge thread, and the worker receives it on the main
        // thread.
        val item = SerialInterfaceCommandItem(commandIndex, command, informationText, callbackId)
        CoroutineScope(Dispatchers.Main).launch{
            mSerialInterfaceWorker?.runCommandItem(item)
        }
    }

    @JavascriptInterface
    fun SI_close() {
        // Forwarded on the main thread to the current worker, if one was created.
        CoroutineScope(Dispatchers.Main).launch{
            mSerialInterfaceWorker?.close()
        }
    }

    @JavascriptInterface
    fun SI_cancel() {
        // Forwarded on the main thread to the current worker, if one was created.
        CoroutineScope(Dispatchers.Main).launch{
            mSerialInterfaceWorker?.cancelByScript()
        }
    }

    @JavascriptInterface
    fun setColumnHeader(key: String?, value: String?) {
        // Forwarded on the main thread to the detail listener.
        CoroutineScope(Dispatchers.Main).launch { mDetailViewListener?.setColumnHeader(key, value) }
    }

    @JavascriptInterface
    fun setRowColumns(metaViewId: String?, key: String?, args: String?) {
        // args must be a JSON array. Invalid JSON returns silently, and a JSONException thrown by
        // the listener is ignored too.
        try {
            val arr = JSONArray(args)
            CoroutineScope(Dispatchers.Main).launch{
                try {
                    mDetailViewListener?.setRowColumns(metaViewId, key, arr)
                } catch (e: JSONException) {
                    //ignore
                }
            }
        } catch (e: JSONException) {
            return
        }
    }

    @JavascriptInterface
    fun highlightCellWithColor(key: String?, index: Int, hexColor: String?) {
        // Like highlightRowWithColor, this is sent to every listener that is set, for the cell at
        // the given column index.
        CoroutineScope(Dispatchers.Main).launch {
            mDetailViewListener?.highlightCellWithColor(key, index, hexColor)
            mSearchListener?.highlightCellWithColor(key, index, hexColor)
            mCalendarListener?.highlightCellWithColor(key, index, hexColor)
        }
    }

    @JavascriptInterface
    fun highlightSublistCellWithColor(metaViewId: String?, primaryKey: String?, index: Int, hexColor: String?) {
        CoroutineScope(Dispatchers.Main).launch {
            // Affects only sublist cells in the detail view.
            mDetailViewListener?.highlightSublistCellWithColor(metaViewId, primaryKey, index, hexColor)
        }
    }

    /*
    Offline Database options
     */
    @JavascriptInterface
    fun performNonQuery(query: String?, params: String?) {
        // Each call builds a new database service and runs synchronously on the bridge thread.
        // params must be a JSON array of strings; if it fails to parse, null parameters are passed
        // on.
        val dbs = OfflineDatabaseBaseService(DashfaceApplication.getInstance().getCoreModel())
        var paramsArray: Array<String?>? = null
        try {
            paramsArray = ObjectMapper().readValue(params, object : TypeReference<Array<String?>>() {
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }

        dbs.performNonQuery(query, paramsArray)
    }

    @JavascriptInterface
    fun performReadIntQuery(query: String?, params: String?): Int {
        // Parses params the same way as performNonQuery and returns the service's integer result
        // directly to the script.
        val dbs = OfflineDatabaseBaseService(DashfaceApplication.getInstance().getCoreModel())
        var paramsArray: Array<String?>? = null
        try {
            paramsArray = ObjectMapper().readValue(params, object : TypeReference<Array<String?>>() {
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return dbs.performReadIntQuery(query, paramsArray)
    }

    @JavascriptInterface
    fun performReadStringQuery(query: String?, params: String?): String {
        // Parses params the same way as performNonQuery and returns the service's string result
        // directly to the script.
        val dbs = OfflineDatabaseBaseService(DashfaceApplication.getInstance().getCoreModel())
        var paramsArray: Array<String?>? = null
        try {
            paramsArray = ObjectMapper().readValue(params, object : TypeReference<Array<String?>>() {
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return dbs.performReadStringQuery(query, paramsArray)
    }

    @JavascriptInterface
    fun performReadGenericQuery(query: String?, params: String?): String {
        // Parses params the same way as performNonQuery and returns the service's generic string
        // result directly to the script.
        val dbs = OfflineDatabaseBaseService(DashfaceApplication.getInstance().getCoreModel())
        var paramsArray: Array<String?>? = null
        try {
            paramsArray = ObjectMapper().readValue(params, object : TypeReference<Array<String?>>() {
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return dbs.performReadGenericQuery(query, paramsArray)
    }

    /**
     * One-shot: onCloseRequestCompleted clears it after its first use.
     */
    var mCloseRequestCompletedCallback: ICloseRequestCompletedCallback? = null

    @JavascriptInterface
    fun onCloseRequestCompleted(action: Int) {
        // action must be an index into CloseViewAction.entries, so 0 selects the first declared
        // entry. It is resolved on the bridge thread, before the hop to the main thread.
        val closeAction = CloseViewAction.entries[action]
        CoroutineScope(Dispatchers.Main).launch{
            mCloseRequestCompletedCallback?.onCloseRequestCompleted(closeAction)
            mCloseRequestCompletedCallback = null
        }
    }

    fun setCloseRequestCompletedCallback(callback: ICloseRequestCompletedCallback?) {
        mCloseRequestCompletedCallback = callback
    }


    /**
     * Lets popCurrentView pop through this fragment's parent manager when there is no detail
     * listener; Dispose clears it.
     */
    private var mFragment: Fragment? = null

    fun setFragment(fragment: Fragment?) {
        mFragment = fragment
    }

    private fun onScriptSearchCompleted(callbackId: String, currentResults: Int) {
        // The callbackId is inserted unescaped between double quotes, so "c1" with 2 results gives
        // onScriptSearchCompleted("c1",2).
        val call = "onScriptSearchCompleted(\"" + callbackId + "\"," + currentResults + ")"
        mCallbackBridge.callFunction(call)
    }

    private fun onScriptSaveCompleted(callbackId: String, succeed: Boolean, primaryKey: String?, message: String) {
        // The message is Base64-encoded so that quotes or newlines in it cannot break the string
        // literal. The primary key goes through JSONObject.quote, so with key abc and an empty
        // message the call is onScriptSaveCompleted("cb", true, "abc", "").
        val dataString = Base64.encodeBytes(message.toByteArray())
        val call = "onScriptSaveCompleted(\"" + callbackId + "\", " + (if (succeed) "true" else "false") + ", " + JSONObject.quote(primaryKey) + ", \"" + dataString + "\")"
        mCallbackBridge.callFunction(call)
    }

    private fun addScriptSearchResultItem(callbackId: String, currentResults: Int, item: String) {
        // The item is Base64-encoded for the same reason as the save message, and currentResults
        // is its zero-based index in the result list.
        val dataString = Base64.encodeBytes(item.toByteArray())
        val call = "addScriptSearchResultItem(\"" + callbackId + "\", " + currentResults + ",\"" + dataString + "\")"
        mCallbackBridge.callFunction(call)
    }



    /**
     * Makes Dispose idempotent.
     */
    private var _disposed = false


    /**
     * Only the first call has an effect. It closes the wait alert and drops the fragment; the
     * listeners, console and serial worker are left as they are.
     */
    override fun Dispose() {
        if (!_disposed) {
            closeWaitAlert()
            mFragment = null
            _disposed = true
        }
    }
}
