package de.bralevel.dashface.scripting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import de.bralevel.dashface.AppDriver;
import de.bralevel.dashface.R;
import de.bralevel.dashface.RootViewActivity;
import de.bralevel.dashface.helper.Base64;
import de.bralevel.dashface.models.DataTemplateModel;

/**
 * The scripts of a search view (Customers) and a detail view (an appointment) as their hidden
 * pages would run them. No JavaScript runs here, so the test calls the Android interface as the
 * page's scripts do and reads back what the app evaluates in the page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptingTest.PageHost.class)
public class ScriptingTest {

    /** The WebView host: keeps the Android object a page gets and every script evaluated in it. */
    @Implements(WebView.class)
    public static class PageHost extends ShadowWebView {
        static final List<PageHost> pages = new ArrayList<>();
        @RealObject WebView real;
        public JSBaseInterface android;
        public final List<String> evaluated = new ArrayList<>();

        @Implementation
        protected void addJavascriptInterface(Object object, String name) {
            super.addJavascriptInterface(object, name);
            if (name.equals("Android")) {
                android = (JSBaseInterface) object;
                pages.add(this);
            }
        }

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            evaluated.add(script);
        }

        /** The page has loaded. */
        public void loaded(String url) throws InterruptedException {
            getWebViewClient().onPageFinished(real, url);
            AppDriver.settle(300);
        }

        /** The call that answers the page's call with this callback id. */
        String answer(String callbackId) {
            return evaluated.stream().filter(s -> s.contains("(\"" + callbackId + "\"")).findFirst().orElse(null);
        }

        String last(String function) {
            for (int i = evaluated.size() - 1; i >= 0; i--) {
                if (evaluated.get(i).startsWith(function + "(")) return evaluated.get(i);
            }
            return null;
        }
    }

    @Before
    public void clearPages() {
        PageHost.pages.clear();
    }

    /** Search page: it carries the view's script; the view's search, a script's search and data from a URI come back to it. */
    @Test
    public void searchPageCalls() throws Exception {
        RootViewActivity root = AppDriver.behindLicenceCheck("anna", "Anna#2024");
        // what the app sends the page before it has loaded arrives once it has
        PageHost search = searchAcme(root);
        String html = search.getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("Android.showToast('No customer found')"));
        assertFalse(html.matches("(?s).*\\[\\[\\w+\\]\\].*"));
        search.loaded("file:///android_asset/");
        assertEquals("onSearchCompleted(1,1,true)", search.last("onSearchCompleted"));

        search.android.performSearch("{\"\":\"Nordlicht\"}", "customer", "v-customers", 1, "s1", false);
        until(() -> search.last("onScriptSearchCompleted") != null);
        assertEquals("onScriptSearchCompleted(\"s1\",1)", search.last("onScriptSearchCompleted"));
        assertTrue(decoded(search.last("addScriptSearchResultItem")).contains("Nordlicht AG"));

        search.android.loadDataFromUri("http://127.0.0.1:8765/files/help.html", "u1");
        search.android.loadDataFromUri("", "u2");
        until(() -> search.answer("u1") != null && search.answer("u2") != null);
        String help = new String(new URL("http://127.0.0.1:8765/files/help.html").openStream().readAllBytes());
        assertEquals("onLoadedDataFromUri(\"u1\",\"" + Base64.encodeBytes(help.getBytes()) + "\",true)", search.answer("u1"));
        assertEquals("onLoadedDataFromUri(\"u2\",\"\",false)", search.answer("u2"));
    }

    /** SQL on the offline database, its parameters bound. */
    @Test
    public void databaseCalls() throws Exception {
        JSBaseInterface android = customersPage(AppDriver.behindLicenceCheck("anna", "Anna#2024")).android;
        android.performNonQuery("CREATE TABLE IF NOT EXISTS ScriptNote (Id TEXT, Note TEXT)", "[]");
        android.performNonQuery("INSERT INTO ScriptNote VALUES (?, ?)", "[\"n1\",\"Call back on Monday\"]");
        assertEquals(1, android.performReadIntQuery("SELECT count(*) FROM ScriptNote WHERE Id = ?", "[\"n1\"]"));
        assertEquals("Call back on Monday", android.performReadStringQuery("SELECT Note FROM ScriptNote WHERE Id = ?", "[\"n1\"]"));
        assertTrue(android.performReadGenericQuery("SELECT * FROM ScriptNote", "[]").contains("Call back on Monday"));
    }

    /** A message, and a question whose answer comes back to the page. */
    @Test
    public void messageCalls() throws Exception {
        PageHost page = customersPage(AppDriver.behindLicenceCheck("anna", "Anna#2024"));
        page.android.showMessage("Note", "Saved for later");
        AppDriver.settle(200);
        assertEquals("Saved for later", shadowDialog().getMessage().toString());
        page.android.askMessage("Visit", "Plan a visit?", "YESNO", "q1", "[]", null);
        AppDriver.settle(200);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.settle(300);
        assertEquals("onMessageAnswered(\"q1\",true)", page.last("onMessageAnswered"));
    }

    /** Detail page: the script changes the values the rows show. */
    @Test
    public void detailFieldAndRowCalls() throws Exception {
        RootViewActivity root = AppDriver.behindLicenceCheck("anna", "Anna#2024");
        PageHost detail = openAppointment(root);
        detail.loaded("file:///android_asset/");
        assertEquals("onCreateView()", detail.evaluated.get(0));
        detail.android.setFieldValue("Location", "Room 4", false);
        detail.android.setRowValue("Subject", "Quarterly review, moved", null, false);
        AppDriver.settle(300);
        assertEquals("Room 4", rowValue(root, "Location"));
        assertEquals("Quarterly review, moved", rowValue(root, "Subject"));
    }

    /** The script creates, saves, finds and deletes records through the server; the results come back to its page. */
    @Test
    public void createSaveDeleteCalls() throws Exception {
        PageHost page = customersPage(AppDriver.behindLicenceCheck("anna", "Anna#2024"));
        JSBaseInterface android = page.android;
        // a refused save (Start is required) comes back as failed, without a key
        android.createMetaObject("appointment", "v-appointment-detail", "{\"Subject\":\"Script visit\"}", "{}", true, true, "c0");
        until(() -> page.answer("c0") != null);
        assertEquals("onScriptSaveCompleted(\"c0\", false, \"\", \"" + Base64.encodeBytes("Start is required".getBytes()) + "\")", page.answer("c0"));
        android.createMetaObject("appointment", "v-appointment-detail", "{\"Subject\":\"Script visit\",\"Location\":\"Hamburg\"}",
                "{\"Start\":" + new java.util.GregorianCalendar(2026, 11, 21, 9, 0).getTimeInMillis() + "}", true, true, "c1");
        until(() -> page.answer("c1") != null);
        String created = page.answer("c1");
        assertTrue(created, created.startsWith("onScriptSaveCompleted(\"c1\", true, \""));
        String key = created.split("\"")[3];
        android.saveMetaObject("appointment", "v-appointment-detail",
                "{\"AppointmentId\":\"" + key + "\",\"Location\":\"Luebeck\"}", "{}", true, true, "c2");
        until(() -> page.answer("c2") != null);
        assertTrue(page.answer("c2").startsWith("onScriptSaveCompleted(\"c2\", true, \"" + key + "\""));
        android.performSearch("{\"\":\"Script visit\"}", "appointment", "v-appointments", 1, "s2", false);
        until(() -> page.last("onScriptSearchCompleted") != null);
        assertEquals("onScriptSearchCompleted(\"s2\",1)", page.last("onScriptSearchCompleted"));
        assertTrue(decoded(page.last("addScriptSearchResultItem")).contains("Luebeck"));

        assertTrue(onBridgeThread(() -> android.deleteMetaObject("appointment", key)));
        android.performSearch("{\"\":\"Script visit\"}", "appointment", "v-appointments", 1, "s3", false);
        until(() -> page.answer("s3") != null);
        assertEquals("onScriptSearchCompleted(\"s3\",0)", page.last("onScriptSearchCompleted"));
    }

    /** Until its page has loaded, a page's answers wait in order; they never reach another page. */
    @Test
    public void callbacksWaitForAndReachTheirOwnPage() throws Exception {
        RootViewActivity root = AppDriver.behindLicenceCheck("anna", "Anna#2024");
        PageHost search = searchAcme(root);
        search.loaded("file:///android_asset/");

        // a finish event of a javascript: URL does not count as loaded
        PageHost detail = openAppointment(root);
        detail.android.performSearch("{\"\":\"ACME\"}", "customer", "v-customers", 1, "s1", false);
        AppDriver.settle(1500);
        assertTrue(detail.evaluated.isEmpty());
        detail.loaded("javascript:void(0)");
        assertTrue(detail.evaluated.isEmpty());
        detail.loaded("file:///android_asset/");
        assertEquals("onCreateView()", detail.evaluated.get(0));
        assertTrue(detail.evaluated.get(1).startsWith("addScriptSearchResultItem(\"s1\", 0,"));
        assertEquals("onScriptSearchCompleted(\"s1\",1)", detail.evaluated.get(2));
        assertNull(search.last("onScriptSearchCompleted"));
    }

    /** The script's flags show and hide the detail menu's edit, delete and save. */
    @Test
    public void menuFlagCalls() throws Exception {
        RootViewActivity root = AppDriver.behindLicenceCheck("anna", "Anna#2024");
        PageHost detail = openAppointment(root);
        detail.loaded("file:///android_asset/");
        Menu menu = ((Toolbar) root.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
        assertTrue(menu.findItem(android.R.id.edit).isVisible());
        assertTrue(menu.findItem(R.id.delete).isVisible());
        detail.android.setCanEdit("false");
        detail.android.setCanDelete("false");
        AppDriver.settle(300);
        assertFalse(menu.findItem(android.R.id.edit).isVisible());
        assertFalse(menu.findItem(R.id.delete).isVisible());
        detail.android.setCanEdit("true");
        AppDriver.settle(300);
        assertTrue(menu.findItem(android.R.id.edit).isVisible());
        detail.android.triggerEdit();
        AppDriver.settle(300);
        assertTrue(menu.findItem(R.id.save).isVisible());
        detail.android.setCanSave("false");
        AppDriver.settle(300);
        assertFalse(menu.findItem(R.id.save).isVisible());
    }

    /** The template a view script gets: a field that comes without a type is passed on without one. */
    @Test
    public void templateWithAnUntypedField() {
        DataTemplateModel note = new DataTemplateModel(Map.of("Id", "note", "FieldList", List.of(Map.of("Name", "Text"))));
        String script = note.createAndStoreJavascriptRepresentation();
        assertTrue(script, script.contains("\"Text\":{\"name\":\"Text\""));
        assertFalse(script, script.contains("fieldType"));
    }

    // region what the user does

    /** Customers tab, search for "ACME": one result, ACME Ltd in Hamburg. */
    static PageHost searchAcme(RootViewActivity root) throws Exception {
        tab(root, "Customers");
        ((EditText) root.findViewById(android.R.id.edit)).setText("ACME");
        root.findViewById(android.R.id.button1).performClick();
        for (int i = 0; i < 50 && find(root.getWindow().getDecorView(), "Hamburg") == null; i++) AppDriver.settle(100);
        AppDriver.settle(300);
        return pageOf(root);
    }

    /** Calendar tab, the 18th, the appointment "Quarterly review". */
    static PageHost openAppointment(RootViewActivity root) throws Exception {
        tab(root, "Calendar");
        View day = find(root.getWindow().getDecorView(), "18");
        while (!(day.getParent() instanceof AdapterView)) day = (View) day.getParent();
        AdapterView<?> grid = (AdapterView<?>) day.getParent();
        int position = grid.getPositionForView(day);
        grid.performItemClick(day, position, grid.getItemIdAtPosition(position));
        AppDriver.settle(1500);
        View row = find(root.getWindow().getDecorView(), "Quarterly review");
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        row.performClick();
        AppDriver.settle(2000);
        return pageOf(root);
    }

    /** Customers tab, its page loaded, before any search. */
    static PageHost customersPage(RootViewActivity root) throws Exception {
        tab(root, "Customers");
        PageHost page = pageOf(root);
        page.loaded("file:///android_asset/");
        return page;
    }

    static void tab(RootViewActivity root, String title) throws Exception {
        for (ActionBar.Tab t : root.getAllNavigationTabs()) {
            if (find(t.getCustomView(), title) != null) {
                t.getCustomView().performClick();
                AppDriver.settle(2000);
                return;
            }
        }
        throw new AssertionError("no tab " + title);
    }

    // endregion
    // region helpers

    /** The page of the view shown now. */
    public static PageHost pageOf(RootViewActivity root) {
        Object fragment = root.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
        for (PageHost p : PageHost.pages) {
            if (p.android.mSearchListener == fragment || p.android.mDetailViewListener == fragment) return p;
        }
        throw new AssertionError("no page for " + fragment);
    }

    static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The value a detail row with this title shows. */
    static String rowValue(RootViewActivity root, String title) {
        View label = find(root.getWindow().getDecorView(), title);
        assertNotNull(title, label);
        return ((TextView) ((View) label.getParent()).findViewById(android.R.id.summary)).getText().toString();
    }

    /** The Base64 argument of a call such as addScriptSearchResultItem("s1", 0,"..."), decoded. */
    static String decoded(String call) throws Exception {
        String[] parts = call.split("\"");
        return new String(Base64.decode(parts[parts.length - 2]));
    }

    static ShadowAlertDialog shadowDialog() {
        return org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Lets the app run until the condition holds, for at most five seconds. */
    static void until(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) AppDriver.settle(100);
    }

    /** Runs a blocking call on its own thread, as the WebView's bridge thread does. */
    static boolean onBridgeThread(java.util.function.BooleanSupplier call) throws Exception {
        boolean[] result = new boolean[1];
        Thread bridge = new Thread(() -> result[0] = call.getAsBoolean());
        bridge.start();
        while (bridge.isAlive()) AppDriver.settle(100);
        return result[0];
    }

    // endregion
}
