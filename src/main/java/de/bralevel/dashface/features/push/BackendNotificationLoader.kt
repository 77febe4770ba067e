/*
 * Fetches push notifications from the backend, either by notification id or by template name, and
 * reports the outcome to an optional callback. Both load methods run their work on a background
 * dispatcher and call the network task and database service in sequence. Object-based
 * notifications go through searchNotificationObject, which fills in their text before saving.
 * Every path ends in loadFinished, which hands result, model and error message back on the main
 * dispatcher.
 */
package de.bralevel.dashface.features.push

import de.bralevel.dashface.features.logging.LogDatabaseService
import de.bralevel.dashface.features.logging.LogLevel
import de.bralevel.dashface.features.search.SearchService
import de.bralevel.dashface.models.CoreModel
import de.bralevel.dashface.models.MetaObjectModel
import de.bralevel.dashface.network.GetPushNotificationNetworkTask
import de.bralevel.dashface.network.GetTemplateNotificationNetworkTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull

/**
 * The loader holds no mutable state of its own, so each load call stands alone and several may run
 * at once.
 */
class BackendNotificationLoader(private val mCoreModel: CoreModel,private val callbackDelegate:IBackendNotificationLoaderCallback?){
    companion object {
        @JvmField
        val NOTIFICATION_RECIEVED = "NOTIFICATION_RECIEVED"

        @JvmField
        val IS_PUSH_INTENT = "IS_PUSH_INTENT"

        /**
         * toMediaTypeOrNull gives null instead of throwing if the string cannot be parsed, hence
         * the nullable type.
         */
        val JSON: MediaType? = "application/json; charset=utf-8".toMediaTypeOrNull()
    }

    /**
     * Only a null or false returnExisting makes an already delivered id stop early with
     * "Notification already delivered".
     */
    fun loadWithNotificationId(notificationId:String, returnExisting:Boolean?){
        // A fresh scope is created per call and the body is moved to Dispatchers.Default, so the
        // network and database calls below do not block the main thread.
        CoroutineScope(Dispatchers.Main).launch (Dispatchers.Default){
            var result= false
            var errorMessage:String? = null
            var notificationModel :NotificationElementModel? = null

            try {

                val dbService= PushNotificationDatabaseService(mCoreModel)
                //check if it exists already in db
                val isAlreadyDelivered = !dbService.isNewNotification(notificationId)
                // A stored, unexpired notification sets result to true but does not return, so
                // execution continues into the backend fetch below. If that fetch fails, the
                // stored model is still reported with result true. If it succeeds, the fetched
                // model replaces the stored one.
                if(isAlreadyDelivered){
                    //an already saved notification is only returned when requested (returnExisting) and not expired
                    if(returnExisting==true) {
                        notificationModel = dbService.getNotification(notificationId)
                        val expDate = notificationModel.expirationDate
                        if (expDate != null && expDate.isBeforeNow){
                            this@BackendNotificationLoader.loadFinished(false,null,"Notification expired")
                            return@launch
                        }
                        result=true
                    }else{
                        this@BackendNotificationLoader.loadFinished(false,null,"Notification already delivered")
                        return@launch
                    }

                }

                //get notification data from backend
                val task= GetPushNotificationNetworkTask(mCoreModel,notificationId)
                // isSuccess is read right after start, so this code relies on start having
                // finished the request by the time it returns.
                task.start()
                if(task.isSuccess){
                    // This is an unchecked cast. A response that is not a map throws, and the
                    // catch block turns that into errorMessage.
                    val serverResult:Map<String, Any?> = task.response as Map<String, Any?>

                    notificationModel = NotificationElementModel.loadFromMap(serverResult)
                    val expiryDate = notificationModel?.expirationDate
                    // A null model and a past expiration date produce the same message, so callers
                    // cannot tell them apart.
                    if(notificationModel==null){
                        this@BackendNotificationLoader.loadFinished(false,null,"Notification unknown or expired")
                        return@launch
                    }else if (expiryDate!=null && expiryDate.isBeforeNow){
                        this@BackendNotificationLoader.loadFinished(false,null,"Notification unknown or expired")
                        return@launch
                    }

                    //Notification types OBJECT and APPLINK need the referenced object to be searched before saving
                    if(notificationModel.notificationType== NotificationType.OBJECT|| notificationModel.notificationType == NotificationType.APPLINK) {
                        result= searchNotificationObject(notificationModel,dbService)
                    }else{
                        // Types other than OBJECT and APPLINK are saved unchanged. For OBJECT and
                        // APPLINK, saving happens only when the object search finds a match.
                        dbService.saveNotification(notificationModel)
                        result=true
                    }
                }else{
                    //save error in log
                    if(mCoreModel.useLogging) LogDatabaseService.addLogAsync(LogLevel.PushNotification,"LoadNotificationFailed",notificationId+": "+task.message)
                }
            } catch (e: Exception) {
                if(mCoreModel.useLogging) LogDatabaseService.addLogAsync(LogLevel.PushNotification,"failed to retrieve secure notification",notificationId+": "+e.message)
                // Exceptions are not rethrown. The catch keeps whatever notificationModel was
                // assigned before the failure and passes it to loadFinished with result false.
                errorMessage=e.message
            }
            this@BackendNotificationLoader.loadFinished(result,notificationModel,errorMessage)
        }
    }

