package de.bralevel.dashface;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PersistableBundle;
import android.widget.TextView;
import androidx.preference.PreferenceManager;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import de.bralevel.dashface.downloadcenter.DownloadCenterActivity;
import de.bralevel.dashface.downloadcenter.DetailActivity;
import de.bralevel.dashface.downloadcenter.DownloadRow;
import de.bralevel.dashface.downloadcenter.UploadRow;
import de.bralevel.dashface.downloadcenter.syncadapter.SyncUtils;
import de.bralevel.dashface.enums.DLC_DownloadStatus;
import de.bralevel.dashface.enums.LicenseStatus;
import de.bralevel.dashface.network.CheckSyncNetworkTask2;
import de.bralevel.dashface.offline.OfflineDatabaseBaseService;
import de.bralevel.dashface.enums.SlidingMenuItem;
import de.bralevel.dashface.features.offlineSync.SyncJobService;
import de.bralevel.dashface.features.offlineSync.SyncJobUtil;
import de.bralevel.dashface.helper.Util;
import de.bralevel.dashface.features.save.SaveService;
import de.bralevel.dashface.helper.Holder;
import de.bralevel.dashface.models.CoreModel;
import de.bralevel.dashface.models.DataTemplateModel;
import de.bralevel.dashface.models.MetaObjectModel;
import de.bralevel.dashface.models.SearchResult;
import de.bralevel.dashface.models.turnover.AggregationRoot;

