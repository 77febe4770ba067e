/*
 * Builds and draws the entries of a sliding navigation menu backed by an ArrayAdapter of
 * SlidingListItem. loadSlidingAdapterItems appends entries in a fixed order inside a main-thread
 * coroutine. It moves to the IO dispatcher for database, settings and sync-state lookups and back
 * to Main for each add, then calls notifyDataSetChanged once at the end. getView binds each item
 * to a recycled or newly inflated sliding_row view. getSlidingLastSyncString builds the subtitle
 * of the synchronisation entry from stored preferences and the current sync state.
 */
package de.bralevel.dashface.features.HamburgerMenu

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import com.readystatesoftware.viewbadger.BadgeView

import de.bralevel.dashface.DashfaceApplication
import de.bralevel.dashface.R
import de.bralevel.dashface.Settings
import de.bralevel.dashface.downloadcenter.syncadapter.SyncUtils
import de.bralevel.dashface.enums.SlidingMenuItem
import de.bralevel.dashface.features.ServiceCapabilities
import de.bralevel.dashface.features.appSettings.SettingKeys
import de.bralevel.dashface.features.push.PushNotificationDatabaseService
import de.bralevel.dashface.models.CoreModel
import de.bralevel.dashface.models.SearchResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The nullable context is asserted with !!, so passing null throws at construction; resource id 0
 * is given because getView inflates its own row layout instead of using the adapter's default.
 */
