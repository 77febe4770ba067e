package de.bralevel.dashface;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import de.bralevel.dashface.views.columns.MultiColumnTextView;
import de.bralevel.dashface.views.rows.HtmlDetailRow;
import de.bralevel.dashface.views.rows.MultiColumnRow;
import de.bralevel.dashface.views.rows.SwitchDetailRow;
import de.bralevel.dashface.views.rows.TextDetailRow;

/** Work on records of the stand-in server, behind the licence check; one login per test method. */
@RunWith(RobolectricTestRunner.class)
public class RecordsTest {

    static <T extends View> List<T> views(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) views(g.getChildAt(i), type, out);
        }
        return out;
    }

    static <T extends View> List<T> views(android.app.Activity a, Class<T> type) {
        return views(a.getWindow().getDecorView(), type, new ArrayList<>());
    }

    /** The text row with the given title on the screen. */
    static TextDetailRow row(android.app.Activity a, String title) {
        for (TextDetailRow r : views(a, TextDetailRow.class))
            if (r.getText() != null && r.getText().replace(" *", "").equals(title)) return r;
        return null;
    }

    static void menu(RootViewActivity root, int id) throws Exception {
        root.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(id));
        AppDriver.settle(1500);
    }

    /** Searches the first tab's list and opens the record whose row shows the title. */
    static void open(RootViewActivity root, String title) throws Exception {
        root.findViewById(android.R.id.button1).performClick();
        AppDriver.settle(1500);
        row(root, title).performClick();
        AppDriver.settle(2000);
    }

    /** The host's permission prompt: the user allows what the app last asked for. */
    static void grantAsked(android.app.Activity a) throws Exception {
        ShadowActivity.PermissionsRequest ask = shadowOf(a).getLastRequestedPermission();
        if (ask == null) return;
        shadowOf(a.getApplication()).grantPermissions(ask.requestedPermissions);
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, ask.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_GRANTED});
        // the answer reaches the activity the way the host sends it, which also ends the pending request
        ReflectionHelpers.callInstanceMethod(android.app.Activity.class, a, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, ask.requestCode), ClassParameter.from(Intent.class, answer));
        AppDriver.settle(500);
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Sets the open date (year, month, day) or time (hour, minute) picker and presses OK. */
    static void pick(int... v) throws Exception {
        AlertDialog d = dialog();
        if (d instanceof android.app.DatePickerDialog) ((android.app.DatePickerDialog) d).updateDate(v[0], v[1], v[2]);
        else ((android.app.TimePickerDialog) d).updateTime(v[0], v[1]);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.settle(300);
    }

    /** Types into the open text dialog and presses OK. */
    static void type(String text) throws Exception {
        AlertDialog d = dialog();
        ((EditText) d.findViewById(R.id.edit1)).setText(text);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.settle(300);
    }

    /** The texts on the screen, in order. */
    static String texts(android.app.Activity a) {
        StringBuilder sb = new StringBuilder();
        for (android.widget.TextView t : views(a, android.widget.TextView.class))
            if (t.isShown() && t.getText().length() > 0) sb.append(t.getText()).append(" | ");
        return sb.toString();
    }

    /** Draws a stroke on the image editor's canvas and presses its Save. */
    static android.app.Activity drawAndSave(RootViewActivity root) throws Exception {
        android.app.Activity edit = AppDriver.start(shadowOf(root).getNextStartedActivityForResult().intent);
        View paint = views(edit, de.bralevel.dashface.views.PaintView.class).get(0);
        long t = android.os.SystemClock.uptimeMillis();
        paint.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        paint.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 150, 100, 0));
        paint.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 150, 100, 0));
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
        assertTrue(edit.isFinishing());
        return edit;
    }

    @Test
    public void viewRecordAndItsActions() throws Exception {
        RootViewActivity root = AppDriver.behindLicenceCheck("anna", "Anna#2024");
        open(root, "ACME Ltd");
        // The record, its contact and location actions, the logo full screen
        assertEquals("Hamburg", row(root, "City").getDetailText());
        row(root, "Mail").performClick();
        AppDriver.settle(300);
        Intent i = shadowOf(root).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, i.getAction());
        assertEquals("mailto:info@acme.example", i.getDataString());
        row(root, "Web").performClick();
        AppDriver.settle(300);
        assertEquals("https://acme.example", shadowOf(root).getNextStartedActivity().getDataString());
        // the host has a dialer
        android.content.ComponentName dial = new android.content.ComponentName("host.dialer", "host.dialer.Dial");
        shadowOf(root.getPackageManager()).addActivityIfNotPresent(dial);
        android.content.IntentFilter dialFilter = new android.content.IntentFilter(Intent.ACTION_DIAL);
        dialFilter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(root.getPackageManager()).addIntentFilterForActivity(dial, dialFilter);
        row(root, "Phone").performClick();
        AppDriver.settle(300);
        assertEquals("tel:+49401234567", shadowOf(root).getNextStartedActivity().getDataString());
        row(root, "Address").performClick();
        AppDriver.settle(300);
        shadowOf(dialog()).clickOnItem(0); // "position in map"; no map app on this host, so nothing starts
        assertNull(shadowOf(root).getNextStartedActivity());
        views(root, de.bralevel.dashface.views.rows.ImageDetailRow.class).get(0).performClick();
        AppDriver.settle(300);
        assertEquals(FullScreenImageActivity.class.getName(), shadowOf(root).getNextStartedActivity().getComponent().getClassName());
        // Send by mail, add to the calendar (of an appointment)
        menu(root, R.id.send_mail);
        Intent mail = shadowOf(root).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Customer ACME Ltd", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("info@acme.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        row(root, "Quarterly review").performClick();
        AppDriver.settle(2000);
        menu(root, R.id.add_to_calendar);
        Intent event = shadowOf(root).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, event.getAction());
        assertEquals("Quarterly review", event.getStringExtra(android.provider.CalendarContract.Events.TITLE));
        assertEquals("Harbour Road 145, Hamburg", event.getStringExtra(android.provider.CalendarContract.Events.EVENT_LOCATION));
    }

    @Test
    public void editSaveAndImage() throws Exception {
        RootViewActivity root = AppDriver.behindLicenceCheck("anna", "Anna#2024");
        open(root, "Bergmann KG");
        String modified = row(root, "Modified").getDetailText();
        menu(root, android.R.id.edit);
        // Edit a text field and save
        row(root, "Street").performClick();
        AppDriver.settle(500);
        type("Isarweg 7");
        // Draw on the logo; the editor's result comes back to the row
        de.bralevel.dashface.views.rows.ImageDetailRow logo = views(root, de.bralevel.dashface.views.rows.ImageDetailRow.class).get(0);
        String before = logo.getBase64StringFromImage();
        logo.performClick();
        AppDriver.settle(300);
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(root).peekNextStartedActivityForResult();
        android.app.Activity edit = drawAndSave(root);
        shadowOf(root).receiveResult(asked.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        AppDriver.settle(500);
        assertNotEquals(before, logo.getBase64StringFromImage());
        menu(root, R.id.save);
        grantAsked(root);
        AppDriver.settle(2500);
        // saved and shown again out of edit mode
        assertEquals("Isarweg 7", row(root, "Street").getDetailText());
        assertNotEquals(modified, row(root, "Modified").getDetailText()); // the server's stamp: NeedsReload
        assertEquals("Name", row(root, "Name").getText());
        // Fill in and sign the record's document form, then save it
        row(root, "Visit report installation").performClick();
        AppDriver.settle(2000);
        List<de.bralevel.dashface.views.document.DocumentFieldTextRegionView> notes = views(root, de.bralevel.dashface.views.document.DocumentFieldTextRegionView.class);
        ((EditText) notes.get(0).findViewById(R.id.editText1)).setText("Pumps checked, seals replaced.");
        views(root, de.bralevel.dashface.views.document.DocumentFieldSignatureImageView.class).get(0).performClick();
        AppDriver.settle(300);
        asked = shadowOf(root).peekNextStartedActivityForResult();
        assertEquals(ImageEditActivity.class.getName(), asked.intent.getComponent().getClassName());
        edit = drawAndSave(root);
        root.onActivityResult(asked.requestCode, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        AppDriver.settle(300);
        menu(root, R.id.save);
        AppDriver.settle(2500);
        // saved, the form closes (CloseDocumentOnSave); opened again it shows the text
        row(root, "Visit report installation").performClick();
        AppDriver.settle(2000);
        assertTrue(texts(root).contains("Pumps checked, seals replaced."));
    }

    @Test
    public void listActionCreateDelete() throws Exception {
        RootViewActivity root = AppDriver.behindLicenceCheck("anna", "Anna#2024");
        root.findViewById(android.R.id.button1).performClick();
        AppDriver.settle(1500);
        // All rows ticked, "Mark active" run on them
        menu(root, R.id.mark_all);
        // a row's check box stands at its end, right of its title
        CheckBox box = views(root, CheckBox.class).get(0);
        View title = ((View) box.getParent().getParent()).findViewById(android.R.id.title);
        int[] boxAt = new int[2], titleAt = new int[2];
        box.getLocationInWindow(boxAt);
        title.getLocationInWindow(titleAt);
        assertTrue(boxAt[0] >= titleAt[0] + title.getWidth());
        menu(root, R.id.execute_action);
        shadowOf(dialog()).clickOnItem(0);
        AppDriver.settle(300);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.settle(1500);
        assertEquals("Mark active", shadowOf(dialog()).getTitle().toString());
        assertEquals(root.getString(android.R.string.ok), shadowOf(dialog()).getMessage().toString());
        // A new customer; saving it without its required name is refused first
        menu(root, R.id.add);
        row(root, "City").performClick();
        AppDriver.settle(500);
        type("Kiel");
        menu(root, R.id.save);
        assertEquals(root.getString(R.string.required_fields_not_set), shadowOf(dialog()).getMessage().toString());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        row(root, "Name").performClick();
        AppDriver.settle(500);
        type("Aalto Oy");
        menu(root, R.id.save);
        grantAsked(root);
        AppDriver.settle(2000);
        assertEquals("Aalto Oy", row(root, "Name").getDetailText());
        assertEquals("Kiel", row(root, "City").getDetailText());
        // Delete it, confirmed; the list comes back without it
        menu(root, R.id.delete);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.settle(2000);
        assertNull(row(root, "Aalto Oy"));
        assertNotNull(row(root, "ACME Ltd"));
    }

    @Test
    public void referenceAndSubLists() throws Exception {
        RootViewActivity root = AppDriver.behindLicenceCheck("anna", "Anna#2024");
        open(root, "Bergmann KG");
        // The order items' header row takes a shorter header text: the other columns keep theirs
        MultiColumnRow header = views(root, MultiColumnRow.class).get(0);
        header.setHeaderText("Item");
        List<MultiColumnTextView> headers = views(header, MultiColumnTextView.class, new ArrayList<>());
        assertEquals("Item", headers.get(0).getText().toString());
        assertEquals("Quantity", headers.get(1).getText().toString());
        // Open a sub-detail (its order item), pick another product through the select list
        views(root, de.bralevel.dashface.views.rows.MultiColumnRow.class).get(1).performClick();
        AppDriver.settle(2000);
        assertEquals("Sensor S-7", row(root, "Product name").getDetailText());
        // closed from edit mode, the order item gives way to the customer, which stays in the tab's
        // history: away to another tab and back, it shows again
        menu(root, android.R.id.edit);
        root.onBackPressed();
        AppDriver.settle(2000);
        MainScreenTest.selectTab(root, "Contacts");
        MainScreenTest.selectTab(root, "Customers");
        assertNotNull(row(root, "City"));
        views(root, de.bralevel.dashface.views.rows.MultiColumnRow.class).get(1).performClick();
        AppDriver.settle(2000);
        menu(root, android.R.id.edit);
        views(root, de.bralevel.dashface.views.rows.ReferenceDetailRow.class).get(0).performClick();
        AppDriver.settle(2000);
        row(root, "Hose H-3").performClick();
        AppDriver.settle(300);
        root.findViewById(android.R.id.button3).performClick();
        AppDriver.settle(1500);
        assertEquals("Hose H-3", row(root, "Product").getDetailText());
        menu(root, R.id.save);
        AppDriver.settle(2000);
        assertEquals("Hose H-3", row(root, "Product").getDetailText());
        root.onBackPressed();
        AppDriver.settle(2000);
        // A sub-list in edit mode: a contact added through "Add entry", then deleted from the list
        menu(root, android.R.id.edit);
        row(root, "Add entry").performClick();
        AppDriver.settle(2000);
        assertEquals("Bergmann KG", row(root, "Customer").getDetailText());
        row(root, "Name").performClick();
        AppDriver.settle(500);
        type("Lena Ost");
        menu(root, R.id.save);
        AppDriver.settle(2000);
        root.onBackPressed();
        AppDriver.settle(2000);
        assertNotNull(row(root, "Lena Ost"));
        row(root, "Lena Ost").performClick();
        AppDriver.settle(500);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.settle(2000);
        assertNull(row(root, "Lena Ost"));
        assertNotNull(row(root, "Max Vogel"));
    }

    @Test
    public void downloadOpenAndAttachFile() throws Exception {
        RootViewActivity root = AppDriver.behindLicenceCheck("anna", "Anna#2024");
        open(root, "Hafenblick GmbH");
        // Download a binary field through the streaming endpoints, then open it
        row(root, "Site plan").performClick();
        AppDriver.settle(2000);
        de.bralevel.dashface.views.rows.BinaryDetailRow bin = views(root, de.bralevel.dashface.views.rows.BinaryDetailRow.class).get(0);
        bin.performClick();
        grantAsked(root);
        AppDriver.settle(3000);
        shadowOf(root).clearNextStartedActivities();
        bin.performClick();
        AppDriver.settle(1000);
        Intent opened = shadowOf(root).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, opened.getAction());
        assertEquals(Intent.ACTION_VIEW, ((Intent) opened.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Attach a file from the picker (the host) and upload it on save
        menu(root, android.R.id.edit);
        bin.findViewById(R.id.setAttachmentView).performClick();
        AppDriver.settle(300);
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(root).getNextStartedActivityForResult();
        java.io.File f = new java.io.File(root.getCacheDir(), "site-plan-v2.txt");
        java.nio.file.Files.write(f.toPath(), "Site plan, version 2".getBytes());
        shadowOf(root).receiveResult(asked.intent, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(f)));
        grantAsked(root);
        assertEquals("site-plan-v2.txt", bin.getBinaryFileModel().getFileName());
        menu(root, R.id.save);
        AppDriver.settle(3000);
        assertEquals(de.bralevel.dashface.features.binary.BinaryFileModel.TransferStatus.Completed, bin.getBinaryFileModel().getTransferStatus());
    }

    @Test
    public void editFieldTypesAndInlineRows() throws Exception {
        RootViewActivity root = AppDriver.behindLicenceCheck("anna", "Anna#2024");
        open(root, "Nordlicht AG");
        menu(root, android.R.id.edit);
        // A number (OK stays off for a non-number), an option, a date, a time, the switch, the HTML row
        row(root, "Revenue").performClick();
        AppDriver.settle(500);
        ((EditText) dialog().findViewById(R.id.edit1)).setText("12x");
        assertFalse(dialog().getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        type("512000");
        row(root, "Category").performClick();
        AppDriver.settle(500);
        shadowOf(dialog()).clickOnItem(java.util.Arrays.asList(shadowOf(dialog()).getItems()).indexOf("Prospect"));
        row(root, "Customer since").performClick();
        AppDriver.settle(500);
        pick(2017, 2, 4);
        row(root, "Call time").performClick();
        AppDriver.settle(500);
        pick(9, 30);
        views(root, SwitchDetailRow.class).get(0).findViewById(android.R.id.checkbox).performClick();
        // the page's script hands the edited HTML to the row's HTMLOUT bridge
        views(root, HtmlDetailRow.class).get(0).saveHtml("<p>Calls after 10 only.</p>");
        // The order item's quantity edited inline in its row
        views(views(root, MultiColumnRow.class).get(1), MultiColumnTextView.class, new ArrayList<>()).get(1).performClick();
        AppDriver.settle(500);
        type("5");
        menu(root, R.id.save);
        grantAsked(root);
        AppDriver.settle(2500);
        // opened again, the record shows what the server stored
        root.onBackPressed();
        AppDriver.settle(1500);
        open(root, "Nordlicht AG");
        assertEquals("512000", row(root, "Revenue").getDetailText());
        assertEquals("Prospect", row(root, "Category").getDetailText());
        assertEquals("03/04/2017", row(root, "Customer since").getDetailText());
        assertEquals("09:30", row(root, "Call time").getDetailText());
        assertEquals(0, views(root, SwitchDetailRow.class).get(0).getValue());
        assertEquals("<p>Calls after 10 only.</p>", views(root, HtmlDetailRow.class).get(0).getHtmlSource());
        assertTrue(texts(root).contains("Filter F-5 | 5 | 35.00"));
        // the time picker opens on the shown time
        menu(root, android.R.id.edit);
        row(root, "Call time").performClick();
        AppDriver.settle(500);
        android.os.Bundle picked = dialog().onSaveInstanceState();
        assertEquals(9, picked.getInt("hour"));
        assertEquals(30, picked.getInt("minute"));
    }
}
