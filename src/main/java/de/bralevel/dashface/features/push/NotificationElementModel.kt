/*
 * Holds one push notification and builds it from one of two sources: an incoming key/value map,
 * where the expiration time is an ISO string converted to UTC and the retrieve time is stamped
 * now, or a stored cursor row, where both times are plain "yyyy-MM-dd HH:mm:ss" strings and the
 * read flag is a number. Fields are read-only from outside except primaryKey, title, message and
 * read, so the loaders set the rest. writeIntoIntent copies the id and template-link flag into an
 * Intent. The companion's loadIconIntoView picks the icon by type, fetching a template icon in the
 * background and posting the result back to the view.
 */
package de.bralevel.dashface.features.push

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import de.bralevel.dashface.R
import de.bralevel.dashface.helper.Util
import de.bralevel.dashface.models.CoreModel
import de.bralevel.dashface.models.DataTemplateModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.sqlcipher.Cursor
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.ISODateTimeFormat

class NotificationElementModel {
    var primaryKey: String? = null
    var notificationId: String? = null
        private set
    var notificationTitle: String? = null
    var notificationMessage: String? = null
    /**
     * Starts false and only setIsOpenedWithTemplateLink turns it on; it travels to the receiver
     * through writeIntoIntent.
     */
    var isOpenedWithTemplateLink = false
        private set
    var expirationDate: DateTime? = null
        private set
    var retrieveDate: DateTime? = null
        private set
    var metaViewId: String? = null
        private set
    var metaObjectId: String? = null
        private set
    var notificationType: NotificationType? = null
        private set
    /**
     * Left publicly writable so the detail screen can mark the notification read or unread before
     * saving it.
     */
    var read = false


    fun writeIntoIntent(intent: Intent) {
        intent.putExtra(ID, notificationId)
        // Always true, so whoever reads the Intent can tell it came from a push notification.
        intent.putExtra("IS_PUSH_INTENT", true)
        intent.putExtra(OPENED_WITH_TEMPLATE_LINK, isOpenedWithTemplateLink)
    }

    fun setIsOpenedWithTemplateLink() {
        isOpenedWithTemplateLink = true
    }

    companion object {
        const val NOTIFICATION_TITLE = "NotificationTitle"
        const val NOTIFICATION_MESSAGE = "NotificationText"
        const val EXPIRATION_DATE = "ExpirationDate"
        const val META_VIEW_ID = "MetaViewId"
        const val META_OBJECT_ID = "MetaObjectId"
        const val PRIMARY_KEY = "PrimaryKey"
        const val NOTIFICATION_TYPE = "Type"
        const val OPENED_WITH_TEMPLATE_LINK = "OPENED_WITH_TEMPLATE_LINK"
        const val ID = "Id"

        @JvmStatic
        fun loadFromMap(map: Map<String, Any?>): NotificationElementModel? {
            return try {
                val elementModel = NotificationElementModel()
                elementModel.notificationId =
                    if (map.containsKey("Id")) map["Id"] as String? else null
                elementModel.metaObjectId =
                    if (map.containsKey("MetaObjectId")) map["MetaObjectId"] as String? else null
                elementModel.metaViewId =
                    if (map.containsKey("MetaViewId")) map["MetaViewId"] as String? else null
                elementModel.primaryKey =
                    if (map.containsKey("PrimaryKey")) map["PrimaryKey"] as String? else null
                elementModel.notificationTitle =
                    if (map.containsKey("NotificationTitle")) map["NotificationTitle"] as String? else null
                elementModel.notificationMessage =
                    if (map.containsKey("NotificationText")) map["NotificationText"] as String? else null
                elementModel.notificationType =
                    NotificationType.values()[map["Type"] as Int]
                val isoDateTimeFormat = ISODateTimeFormat.dateTimeParser()
                val expirationDateString = map["ExpirationDate"] as String
                elementModel.expirationDate =
                    isoDateTimeFormat.parseDateTime(expirationDateString).toDateTime(DateTimeZone.UTC)
                // The map carries no retrieve time, so the moment of parsing is used, and a
                // freshly received notification always starts unread.
                elementModel.retrieveDate = DateTime.now()
                elementModel.read = false
                elementModel
            } catch (ex: Exception) {
                ex.printStackTrace()
                null
            }
        }

        @JvmStatic
        fun loadFromCursor(cursor: Cursor): NotificationElementModel {
            val elementModel = NotificationElementModel()
            for (name in cursor.columnNames) {
                val i = cursor.getColumnIndex(name)
                when (name) {
                    "Id" -> elementModel.notificationId = cursor.getString(i)
                    "NotificationTitle" -> elementModel.notificationTitle = cursor.getString(i)
                    "NotificationMessage" -> elementModel.notificationMessage = cursor.getString(i)
                    "NotificationType" -> elementModel.notificationType =
                        NotificationType.values()[cursor.getLong(i).toInt()]
                    "MetaViewId" -> elementModel.metaViewId = cursor.getString(i)
                    "MetaObjectId" -> elementModel.metaObjectId = cursor.getString(i)
                    "PrimaryKey" -> elementModel.primaryKey = cursor.getString(i)
                    "ExpirationDate" -> {
                        val pattern = "yyyy-MM-dd HH:mm:ss"
                        val formatter = DateTimeFormat.forPattern(pattern)
                        // No zone is set on the formatter, so the stored string is read in its
                        // default zone.
                        elementModel.expirationDate = formatter.parseDateTime(cursor.getString(i))
                    }
                    "RetrieveDate" -> {
                        val pattern = "yyyy-MM-dd HH:mm:ss"
                        val formatter = DateTimeFormat.forPattern(pattern)
                        elementModel.retrieveDate = formatter.parseDateTime(cursor.getString(i))
                    }
                    "Read" -> elementModel.read = cursor.getLong(i) == 1L
                }
            }
            return elementModel
        }

        fun loadIconIntoView(imageView: ImageView, notification: NotificationElementModel) {
            if (notification.notificationType == NotificationType.MESSAGE) {
                imageView.setImageResource(R.drawable.ic_message_24px)
            } else {
                // Null when metaObjectId is null or no template is registered under it.
                val templateModel =
                    CoreModel.getInstance().dataTemplatesByKey[notification.metaObjectId] as DataTemplateModel?
                if (templateModel?.iconPath != null) {
                    // The image fetch runs on the Default dispatcher in a new scope, so the caller
                    // returns before the icon is set.
                    CoroutineScope(Dispatchers.Default).launch {
                        // The path's hash serves as the image cache key, so the same path reuses
                        // the same cache entry.
                        val iconCacheKey = templateModel.iconPath.hashCode().toString()
                        val iconImage = Util.getImage(
                            templateModel.iconPath,
                            iconCacheKey,
                            false
                        ) as BitmapDrawable?
                        if ((iconImage?.bitmap?.width ?: 0) > 0) {
                            // The view is touched only through post, which moves the update back
                            // onto the view's UI thread.
                            imageView.post {
                                imageView.setImageDrawable(
                                    iconImage
                                )
                            }
                        } else {
                            imageView.post {
                                imageView.setImageResource(
                                    R.drawable.ic_assignment_24px
                                )
                            }
                        }
                    }
                } else {
                    // With no template or no icon path, the generic icon is set at once without
                    // any background work.
                    imageView.setImageResource(R.drawable.ic_assignment_24px)
                }
            }
        }
    }
}
