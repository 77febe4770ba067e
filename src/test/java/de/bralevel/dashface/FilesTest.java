package de.bralevel.dashface;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.AdapterView;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import java.io.File;
import java.io.InputStream;
import java.util.Base64;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;
import android.net.Uri;
import android.widget.EditText;
import java.util.zip.ZipInputStream;
import de.bralevel.dashface.features.logging.LogDatabaseService;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import de.bralevel.dashface.enums.SlidingMenuItem;
import de.bralevel.dashface.features.HamburgerMenu.SlidingListItem;
import de.bralevel.dashface.features.binary.BinaryFileModel;
import de.bralevel.dashface.views.rows.BinaryDetailRow;

/** Files, log and developer tools behind the licence check: file manager, log export, SQL console, debug log. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // pictures decoded as on a device
public class FilesTest {

    /** Chooses the side menu entry with the given title, as a tap on it does. */
    static void menu(RootViewActivity root, String title) throws Exception {
        root.loadSlidingMenu();
        AppDriver.settle(500);
        ListView drawer = root.findViewById(R.id.left_drawer);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < drawer.getCount(); i++) {
            if (!(drawer.getItemAtPosition(i) instanceof SlidingListItem)) continue;
            String tag = ((SlidingListItem) drawer.getItemAtPosition(i)).getTag();
            shown.append(tag).append('|');
            if (title.equals(tag)) {
                drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, drawer.getItemIdAtPosition(i));
                AppDriver.settle(1000);
                return;
            }
        }
        fail("no menu entry " + title + " in " + shown);
    }

    /** The list the file manager shows, after choosing its page with the button. */
    static ListView page(Activity files, String button) throws Exception {
        DeviceInputTest.tap(files, button);
        return files.findViewById(android.R.id.list);
    }

    /** A context menu item chosen on the given row, as the list's context menu hands it over. */
    static MenuItem contextItem(ListView list, int id, int position) {
        View row = list.getChildAt(position);
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(row, position, list.getItemIdAtPosition(position));
            }
        };
    }

    /** Each test has a data directory of its own, but FileProvider keeps the roots it resolved first in a static cache. */
    @Before
    public void forgetFileProviderRoots() {
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    static Fragment shownFragment(Activity files) {
        return ((FragmentActivity) files).getSupportFragmentManager().findFragmentById(R.id.fragment_content);
    }

    /** A picture downloaded shows in Recent with its thumbnail; a failed download is retried and deleted. */
    @Test
    public void fileManager() throws Exception {
        RootViewActivity root = AppDriver.behindLicenceCheck("anna", "Anna#2024");
        // the side menu's Files entry opens the file manager
        menu(root, root.getString(R.string.files));
        assertEquals(FileManagerActivity.class.getName(), shadowOf(root).getNextStartedActivity().getComponent().getClassName());
        // a document's picture downloaded, another document's file the server lacks
        RecordsTest.open(root, "Hafenblick GmbH");
        RecordsTest.row(root, "Site plan").performClick();
        AppDriver.settle(2000);
        RecordsTest.views(root, BinaryDetailRow.class).get(0).performClick();
        AppDriver.settle(2000);
        root.onBackPressed();
        AppDriver.settle(1500);
        RecordsTest.row(root, "Brochure (file missing)").performClick();
        AppDriver.settle(2000);
        RecordsTest.views(root, BinaryDetailRow.class).get(0).performClick();
        AppDriver.settle(2000);
        // the error notification's action opens the file manager
        NotificationManager nm = (NotificationManager) root.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification error = shadowOf(nm).getNotification(55623862);
        assertEquals(root.getString(R.string.file_download_error, "document_7d0c5e2a-93b1-4f6e-b2a8-5c1e0f4d8a61_brochure.pdf"),
                shadowOf(error).getContentText());
        Activity files = AppDriver.start(shadowOf(error.actions[0].actionIntent).getSavedIntent());

        // Recent shows the picture with its thumbnail, cut from the picture decoded from the cached file
        ListView recent = files.findViewById(android.R.id.list);
        assertEquals(1, recent.getCount());
        File local = new File(((BinaryFileModel) recent.getItemAtPosition(0)).getLocalPath());
        Bitmap thumb = ((BitmapDrawable) ((ImageView) recent.getChildAt(0).findViewById(android.R.id.icon1)).getDrawable()).getBitmap();
        assertEquals(128, thumb.getWidth());
        assertEquals(0xFF5A8C5A, thumb.getPixel(0, 0)); // the plan's green, decoded as the device would
        // opening it hands a viewer the file through the file provider
        recent.performItemClick(recent.getChildAt(0), 0, 0);
        Intent open = shadowOf(files).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(root.getString(R.string.contentAuthorityFileProvider), open.getData().getAuthority());
        try (InputStream in = root.getContentResolver().openInputStream(open.getData())) {
            assertArrayEquals(java.nio.file.Files.readAllBytes(local.toPath()), in.readAllBytes());
        }

        ListView downloads = page(files, root.getString(R.string.file_manager_downloads));
        assertEquals(1, downloads.getCount());
        BinaryFileModel broken = (BinaryFileModel) downloads.getItemAtPosition(0);
        assertEquals(BinaryFileModel.TransferStatus.Broken, broken.getTransferStatus());
        // another client stores the file; the retry fetches it
        OfflineSyncTest.server("binarysave", "{\"metaObjectId\":\"document\",\"metaObjectLoadId\":\"7d0c5e2a-93b1-4f6e-b2a8-5c1e0f4d8a61\","
                + "\"fieldNameData\":\"File\",\"data\":\"" + Base64.getEncoder().encodeToString("%PDF brochure".getBytes()) + "\"}");
        shownFragment(files).onContextItemSelected(contextItem(downloads, R.id.download, 0));
        AppDriver.settle(2000);
        assertEquals(BinaryFileModel.TransferStatus.Completed, broken.getTransferStatus());
        File fetched = new File(broken.getLocalPath());
        assertEquals("%PDF brochure", new String(java.nio.file.Files.readAllBytes(fetched.toPath())));
        shownFragment(files).onContextItemSelected(contextItem(downloads, R.id.delete, 0));
        AppDriver.settle(500);
        assertEquals(0, downloads.getCount());
        assertFalse(fetched.exists());
        assertEquals(0, page(files, root.getString(R.string.file_manager_uploads)).getCount());

        // delete the cached file through the list's contextual action
        recent = page(files, root.getString(R.string.file_manager_recent));
        recent.setItemChecked(0, true);
        AbsListView.MultiChoiceModeListener actions = ReflectionHelpers.getField(recent, "mMultiChoiceModeCallback");
        actions.onActionItemClicked(ReflectionHelpers.getField(recent, "mChoiceActionMode"), new RoboMenuItem(R.id.delete));
        AppDriver.settle(500);
        assertEquals(0, recent.getCount());
        assertFalse(local.exists());
    }

    /** The server turns client logging off, so Export log waits for debug mode; it shares a zip of the log. */
    @Test
    public void exportLog() throws Exception {
        RootViewActivity root = AppDriver.behindLicenceCheck("anna", "Anna#2024");
        assertFalse(AccountTest.menuItems(root).contains(SlidingMenuItem.ExportLog));
        DashfaceApplication.getInstance().setHasDebugPermissions(true);
        menu(root, "Export log");
        AppDriver.settle(2000);
        Intent share = shadowOf(root).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri zip = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", zip.getScheme());
        // what the share target reads through the file provider
        try (ZipInputStream in = new ZipInputStream(root.getContentResolver().openInputStream(zip))) {
            assertEquals(LogDatabaseService.INSTANCE.getDatabaseFile().getName(), in.getNextEntry().getName());
        }
    }

    /** The SQL console runs statements on the chosen database and keeps a history; the debug log and Clear log. */
    @Test
    public void developerTools() throws Exception {
        RootViewActivity root = AppDriver.behindLicenceCheck("anna", "Anna#2024");
        // debug mode, as the about dialog's hidden gate switches it on
        DashfaceApplication.getInstance().setHasDebugPermissions(true);
        menu(root, "SQLITE-Raw");
        Activity sql = AppDriver.follow(root);
        sql.findViewById(R.id.buttonDB).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        EditText input = sql.findViewById(R.id.txtsql);
        TextView out = sql.findViewById(R.id.textView1);
        input.setText("SELECT count(*) AS n FROM Logging");
        sql.findViewById(R.id.button1).performClick();
        assertTrue(out.getText().toString(), out.getText().toString().matches("(?s).*n=[1-9].*"));
        // a statement the database refuses shows nothing
        input.setText("SELEKT 1");
        sql.findViewById(R.id.button1).performClick();
        assertEquals("", out.getText().toString());
        sql.findViewById(R.id.buttonHistory).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("SELECT count(*) AS n FROM Logging", input.getText().toString());

        menu(root, "Debug-LOG");
        Activity log = AppDriver.follow(root);
        int before = ((TextView) log.findViewById(R.id.consoleText)).getText().toString().split("LogDate=").length - 1;
        assertTrue(before > 2);
        menu(root, "Clear log");
        log = AppDriver.start(new Intent(root, LogDebugActivity.class));
        // only what was logged since (the unread notifications poll) is left
        assertTrue(((TextView) log.findViewById(R.id.consoleText)).getText().toString().split("LogDate=").length - 1 <= 1);
    }

    @Test
    public void uploadsPage() throws Exception {
        RootViewActivity root = AppDriver.behindLicenceCheck("anna", "Anna#2024");
        // (not the site plan: the upload would replace the picture fileManager downloads)
        RecordsTest.open(root, "ACME Ltd");
        RecordsTest.row(root, "Price list 2026").performClick();
        AppDriver.settle(2000);
        BinaryDetailRow bin = RecordsTest.views(root, BinaryDetailRow.class).get(0);
        // a file attached but not yet saved waits in the Uploads page
        RecordsTest.menu(root, android.R.id.edit);
        bin.findViewById(R.id.setAttachmentView).performClick();
        AppDriver.settle(300);
        Intent asked = shadowOf(root).getNextStartedActivityForResult().intent;
        File f = new File(root.getCacheDir(), "price-list-v3.txt");
        java.nio.file.Files.write(f.toPath(), "Price list, version 3".getBytes());
        shadowOf(root).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        RecordsTest.grantAsked(root);

        Activity files = AppDriver.start(new Intent(root, FileManagerActivity.class));
        ListView uploads = page(files, root.getString(R.string.file_manager_uploads));
        assertEquals(1, uploads.getCount());
        BinaryFileModel waiting = (BinaryFileModel) uploads.getItemAtPosition(0);
        assertEquals(BinaryFileModel.TransferStatus.Waiting, waiting.getTransferStatus());
        // retry: it completes against the server and stays listed, now cached
        shownFragment(files).onContextItemSelected(contextItem(uploads, R.id.upload, 0));
        AppDriver.settle(3000);
        BinaryFileModel done = (BinaryFileModel) uploads.getItemAtPosition(0);
        assertEquals(BinaryFileModel.TransferStatus.Completed, done.getTransferStatus());
        assertEquals(BinaryFileModel.Status.Cached, done.getStatus());
        shownFragment(files).onContextItemSelected(contextItem(uploads, R.id.delete, 0));
        AppDriver.settle(500);
        assertEquals(0, uploads.getCount());
        // the model is gone; the picked file lies outside the app's files and stays
        for (BinaryFileModel m : new de.bralevel.dashface.features.binary.BinaryDatabaseService(de.bralevel.dashface.models.CoreModel.getInstance()).getModelsWithState(BinaryFileModel.Status.Cached))
            assertNotEquals(done.getId(), m.getId());
        assertTrue(f.exists());
    }
}
