/*
 * Shows the stored push notifications as a list and passes a chosen one to a detail fragment
 * through the master activity manager. onCreate sets up the core model and database service.
 * onCreateView builds the list, the swipe refresh and the overflow menu. reloadNotificationList
 * refills the shared list from the database. A notification passed to the constructor is opened in
 * onStart instead of waiting for a click. A local broadcast received while the fragment is resumed
 * reloads the list and the sliding menu.
 */
package de.bralevel.dashface.features.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.os.AsyncTask
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import de.bralevel.dashface.DashfaceApplication
import de.bralevel.dashface.R
import de.bralevel.dashface.databinding.NotificationListViewBinding
import de.bralevel.dashface.features.search.SearchService
import de.bralevel.dashface.fragments.MetaViewFragment
import de.bralevel.dashface.helper.Util
import de.bralevel.dashface.models.CoreModel
import de.bralevel.dashface.models.MetaObjectModel
import de.bralevel.dashface.models.MetaViewModel
import de.bralevel.dashface.scripting.ScriptingContainer

import java.util.ArrayList
import java.util.HashMap

class NotificationViewFragment : MetaViewFragment {
    private lateinit var mCoreModel: CoreModel
    private var allowClick: Boolean = true
    /**
     * Backing list shared with the adapter. It is cleared and refilled in place, so adapter
     * positions and selectRow indices always refer to the same elements.
     */
    private val mNotifications = ArrayList<NotificationElementModel>()
    /**
     * Created in onCreate. Every method that dereferences it with !! relies on onCreate having run
     * first.
     */
    private var dbService: PushNotificationDatabaseService? = null
    /**
     * Set in onCreateView. reloadNotificationList and the refresh callback dereference it with !!,
     * so they must not run before the view exists.
     */
    var binding: NotificationListViewBinding? = null

