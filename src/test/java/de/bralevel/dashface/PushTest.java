/*
 * Drives the app's push paths end to end under Robolectric. A message is fed to the messaging
 * service, and the posted system notifications are read back from the shadowed notification
 * manager. Taps and app links are replayed by starting the launch or link activity and handing its
 * next started intent to the running root view. The helpers share the server's in-memory data map,
 * reached by reflection in storeData: serverAdds puts notifications there before a push carries
 * their id, and the After hook drops every entry whose Id starts with "n-test-". AppDriver.settle
 * follows each step so background loaders finish before anything is asserted.
 */
package de.bralevel.dashface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.test.platform.app.InstrumentationRegistry;

import de.bralevel.dashface.enums.SlidingMenuItem;
import de.bralevel.dashface.features.push.BackendNotificationLoader;
import de.bralevel.dashface.features.push.FirebaseService;
import de.bralevel.dashface.features.push.NotificationViewDetailFragment;
import de.bralevel.dashface.features.push.NotificationViewFragment;
import de.bralevel.dashface.features.push.PushNotificationDatabaseService;
import de.bralevel.dashface.features.push.RegistrationIntentService;
import de.bralevel.dashface.models.CoreModel;
import de.bralevel.dashface.network.NotificationServiceRegisterDeviceNetworkTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

