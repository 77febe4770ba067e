/*
 * Shows one notification in detail and lets the user open the object it points to, mark it unread
 * or delete it. The convenience constructor stores the model and database service and puts the id
 * into the arguments. After the system recreates the fragment, onCreateView reloads the
 * notification by that id instead. Every onStart marks the notification read, saves it and reloads
 * the sliding menu, while the overflow menu can undo the read mark or delete the entry. The open
 * button searches by the template's key field and opens the first hit, or blinks an error border.
 */
package de.bralevel.dashface.features.push

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.widget.PopupMenu
import de.bralevel.dashface.DashfaceApplication
import de.bralevel.dashface.R
import de.bralevel.dashface.databinding.NotificationDetailViewBinding
import de.bralevel.dashface.features.search.SearchService
import de.bralevel.dashface.fragments.MetaViewFragment
import de.bralevel.dashface.models.CoreModel
import de.bralevel.dashface.models.MetaObjectModel
import de.bralevel.dashface.scripting.ScriptingContainer

class NotificationViewDetailFragment() : MetaViewFragment() {
    private lateinit var mNotificationModel: NotificationElementModel
    lateinit var dbService: PushNotificationDatabaseService
    lateinit var binding: NotificationDetailViewBinding
    var mCoreModel: CoreModel = CoreModel.getInstance()
    private var isFirstTime = true

    constructor(notificationModel: NotificationElementModel, dbService: PushNotificationDatabaseService) : this() {
        mNotificationModel = notificationModel
        this.dbService = dbService
        // Keeping the id in the arguments is what lets the recreation path in onCreateView find
        // the notification again.
        arguments = Bundle().apply { putString(NotificationElementModel.ID, notificationModel.notificationId) }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // The system recreates the fragment through the no-argument constructor, so the
        // notification is loaded again by the id kept in the arguments.
        if (!::mNotificationModel.isInitialized) {
            // A new service is built over the shared core model because the one passed to the
            // constructor is not present after recreation.
            dbService = PushNotificationDatabaseService(mCoreModel)
            mNotificationModel = dbService.getNotification(requireArguments().getString(NotificationElementModel.ID))
        }
        // Inflate the layout for this fragment
        binding = NotificationDetailViewBinding.inflate(inflater, container, false)
        val view: View = binding.root
        binding.headerBar.setTitle(getString(R.string.notification))
        NotificationElementModel.loadIconIntoView(binding.notificationIcon, mNotificationModel)
        binding.notificationTitle.text = mNotificationModel!!.notificationTitle
        binding.notificationText.text = mNotificationModel!!.notificationMessage
        val notificationDate = mNotificationModel!!.retrieveDate
        // The date is formatted with the pattern from the last_update_date_format resource after a
        // "Retrieved: "-style label.
        binding.notificationRetrieveDate.text =
            (getString(R.string.retrieved)
                    + ": " + notificationDate?.toString(getString(R.string.last_update_date_format)))
        // The open button is shown only for OBJECT and APPLINK notifications.
        binding.btnOpenObject.visibility =
            if (mNotificationModel!!.notificationType == NotificationType.OBJECT
                || mNotificationModel!!.notificationType == NotificationType.APPLINK
            ) View.VISIBLE else View.GONE
        binding.btnOpenObject.setOnClickListener { btnOpenObjectClick() }
        binding.headerBar.findViewById<View>(R.id.moreOverflowButton).setOnClickListener { v ->
            btnShowPopupMenuClick(
                v
            )
        }
        return view
    }

    override fun onStart() {
        super.onStart()

        // This runs on every start, so after "mark unread" a notification is marked read again
        // when the fragment returns to the foreground.
        mNotificationModel.read = true
        dbService.saveNotification(mNotificationModel)
        // Reloads the sliding menu so it picks up the changed read state.
        DashfaceApplication.getInstance().rootActivity.loadSlidingMenu()
    }

    private fun btnOpenObjectClick() {
        // If either the template or the view is unknown, the click does nothing.
        val templateModel =
            mCoreModel.dataTemplatesByKey[mNotificationModel!!.metaObjectId]
                ?: return
        val metaViewModel =
            mCoreModel.metaViewsByKey[mNotificationModel!!.metaViewId]
                ?: return
        val criterias: MutableMap<String, String> = HashMap()
        // The criterion maps the key field's name to the primary key, e.g. key field "OrderNo" and
        // primary key "4711" give {"OrderNo": "4711"}. A null key becomes "".
        criterias[templateModel.keyField!!.name] = mNotificationModel!!.primaryKey ?: ""
        val context = mCoreModel.currentContext
        SearchService(context, criterias, metaViewModel, 1, true)
            .setSearchCompletedCallback { selectedObjects, success, _ ->
                if (success == true && selectedObjects != null && selectedObjects.isNotEmpty()) {
                    val obj = selectedObjects[0] as MetaObjectModel
                    mCoreModel.masterActivityManager.loadActivity(
                        metaViewModel, obj, this
                    )
                } else {
                    // A failed search, null objects or an empty result shows the blinking error
                    // frame.
                    showError()
                }
            }.search()
    }

    private fun btnShowPopupMenuClick(v: View) {
        val popupMenu = PopupMenu(activity, v)
        popupMenu.setOnMenuItemClickListener { menuItem: MenuItem -> this.onMenuItemSelected(menuItem) }
        popupMenu.inflate(R.menu.notification_detailview_menu)
        popupMenu.show()
    }

    /**
     * Returns true for every item, so each click counts as handled even if it matched neither id.
     */
    private fun onMenuItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.mark_unread) {
            mNotificationModel.read = false
            dbService.saveNotification(mNotificationModel)
            DashfaceApplication.getInstance().rootActivity.loadSlidingMenu()
        }
        if (item.itemId == R.id.delete) {
            dbService.deleteNotification(mNotificationModel)
            // After deletion the fragment removes itself from the back stack.
            parentFragmentManager.popBackStack()
        }
        return true
    }

    private fun showError() {
        binding.flError.visibility = View.VISIBLE
        val anim = AlphaAnimation(1.0f, 0.0f)
        // Each pass lasts 600 ms and fades the alpha from 1 to 0. With repeatCount 7 and REVERSE
        // there are 8 passes in all (4.8 s), ending back at full opacity.
        anim.duration = 600
        anim.interpolator = LinearInterpolator()
        anim.repeatCount = 7
        anim.repeatMode = Animation.REVERSE
        binding.viewErrorBorder.startAnimation(anim)
    }

    private fun hideError() {
        binding.flError.visibility = View.GONE
    }

    override fun getScriptingContainer(): ScriptingContainer? {
        // Returns null because this screen provides no scripting container.
        return null
    }
}
