/*
 * Turns one server-supplied template map into a model: the init block reads its flags and field
 * list, and the getters return cached or freshly scanned subsets of those fields. It also writes
 * itself as a JavaScript assignment to a private app file, and it runs sync checks and sync
 * requests. checkSync and requestSync store the caller's delegate and the CoreModel, then start a
 * V2 or legacy task depending on the SyncV2 capability. Each task calls back into this object,
 * which updates its download text and status, broadcasts progress as "SYNC_PROGRESS_CHANGED"
 * intents, and then forwards the result to the stored delegate.
 */
package de.bralevel.dashface.models

import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import de.bralevel.dashface.DashfaceApplication
import de.bralevel.dashface.R
import de.bralevel.dashface.downloadcenter.CheckSyncTask
import de.bralevel.dashface.downloadcenter.CheckSyncTask2
import de.bralevel.dashface.downloadcenter.ICheckSyncResultDelegate
import de.bralevel.dashface.downloadcenter.IRequestSyncResultDelegate
import de.bralevel.dashface.downloadcenter.RequestSyncTask
import de.bralevel.dashface.downloadcenter.RequestSyncTask2
import de.bralevel.dashface.enums.DLC_DownloadStatus
import de.bralevel.dashface.features.ServiceCapabilities
import de.bralevel.dashface.features.push.PushNotificationDatabaseService
import de.bralevel.dashface.interfaces.IDownloadProgressListener
import de.bralevel.dashface.models.DataTemplateFieldModel.FieldType.*
import de.bralevel.dashface.network.CheckSyncNetworkTask
import de.bralevel.dashface.network.CheckSyncNetworkTask2
import de.bralevel.dashface.network.WebServiceNetworkTask
import de.bralevel.dashface.offline.OfflineDatabaseBaseService
import de.bralevel.dashface.offline.OfflineDatabaseTableService

import java.io.BufferedReader
import java.io.FileInputStream
import java.io.InputStreamReader
import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

/**
 * The model passes itself to the tasks it starts, both as progress listener and as result
 * delegate, so every callback updates this object before the caller hears of it.
 */
class DataTemplateModel(data: Map<String, Any>?) : DLCDownloadObject(), IDownloadProgressListener, ICheckSyncResultDelegate, IRequestSyncResultDelegate {
    /**
     * Set only by checkSync and requestSync; until one of them runs, the progress callbacks return
     * without broadcasting.
     */
    var coreModel : CoreModel? =null
        private set
    /**
     * Each new checkSync or requestSync overwrites this, so cancelCurrentSyncTask only reaches the
     * most recently started task.
     */
    private var currentAsyncTask : AsyncTask<*, *, *>? = null


    /**
     * The caller's delegates are marked transient and are kept out of Java serialization; they are
     * replaced on every checkSync or requestSync call.
     */
    @Transient
    private var requestSyncDelegate : IRequestSyncResultDelegate? = null
    @Transient
    private var checkSyncDelegate:ICheckSyncResultDelegate? = null
    /**
     * Holds a copy of the constructor map until clearData; the parsed properties below do not
     * depend on it.
     */
    @Transient var data : Map<String, Any>? = null
        private set
    /**
     * numPackets from the last check result is stored here; together with the two counters below
     * it is saved and restored through syncStateData.
     */
    var dlcNumPackets = 0
    var dlcCurrentPacket = 0
    var dlcCurrentSave = 0
    var metaObjectId: String? = null
    var name: String? = null
    var canCreate = false
    var canDelete = false
    var canModify = false
    var numResults = 0
    var isOfflineObject = false
        private set
    var iconPath: String? = null
        private set
    var isLoadOfflineBinaryData = false
        private set
    /**
     * Has an effect only together with isOfflineObject; read it through getUseOfflineTable.
     */
    private var mUseOfflineTable = false
    var needsReload = false
    var dataTemplateFields: Map<String, DataTemplateFieldModel>? = null
    private var displayFields: ArrayList<DataTemplateFieldModel>? = null
    private var largeFields: ArrayList<DataTemplateFieldModel>? = null
    private var dateTimeFields: ArrayList<String>? = null
    private var mKeyField: DataTemplateFieldModel? = null
    /**
     * Evaluated once on first access and kept; it is null when there are no fields or no field is
     * flagged as a foreign key.
     */
    val foreignKeyField : DataTemplateFieldModel? by lazy {
        dataTemplateFields?.values?.find { it.isForeignKey }
    }
    var isAppointment = false

