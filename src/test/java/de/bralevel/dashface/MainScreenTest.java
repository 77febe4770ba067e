package de.bralevel.dashface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.google.zxing.integration.android.IntentIntegrator;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import de.bralevel.dashface.fragments.viewtypes.CommandMetaViewFragment;
import de.bralevel.dashface.fragments.viewtypes.ListMetaViewFragment;
import de.bralevel.dashface.fragments.viewtypes.MetaViewDetailViewFragment;
import de.bralevel.dashface.fragments.viewtypes.SearchMetaViewFragment;
import de.bralevel.dashface.views.UINavigationTabView;
import de.bralevel.dashface.views.extsearch.SearchCriteriaBaseView;

/**
 * Tabs, side menu and the tablet layout; search, open and back; barcode and NFC search;
 * command view; list and location list; extended search; meta search and add.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Returns whatever fragment currently sits in R.id.fragment_content, or null if there is none;
     * the tests compare it by identity to tell whether the content was replaced or restored.
     */
    static Fragment content(RootViewActivity root) {
        return root.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
    }

    /** The texts of all visible text views below the view. */
    static List<String> texts(View view) {
        // Collects texts depth-first in layout order, so index positions follow the on-screen
        // order, which listRefreshAndNearby relies on.
        List<String> texts = new ArrayList<>();
        // A view that is not VISIBLE prunes its whole subtree, so hidden rows and their children
        // never count; only the start view and its descendants are checked, not the start view's
        // ancestors.
        if (view.getVisibility() != View.VISIBLE) return texts;
        // EditText and Button extend TextView, so field contents and button labels are collected
        // as well as labels.
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /**
     * Depth-first search for the first view whose text equals the given text exactly; unlike
     * texts() it does not skip hidden views, and it returns null when nothing matches.
     */
    static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the row (the nearest clickable parent) that shows the text. */
    static void tap(View root, String text) {
        View v = withText(root, text);
        assertNotNull(text + " not shown", v);
        while (!v.isClickable() && !(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
        if (v.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            // The adapter position and item id go to performItemClick, which calls the list's
            // item-click listener as a real tap on that row would.
            int position = list.getPositionForView(v);
            list.performItemClick(v, position, list.getItemIdAtPosition(position));
        } else {
            v.performClick();
        }
    }

    /**
     * A tab matches when any visible text in its custom view equals the name; the click is
     * followed by a 1200 ms settle so the new tab's fragment is in place before the caller reads
     * it.
     */
    static void selectTab(RootViewActivity root, String name) throws InterruptedException {
        for (ActionBar.Tab tab : root.getAllNavigationTabs()) {
            if (texts(tab.getCustomView()).contains(name)) {
                tab.getCustomView().performClick();
                AppDriver.settle(1200);
                return;
            }
        }
        // Failing here names the missing tab instead of letting a later cast or lookup fail.
        throw new AssertionError("no tab " + name);
    }

    /**
     * Relies on the fragment's layout having its search field at android.R.id.edit and its search
     * button at android.R.id.button1; an empty text is a valid search term.
     */
    static void searchFor(Fragment fragment, String text) throws InterruptedException {
        ((EditText) fragment.getView().findViewById(android.R.id.edit)).setText(text);
        fragment.getView().findViewById(android.R.id.button1).performClick();
        AppDriver.settle(1200);
    }

    /** The main screen behind the licence check, as user anna sees it first. */
    static RootViewActivity mainScreen() throws Exception {
        RootViewActivity root = AppDriver.behindLicenceCheck("anna", "Anna#2024");
        // behindLicenceCheck has already passed the licence check; this extra settle gives the
        // first tab time to show its content.
        AppDriver.settle(1000);
        return root;
    }

    /** The root views form the tab row, sorted by sequence number; the side menu opens About. */
    @Test
    public void tabsAndSideMenu() throws Exception {
        RootViewActivity root = mainScreen();
        List<String> tabNames = new ArrayList<>();
        for (ActionBar.Tab tab : root.getAllNavigationTabs()) tabNames.addAll(texts(tab.getCustomView()));
        // The tab row holds one name per root view in this order; because texts() gathers every
        // visible text of each custom view, any extra visible label in a tab would break this
        // comparison.
        assertEquals("[Customers, Contacts, Find customers, Search all, Calendar, Planner, Overview, Chart, Web, "
                + "Dashboard, Revenue]", tabNames.toString());
        assertTrue(content(root) instanceof SearchMetaViewFragment);
        ListView menu = root.findViewById(R.id.left_drawer);
        List<String> items = new ArrayList<>();
        View about = null;
        int aboutPosition = -1;
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Rows are built from the adapter with no recycled view instead of read from the
            // screen, so items that are not laid out are also checked; About's row and position
            // are kept for the click below.
            View item = menu.getAdapter().getView(i, null, menu);
            items.addAll(texts(item));
            if (texts(item).contains("About")) {
                about = item;
                aboutPosition = i;
            }
        }
        assertTrue(items.toString(), items.containsAll(List.of("About", "Settings", "Notifications", "Log off")));
        // The click goes through the drawer list with id 0; the About dialog is looked up by its
        // fragment tag only after the settle.
        menu.performItemClick(about, aboutPosition, 0);
        AppDriver.settle(1000);
        assertNotNull(root.getSupportFragmentManager().findFragmentByTag("aboutDialog"));
    }

    /** A search shows a page of hits with a badge and a paging row; a row opens; back; a search with no hits clears the rows. */
    @Test
    public void searchAndOpen() throws Exception {
        RootViewActivity root = mainScreen();
        Fragment customers = content(root);
        searchFor(customers, "a");
        List<String> shown = texts(customers.getView());
        // The search for "a" shows a first page of hits and a paging row reading "Show next 1",
        // meaning one more hit is on the server.
        assertTrue(shown.toString(), shown.containsAll(List.of("ACME Ltd", "Bergmann KG", "Nordlicht AG", "Show next 1")));
        UINavigationTabView customersTab = (UINavigationTabView) root.getSelectedTab().getCustomView();
        // After a search the selected tab shows its badge.
        assertEquals(View.VISIBLE, customersTab.getBadge().getVisibility());
        tap(customers.getView(), "Show next 1");
        AppDriver.settle(1200);
        shown = texts(customers.getView());
        // Tapping the paging row appends the remaining hit, Sonnenschein OHG, to the rows already
        // shown and removes the paging row.
        assertTrue(shown.toString(), shown.contains("Sonnenschein OHG") && shown.contains("ACME Ltd") && !shown.contains("Show next 1"));
        tap(customers.getView(), "Bergmann KG");
        AppDriver.settle(1200);
        assertTrue(content(root) instanceof MetaViewDetailViewFragment);
        assertTrue(texts(content(root).getView()).contains("Munich"));
        root.onBackPressed();
        AppDriver.settle(1000);
        // Back must restore the same fragment instance, not a new one, so its hits and field
        // survive.
        assertTrue(content(root) == customers);
        searchFor(customers, "zzz");
        shown = texts(customers.getView());
        assertFalse(shown.toString(), shown.contains("ACME Ltd") || shown.contains("Bergmann KG"));
        // the keyboard's done key (no key event) only closes the keyboard: no search, no crash
        EditText field = customers.getView().findViewById(android.R.id.edit);
        field.setText("a");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppDriver.settle(1200);
        shown = texts(customers.getView());
        assertFalse(shown.toString(), shown.contains("ACME Ltd"));
    }

    /** The scanner app's result fills the search field, which then searches; an NFC tag's text searches. */
    @Test
    public void barcodeAndNfcSearch() throws Exception {
        RootViewActivity root = mainScreen();
        Fragment customers = content(root);
        customers.getView().findViewById(R.id.buttonBarcode).performClick();
        assertNotNull(shadowOf(root).getNextStartedActivityForResult());
        // Feeds the scanner's answer straight into onActivityResult with IntentIntegrator's
        // request code and the SCAN_RESULT extras; the field is filled, and the test then presses
        // search itself.
        root.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "Hafenblick").putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
        EditText field = customers.getView().findViewById(android.R.id.edit);
        assertEquals("Hafenblick", field.getText().toString());
        customers.getView().findViewById(android.R.id.button1).performClick();
        AppDriver.settle(1200);
        List<String> shown = texts(customers.getView());
        assertTrue(shown.toString(), shown.contains("Hafenblick GmbH") && !shown.contains("ACME Ltd"));
        // The NFC text record is delivered through onNewIntent as an NDEF_DISCOVERED intent; its
        // text becomes the search term and its hits replace the earlier ones.
        NdefRecord text = NdefRecord.createTextRecord("en", "Nordlicht");
        root.onNewIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {new NdefMessage(text)}));
        AppDriver.settle(1200);
        shown = texts(customers.getView());
        assertTrue(shown.toString(), shown.contains("Nordlicht AG") && !shown.contains("Hafenblick GmbH"));
    }

    /** The layout on a tablet (first start in landscape): lists on the left, the record beside them. */
    @Test
    @Config(qualifiers = "w1024dp-h768dp-land")
    public void tabletShowsRecordBesideList() throws Exception {
        RootViewActivity root = mainScreen();
        // The landscape tablet qualifier selects a layout with a second pane,
        // fragment_detail_content, which the phone layout lacks.
        assertNotNull(root.findViewById(R.id.fragment_detail_content));
        Fragment customers = content(root);
        searchFor(customers, "a");
        tap(customers.getView(), "Bergmann KG");
        AppDriver.settle(1200);
        Fragment detail = root.getSupportFragmentManager().findFragmentById(R.id.fragment_detail_content);
        assertTrue(String.valueOf(detail), detail instanceof MetaViewDetailViewFragment);
        assertTrue(texts(detail.getView()).contains("Munich"));
        // The record opens in the detail pane while the customer list stays in the content pane
        // with its hits.
        assertTrue(content(root) == customers && texts(customers.getView()).contains("ACME Ltd"));
    }

    /** On a phone tall enough to lay out every row: the command view lists its sub-views; a tap opens one. */
    @Test
    @Config(qualifiers = "w360dp-h800dp")
    public void overviewOpensItsViews() throws Exception {
        RootViewActivity root = mainScreen();
        selectTab(root, "Overview");
        Fragment overview = content(root);
        assertTrue(overview instanceof CommandMetaViewFragment);
        // Only rows inside the command view's list are read; the 800dp height is there so that
        // every row is laid out and can be found.
        List<String> rows = texts(overview.getView().findViewById(android.R.id.list));
        assertTrue(rows.toString(), rows.containsAll(List.of("Products", "Appointments", "Documents", "Forms", "Customers nearby", "Revenue")));
        tap(overview.getView(), "Products");
        AppDriver.settle(1200);
        assertTrue(content(root) instanceof SearchMetaViewFragment);
        // An empty term lists every product.
        searchFor(content(root), "");
        assertTrue(texts(content(root).getView()).toString(), texts(content(root).getView()).containsAll(List.of("Pump P-100", "Valve V-20")));
    }

    /** The list view loads by itself and a pull loads what the server has now; the location list sends the position. */
    @Test
    public void listRefreshAndNearby() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Fine location is granted before the main screen starts, so the location-based list can
        // read the simulated position.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        RootViewActivity root = mainScreen();
        selectTab(root, "Contacts");
        ListMetaViewFragment contacts = (ListMetaViewFragment) content(root);
        List<String> shown = texts(contacts.getView());
        assertTrue(shown.toString(), shown.containsAll(List.of("Eva Lang", "Tom Weber")) && !shown.contains("Ada Brandt"));
        OfflineSyncTest.server("save", "{\"metaObjectId\":\"contact\",\"isNew\":true,\"data\":[{\"Key\":\"Name\",\"Value\":\"Ada Brandt\"}]}");
        // Calls the fragment's refresh handler directly, as a pull would.
        contacts.onRefresh();
        AppDriver.settle(1200);
        shown = texts(contacts.getView());
        assertTrue(shown.toString(), shown.containsAll(List.of("Ada Brandt", "Eva Lang", "Tom Weber")));
        // the location-based list sends the device's position: the nearest customer comes first (Munich)
        Location munich = new Location(LocationManager.GPS_PROVIDER);
        // Coordinates in Munich with the current time; GPS is enabled and the fix is simulated
        // before the location list is opened.
        munich.setLatitude(48.14);
        munich.setLongitude(11.58);
        munich.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).simulateLocation(munich);
        selectTab(root, "Overview");
        tap(content(root).getView(), "Customers nearby");
        AppDriver.settle(1200);
        Fragment nearby = content(root);
        assertTrue(nearby instanceof ListMetaViewFragment);
        shown = texts(nearby.getView());
        // Bergmann KG is the customer whose record shows Munich, so it must be the first text of
        // the list.
        assertEquals(shown.toString(), "Bergmann KG", shown.get(0));
        assertTrue(shown.toString(), shown.indexOf("Alpenglueck e.K.") < shown.indexOf("Nordlicht AG"));
    }

    /** The criteria form; a criterion with a hit, then one with none; how criteria are built. */
    @Test
    public void extendedSearch() throws Exception {
        RootViewActivity root = mainScreen();
        selectTab(root, "Find customers");
        Fragment ext = content(root);
        ViewGroup criteria = ext.getView().findViewById(R.id.searchCriteriaViewLayout);
        // Seven criteria views; the test uses child 0 as the name field, child 2 as options, child
        // 4 as a date range and child 5 as a yes/no criterion.
        assertEquals(7, criteria.getChildCount());
        EditText name = criteria.getChildAt(0).findViewById(android.R.id.edit);
        // all customers, then their second page; a search from the keyboard starts at the first page again
        ext.getView().findViewById(android.R.id.button1).performClick();
        AppDriver.settle(1200);
        tap(ext.getView(), "Show next 1");
        AppDriver.settle(1200);
        assertTrue(texts(ext.getView()).containsAll(List.of("ACME Ltd", "Sonnenschein OHG")));
        name.setText("ag");
        // A search from the keyboard's search action: "ag" finds Nordlicht AG, and neither ACME
        // Ltd nor the second-page Sonnenschein OHG stays in view.
        name.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppDriver.settle(1200);
        List<String> found = texts(ext.getView());
        assertTrue(found.toString(), found.contains("Nordlicht AG") && !found.contains("ACME Ltd") && !found.contains("Sonnenschein OHG"));
        name.setText("gmbh");
        ext.getView().findViewById(android.R.id.button1).performClick();
        AppDriver.settle(1200);
        List<String> shown = texts(ext.getView());
        assertTrue(shown.toString(), shown.contains("Hafenblick GmbH") && !shown.contains("ACME Ltd"));
        name.setText("zzz");
        ext.getView().findViewById(android.R.id.button1).performClick();
        AppDriver.settle(1200);
        shown = texts(ext.getView());
        assertFalse(shown.toString(), shown.contains("Hafenblick GmbH"));
        // criteria building: options join their keys with ":", dates give "from:to" in local time as UTC, 0 for an open bound
        SearchCriteriaBaseView category = (SearchCriteriaBaseView) criteria.getChildAt(2);
        // Option keys are joined with ":", so choosing A and C gives "A:C".
        category.setSearchValue(List.of("A", "C"));
        assertEquals("A:C", category.getSearchValue());
        SearchCriteriaBaseView since = (SearchCriteriaBaseView) criteria.getChildAt(4);
        since.setSearchValue(java.util.Arrays.asList(1700000000, null));
        // The offset is in seconds at that instant; in a UTC+1 zone it is 3600, so the expected
        // value is "1700003600:0", where 0 stands for the open upper bound.
        long offset = java.util.TimeZone.getDefault().getOffset(1700000000000L) / 1000;
        assertEquals((1700000000 + offset) + ":0", since.getSearchValue());
        since.setSearchValue(java.util.Arrays.asList(null, null));
        // With both bounds null the criterion yields an empty string.
        assertEquals("", since.getSearchValue());
        // Child 5 is left untouched, and its value is "FALSE".
        assertEquals("FALSE", ((SearchCriteriaBaseView) criteria.getChildAt(5)).getSearchValue());
        category.setSearchValue(List.of("A"));
        // Category A only and an empty name: ACME Ltd and Bergmann KG are found, Nordlicht AG is
        // not.
        name.setText("");
        ext.getView().findViewById(android.R.id.button1).performClick();
        AppDriver.settle(1200);
        shown = texts(ext.getView());
        assertTrue(shown.toString(), shown.containsAll(List.of("ACME Ltd", "Bergmann KG")) && !shown.contains("Nordlicht AG"));
    }

    /** One search across customers, contacts and products; add one of a chosen type. */
    @Test
    public void metaSearchAndAdd() throws Exception {
        RootViewActivity root = mainScreen();
        selectTab(root, "Search all");
        Fragment all = content(root);
        searchFor(all, "a");
        List<String> shown = texts(all.getView());
        assertTrue(shown.toString(), shown.containsAll(List.of("ACME Ltd", "Jana Koch")));
        shadowOf(root).clickMenuItem(R.id.add);
        AppDriver.settle(500);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // The add chooser offers three object types; clicking item 1, the second entry, must open
        // the contact detail view "v-contact-detail".
        assertEquals(3, chooser.getListView().getAdapter().getCount());
        shadowOf(chooser).clickOnItem(1);
        AppDriver.settle(1200);
        assertTrue(content(root) instanceof MetaViewDetailViewFragment);
        assertEquals("v-contact-detail", ((MetaViewDetailViewFragment) content(root)).getMetaViewModel().getMetaViewId());
    }
}
