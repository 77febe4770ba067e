/*
 * Robolectric tests that open each main-screen tab (calendar, chart, revenue aggregation,
 * dashboard, web) and check what it shows and where a tap leads. They drive the app through
 * MainScreenTest's helpers (mainScreen, selectTab, content, tap, texts) and wait for background
 * work with AppDriver.settle. No page engine runs under Robolectric, so the web-based views are
 * checked through the WebView shadow. The tests call onPageFinished themselves, read the URL or
 * script the fragment last sent, and call the fragment's bridge methods in place of the page.
 */
package de.bralevel.dashface;

import static de.bralevel.dashface.MainScreenTest.content;
import static de.bralevel.dashface.MainScreenTest.selectTab;
import static de.bralevel.dashface.MainScreenTest.tap;
import static de.bralevel.dashface.MainScreenTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.bralevel.dashface.fragments.viewtypes.AggregationViewFragment;
import de.bralevel.dashface.fragments.viewtypes.CalendarViewFragment;
import de.bralevel.dashface.fragments.viewtypes.ChartViewFragment;
import de.bralevel.dashface.fragments.viewtypes.MetaViewDetailViewFragment;
import de.bralevel.dashface.fragments.viewtypes.WebViewFragment;

/** Calendar, chart, aggregations, flexible view, HTML view. */
@RunWith(RobolectricTestRunner.class)
public class MainViewsTest {
    /**
     * Primary key of the customer shown as "ACME Ltd"; the chart and web tests open it by this
     * key, and OfflineSyncTest uses it too.
     */
    static final String ACME = "65b6026b-481c-5184-9e22-797b06616a90";