    var offlineSearchQueries: Map<String, DataTemplateSearchModel>? = null
    init {
        if (data != null) {
            // When data is null, every property keeps its default and dataTemplateFields stays
            // null; the accessors below that use !! require a non-null map at construction.
            this.data = HashMap(data) // save copy of data

            // Absent keys keep their defaults, while a present key whose value has another type
            // fails the cast.
            data["Id"]?.let { this.metaObjectId = it as String }
            data["Name"]?.let { this.name = it as String }
            data["CanCreate"]?.let { this.canCreate = it as Boolean }
            data["CanDelete"]?.let { this.canDelete = it as Boolean }
            data["CanModify"]?.let { this.canModify = it as Boolean }
            // Going through Number accepts any numeric boxing, so a JSON value of 12.0 becomes 12.
            data["NumResults"]?.let { this.numResults = (it as Number).toInt() }
            data["IsOfflineObject"]?.let { this.isOfflineObject = it as Boolean }
            data["UseOfflineTable"]?.let { this.mUseOfflineTable = it as Boolean }
            // A non-string icon value becomes null instead of failing the cast.
            data["IconPath"]?.let { this.iconPath = if (it is String) it else null  }
            data["LoadOfflineBinaryData"]?.let { this.isLoadOfflineBinaryData = it as Boolean }
            data["NeedsReload"]?.let { this.needsReload = it as Boolean }

            // datatemplate fields
            this.dataTemplateFields = DataTemplateFieldModel.initDataTemplatesFields(data["FieldList"] as List<Map<String, Any>>?)

            // check if is appointment
            for (fieldModel in dataTemplateFields!!.values) {
                // The first appointment-start field is enough to mark the whole template as an
                // appointment.
                if(fieldModel.isAppointmentStartField) {
                    isAppointment = true
                    break
                }
            }

            // offline search queries
            if (data.containsKey("ObjectSearchList")) {
                // The else branch keeps offlineSearchQueries non-null whenever a data map was
                // given.
                this.offlineSearchQueries =
                        DataTemplateSearchModel.allocSearchesFromMap(data["ObjectSearchList"] as List<Map<String, Any>>?)
            } else {
                this.offlineSearchQueries = HashMap()
            }
        }
    }

    /**
     * Built on the first call and cached, in the map's iteration order; later changes to
     * dataTemplateFields are not reflected.
     */
    fun getDisplayFields() : ArrayList<DataTemplateFieldModel>? {
        if (displayFields == null) {
            displayFields = ArrayList()
            dataTemplateFields!!.values.forEach { fieldModel ->
                if (fieldModel.isIsDisplayField) {
                    displayFields!!.add(fieldModel)
                }
            }
        }
        return displayFields
    }

    /**
     * Cached the same way as getDisplayFields, and holds the IMAGE, BINARY and DOCUMENT fields
     * chosen by isLargeField.
     */
    fun getLargeFields() : ArrayList<DataTemplateFieldModel>? {
        if (largeFields == null) {
            largeFields = ArrayList()
            dataTemplateFields!!.values.forEach { fieldModel ->
                if (isLargeField(fieldModel)) {
                    largeFields!!.add(fieldModel)
                }
            }
        }
        return largeFields
    }

    /**
     * Caches only a hit, so a template without a key field is rescanned on every access and
     * returns null each time.
     */
    val keyField: DataTemplateFieldModel?
        get() {
            mKeyField?.let { return it }
            dataTemplateFields!!.forEach { (_, value) ->
                if(value.isKeyField) {
                    mKeyField = value
                    return value
                }
            }
            return null
        }

    /**
     * Scans on every access without caching and returns the first match in map order, or null.
     */
    val appointmentStartField : DataTemplateFieldModel?
        get() = dataTemplateFields!!.values.find { it.isAppointmentStartField }

