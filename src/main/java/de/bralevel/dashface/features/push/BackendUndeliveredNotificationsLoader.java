/*
 * Fetches the notifications the backend has not yet delivered, stores the usable ones locally and
 * posts one summary notification for them. doInBackground runs
 * GetUndeliveredNotificationsNetworkTask and hands its response, a list of maps, to
 * loadNotificationFromRawList, which walks it one index at a time. OBJECT entries continue the
 * walk from a search callback, and other entries continue it directly. Kept entries collect in
 * resultNotificationList, and once the index passes the end, that list goes to
 * presentNewNotifications. The delegate is told whether the run failed or succeeded.
 */
package de.bralevel.dashface.features.push;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.LaunchActivity;
import de.bralevel.dashface.R;
import de.bralevel.dashface.features.logging.LogDatabaseService;
import de.bralevel.dashface.features.logging.LogLevel;
import de.bralevel.dashface.features.search.SearchService;
import de.bralevel.dashface.models.CoreModel;
import de.bralevel.dashface.models.DataTemplateModel;
import de.bralevel.dashface.models.MetaObjectModel;
import de.bralevel.dashface.models.MetaViewModel;
import de.bralevel.dashface.network.GetUndeliveredNotificationsNetworkTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;

/**
 * Like any AsyncTask, an instance runs once; the raw and result lists are instance state shared by
 * the recursive walk and its search callbacks.
 */
public class BackendUndeliveredNotificationsLoader extends AsyncTask<Object, Object, Object> {

    /**
     * Tag for the summary notification; paired with FirebaseService.NOTIFICATION_ID, each later
     * summary replaces the earlier one.
     */
    public final static String X_NEW_NOTIFICATIONS = "X_NEW_NOTIFICATIONS";
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private CoreModel mCoreModel;
    private final IBackendNotificationLoaderCallback callbackDelegate;
    /**
     * Filled during the walk with each entry that was saved; only these count toward the summary
     * text.
     */
    List<NotificationElementModel> resultNotificationList = new ArrayList<>();
    List<Map<String, Object>> rawNotificationList;

    public BackendUndeliveredNotificationsLoader(CoreModel coreModel, IBackendNotificationLoaderCallback delegate){
        callbackDelegate = delegate;
        mCoreModel = coreModel;

    }

    @Override
    protected Object doInBackground(Object... objects) {
        try{

            GetUndeliveredNotificationsNetworkTask notificationTask = new GetUndeliveredNotificationsNetworkTask(mCoreModel);
            notificationTask.start();
            if(notificationTask.isSuccess()) {
                // The response is cast unchecked to a list of string-keyed maps, one map per
                // notification, and the walk starts at index 0.
                rawNotificationList = (List<Map<String, Object>>)notificationTask.getResponse();
                loadNotificationFromRawList(0);

            } else {

                    if (mCoreModel.getUseLogging()) {
                        LogDatabaseService.INSTANCE.addLogAsync(LogLevel.PushNotification, "LoadUndeliveredNotificationFailed", notificationTask.getMessage());
                    }
                    if (callbackDelegate != null){
                        callbackDelegate.call(false, null, notificationTask.getMessage());
                    }
                    return null;
            }

        }
        catch (Exception e){
            if (mCoreModel.getUseLogging()) {
                LogDatabaseService.INSTANCE.addLogAsync(LogLevel.PushNotification, "failed to retrieve secure notification", e.getMessage());
            }

            // The delegate is told the load failed. A request that completes with isSuccess false
            // also reports failure to the delegate.
            if (callbackDelegate != null){
                callbackDelegate.call(false, null, e.getMessage());
            }
            // The exception becomes the task result, while the other paths return null.
            return  e;
        }

        // Success is reported with a null notification, since loaded entries go to the database
        // and the summary rather than to the delegate.
        if (callbackDelegate != null){
            callbackDelegate.call(true, null, null);
        }
        return null;
    }