    /** The device's calendar provider: one event on 17 December 2026, 10:00 to 11:00 UTC. */
    public static class DeviceCalendar extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The cursor takes whatever columns the app asks for, and the row's values fill them
            // by position. MatrixCursor.addRow throws unless the projection has exactly nine
            // columns. The first value, id 7, becomes the event URI checked in the calendar test.
            MatrixCursor cursor = new MatrixCursor(projection);
            long begin = 1797501600000L;
            cursor.addRow(new Object[] {7L, begin, begin + 3600000L, "Dentist", 0, "Check-up", "Main Street 1", "anna", "UTC"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * The month of the stand-in's appointments, a day with one, open it, add one; the device
     * calendar (the host's provider) holds one event, which the user chose to see.
     */
    @Test
    public void calendar() throws Exception {
        RootViewActivity root = MainScreenTest.mainScreen();
        // Permission, provider and the show-system-events setting are all set before the tab is
        // selected, so the calendar can read device events when it first loads.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR);
        Robolectric.setupContentProvider(DeviceCalendar.class, CalendarContract.AUTHORITY);
        DashfaceApplication.getInstance().getSettings().setShowSystemEvents(true);
        selectTab(root, "Calendar");
        Fragment calendar = content(root);
        assertTrue(calendar instanceof CalendarViewFragment);
        TextView month = calendar.getView().findViewById(R.id.title);
        // Steps the month backward or forward until it reads "December 2026". The loop is capped
        // at 48 clicks so a stuck title cannot loop forever; the assert that follows fails in that
        // case. Each click is followed by a settle so the title has redrawn before it is read
        // again.
        for (int i = 0; i < 48 && !month.getText().toString().equals("December 2026"); i++) {
            boolean later = month.getText().toString().compareTo("December 2026") > 0 && month.getText().toString().endsWith("2026")
                    || month.getText().toString().endsWith("2027") || month.getText().toString().compareTo("2028") > 0;
            calendar.getView().findViewById(later ? R.id.previous : R.id.next).performClick();
            AppDriver.settle(1000);
        }
        assertEquals("December 2026", month.getText().toString());
        View grid = calendar.getView().findViewById(R.id.gridview);
        tap(grid, "17");
        AppDriver.settle(500);
        // On the 17th only the device event is listed; the app's own appointment belongs to the
        // 18th, checked further down.
        assertTrue(texts(calendar.getView()).toString(), texts(calendar.getView()).contains("Dentist")
                && !texts(calendar.getView()).contains("Quarterly review"));
        // a device event opens in the calendar app
        tap(calendar.getView(), "Dentist");
        Intent event = shadowOf(root).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, event.getAction());
        // A device event is not opened in the app: the activity starts an ACTION_VIEW intent for
        // the provider's event URI, built from the id column value 7.
        assertEquals("content://com.android.calendar/events/7", event.getDataString());
        AppDriver.settle(500);
        tap(grid, "18");
        AppDriver.settle(500);
        assertTrue(texts(calendar.getView()).toString(), texts(calendar.getView()).contains("Quarterly review"));
        tap(calendar.getView(), "Quarterly review");
        AppDriver.settle(1200);
        // Unlike the device event, an app appointment opens the in-app detail fragment.
        assertTrue(content(root) instanceof MetaViewDetailViewFragment);
        assertTrue(texts(content(root).getView()).contains("Quarterly review"));
        // Back returns to the calendar, so the add menu item is clicked on the calendar screen
        // rather than on the detail.
        root.onBackPressed();
        AppDriver.settle(1000);
        shadowOf(root).clickMenuItem(R.id.add);
        AppDriver.settle(1200);
        assertTrue(content(root) instanceof MetaViewDetailViewFragment);
        // The add item opens a detail fragment bound to the appointment detail view.
        assertEquals("v-appointment-detail", ((MetaViewDetailViewFragment) content(root)).getMetaViewModel().getMetaViewId());
    }

    /** The chart page gets the definition and the data; a click on a bar opens that record. */
    @Test
    public void chart() throws Exception {
        RootViewActivity root = MainScreenTest.mainScreen();
        selectTab(root, "Chart");
        ChartViewFragment chart = (ChartViewFragment) content(root);
        WebView chartPage = chart.getView().findViewById(R.id.webview);
        // no page engine runs here: the host reports the asset page as loaded
        assertEquals("file:///android_asset/charts/chartview.html", shadowOf(chartPage).getLastLoadedUrl());
        // Stands in for the page engine: until the client hears the page finished, the fragment
        // does not call into it.
        shadowOf(chartPage).getWebViewClient().onPageFinished(chartPage, shadowOf(chartPage).getLastLoadedUrl());
        AppDriver.settle(1200);
        // The fragment's answer to the finished page is a loadUrl of the chart script's entry
        // function.
        assertEquals("javascript:loadChart()", shadowOf(chartPage).getLastLoadedUrl());
        // Plays the page's callback for a clicked bar, passing that record's key.
        chart.onChartObjectClicked(ACME);
        AppDriver.settle(1200);
        assertTrue(content(root) instanceof MetaViewDetailViewFragment);
        assertTrue(texts(content(root).getView()).contains("ACME Ltd"));
    }

    /** The aggregation table; the accessory of a row drills into its children. */
    @Test
    public void aggregation() throws Exception {
        RootViewActivity root = MainScreenTest.mainScreen();
        selectTab(root, "Revenue");
        Fragment revenue = content(root);
        assertTrue(revenue instanceof AggregationViewFragment);
        List<String> shown = texts(revenue.getView());
        assertTrue(shown.toString(), shown.containsAll(List.of("Total", "Region North", "Region South")));
        // The label's parent is the whole row; the row's icon2 view is the accessory that drills
        // down.
        View north = (View) MainScreenTest.withText(revenue.getView(), "Region North").getParent();
        north.findViewById(android.R.id.icon2).performClick();
        AppDriver.settle(1200);
        shown = texts(content(root).getView());
        // The drill-down lists only the children of Region North, so Munich must be absent.
        assertTrue(shown.toString(), shown.containsAll(List.of("Hamburg", "Bremen")) && !shown.contains("Munich"));
    }

    /** The dashboard's two sections each load their list. */
    @Test
    public void flexibleView() throws Exception {
        RootViewActivity root = MainScreenTest.mainScreen();
        selectTab(root, "Dashboard");
        View flex = root.findViewById(R.id.flexViewContainer);
        assertTrue(texts(flex.findViewById(R.id.X1)).containsAll(List.of("ACME Ltd", "Nordlicht AG")));
        assertTrue(texts(flex.findViewById(R.id.X2)).containsAll(List.of("Quarterly review", "Contract talk")));
    }

    /** The HTML view gets its page with the bridge scripts, then the list data; a row opens the detail page, which saves. */
    @Test
    public void htmlView() throws Exception {
        RootViewActivity root = MainScreenTest.mainScreen();
        selectTab(root, "Web");
        WebViewFragment web = (WebViewFragment) content(root);
        WebView page = (WebView) web.getView();
        // The page arrives through loadDataWithBaseURL as generated HTML, not as an asset URL.
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<list-view") && html.contains("dashfaceScripting.js"));
        // the calls to the page wait until the host reports it loaded
        shadowOf(page).getWebViewClient().onPageFinished(page, "about:blank");
        AppDriver.settle(500);
        String data = searchResults(page);
        assertTrue(data, data.contains("ACME Ltd") && data.contains("Bremen"));
        // Plays the page's row-selection bridge call with the record key, view id and object id.
        web.selectRow(ACME, "v-web", "customer");
        AppDriver.settle(1200);
        WebViewFragment detail = (WebViewFragment) content(root);
        WebView detailPage = (WebView) detail.getView();
        String detailHtml = shadowOf(detailPage).getLastLoadDataWithBaseURL().data;
        assertTrue(detailHtml, detailHtml.contains("ACME Ltd"));
        // the page's edit and save: the values it sends are saved; a search of the list finds them
        detail.editButton();
        detail.saveValues("{\"City\":\"Altona\"}");
        AppDriver.settle(1500);
        // Back returns to the list fragment kept in web, whose page is queried again after the
        // search.
        root.onBackPressed();
        AppDriver.settle(1000);
        web.search("Altona");
        AppDriver.settle(1500);
        data = searchResults(page);
        // The search narrows the list to rows matching "Altona", so the row that showed Bremen
        // before is gone.
        assertTrue(data, data.contains("ACME Ltd") && data.contains("Altona") && !data.contains("Bremen"));
    }

    /** The records the view last handed to its page. */
    private static String searchResults(WebView page) {
        // Captures the first single-quoted argument of the last setSearchResults(...) script the
        // view evaluated. String.valueOf turns a missing script into "null", which then fails the
        // find assertion instead of throwing.
        Matcher results = Pattern.compile("setSearchResults\\('([^']*)'").matcher(String.valueOf(shadowOf(page).getLastEvaluatedJavascript()));
        assertTrue(results.find());
        // The argument is Base64; the MIME decoder also accepts the line breaks such encoders
        // insert, and the bytes are read as UTF-8.
        return new String(Base64.getMimeDecoder().decode(results.group(1)), StandardCharsets.UTF_8);
    }
}