    val appointmentEndField : DataTemplateFieldModel?
        get() = dataTemplateFields!!.values.find { it.isAppointmentEndField }

    /**
     * Scans directly rather than using the largeFields cache, and gives the same answer as
     * checking whether getLargeFields is non-empty.
     */
    fun hasLargeField(): Boolean {
        return dataTemplateFields!!.values.any { dataTemplateFieldModel ->
            isLargeField(dataTemplateFieldModel)
        }
    }

    /**
     * On the first call it collects the names of all fields of the nine date and time types, then
     * answers with a linear search of that list; a name that is not in the template returns false.
     */
    fun isDateTimeField(fieldName: String): Boolean {
        if (this.dateTimeFields == null) {
            this.dateTimeFields = ArrayList<String>()
            this.dataTemplateFields!!.forEach { (_, fieldModel) ->
                when (fieldModel.fieldType) {
                    TIME, DATE -> this.dateTimeFields!!.add(fieldModel.name)
                    DataTemplateFieldModel.FieldType.APPOINTMENT_START, DataTemplateFieldModel.FieldType.APPOINTMENT_END -> this.dateTimeFields!!.add(fieldModel.name)
                    DATETIME -> this.dateTimeFields!!.add(fieldModel.name)
                    DATEOFFSET -> this.dateTimeFields!!.add(fieldModel.name)
                    DATETIMEOFFSET -> this.dateTimeFields!!.add(fieldModel.name)
                    APPOINTMENTSTARTOFFSET -> this.dateTimeFields!!.add(fieldModel.name)
                    APPOINTMENTENDOFFSET -> this.dateTimeFields!!.add(fieldModel.name)
                    else -> {}
                }
            }
        }
        return dateTimeFields!!.contains(fieldName)

    }

    /**
     * Checks the same nine types without any cache and without looking at this template's fields,
     * so it also works for a field model from elsewhere.
     */
    fun isDateTimeField(fieldModel: DataTemplateFieldModel): Boolean {
        when (fieldModel.fieldType) {
            TIME -> return true
            DATE -> return true
            APPOINTMENT_START -> return true
            APPOINTMENT_END -> return true
            DATETIME -> return true
            DATEOFFSET -> return true
            DATETIMEOFFSET -> return true
            APPOINTMENTSTARTOFFSET -> return true
            APPOINTMENTENDOFFSET -> return true
            else -> return false
        }
    }

    /**
     * Only these three types count as large; every other type, including the date types, is not
     * large.
     */
    fun isLargeField(fieldModel: DataTemplateFieldModel): Boolean {
        return (fieldModel.fieldType == IMAGE || fieldModel.fieldType == BINARY || fieldModel.fieldType == DOCUMENT)
    }

    /**
     * One file per template id, for example id "abc" gives "DataTemplateModel_abc"; a null id
     * formats as "DataTemplateModel_null".
     */
    private val fileName: String
        private get() = String.format("DataTemplateModel_%s", metaObjectId)