    /**
     * Walks rawNotificationList from index to its end by recursion rather than a loop, so an
     * OBJECT entry can resume the walk from inside its search callback. With three entries where
     * the second has expired: index 0 is saved and calls with 1, index 1 is skipped and calls with
     * 2, index 2 is saved and calls with 3, and 3 equals the size, so the two saved entries are
     * presented.
     */
    private void loadNotificationFromRawList(int index){

        if(index < rawNotificationList.size()){
            // Computed once as a final value so the search lambda can continue with the next
            // index.
            final int localIndex = index + 1;

            NotificationElementModel resultModel = NotificationElementModel.loadFromMap(rawNotificationList.get(index));

            // Entries that fail to parse, or whose expiration lies in the past, are neither saved
            // nor shown.
            if(resultModel == null || resultModel.getExpirationDate().isBeforeNow()){
                loadNotificationFromRawList(index + 1);
                return;
            }

            // saveNotification inserts an unknown id and updates a known one, so an entry already
            // stored is overwritten, not duplicated.
            PushNotificationDatabaseService dbService = new PushNotificationDatabaseService(mCoreModel);

            // For OBJECT entries the title and message are templates filled from the referenced
            // object, so that object is fetched first by its primary key.
            if(resultModel.getNotificationType() == NotificationType.OBJECT){
                DataTemplateModel dataTemplateModel = mCoreModel.getDataTemplatesByKey().get(resultModel.getMetaObjectId());
                MetaViewModel metaViewModel = mCoreModel.getMetaViewsByKey().get(resultModel.getMetaViewId());

                Map<String, String> searchMap = new HashMap<>();
                // The search maps the template's key field name to the entry's primary key.
                searchMap.put(dataTemplateModel.getKeyField().getName(), resultModel.getPrimaryKey());

                // Asks for a single result and forces an online search.
                SearchService searchObj = new SearchService(mCoreModel.getCurrentContext(), searchMap, metaViewModel, 1, true);
                searchObj.setHasToSearchOnline(true);
                searchObj.setSearchCompletedCallback((objectList, searchSucceeded, totalResults) -> {
                    // Saving happens only inside this callback, after an object was found.
                    // Otherwise the entry is skipped and the walk moves on to the next one.
                    if(searchSucceeded && objectList != null && objectList.size() > 0){
                        MetaObjectModel loadedObject = objectList.get(0);
                        resultModel.setNotificationTitle(metaViewModel.parseString(resultModel.getNotificationTitle(), loadedObject.getFields(),dataTemplateModel));
                        resultModel.setNotificationMessage(metaViewModel.parseString(resultModel.getNotificationMessage(), loadedObject.getFields(),dataTemplateModel));

                        dbService.saveNotification(resultModel);
                        resultNotificationList.add(resultModel);
                    }
                    loadNotificationFromRawList(localIndex);

                });
                searchObj.search();
            }
            else{
                // Non-OBJECT entries are saved as received, and the walk moves on at once.
                dbService.saveNotification(resultModel);
                resultNotificationList.add(resultModel);
                loadNotificationFromRawList(localIndex);
            }
        } else {
            // Reached after the last index; nothing is posted when every entry was skipped.
            if(resultNotificationList.size() > 0){
                presentNewNotifications(resultNotificationList);
            }
        }
    }


    /**
     * Posts one summary notification counting the new entries instead of one per entry; tapping it
     * opens LaunchActivity with IS_PUSH_INTENT set.
     */
    private void presentNewNotifications(List<NotificationElementModel> notificationsList){

        if(notificationsList == null || notificationsList.size() == 0){
            return;
        }

        try {
            final String INTENT_ON_NEW_NOTIFICATION_RECIEVED = "NOTIFICATION_RECIEVED";

            // Same action string that FirebaseService broadcasts, so local receivers react the
            // same way to either source.
            Intent intent = new Intent(INTENT_ON_NEW_NOTIFICATION_RECIEVED);

            LocalBroadcastManager.getInstance(mCoreModel.getCurrentContext()).sendBroadcast(intent);

            Intent resultIntent = new Intent(DashfaceApplication.getInstance().getBaseContext(), LaunchActivity.class);
            resultIntent.putExtra("IS_PUSH_INTENT", true);


            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(mCoreModel.getCurrentContext());

            // Request code 0 with FLAG_CANCEL_CURRENT means each summary replaces the pending
            // intent of the previous one.
            PendingIntent pendingIntent = PendingIntent.getActivity(mCoreModel.getCurrentContext(), 0, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // One entry selects the singular text; three entries select the plural text formatted
            // with 3.
            int templateResId = R.string.one_new_notification;
            if(notificationsList.size() > 1){
                templateResId = R.string.x_new_notifications;
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(mCoreModel.getCurrentContext(), FirebaseService.NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(mCoreModel.getCurrentContext().getString(R.string.notifications))
                    .setContentText(mCoreModel.getCurrentContext().getString(templateResId, notificationsList.size()))
                    .setSmallIcon(R.drawable.dashface_test4)
                    .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                    .setGroup(FirebaseService.NOTIFICATION_CHANNEL_GROUP_ID);

            // Set the content intent.
            builder.setContentIntent(pendingIntent);

            // The tag X_NEW_NOTIFICATIONS keeps the summary apart from FirebaseService
            // notifications, which share the numeric id but are tagged with their own notification
            // ids.
            notificationManager.notify(X_NEW_NOTIFICATIONS, FirebaseService.NOTIFICATION_ID, builder.build());
        }
        catch (Exception e){
            // A failure while posting is only printed and does not change what the delegate is
            // told.
            e.printStackTrace();
        }

    }

}