    /**
     * Registered in onResume and unregistered in onPause, so only broadcasts that arrive while the
     * fragment is resumed reach it. Each one reloads the list and asks the root activity to reload
     * its sliding menu.
     */
    private val notificationRecieved: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            reloadNotificationList()
            DashfaceApplication.getInstance().rootActivity.loadSlidingMenu()
        }
    }

    // Set when the fragment should directly show the details of a notification
    // instead of reloading the list view first
    private var mNotificationToOpen: NotificationElementModel? = null

    constructor()

    /**
     * Stores a notification to open directly. onStart consumes it and clears the field.
     */
    constructor(notifcationToOpen: NotificationElementModel?) {
        mNotificationToOpen = notifcationToOpen
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        mCoreModel = DashfaceApplication.getInstance().coreModel
        dbService = PushNotificationDatabaseService(mCoreModel)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val binding = NotificationListViewBinding.inflate(inflater, container, false)
        this.binding = binding

        val rootViewGroup = binding.root

        binding.headerBar.setTitle(getString(R.string.notifications))

        binding.list.onItemClickListener = mItemClickHandler
        binding.list.adapter = NotificationViewAdapter(requireActivity(), R.layout.notification_list_row_item, mNotifications)

        // The loader runs on the thread pool. Its callback ignores the values passed to it and
        // posts back to the swipe container, so stopping the spinner and reloading the list happen
        // on the UI thread.
        binding.swipeContainer.setOnRefreshListener { // Load notifications which are on the backend but were not delivered to the device
            // Reload the current list
            val loader = BackendUndeliveredNotificationsLoader(mCoreModel) { _, _, _ ->
                this.binding!!.swipeContainer.post {
                    this.binding!!.swipeContainer.isRefreshing = false
                    reloadNotificationList()
                }
            }
            loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
        binding.swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light)
        binding.headerBar.findViewById<View>(R.id.moreOverflowButton).setOnClickListener { btnShowPopupMenuClick(it) }

        return rootViewGroup
    }

    /**
     * onStart runs before onResume and clears mNotificationToOpen on every path, so the list is
     * reloaded here.
     */
    override fun onResume() {
        super.onResume()
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(notificationRecieved,
                IntentFilter("NOTIFICATION_RECIEVED"))
        if (mNotificationToOpen == null) {
            reloadNotificationList()
        }
    }

    override fun onStart() {
        super.onStart()
        allowClick = true
        // If there's a notification that has to be shown, open it and remove it as a pending notification
        if (mNotificationToOpen != null) {
            // search for the id and load the activity if this notification was
            // sent with additional searchterms
            if (mNotificationToOpen!!.isOpenedWithTemplateLink) {
                // An unknown template or view key clears mNotificationToOpen and returns, so
                // onResume reloads the list.
                val dataTemplateModel = mCoreModel.dataTemplatesByKey[mNotificationToOpen!!.metaObjectId]
                        ?: run { mNotificationToOpen = null; return }
                val metaViewModel = mCoreModel.metaViewsByKey[mNotificationToOpen!!.metaViewId]
                        ?: run { mNotificationToOpen = null; return }
                // The search matches the data template's key field against the notification's
                // primary key. An empty string is used when the primary key is null.
                val searchTerms: MutableMap<String, String> = HashMap()
                searchTerms[dataTemplateModel.keyField!!.name] = mNotificationToOpen!!.primaryKey ?: ""
                // Only the first result is opened. A failed or empty search opens nothing and
                // leaves the reloaded list showing.
                SearchService(mCoreModel.currentContext, searchTerms, metaViewModel, 1, true).setSearchCompletedCallback { resultList, success, _ ->
                    if (!success || resultList == null || resultList.isEmpty()) return@setSearchCompletedCallback
                    val metaObject = resultList[0] as MetaObjectModel
                    mCoreModel.masterActivityManager.loadActivity(metaViewModel, metaObject, this@NotificationViewFragment)
                }.search()
            } else {
                openNotificationElement(mNotificationToOpen!!)
            }
            // Cleared right away, while the search above may still be running, so the same
            // notification is not opened again on a later start.
            mNotificationToOpen = null
        }
    }

    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(notificationRecieved)
    }

    /**
     * v must be non-null because it anchors the popup. Menu choices are routed to
     * onMenuItemSelected.
     */
    fun btnShowPopupMenuClick(v: View?) {
        val popup = PopupMenu(requireActivity(), v!!)
        popup.setOnMenuItemClickListener { item: MenuItem -> this.onMenuItemSelected(item) }
        popup.inflate(R.menu.notification_list_menu)
        popup.show()
    }

    /**
     * Each database action is followed by a list reload and a sliding menu reload, so the rows and
     * the menu show the new read or deleted state. Any other item is also reported as handled,
     * because the method returns true.
     */
    private fun onMenuItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.mark_all_read) {
            dbService!!.markAllNotificationsRead()
            reloadNotificationList()
            DashfaceApplication.getInstance().rootActivity.loadSlidingMenu()
        }
        if (item.itemId == R.id.delete_all) {
            dbService!!.deleteAllNotifications()
            reloadNotificationList()
            DashfaceApplication.getInstance().rootActivity.loadSlidingMenu()
        }
        return true
    }

    override fun getMetaView(): MetaViewModel {
        return mMetaViewModel
    }

    /**
     * Reads the notifications from the database, replaces the contents of mNotifications and
     * attaches a fresh adapter so every row is redrawn. It needs both dbService and binding, so it
     * works only after onCreate and onCreateView.
     */
    private fun reloadNotificationList() {
        val notifications = dbService!!.getAllNotifications(true)
        mNotifications.clear()
        mNotifications.addAll(notifications)
        binding!!.list.adapter = NotificationViewAdapter(requireActivity(), R.layout.notification_list_row_item, mNotifications)
    }

    private val mItemClickHandler = AdapterView.OnItemClickListener { parent: AdapterView<*>?, view: View?, position: Int, id: Long -> selectRow(position) }

    /**
     * The position comes straight from the ListView and indexes mNotifications, which holds
     * exactly the adapter's items. Clicks are ignored while allowClick is false; onStart sets it
     * back to true.
     */
    private fun selectRow(position: Int) {
        if (!allowClick) return
        openNotificationElement(mNotifications[position])
    }

    /**
     * The detail fragment gets the same database service instance. The master activity manager
     * handles showing it.
     */
    private fun openNotificationElement(notificationModel: NotificationElementModel) {
        val notificationViewDetailFragment = NotificationViewDetailFragment(notificationModel, dbService!!)
        mCoreModel.masterActivityManager.openNotificationDetail(this, notificationViewDetailFragment)
    }

    /**
     * This view has no scripting container.
     */
    override fun getScriptingContainer(): ScriptingContainer? {
        return null
    }

    /**
     * A row is inflated only when no view is handed in for reuse. The minimum height and
     * background are applied only at inflation. Text, icon, typefaces and the unread marker are
     * set on every call, because a reused row may still show the previous notification's state.
     */
    private inner class NotificationViewAdapter(context: Context, private val mTextViewResourceId: Int, private val mItems: List<NotificationElementModel>) : ArrayAdapter<NotificationElementModel?>(context, mTextViewResourceId, mItems) {
        override fun getView(position: Int, view: View?, parent: ViewGroup): View {
            var currentView = view
            if (currentView == null) {
                val vi = LayoutInflater.from(DashfaceApplication.getInstance())
                currentView = vi.inflate(mTextViewResourceId, null)

                // Enforce minimum height of 50dp
                val row = currentView.findViewById<View>(R.id.row)
                // Util.dipToPx turns 50 density-independent pixels into pixels for this context's
                // screen.
                row.minimumHeight = Util.dipToPx(context, 50)
                val outValue = TypedValue()
                // Resolves the theme's activatedBackgroundIndicator attribute to a resource id,
                // which becomes the row's background.
                requireActivity().theme.resolveAttribute(android.R.attr.activatedBackgroundIndicator, outValue, true)
                currentView.setBackgroundResource(outValue.resourceId)
            }
            val currentNotification = mItems[position]
            val icon = currentView.findViewById<ImageView>(android.R.id.icon1)
            icon.visibility = View.VISIBLE
            NotificationElementModel.loadIconIntoView(icon, currentNotification)
            run {
                val tv = currentView.findViewById<TextView>(android.R.id.title)
                tv.text = currentNotification.notificationTitle
                if (!currentNotification.read) {
                    tv.setTypeface(null, Typeface.BOLD)
                } else {
                    tv.setTypeface(null, Typeface.NORMAL)
                }
            }
            val detailText = currentView.findViewById<TextView>(android.R.id.summary)
            detailText.text = currentNotification.notificationMessage
            if (!currentNotification.read) {
                detailText.setTypeface(null, Typeface.BOLD)
            } else {
                detailText.setTypeface(null, Typeface.NORMAL)
            }
            val unread = currentView.findViewById<View>(R.id.unread_box)
            if (currentNotification.read) {
                unread.visibility = View.INVISIBLE
            } else {
                unread.visibility = View.VISIBLE
            }
            // The row stores its current position in its tag.
            currentView.tag = position
            return currentView
        }
    }

    companion object {
        const val NOTIFICATIONS_FRAGMENT_TAG = "NOTIFICATIONS_FRAGMENT_TAG"
    }
}