    /**
     * MODE_PRIVATE replaces any earlier file; the string is returned even when the write fails,
     * since the exception is only printed.
     */
    fun createAndStoreJavascriptRepresentation(): String {
        val representation = _getJavaScriptRepresentation()
        try {
            val context: Context = DashfaceApplication.getInstance()
            context.openFileOutput(fileName, Context.MODE_PRIVATE).use { it.write(representation.toByteArray()) }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return representation
    }

    /**
     * Reads back the file written by createAndStoreJavascriptRepresentation and returns "" when
     * the file cannot be opened or read.
     */
    fun getJavaScriptRepresentation(): String {
        try {
            val context: Context = DashfaceApplication.getInstance()
            val inputStream: FileInputStream = context.openFileInput(fileName)
            val inputStreamReader = InputStreamReader(inputStream)
            val bufferedReader = BufferedReader(inputStreamReader)
            val stringBuilder = StringBuilder()
            var receiveString: String?
            while (bufferedReader.readLine().also { receiveString = it } != null) {
                stringBuilder.append(receiveString)
            }
            inputStream.close()
            return stringBuilder.toString()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }

    /**
     * The JSON is prefixed so the result is a JavaScript assignment, for example
     * "$.metaObjectTemplate ={"metaObjectId":"abc",...}"; a null name or id drops that key,
     * because org.json's put with null removes the mapping.
     */
    private fun _getJavaScriptRepresentation(): String {
        val jsonObjects = JSONObject()
        try {
            jsonObjects.put("metaObjectId", metaObjectId)
            jsonObjects.put("name", name)
            jsonObjects.put("canCreate", canCreate)
            jsonObjects.put("canDelete", canDelete)
            jsonObjects.put("canModify", canModify)
            jsonObjects.put("numResults", numResults)
            jsonObjects.put("fields", templateFieldJavaScript)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return "$.metaObjectTemplate =" + jsonObjects
    }

    /**
     * Entries are keyed by field name, so two fields with the same name leave only the last one
     * put.
     */
    private val templateFieldJavaScript: JSONObject
        private get() {
            val allFields = JSONObject()
            if (dataTemplateFields != null && !dataTemplateFields!!.isEmpty()) {
                dataTemplateFields!!.forEach { (_, fieldItem) ->
                    val dataTemplateFieldModel: DataTemplateFieldModel = fieldItem
                    try {
                        allFields.put(dataTemplateFieldModel.name, dataTemplateFieldModel.javaScriptRepresentation)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }
            return allFields
        }

    /**
     * Both flags must be set, for example UseOfflineTable true with IsOfflineObject false gives
     * false, and checkSync then counts objects through SearchResult.
     */
    fun getUseOfflineTable(): Boolean {
        return this.mUseOfflineTable && this.isOfflineObject
    }

    /**
     * The "type" extra tells receivers which event this is: 0 progress, 1 finished, 2 secondary
     * progress, 3 secondary finished, 4 check started; metaObjectId tells them which template.
     */
    override fun downloadProgressChanged(percentage: Float, down: Long, contentLength: Long) {
        if (coreModel == null) return

        // broadcast an event
        val intent = Intent("SYNC_PROGRESS_CHANGED")
        // add data
        intent.putExtra("type", 0)
        intent.putExtra("percentage", percentage)
        intent.putExtra("down", down)
        intent.putExtra("contentLength", contentLength)
        intent.putExtra("metaObjectId", metaObjectId)
        LocalBroadcastManager.getInstance(coreModel!!.currentContext).sendBroadcast(intent)
    }

    override fun downloadProgressFinished() {
        if (coreModel == null) return

        // broadcast an event
        val intent = Intent("SYNC_PROGRESS_CHANGED")
        // add data
        intent.putExtra("type", 1)
        intent.putExtra("metaObjectId", metaObjectId)
        // Only this callback uses a null-safe call here, after the same early return as the
        // others.
        coreModel?.let {
            LocalBroadcastManager.getInstance(it.currentContext).sendBroadcast(intent)
        }
    }

    override fun secondaryProgressChanged(percentage: Float, down: Long, contentLength: Long) {
        if (coreModel == null) return

        // broadcast an event
        val intent = Intent("SYNC_PROGRESS_CHANGED")
        // add data
        intent.putExtra("type", 2)
        intent.putExtra("percentage", percentage)
        intent.putExtra("down", down)
        intent.putExtra("contentLength", contentLength)
        intent.putExtra("metaObjectId", metaObjectId)
        LocalBroadcastManager.getInstance(coreModel!!.currentContext).sendBroadcast(intent)
    }

    override fun secondaryProgressFinished() {
        if (coreModel == null) return

        // broadcast an event
        val intent = Intent("SYNC_PROGRESS_CHANGED")
        intent.putExtra("type", 3)
        intent.putExtra("metaObjectId", metaObjectId)
        LocalBroadcastManager.getInstance(coreModel!!.currentContext).sendBroadcast(intent)
    }

    @JvmOverloads
    fun checkSync(salesModel: CoreModel, delegate:ICheckSyncResultDelegate?, runOnCurrentThread: Boolean = false) {
        checkSyncDelegate = delegate
        coreModel = salesModel

        // broadcast an event
        val intent = Intent("SYNC_PROGRESS_CHANGED")
        // add data
        intent.putExtra("type", 4)
        // add info
        intent.putExtra("metaObjectId", metaObjectId)
        LocalBroadcastManager.getInstance(salesModel.currentContext).sendBroadcast(intent)
        // The V2 path passes only a local object count, plus whether it is zero, and it can run on
        // the calling thread; the legacy path loads the local objects themselves and always runs
        // on the thread pool, ignoring runOnCurrentThread.
        if(ServiceCapabilities.supportsFeature(ServiceCapabilities.FEATURE.SyncV2)) {
            val localObjectCount =
                    if(getUseOfflineTable()) OfflineDatabaseBaseService(salesModel).getLocalObjectCount(this)
                    else SearchResult.getLocalObjectCount(metaObjectId)

            val task = CheckSyncTask2(
                    salesModel, this, localObjectCount == 0, localObjectCount, this)
            currentAsyncTask = task
            if (runOnCurrentThread) {
                task.runOnCurrentThread()
            } else {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }
        } else {
            val objects = SearchResult.getLocalObjects(metaObjectId)
            val task = CheckSyncTask(salesModel, metaObjectId, objects, this)
            currentAsyncTask = task
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    /**
     * Both network task types supply the same counters; any other task type leaves every counter
     * at 0, which gives the text with four zeros and the Unknown status.
     */
    override fun checkSyncCompleted(task: WebServiceNetworkTask, metaObjectId: String, sanityCheckFailed: Boolean) {
        var changed = 0
        var unchanged = 0
        var created = 0
        var deleted = 0
        if(task is CheckSyncNetworkTask) {
            changed = task.numChangedEntries
            unchanged = task.numUnchangedEntries
            created = task.numCreatedEntries
            deleted = task.deletedEntries.size
            this.dlcNumPackets = task.numPackets
        }
        if(task is CheckSyncNetworkTask2) {
            changed = task.numChangedEntries
            unchanged = task.numUnchangedEntries
            created = task.numCreatedEntries
            deleted = task.deletedEntries.size
            this.dlcNumPackets = task.numPackets
        }

        // Falls back to the application context when there is no root activity, so the string
        // lookup still works.
        val activity = DashfaceApplication.getInstance().rootActivity ?: DashfaceApplication.getInstance()
        val result = activity.getString(R.string.check_sync_result_states, changed, unchanged, created, deleted)
        this.setDlcText(result)

        var newDlcState = DLC_DownloadStatus.DLC_Status_Unknown
        // Examples: created 5 and the others 0 gives New; only unchanged 10 gives Unchanged;
        // changed 1 with unchanged 10 gives Changed; created 3 with unchanged 2 gives Changed; all
        // four at 0 stays Unknown.
        if (created > 0 && unchanged == 0 && deleted == 0 && changed == 0) newDlcState = DLC_DownloadStatus.DLC_Status_New
        else if (unchanged > 0 && changed == 0 && deleted == 0 && created == 0) newDlcState = DLC_DownloadStatus.DLC_Status_Unchanged
        else if (changed > 0 || deleted > 0 || created > 0) newDlcState = DLC_DownloadStatus.DLC_Status_Changed
        // Resets the packet cursor so a sync that follows this check starts from its own
        // startPacket value.
        dlcCurrentPacket = 0

        this.setDlcStatus(newDlcState)
        // The delegate runs after the status and text are updated, so it sees the new state.
        if (checkSyncDelegate != null) {
            checkSyncDelegate!!.checkSyncCompleted(task, metaObjectId, sanityCheckFailed)
        }
    }

    /**
     * The status becomes InProgress before the task starts; sanityCheckFailed and startPacket
     * reach only the V2 task, and the legacy task always runs on the thread pool.
     */
    fun requestSync(delegate: IRequestSyncResultDelegate?, salesModel: CoreModel, firstCharge: Boolean, runOnCurrentThread: Boolean, sanityCheckFailed: Boolean, startPacket: Int) {
        requestSyncDelegate = delegate
        coreModel = salesModel


        this.setDlcStatus(DLC_DownloadStatus.DLC_Status_InProgress)

        Log.i("SYNC", "Sync-Service: " + salesModel.credentials.serviceVersion)
        if(ServiceCapabilities.supportsFeature(ServiceCapabilities.FEATURE.SyncV2)) {
            Log.i("SYNC", "Start SYNC Method: RequestSync2")
            val task = RequestSyncTask2(this, this, salesModel, firstCharge, sanityCheckFailed, startPacket)
            currentAsyncTask = task
            if (runOnCurrentThread) {
                task.runOnCurrentThread()
            } else {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }
        } else {
            Log.i("SYNC", "Start SYNC Method: RequestSync")
            val task = RequestSyncTask(this, this, salesModel, firstCharge)
            currentAsyncTask = task
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }

    }

    /**
     * Called back by the sync task; result is the number shown in the message, and the status
     * returns to Unchanged before the caller's delegate is told.
     */
    override fun requestSyncCompleted(result: Int, metaObjectId: String) {
        val activity = DashfaceApplication.getInstance().rootActivity ?: DashfaceApplication.getInstance()
        val msg = String.format(Locale.getDefault(), activity.getString(R.string.synchronized_x_objects), result)
        this.setDlcText(msg)
        this.setDlcStatus(DLC_DownloadStatus.DLC_Status_Unchanged)
        this.isSyncSelected = false

        if (requestSyncDelegate != null) {
            requestSyncDelegate!!.requestSyncCompleted(result, metaObjectId)
        }
    }

    /**
     * Even when no task was started, this still resets the status, broadcasts the finished event
     * (type 1) and reports a result of 0 to the delegate, so the caller sees a completion either
     * way.
     */
    override fun cancelCurrentSyncTask() {
        currentAsyncTask?.cancel(true)
        this.setDlcStatus(DLC_DownloadStatus.DLC_Status_Unchanged)
        this.isSyncSelected = false
        downloadProgressFinished()

        if (requestSyncDelegate != null) {
            requestSyncDelegate!!.requestSyncCompleted(0, metaObjectId)
        }
    }

    /**
     * Only the raw map copy is dropped; the parsed properties and fields stay usable.
     */
    fun clearData() {
        data = null
    }

    /**
     * Builds a fresh snapshot map on each access, to be stored and later passed back to
     * setSyncStateData.
     */
    val syncStateData: Map<String, Any?>?
        get() {
            val data: MutableMap<String, Any?> = HashMap<String, Any?>()
            data["metaObjectId"] = this.metaObjectId
            data["dlcCurrentPacket"] = this.dlcCurrentPacket
            data["dlcCurrentSave"] = this.dlcCurrentSave
            data["dlcNumPackets"] = this.dlcNumPackets
            return data
        }

    /**
     * Every value must be a boxed Int; a missing key or any other number type fails its cast.
     */
    fun setSyncStateData(map: Map<String, Any?>) {
        this.dlcCurrentPacket = map["dlcCurrentPacket"] as Int
        this.dlcCurrentSave = map["dlcCurrentSave"] as Int
        this.dlcNumPackets = map["dlcNumPackets"] as Int
    }

    /**
     * Builds every template from one server response and prepares the database tables the
     * templates use.
     */
    companion object {
        @JvmStatic
        fun initDataTemplates(data: Map<String, Any?>?): List<DataTemplateModel>? {
            if(data == null) {
                return null
            }

            // Init the offline table service
            val offlineDatabaseService = OfflineDatabaseTableService(DashfaceApplication.getInstance().coreModel)

            val templateModels = ArrayList<DataTemplateModel>()
            val results = data["LoadTemplatesResult"] as List<Map<String, Any>>?
            if (results == null) return null
            // Both shared tables are created before any per-template table, so they exist even if
            // no template uses an offline table.
            offlineDatabaseService.createUpdateSequenceTable() // ensure update-table is present
            PushNotificationDatabaseService(DashfaceApplication.getInstance().coreModel).createPushNotificationTable() // and the notification table
            // Templates are built in response order, and a table is generated only for templates
            // where both offline flags are set.
            for (i in results.indices) {
                val templateModel = DataTemplateModel(results[i])
                templateModels.add(templateModel)

                // check if an offline table addition is necessary
                if(templateModel.getUseOfflineTable()) {
                    offlineDatabaseService.generateTableForObject(templateModel)
                }
            }
            return templateModels
        }
    }
}