/**
 * Behind the licence check: the download center, pending offline changes, the sync
 * runs and offline mode. User anna's server (3.6.0) selects sync v2, whose check-sync answer
 * refuses the licence; user lena's older server (2.3.0) selects sync v1, which has no licence field.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineSyncTest {

    /** The device is on Wi-Fi, which the sync needs unless "sync on mobile" is set. */
    static void wifi() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The host switches the active network: the new state, then the callbacks the app registered. */
    static void network(int type) throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks())
            callback.onAvailable(cm.getActiveNetwork());
        AppDriver.settle(1000);
    }

    /** The scheduler as the given context sees it (Robolectric keeps one per context). */
    static JobScheduler scheduler(Context context) {
        return (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    /** Does the system's part for a scheduled job: starts SyncJobService and calls onStartJob with the job's extras. */
    static SyncJobService runJob(Context context, int id) throws Exception {
        JobInfo job = scheduler(context).getPendingJob(id);
        assertNotNull("job " + id + " scheduled", job);
        if (!job.isPeriodic()) scheduler(context).cancel(id);
        Constructor<?> ctor = null;
        for (Constructor<?> c : JobParameters.class.getDeclaredConstructors())
            if (ctor == null || c.getParameterCount() > ctor.getParameterCount()) ctor = c;
        Class<?>[] types = ctor.getParameterTypes();
        Object[] args = new Object[types.length];
        boolean idSet = false;
        for (int i = 0; i < types.length; i++) {
            if (types[i] == int.class) { args[i] = idSet ? 0 : id; idSet = true; }
            else if (types[i] == boolean.class) args[i] = false;
            else if (types[i] == long.class) args[i] = 0L;
            else if (types[i] == PersistableBundle.class) args[i] = job.getExtras();
        }
        ctor.setAccessible(true);
        SyncJobService service = Robolectric.setupService(SyncJobService.class);
        service.onStartJob((JobParameters) ctor.newInstance(args));
        for (int i = 0; i < 300 && !shadowOf(service).getIsJobFinished(); i++) AppDriver.settle(100);
        assertTrue("sync finished", shadowOf(service).getIsJobFinished());
        AppDriver.settle(300);
        return service;
    }

    static DownloadCenterActivity downloadCenter(RootViewActivity root) throws Exception {
        AccountTest.menu(root, SlidingMenuItem.DownloadCenter);
        DownloadCenterActivity dlc = AppDriver.follow(root);
        AppDriver.settle(3000); // the status check starts one second after the resume
        return dlc;
    }

    static String rowText(Activity dlc, String name) {
        for (DownloadRow row : RecordsTest.views(dlc, DownloadRow.class))
            if (((TextView) row.findViewById(R.id.checkBox)).getText().toString().equals(name))
                return ((TextView) row.findViewById(android.R.id.summary)).getText().toString();
        return null;
    }

    /** Another client's call to the stand-in server; returns the answer's text. */
    static String server(String method, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(AppDriver.SERVICE_URL + "smartCRM/" + method).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static String serverCustomers() throws Exception {
        return server("search", "{\"metaObjectId\":\"customer\",\"metaViewId\":\"v-customers\"}");
    }

    static List<MetaObjectModel> localCustomers() {
        DataTemplateModel template = CoreModel.getInstance().getDataTemplatesByKey().get("customer");
        return SearchResult.searchWithDict(new HashMap<>(), "customer", "v-customers", template, 0, 50, new Holder<>(0));
    }

    static void chooseUploadAction(DownloadCenterActivity dlc, UploadRow row, int item) throws Exception {
        for (UploadRow r : RecordsTest.views(dlc, UploadRow.class)) r.setChecked(r == row);
        dlc.findViewById(R.id.btnUpSync).performClick();
        AppDriver.settle(200);
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(choice).clickOnItem(item);
        AppDriver.settle(2000);
    }

    @Test
    public void syncV2StopsAtTheLicenceCheck() throws Exception {
        RootViewActivity root = AppDriver.behindLicenceCheck("anna", "Anna#2024");
        wifi();

        // The download center on this server (sync v2): the status check's answer refuses the licence
        DownloadCenterActivity dlc = downloadCenter(root);

        Intent login = shadowOf(dlc).getNextStartedActivity();
        assertNotNull("check-sync refused: back to the login", login);
        assertEquals(LoginScreenActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("LicenseExpired", false));
        assertEquals("", rowText(dlc, "Customer"));
        assertEquals(0, SearchResult.getLocalObjectCount("customer"));
        dlc.finish();

        // The periodic job (automatic offline mode) ends at the same check
        DashfaceApplication.getInstance().getSettings().setOfflineMode(Settings.OfflineMode.AUTOMATIC);
        wifi();
        SyncUtils.CreateSyncAccount(root);
        shadowOf(root.getApplication()).clearNextStartedActivities();
        runJob(root, 0);
        login = shadowOf(root.getApplication()).getNextStartedActivity();
        assertNotNull("the periodic job's check-sync refused: back to the login", login);
        assertEquals(LoginScreenActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("LicenseExpired", false));
        assertEquals(0, SearchResult.getLocalObjectCount("customer"));

        // Behind the check, what follows a passed check-sync runs directly: the counts of the
        // network task, then request-sync v2 into the offline table of "contact" (packets of 3)
        CoreModel core = CoreModel.getInstance();
        DataTemplateModel contact = core.getDataTemplatesByKey().get("contact");
        OfflineDatabaseBaseService db = new OfflineDatabaseBaseService(core);
        CheckSyncNetworkTask2 check = checkSync2(core, "contact");
        assertEquals(LicenseStatus.LicenseInvalid, check.getLicenseStatus());
        contact.checkSyncCompleted(check, "contact", false);
        assertEquals(DLC_DownloadStatus.DLC_Status_New, contact.getDlcStatus());
        assertEquals(2, contact.getDlcNumPackets());
        // resume from packet 1: only the second packet is fetched
        contact.requestSync(null, core, true, true, false, 1);
        assertEquals(2, db.getLocalObjectCount(contact));
        contact.checkSyncCompleted(checkSync2(core, "contact"), "contact", false);
        contact.requestSync(null, core, false, true, false, 0);
        assertEquals(5, db.getLocalObjectCount(contact));
        // a failed sanity check: keys the server no longer returns are deleted locally
        String gone = db.getPrimaryKeyList(contact, false).get(0);
        server("delete", "{\"metaObjectId\":\"contact\",\"data\":[{\"Key\":\"ContactId\",\"Value\":\"" + gone + "\"}]}");
        contact.checkSyncCompleted(checkSync2(core, "contact"), "contact", true);
        contact.requestSync(null, core, false, true, true, 0);
        assertEquals(4, db.getLocalObjectCount(contact));
        assertFalse(db.getPrimaryKeyList(contact, false).contains(gone));
        // resumed from packet 1, the sanity check has seen only the last packet and deletes nothing
        contact.checkSyncCompleted(checkSync2(core, "contact"), "contact", true);
        contact.requestSync(null, core, false, true, true, 1);
        assertEquals(4, db.getLocalObjectCount(contact));
    }

    /** The check-sync v2 request with resetClient, as CheckSyncTask2 sends it. */
    static CheckSyncNetworkTask2 checkSync2(CoreModel core, String metaObjectId) {
        CheckSyncNetworkTask2 check = new CheckSyncNetworkTask2(core);
        check.setMetaObjectId(metaObjectId);
        check.setResetClient(true);
        check.start();
        return check;
    }

    /** Lena on Wi-Fi behind the licence check, with the customers downloaded through the app's own sync
     *  calls (v1), as the download center's sync leaves them. */
    static RootViewActivity lenaWithCustomers() throws Exception {
        wifi();
        RootViewActivity root = AppDriver.behindLicenceCheck("lena", "Lena#2019");
        CoreModel core = CoreModel.getInstance();
        DataTemplateModel customer = core.getDataTemplatesByKey().get("customer");
        customer.checkSync(core, null);
        waitStatus(customer, null);
        customer.requestSync(null, core, true, false, false, 0);
        waitStatus(customer, DLC_DownloadStatus.DLC_Status_New);
        return root;
    }

    /** Changes the field of a local customer while offline: saved locally, waiting for upload. */
    static MetaObjectModel saveOffline(RootViewActivity root, MetaObjectModel m, String field, String value) throws Exception {
        m.getFields().put(field, value);
        new SaveService(root, CoreModel.getInstance().getDataTemplatesByKey().get("customer"), m, "v-customer-detail", false).saveSync();
        AppDriver.settle(300);
        return m;
    }

    /** The download center with sync v1: the status check shows every object as new; mark all and synchronise stores them locally. */
    @Test
    public void downloadCenterV1() throws Exception {
        wifi();
        RootViewActivity root = AppDriver.behindLicenceCheck("lena", "Lena#2019");
        DownloadCenterActivity dlc = downloadCenter(root);
        assertNull(shadowOf(dlc).peekNextStartedActivity());
        String customers = rowText(dlc, "Customer");
        assertTrue(customers, customers.matches("changed: 0, unchanged: 0, new: \\d+, deleted: 0"));
        int created = Integer.parseInt(customers.replaceAll(".*new: (\\d+).*", "$1"));
        assertTrue(created >= 2);
        assertTrue(rowText(dlc, "Contact").startsWith("changed: 0, unchanged: 0, new: "));
        dlc.findViewById(R.id.btnMarkAll).performClick();
        dlc.findViewById(R.id.btnSync).performClick();
        runJob(dlc, 1);
        assertEquals(created, SearchResult.getLocalObjectCount("customer"));
        assertTrue(SearchResult.getLocalObjectCount("contact") >= 2); // v1 stores without offline tables
        // the offline aggregate came down too; a reload whose request fails ends its run
        AggregationRoot revenue = null;
        for (AggregationRoot a : CoreModel.getInstance().getAggregations()) if (a.isOfflineAggregate()) revenue = a;
        for (int i = 0; i < 100 && revenue.getDlcStatus() == DLC_DownloadStatus.DLC_Status_InProgress; i++) AppDriver.settle(100);
        assertTrue(revenue.getDlcText(), revenue.getDlcText().endsWith("elements synchronised"));
        CoreModel.getInstance().getCredentials().setServiceUrl("http://127.0.0.1:9/Service.svc/");
        revenue.setDlcStatus(DLC_DownloadStatus.DLC_Status_InProgress);
        revenue.reloadWithDelegate(RuntimeEnvironment.getApplication(), CoreModel.getInstance(), revenue);
        for (int i = 0; i < 100 && revenue.getDlcStatus() == DLC_DownloadStatus.DLC_Status_InProgress; i++) AppDriver.settle(100);
        assertEquals(DLC_DownloadStatus.DLC_Status_Unchanged, revenue.getDlcStatus());
    }

    /** The upload list shows pending changes; "Open" shows one, "Delete" (password with debug permissions) drops one, "Sync" uploads one. */
    @Test
    public void pendingChanges() throws Exception {
        RootViewActivity root = lenaWithCustomers();
        CoreModel core = CoreModel.getInstance();
        core.setUseCache(true);
        MetaObjectModel acme = saveOffline(root, localCustomers().get(0), "Name", "ACME Pending");
        saveOffline(root, localCustomers().get(1), "City", "Dropped City");
        core.setUseCache(false);

        DownloadCenterActivity dlc = downloadCenter(root);
        List<UploadRow> rows = RecordsTest.views(dlc, UploadRow.class);
        assertEquals(2, rows.size());
        UploadRow acmeRow = rows.get(0).getObjectModel().getPrimaryKey().equals(acme.getPrimaryKey()) ? rows.get(0) : rows.get(1);
        UploadRow otherRow = acmeRow == rows.get(0) ? rows.get(1) : rows.get(0);
        chooseUploadAction(dlc, otherRow, 0);
        Intent open = shadowOf(dlc).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), open.getComponent().getClassName());
        Activity detail = AppDriver.start(open);
        assertFalse(detail.isFinishing());
        detail.finish();
        // with debug permissions "Delete" asks for a password; a wrong one deletes nothing
        DashfaceApplication.getInstance().setHasDebugPermissions(true);
        chooseUploadAction(dlc, otherRow, 2);
        AlertDialog password = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Passwortschutz", shadowOf(password).getTitle().toString());
        ((TextView) password.findViewById(R.id.edit1)).setText("wrong");
        password.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.settle(300);
        assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast().startsWith("Passwort stimmt nicht"));
        assertEquals(2, RecordsTest.views(dlc, UploadRow.class).size());
        DashfaceApplication.getInstance().setHasDebugPermissions(false);
        chooseUploadAction(dlc, otherRow, 2);
        assertEquals(1, RecordsTest.views(dlc, UploadRow.class).size());
        chooseUploadAction(dlc, RecordsTest.views(dlc, UploadRow.class).get(0), 1);
        assertTrue(serverCustomers().contains("ACME Pending"));
        assertFalse(serverCustomers().contains("Dropped City"));
        assertEquals(0, RecordsTest.views(dlc, UploadRow.class).size());
    }

    /** The menu's sync (upload first, then download; not on a mobile connection), the resume check and the instant upload. */
    @Test
    public void syncRuns() throws Exception {
        RootViewActivity root = lenaWithCustomers();
        CoreModel core = CoreModel.getInstance();
        int stored = SearchResult.getLocalObjectCount("customer");
        core.setUseCache(true);
        String key = saveOffline(root, localCustomers().get(0), "Phone", "+49 40 999").getPrimaryKey();
        core.setUseCache(false);
        assertEquals(1, SearchResult.getUploadObjects(false).size());
        // (a) the user turns "sync on mobile" off in the settings (the first start allows it); on a
        // mobile connection the menu then shows the requirements and schedules nothing
        PreferenceManager.getDefaultSharedPreferences(root).edit().putBoolean(Settings.SYNC_ON_MOBILE_KEY, false).commit();
        network(ConnectivityManager.TYPE_MOBILE);
        AccountTest.menu(root, SlidingMenuItem.StartSynch);
        assertEquals(root.getString(R.string.connection_requirements_not_met_information),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(scheduler(root).getPendingJob(1));
        network(ConnectivityManager.TYPE_WIFI);
        AccountTest.menu(root, SlidingMenuItem.StartSynch);
        runJob(root, 1);
        assertTrue(serverCustomers().contains("+49 40 999"));
        assertEquals(0, SearchResult.getUploadObjects(false).size());
        boolean kept = false;
        for (MetaObjectModel m : localCustomers())
            kept |= m.getPrimaryKey().equals(key) && "+49 40 999".equals(m.getFields().get("Phone"));
        assertTrue(kept);

        // (b) on resume a sync is due in automatic mode when the last one is older than the interval
        DashfaceApplication.getInstance().getSettings().setOfflineMode(Settings.OfflineMode.AUTOMATIC);
        java.util.Calendar old = java.util.Calendar.getInstance();
        old.add(java.util.Calendar.DAY_OF_MONTH, -2);
        core.getSharedPreferences().edit().putString("LastDownloadSyncDateString",
                Util.stringFromDate(old, root.getString(R.string.last_update_date_format))).commit();
        root.onPostResume();
        AppDriver.settle(2500);
        runJob(root, 1);
        assertEquals(stored, SearchResult.getLocalObjectCount("customer"));

        // (d) an offline object saved in automatic mode is uploaded at once (the detail view's save
        // calls triggerInstantUploadIfRequired)
        saveOffline(root, localCustomers().get(0), "Name", "Instant upload");
        assertFalse(serverCustomers().contains("Instant upload"));
        SyncJobUtil.triggerInstantUploadIfRequired(root, core);
        runJob(root, 1);
        assertTrue(serverCustomers().contains("Instant upload"));
        assertEquals(0, SearchResult.getUploadObjects(false).size());
    }

    /** The menu switches to offline mode; saves and searches use the local data. */
    @Test
    public void offlineMode() throws Exception {
        RootViewActivity root = lenaWithCustomers();
        CoreModel core = CoreModel.getInstance();
        AccountTest.menu(root, SlidingMenuItem.ToggleOfflineMode);
        assertTrue(core.useCache());
        assertFalse(core.isNetworkConnected());
        saveOffline(root, localCustomers().get(0), "Name", "ACME Offline");
        assertFalse(serverCustomers().contains("ACME Offline"));
        assertEquals(1, SearchResult.getUploadObjects(false).size());
        boolean found = false;
        for (MetaObjectModel m : localCustomers()) found |= "ACME Offline".equals(m.getFields().get("Name"));
        assertTrue(found);
        AccountTest.menu(root, SlidingMenuItem.ToggleOfflineMode);
        assertFalse(core.useCache());
    }

    /** Settings' integrity check passes on both databases (no "delete" offered); the download center deletes the local data. */
    @Test
    public void integrityAndDeleteLocalData() throws Exception {
        RootViewActivity root = lenaWithCustomers();
        AccountTest.menu(root, SlidingMenuItem.Settings);
        SettingsActivity settingsActivity = AppDriver.follow(root);
        SettingsActivity.PrefsFragment prefs = (SettingsActivity.PrefsFragment) settingsActivity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        prefs.findPreference("check_integrity").performClick();
        AppDriver.settle(2000);
        AlertDialog integrity = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(root.getString(R.string.check_integrity_result), shadowOf(integrity).getTitle().toString());
        assertEquals("offlineDatabaseEnc.sqlite:\nok\n\nsmartCRMEnc.sqlite:\nok", shadowOf(integrity).getMessage().toString());
        assertFalse(integrity.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility() == android.view.View.VISIBLE);
        integrity.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settingsActivity.finish();

        DownloadCenterActivity dlc = downloadCenter(root);
        shadowOf(dlc).clickMenuItem(R.id.delete_local_data);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.settle(3000);
        assertEquals(0, SearchResult.getLocalObjectCount("customer"));
        assertEquals("", rowText(dlc, "Customer"));
    }

    static void waitStatus(DataTemplateModel template, DLC_DownloadStatus not) throws Exception {
        for (int i = 0; i < 300 && (template.getDlcStatus() == not || template.getDlcStatus() == DLC_DownloadStatus.DLC_Status_InProgress); i++) AppDriver.settle(100);
    }

    /** Sync rules on the v1 path: new, unchanged and changed states; keys the server deleted go locally. */
    @Test
    public void syncRulesV1() throws Exception {
        wifi();
        AppDriver.behindLicenceCheck("lena", "Lena#2019");
        CoreModel core = CoreModel.getInstance();
        DataTemplateModel customer = core.getDataTemplatesByKey().get("customer");
        int local = SearchResult.getLocalObjectCount("customer");
        // another client enters a call time (hours and minutes)
        server("save", "{\"metaObjectId\":\"customer\",\"isNew\":false,\"data\":[{\"Key\":\"CustomerId\",\"Value\":\""
                + MainViewsTest.ACME + "\"},{\"Key\":\"CallTime\",\"Value\":\"09:30\"}]}");

        customer.checkSync(core, null);
        waitStatus(customer, null);
        assertEquals(local == 0 ? DLC_DownloadStatus.DLC_Status_New : DLC_DownloadStatus.DLC_Status_Unchanged, customer.getDlcStatus());
        customer.requestSync(null, core, local == 0, false, false, 0);
        waitStatus(customer, DLC_DownloadStatus.DLC_Status_New);
        int stored = SearchResult.getLocalObjectCount("customer");
        assertTrue(stored >= 2);
        // stored like the other date fields, it is read back as a date and time
        String callTime = null;
        for (MetaObjectModel m : localCustomers())
            if (m.getPrimaryKey().equals(MainViewsTest.ACME)) callTime = m.getFields().get("CallTime");
        assertEquals("01/01/1970 09:30:00", callTime);

        customer.checkSync(core, null);
        waitStatus(customer, DLC_DownloadStatus.DLC_Status_InProgress);
        assertEquals(DLC_DownloadStatus.DLC_Status_Unchanged, customer.getDlcStatus());

        String key = SearchResult.getPrimaryKeyList("customer").get(0);
        server("save", "{\"metaObjectId\":\"customer\",\"isNew\":false,\"data\":[{\"Key\":\"" + customer.getKeyField().getName()
                + "\",\"Value\":\"" + key + "\"},{\"Key\":\"Name\",\"Value\":\"Changed elsewhere\"}]}");
        customer.checkSync(core, null);
        waitStatus(customer, DLC_DownloadStatus.DLC_Status_Unchanged);
        assertEquals(DLC_DownloadStatus.DLC_Status_Changed, customer.getDlcStatus());
        assertTrue(customer.getDlcText().startsWith("changed: 1,"));

        String gone = SearchResult.getPrimaryKeyList("customer").get(1);
        server("delete", "{\"metaObjectId\":\"customer\",\"data\":[{\"Key\":\"" + customer.getKeyField().getName() + "\",\"Value\":\"" + gone + "\"}]}");
        customer.setDlcStatus(DLC_DownloadStatus.DLC_Status_Unknown);
        customer.checkSync(core, null);
        waitStatus(customer, DLC_DownloadStatus.DLC_Status_Unknown);
        assertTrue(customer.getDlcText().endsWith("deleted: 1"));
        assertEquals(stored - 1, SearchResult.getLocalObjectCount("customer"));
        assertFalse(SearchResult.getPrimaryKeyList("customer").contains(gone));
    }
}
