/*
 * Callback reporting success, the loaded notification if any, and an error message.
 */
package de.bralevel.dashface.features.push;

public interface IBackendNotificationLoaderCallback {
    void call(boolean succeeded, NotificationElementModel notificationObj, String errorMessage);
}