/** Push notifications, the notification list, app links, device registration. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /** The push host delivers a message whose body is the notification id. */
    static void push(String id) throws Exception {
        // The message body carries only the notification id, and the service then fetches that id
        // from the backend, so the server entry must already exist when push is called.
        Intent message = new Intent().putExtra("from", "stand-in").putExtra("gcm.notification.body", id);
        // Building the service with the message and running one start command stands for a
        // delivery; the settle that follows lets the backend lookup and the posting of the
        // notification complete.
        Robolectric.buildService(FirebaseService.class, message).create().startCommand(0, 1);
        AppDriver.settle(3000);
    }

    /**
     * The shadow lists posted notifications by tag and id; the tests look them up with the
     * notification id as tag and FirebaseService.NOTIFICATION_ID as id.
     */
    static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    static String title(Notification n) {
        // String.valueOf turns a missing title into the text "null" instead of throwing, so a
        // wrong notification fails as a plain mismatch.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    /** Starts an activity with the task state the system would give it (task root or above others). */
    static <T extends Activity> T start(Class<T> cls, Intent intent, boolean taskRoot) throws Exception {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
        // The task-root flag has to be set before setup runs onCreate, because the activity's
        // choice of route depends on it: as task root (a cold start) a link goes through the
        // login, otherwise it is forwarded to the running root view.
        shadowOf(controller.get()).setIsTaskRoot(taskRoot);
        controller.setup();
        AppDriver.settle(3000);
        return controller.get();
    }

    /** The host hands an intent for the running root view to it: new intent, then resume. */
    static void deliver(RootViewActivity root, Intent intent) throws Exception {
        // Pause, new intent, resume is the order the system uses when it hands a new intent to a
        // resumed activity; onPostResume is protected, so it is called by reflection so that any
        // work the root view does there also runs.
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        host.callActivityOnPause(root);
        host.callActivityOnNewIntent(root, intent);
        host.callActivityOnResume(root);
        ReflectionHelpers.callInstanceMethod(root, "onPostResume");
        AppDriver.settle(3000);
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T find(FragmentManager fm, Class<T> cls) {
        // Depth-first over each fragment and then its child fragments, returning the first
        // instance of cls or null, so a detail fragment nested inside a container fragment is
        // still found.
        for (Fragment f : fm.getFragments()) {
            if (cls.isInstance(f)) return (T) f;
            T inner = find(f.getChildFragmentManager(), cls);
            if (inner != null) return inner;
        }
        return null;
    }

    static PushNotificationDatabaseService db() {
        // A fresh service over the application's core model reads the same local notification
        // store the app writes, so read flags and deletions can be checked directly.
        return new PushNotificationDatabaseService(DashfaceApplication.getInstance().getCoreModel());
    }

    @Test
    public void pushShowsNotificationAndItsTapOpensDetailAndRecord() throws Exception {
        RootViewActivity root = AppDriver.behindLicenceCheck("anna", "Anna#2024");
        // the backend makes two new notifications and pushes their ids
        serverAdds(Map.of("Id", "n-test-visit", "Type", 1, "MetaObjectId", "customer", "MetaViewId", "v-customer-detail",
                "PrimaryKey", MainViewsTest.ACME, "NotificationTitle", "Visit {Name}", "NotificationText", "in {City}", "ExpirationDate", "2030-12-31T23:00:00+00:00"));
        // The first entry's title "Visit {Name}" names fields of the record given by MetaObjectId
        // and PrimaryKey, so the posted title is filled in from that record, as the assertion
        // below expects.
        push("n-test-visit");
        serverAdds(Map.of("Id", "n-test-hello", "Type", 0, "NotificationTitle", "Hello", "NotificationText", "A message", "ExpirationDate", "2030-12-31T23:00:00+00:00"));
        push("n-test-hello");
        Notification visit = notifications().getNotification("n-test-visit", FirebaseService.NOTIFICATION_ID);
        assertEquals("Visit ACME Ltd", title(visit));
        assertEquals("Hello", title(notifications().getNotification("n-test-hello", FirebaseService.NOTIFICATION_ID)));

        // the user taps the first one while the app runs
        Intent tap = shadowOf(visit.contentIntent).getSavedIntent();
        // taskRoot false means the app is already running, so the launch activity forwards the tap
        // to the root view; that forward is its next started activity.
        LaunchActivity launch = start(LaunchActivity.class, tap, false);
        Intent toRoot = shadowOf(launch).getNextStartedActivity();
        assertEquals(RootViewActivity.class.getName(), toRoot.getComponent().getClassName());
        deliver(root, toRoot);
        // Opening the detail cancels the tapped notification and marks it read in the local store.
        assertNull(notifications().getNotification("n-test-visit", FirebaseService.NOTIFICATION_ID));
        NotificationViewDetailFragment detail = find(root.getSupportFragmentManager(), NotificationViewDetailFragment.class);
        assertEquals("Visit ACME Ltd", detail.binding.notificationTitle.getText().toString());
        assertTrue(db().getNotification("n-test-visit").getRead());
        // the system ended the app's process in the background and restores the screen from its saved state
        Bundle state = new Bundle();
        // The saved bundle is passed to setup of a new activity built from the same intent, so the
        // detail fragment must be rebuilt purely from saved state.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(root, state);
        root = Robolectric.buildActivity(RootViewActivity.class, root.getIntent()).setup(state).get();
        AppDriver.settle(1000);
        detail = find(root.getSupportFragmentManager(), NotificationViewDetailFragment.class);
        assertEquals("Visit ACME Ltd", detail.binding.notificationTitle.getText().toString());
        assertEquals(View.VISIBLE, detail.binding.btnOpenObject.getVisibility());
        // The open-object button is visible only for the visit entry, which names a record;
        // clicking it opens that record, whose screen shows its city.
        detail.binding.btnOpenObject.performClick();
        AppDriver.settle(3000);
        String screen = Screens.describe(root);
        assertTrue(screen.contains("Hamburg"));
    }

    @Test
    public void expiredUnknownAndAlreadyDeliveredNotificationsAreNotShown() throws Exception {
        AppDriver.behindLicenceCheck("anna", "Anna#2024");
        // The first push delivers n-welcome and records it as delivered; cancelAll then clears the
        // shade so the count below reflects only the three later pushes.
        push("n-welcome");
        ((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        push("n-old");          // expired on the server
        push("n-nothing");      // unknown to the server
        push("n-welcome");      // already delivered to this device
        assertEquals(0, notifications().getAllNotifications().size());
        assertNull(db().getNotification("n-old"));

        // Each outcome is recorded as "id ok title error"; the callback gets a null model on
        // failure, which prints as "null".
        List<String> outcomes = new ArrayList<>();
        for (String id : new String[]{"n-old", "n-nothing", "n-welcome"}) {
            // Only n-welcome is tried twice: with returnExisting false the loader refuses it as
            // already delivered, with true it returns the stored notification, giving four
            // outcomes in the listed order.
            for (boolean returnExisting : id.equals("n-welcome") ? new boolean[]{false, true} : new boolean[]{false}) {
                new BackendNotificationLoader(DashfaceApplication.getInstance().getCoreModel(),
                        (ok, model, error) -> outcomes.add(id + " " + ok + " " + (model == null ? null : model.getNotificationTitle()) + " " + error))
                        .loadWithNotificationId(id, returnExisting);
                AppDriver.settle(1500);
            }
        }
        assertEquals(List.of(
                "n-old false null Notification unknown or expired",
                "n-nothing false null Notification unknown or expired",
                "n-welcome false null Notification already delivered", "n-welcome true Welcome null"), outcomes);
    }

    @Test
    public void notificationListRefreshesMarksAndDeletes() throws Exception {
        RootViewActivity root = AppDriver.behindLicenceCheck("anna", "Anna#2024");
        // The extra wait lets the loader that runs on resume finish before the list is opened.
        AppDriver.settle(2500);
        AccountTest.menu(root, SlidingMenuItem.PushNotifications);
        NotificationViewFragment list = (NotificationViewFragment) root.getSupportFragmentManager()
                .findFragmentByTag(NotificationViewFragment.NOTIFICATIONS_FRAGMENT_TAG);
        // the loader that runs on every resume has fetched the undelivered ones (not the expired one,
        // not another user's) and posted one summary
        ListView rows = list.getBinding().list;
        int delivered = rows.getCount();
        // The exact count depends on the server's seeded data, so only a lower bound is checked.
        assertTrue(delivered >= 3);
        // A single summary notification tagged "X_NEW_NOTIFICATIONS" stands for the batch fetched
        // on resume.
        assertNotNull(notifications().getNotification("X_NEW_NOTIFICATIONS", FirebaseService.NOTIFICATION_ID));

        // pull to refresh brings a new one from the backend
        serverAdds(Map.of("Id", "n-test-new", "Type", 0, "NotificationTitle", "New", "NotificationText", "Just made", "ExpirationDate", "2030-12-31T23:00:00+00:00"));
        // SwipeRefreshLayout keeps its listener in the private field mListener; reading it by
        // reflection and calling onRefresh stands for the pull gesture.
        Field pull = SwipeRefreshLayout.class.getDeclaredField("mListener");
        pull.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) pull.get(list.getBinding().swipeContainer)).onRefresh();
        AppDriver.settle(3000);
        rows = list.getBinding().list;
        assertEquals(delivered + 1, rows.getCount());
        // getNotificationCount(true) counts unread entries, so every one of the delivered + 1 is
        // still unread here.
        assertEquals(delivered + 1, db().getNotificationCount(true));

        // open one: it is read; mark it unread again, then delete it
        int welcome = -1;
        // The loop keeps the last position whose element has the id n-welcome.
        for (int i = 0; i < rows.getCount(); i++)
            if ("n-welcome".equals(((de.bralevel.dashface.features.push.NotificationElementModel) rows.getItemAtPosition(i)).getNotificationId())) welcome = i;
        // The list's item click is driven with no row view; position and id are both the found
        // index.
        rows.performItemClick(null, welcome, welcome);
        AppDriver.settle(1000);
        NotificationViewDetailFragment detail = find(root.getSupportFragmentManager(), NotificationViewDetailFragment.class);
        assertEquals("Welcome", detail.binding.notificationTitle.getText().toString());
        assertTrue(db().getNotification("n-welcome").getRead());
        detailMenu(detail, R.id.mark_unread);
        assertFalse(db().getNotification("n-welcome").getRead());
        detailMenu(detail, R.id.delete);
        assertNull(db().getNotification("n-welcome"));

        // the list's own menu: mark all read, delete all
        list.btnShowPopupMenuClick(list.getBinding().headerBar.findViewById(R.id.moreOverflowButton));
        clickPopup(R.id.mark_all_read);
        // Example: with n-welcome deleted, delivered + 1 - 1 = delivered entries remain, so after
        // marking all read there are 0 unread and delivered in total.
        assertEquals(0, db().getNotificationCount(true));
        assertEquals(delivered, db().getNotificationCount(false));
        list.btnShowPopupMenuClick(list.getBinding().headerBar.findViewById(R.id.moreOverflowButton));
        clickPopup(R.id.delete_all);
        assertEquals(0, list.getBinding().list.getCount());
    }

    static void detailMenu(NotificationViewDetailFragment detail, int item) throws Exception {
        // The detail's overflow button opens a popup menu; clickPopup then picks the item from it.
        detail.binding.headerBar.findViewById(R.id.moreOverflowButton).performClick();
        clickPopup(item);
    }

    static void clickPopup(int item) throws Exception {
        // ShadowPopupMenu keeps only the most recently shown popup, so the menu must be opened
        // just before this call; its click listener is invoked directly with the found item.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        AppDriver.settle(1000);
    }

    /** A tapped app link, as the manifest declares them, started in the activity the package manager resolves it to. */
    static AppLinkActivity openLink(String query, boolean taskRoot) throws Exception {
        // The BROWSABLE category and the custom scheme match the intent filter declared in the
        // manifest, which is what resolveActivity checks.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("dashface://applink?" + query)).addCategory(Intent.CATEGORY_BROWSABLE);
        ActivityInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo;
        assertEquals(AppLinkActivity.class.getName(), target.name);
        // setClassName makes the intent explicit, targeting exactly the resolved activity.
        return start(AppLinkActivity.class, link.setClassName(target.packageName, target.name), taskRoot);
    }

    @Test
    public void appLinksOpenNotificationOrRecordInTheRunningApp() throws Exception {
        RootViewActivity root = AppDriver.behindLicenceCheck("anna", "Anna#2024");
        AppLinkActivity unknown = openLink("AppLinkId=n-nothing", false);
        // An unknown link id shows an alert titled "Link action failed" and starts nothing, which
        // the next assertion checks.
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Link action failed", String.valueOf(shadowOf(failed).getTitle()));
        assertNull(shadowOf(unknown).getNextStartedActivity());

        AppLinkActivity byId = openLink("AppLinkId=n-welcome", false);
        deliver(root, shadowOf(byId).getNextStartedActivity());
        assertEquals("Welcome", find(root.getSupportFragmentManager(), NotificationViewDetailFragment.class).binding.notificationTitle.getText().toString());

        AppLinkActivity byTemplate = openLink("template=customer&key=" + MainViewsTest.ACME, false);
        Intent toRoot = shadowOf(byTemplate).getNextStartedActivity();
        // This extra tells the root view that the intent came from a template link with a key, not
        // from a notification id.
        assertTrue(toRoot.getBooleanExtra("OPENED_WITH_TEMPLATE_LINK", false));
        deliver(root, toRoot);
        String screen = Screens.describe(root);
        assertTrue(screen.contains("Hamburg"));
    }

    @Test
    public void appLinkFromAColdStartGoesThroughTheLogin() throws Exception {
        AppDriver.behindLicenceCheck("anna", "Anna#2024");   // an earlier login on this device
        // As task root this is a cold start, so the link activity sends the user to the login
        // screen first; once logged in, the linked notification's detail is shown.
        AppLinkActivity link = openLink("AppLinkId=n-call", true);
        Intent toLogin = shadowOf(link).getNextStartedActivity();
        assertEquals(LoginScreenActivity.class.getName(), toLogin.getComponent().getClassName());
        RootViewActivity root = AppDriver.behindLicenceCheck(AppDriver.<LoginScreenActivity>start(toLogin), "anna", "Anna#2024");
        AppDriver.settle(2000);
        assertEquals("Call Lea Braun", find(root.getSupportFragmentManager(), NotificationViewDetailFragment.class).binding.notificationTitle.getText().toString());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void deviceRegistersForPush() throws Exception {
        AppDriver.behindLicenceCheck("anna", "Anna#2024");
        Intent service;
        do {
            // Started services are queued on the application; the loop drains the queue until the
            // registration service is found or the queue runs out, in which case the assertion
            // below fails.
            service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (service != null && !RegistrationIntentService.class.getName().equals(service.getComponent().getClassName()));
        assertNotNull(service);
        // handleIntent runs the intent service's work synchronously on the test thread.
        Robolectric.buildIntentService(RegistrationIntentService.class, service).create().handleIntent();
        AppDriver.settle(2000);
        // The token is read from the shared preferences the Firebase messaging library uses.
        String token = RuntimeEnvironment.getApplication().getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE).getString("token", null);
        Map<String, Object> devices = (Map<String, Object>) storeData().get("devices");
        // The server's devices map is keyed by a string that starts with the logged-in user's id
        // and a vertical bar, and must hold this device's token.
        assertTrue(devices.entrySet().stream().anyMatch(e -> e.getKey().startsWith("u-anna|") && e.getValue().equals(token)));
        // the service's answer reaches the task
        NotificationServiceRegisterDeviceNetworkTask register = new NotificationServiceRegisterDeviceNetworkTask(CoreModel.getInstance(), token);
        // start runs the task against the server, which answers with a Boolean; the assertion
        // expects TRUE.
        register.start();
        assertEquals(Boolean.TRUE, register.getResponse());
    }

    @org.junit.After
    public void removeTestNotifications() throws Exception {
        ((List<?>) storeData().get("notifications")).removeIf(n -> String.valueOf(((Map<?, ?>) n).get("Id")).startsWith("n-test-"));
    }

    /** The backend makes a notification (in the stand-in's data). */
    @SuppressWarnings("unchecked")
    static void serverAdds(Map<String, Object> notification) throws Exception {
        ((List<Object>) storeData().get("notifications")).add(new java.util.HashMap<>(notification));
    }

    /** The stand-in server's data, as it holds it now. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> storeData() throws Exception {
        // getField returns the field's object itself, so the map at the end of server, api, store
        // and data is the server's live data and changes to it alter the server's answers.
        Object api = ReflectionHelpers.getField(AppDriver.server(), "api");
        Object store = ReflectionHelpers.getField(api, "store");
        return (Map<String, Object>) ReflectionHelpers.getField(store, "data");
    }
}