    fun loadWithTemplate(templateName:String,primaryKey:String){
        CoroutineScope(Dispatchers.Main).launch (Dispatchers.Default){
            var result= false
            var errorMessage:String?=null
            var notificationModel :NotificationElementModel? = null

            try{
                //getTemplate from backend
                val task= GetTemplateNotificationNetworkTask(mCoreModel,templateName)
                task.start()
                // A template notification is never checked against the database for earlier
                // delivery and is never checked for expiry.
                if(task.isSuccess){
                    val serverResult:Map<String, Any?> = task.response as Map<String, Any?>
                    notificationModel = NotificationElementModel.loadFromMap(serverResult)
                    if(notificationModel==null){
                        this@BackendNotificationLoader.loadFinished(false,null,"Notification template unknown")
                        return@launch
                    }
                    notificationModel.setIsOpenedWithTemplateLink()

                    // Templates of any other type leave result false and are not saved, although
                    // the parsed model is still handed to the callback.
                    if(notificationModel.notificationType==NotificationType.OBJECT|| notificationModel.notificationType == NotificationType.APPLINK){
                        notificationModel.primaryKey = primaryKey
                        val dbService=PushNotificationDatabaseService(mCoreModel)
                        result=searchNotificationObject(notificationModel,dbService)
                    }
                }else{
                    //save error in log
                    if(mCoreModel.useLogging) LogDatabaseService.addLogAsync(LogLevel.PushNotification,"LoadTemplateNotificationFailed",templateName+": "+task.message)
                    errorMessage="Notification couldn't be loaded. Network task failed"
                }

            } catch (e: Exception) {
                if(mCoreModel.useLogging) LogDatabaseService.addLogAsync(LogLevel.PushNotification,"failed to retrieve template notification",templateName+": "+e.message)
                errorMessage = e.message
            }
            this@BackendNotificationLoader.loadFinished(result,notificationModel,errorMessage)
        }
    }

    //search for searchableObject
    private fun searchNotificationObject(notificationModel:NotificationElementModel, dbService:PushNotificationDatabaseService):Boolean{
        var result=false
        val dataTemplate=mCoreModel.dataTemplatesByKey[notificationModel.metaObjectId] ?: return false
        val metaView = mCoreModel.metaViewsByKey[notificationModel.metaViewId] ?: return false
        val searchParams = HashMap<String, String>()
        // A null primaryKey searches for an empty string. A null keyField throws here, and that
        // exception reaches the caller's catch block.
        searchParams[dataTemplate.keyField!!.name] = notificationModel.primaryKey ?: ""
        val context= mCoreModel.currentContext
        SearchService(context,searchParams,metaView,1,true).setHasToSearchOnline(true).setSearchCompletedCallback{resultObjects,succeeded,_ ->
            if(succeeded && resultObjects!=null && resultObjects.isNotEmpty()){
                // Only the first match is used, even if several objects are returned.
                val dataObject = resultObjects[0] as MetaObjectModel
                //fill title and message with the fields of the found object
                notificationModel.notificationTitle = metaView.parseString(notificationModel.notificationTitle,dataObject.fields,dataTemplate)
                notificationModel.notificationMessage = metaView.parseString(notificationModel.notificationMessage,dataObject.fields,dataTemplate)

                dbService.saveNotification(notificationModel)
                result=true
            }
        }.searchSync()

        // result is only set inside the callback, so this return depends on searchSync running the
        // callback before it returns.
        return result
    }

    /**
     * The callback is posted to Dispatchers.Main, so the delegate always runs on the main thread.
     * A null delegate makes this a no-op.
     */
    private fun loadFinished(result:Boolean, notificationModel:NotificationElementModel?,errorMessage:String?){
        CoroutineScope(Dispatchers.Main).launch {
            callbackDelegate?.call(result, notificationModel, errorMessage)
        }
    }
}