class SlidingListAdapter(context: Context?) : ArrayAdapter<SlidingListItem?>(context!!, 0) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // check for reusable view
        var convertView = convertView
        // Recycled rows keep whatever a previous item set on them, so every property below is
        // assigned on each call, including hiding the subtitle and badge, to avoid stale values.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.sliding_row, null)
        }

        //Icon
        val ivIcon = convertView!!.findViewById<ImageView>(R.id.row_icon)
        // getItem(position)!! throws if the list holds a null at this position, even though the
        // adapter's element type allows null.
        ivIcon.setImageResource(getItem(position)!!.iconRes)
        ivIcon.isEnabled = getItem(position)!!.enabled

        //Titel
        val tvTitle = convertView.findViewById<TextView>(R.id.row_title)
        tvTitle.text = getItem(position)!!.tag
        tvTitle.isEnabled = getItem(position)!!.enabled

        //SubTitle
        var hasSubTitle = false
        val tvSubTitle = convertView.findViewById<TextView>(R.id.row_subtitle)
        // The subtitle is shown only when the item has one; otherwise the hasSubTitle flag leaves
        // it false and the view is set to GONE so it takes no row height.
        if (getItem(position)?.subTitle != null) {
            hasSubTitle = true
            tvSubTitle.visibility = View.VISIBLE
            tvSubTitle.text = getItem(position)!!.subTitle
            tvSubTitle.isEnabled = getItem(position)!!.enabled
        }
        if (!hasSubTitle) {
            tvSubTitle.visibility = View.GONE
        }

        //Icon-Badge
        val ivBadge = convertView.findViewById<ImageView>(R.id.badge_icon)
        // The BadgeView is cached in the ImageView's tag under R.id.badge_icon, so a recycled row
        // reuses one badge instead of attaching a new one on every bind.
        var badge = ivBadge.getTag(R.id.badge_icon) as? BadgeView
        if (getItem(position)?.showBadge == true) {
            if (badge == null) {
                badge = BadgeView(context, ivBadge)
                ivBadge.setTag(R.id.badge_icon, badge)
            }
            // Concatenating with an empty string turns the number into text, e.g. badgeNumber 3
            // becomes "3".
            badge.text = "" + getItem(position)!!.badgeNumber
            badge.show()
        } else {
            badge?.hide()
        }

        // set tag
        convertView.tag = getItem(position)!!.item.ordinal

        //set enable
        convertView.isEnabled = getItem(position)!!.enabled
        // Before returning, the row's tag is set to the SlidingMenuItem ordinal, so the row
        // identifies its entry by enum position rather than by list position.
        return convertView
    }

    /**
     * Entries appear in the order they are added here; conditional ones are simply skipped, so
     * later entries move up. The method only appends and never clears existing items.
     */
    fun loadSlidingAdapterItems() {
        val mCoreModel = CoreModel.getInstance()
        // The coroutine runs on a new Main scope, so this function returns before any item is
        // added; add calls stay on the main thread, where the adapter's views are used.
        CoroutineScope(Dispatchers.Main).launch {
            //about
            add(SlidingListItem(
                    context.getString(R.string.about),
                    R.mipmap.ic_launcher,
                    SlidingMenuItem.About))

            //settings
            add(SlidingListItem(
                    context.getString(R.string.settings),
                    R.drawable.ic_action_settings,
                    SlidingMenuItem.Settings))

            // change password
            val changePasswordEntry = DashfaceApplication.getInstance().settings.settingsConfiguration
                    .getEntry(SettingKeys.CHANGE_PASSWORD_VISIBLE)
            // A missing CHANGE_PASSWORD_VISIBLE entry counts as visible, so the item appears
            // whenever the service supports the feature unless the entry exists and is hidden.
            if (ServiceCapabilities.supportsFeature(ServiceCapabilities.FEATURE.Change_Password) &&
                    (changePasswordEntry == null || changePasswordEntry.isVisible)) {
                add(SlidingListItem(
                        context.getString(R.string.change_password),
                        R.drawable.ic_lock_lock,
                        SlidingMenuItem.ChangePassword))
            }

            //notifications
            if (mCoreModel.pushNotificationsEnabled) {
                // The unread count is read from the database off the main thread, and the add is
                // switched back to Main.
                withContext(Dispatchers.IO) {
                    val databaseService = PushNotificationDatabaseService(mCoreModel)
                    val unreadCount = databaseService.getNotificationCount(true)
                    withContext(Dispatchers.Main) {
                        // Positional arguments are subtitle null, enabled true, badge shown only
                        // when unreadCount > 0, and the count as badge number; for example, 0
                        // unread gives a plain entry with no badge.
                        add(SlidingListItem(
                                context.getString(R.string.notifications),
                                R.drawable.ic_notifications_active_24px,
                                SlidingMenuItem.PushNotifications,
                                null,
                                true,
                                unreadCount > 0,
                                unreadCount))
                    }
                }
            }

            //Download-Center
            withContext(Dispatchers.IO) {
                // The settings lookup and the offline-object checks run on IO; a missing
                // DLC_VISIBLE entry counts as visible.
                val dlcEntry = DashfaceApplication.getInstance().settings.settingsConfiguration
                        .getEntry(SettingKeys.DLC_VISIBLE)
                // The Download-Center appears if either offline objects or saved search results
                // exist, combined with the visibility rule above.
                if ((mCoreModel.hasOfflineObjects || SearchResult.hasSavedObjects()) &&
                        (dlcEntry == null || dlcEntry.isVisible)) {
                    withContext(Dispatchers.Main) {
                        add(SlidingListItem(
                                context.getString(R.string.downloadCenter),
                                android.R.drawable.ic_menu_preferences,
                                SlidingMenuItem.DownloadCenter))
                    }
                }
            }

            //Files
            if (ServiceCapabilities.supportsFeature(ServiceCapabilities.FEATURE.Binary_Streaming))
                // Without braces, the if governs only this add call.
                add(SlidingListItem(
                        context.getString(R.string.files),
                        R.drawable.ic_menu_archive,
                        SlidingMenuItem.Files))

            //Sync Online - Offline
            withContext(Dispatchers.IO) {
                // The whole sync and offline-mode block is skipped unless offline objects exist.
                if (mCoreModel.hasOfflineObjects) { //active, when use Offline-Store.
                    val slidingLastSyncString = getSlidingLastSyncString(mCoreModel)
                    withContext(Dispatchers.Main) {
                        // The sync entry is enabled only when neither SyncUtils check reports a
                        // sync, so it cannot be started while one is active or running.
                        val sli = SlidingListItem(
                                context.getString(R.string.start_synchronisation),
                                R.drawable.navigation_refresh,
                                SlidingMenuItem.StartSynch,
                                slidingLastSyncString,
                                !SyncUtils.IsSyncActive(this@SlidingListAdapter.context)
                                        && !SyncUtils.GetSyncRunning(this@SlidingListAdapter.context))
                        add(sli)
                    }
                    // Offline-Mode
                    val offlineModeEntry = DashfaceApplication.getInstance().settings.settingsConfiguration
                            .getEntry(SettingKeys.USE_OFFLINE_MODE)
                    // Unlike the other settings checks, a missing USE_OFFLINE_MODE entry hides the
                    // toggle; it must exist, be visible and not readonly, and offline mode must be
                    // MANUALLY.
                    if (DashfaceApplication.getInstance().settings.offlineMode == Settings.OfflineMode.MANUALLY &&
                            (offlineModeEntry != null && offlineModeEntry.isVisible && !offlineModeEntry.isReadonly)) {
                        withContext(Dispatchers.Main) {
                            // Both branches map to ToggleOfflineMode; only the label and icon
                            // differ: when useCache() is true the entry offers to deactivate
                            // offline mode, otherwise to activate it.
                            if (mCoreModel.useCache()) {
                                add(SlidingListItem(
                                        context.getString(R.string.deactivate_offline_mode),
                                        R.drawable.perm_group_network,
                                        SlidingMenuItem.ToggleOfflineMode))
                            } else {
                                add(SlidingListItem(
                                        context.getString(R.string.activate_offline_mode),
                                        R.drawable.ic_action_airplane_mode_on,
                                        SlidingMenuItem.ToggleOfflineMode))
                            }
                        }
                    }
                }
            }

            //OpenSource
            add(SlidingListItem(
                    context.getString(R.string.open_source_licenses),
                    R.drawable.ic_input_get,
                    SlidingMenuItem.OpenSource))

            //LogOff
            add(SlidingListItem(
                    context.getString(R.string.log_off),
                    R.drawable.btn_close_normal,
                    SlidingMenuItem.Logout))

            // Export Log is listed only when logging is enabled.
            if (mCoreModel.useLogging) {
                //Exportlog
                add(SlidingListItem(
                        context.getString(R.string.export_log),
                        android.R.drawable.ic_menu_share,
                        SlidingMenuItem.ExportLog))
            }

            // The debug entries are added only when the application reports debug permissions;
            // their labels are fixed strings rather than resources.
            if (DashfaceApplication.getInstance().hasDebugPermissions()) {
                //Clearlog
                add(SlidingListItem(
                        context.getString(R.string.clear_log),
                        android.R.drawable.ic_menu_delete,
                        SlidingMenuItem.ClearLog))
                //SQLiteRaw
                add(SlidingListItem(
                        "SQLITE-Raw",
                        android.R.drawable.ic_menu_preferences,
                        SlidingMenuItem.SQLiteRaw))
                //Show Debug-LOG
                add(SlidingListItem(
                        "Debug-LOG",
                        android.R.drawable.ic_menu_preferences,
                        SlidingMenuItem.ShowLog))
                //Leave Debugmode
                add(SlidingListItem(
                        "Debugmode verlassen",
                        android.R.drawable.ic_menu_preferences,
                        SlidingMenuItem.LeaveDebugmode))
            }
            // One notification after all adds refreshes the list in one pass.
            notifyDataSetChanged()
        }
    }

    /**
     * Returns null only when no sync is in progress, the server is not busy and no last sync date
     * is stored, which makes getView hide the subtitle.
     */
    private fun getSlidingLastSyncString(mCoreModel: CoreModel): String? {
        val mPreferences = mCoreModel.sharedPreferences
        var lastSyncDateString = mPreferences.getString("LastDownloadSyncDateString", null)
        var statusText: String? = null
        if (SyncUtils.IsSyncActive(mCoreModel.currentContext)
                || SyncUtils.GetSyncRunning(mCoreModel.currentContext)) {
            //sync laeuft gerade
            if (lastSyncDateString == null) {
                // During a running sync with no stored date, the date part becomes "-", giving the
                // sliding_last_sync_string pattern filled with "-" and the in-progress text.
                lastSyncDateString = "-"
            }
            statusText = context.getString(R.string.sync_state_in_progress)
        } else if (SyncUtils.isServerBusy(mCoreModel.currentContext)) {
            //server ist busy
            if (lastSyncDateString == null) {
                lastSyncDateString = "-"
            }
            statusText = context.getString(R.string.sync_state_busy)
        } else {
            if (lastSyncDateString == null) {
                return null
            } else {
                // A missing LastDownloadSyncSucceed key defaults to true, so a stored date without
                // a result flag is reported as success.
                val syncSucceeded = mPreferences.getBoolean("LastDownloadSyncSucceed", true)
                statusText = if (syncSucceeded) {
                    context.getString(R.string.sync_state_succeed)
                } else {
                    context.getString(R.string.sync_state_error)
                }
            }
        }
        // Both format arguments are non-null here: each branch that reaches this line sets a date
        // and a status text.
        return context.getString(R.string.sliding_last_sync_string, lastSyncDateString, statusText)
    }
}
