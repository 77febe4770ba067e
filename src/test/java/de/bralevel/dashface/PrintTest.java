package de.bralevel.dashface;

import static org.junit.Assert.*;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.Menu;
import androidx.appcompat.widget.Toolbar;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import de.bralevel.dashface.helper.Base64;
import de.bralevel.dashface.scripting.JSBaseInterface;
import de.bralevel.dashface.scripting.ScriptingTest;

/**
 * Print an appointment (its view has a print template and a print script). No JavaScript runs
 * here, so the test calls the detail page's Android object as the view's script does; the print
 * spooler (the host) takes the job's adapter.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ScriptingTest.PageHost.class, PrintTest.Spooler.class})
public class PrintTest {

    /** Calls the page's Android object as the WebView's bridge does for the script. */
    static void call(JSBaseInterface android, String method, Object... args) throws Exception {
        for (Method m : android.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                m.invoke(android, args);
            }
        }
        AppDriver.settle(300);
    }

    /** The print spooler: takes the document adapter of a print job. */
    @Implements(PrintManager.class)
    public static class Spooler {
        static PrintDocumentAdapter job;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            job = adapter;
            return null;
        }
    }

    @Test
    public void printAppointment() throws Exception {
        RootViewActivity root = AppDriver.behindLicenceCheck("anna", "Anna#2024");
        RecordsTest.open(root, "ACME Ltd");
        RecordsTest.row(root, "Quarterly review").performClick();
        AppDriver.settle(2000);
        ScriptingTest.PageHost page = ScriptingTest.pageOf(root);
        page.loaded("file:///android_asset/");
        // the script may forbid printing; the menu follows
        Menu menu = ((Toolbar) root.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
        call(page.android, "setCanPrint", false);
        assertFalse(menu.findItem(R.id.print).isVisible());
        call(page.android, "setCanPrint", true);
        assertTrue(menu.findItem(R.id.print).isVisible());
        RecordsTest.menu(root, R.id.print);
        assertTrue(page.evaluated.contains("onPrintRequested()"));

        // invalid JSON: nothing is printed
        call(page.android, "Document_create", "{Subject:", "pdf", "Appointment.pdf", null, true, false);
        assertNull(Spooler.job);
        // the script's call with the record as JSON, here also naming a field for the Base64 content
        String json = new JSONObject(page.android.mScriptingContainer.mMetaObject.getFields()).toString();
        call(page.android, "Document_create", json, "pdf", "Appointment.pdf", "Location", true, false);
        PrintDocumentInfo[] info = new PrintDocumentInfo[1];
        Spooler.job.onLayout(null, new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build(),
                new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
                    @Override
                    public void onLayoutFinished(PrintDocumentInfo layout, boolean changed) {
                        info[0] = layout;
                    }
                }, null);
        assertEquals("Appointment.pdf", info[0].getName());
        assertTrue(info[0].getPageCount() > 0);
        File file = File.createTempFile("print", ".pdf");
        file.deleteOnExit();
        Spooler.job.onWrite(new PageRange[] {PageRange.ALL_PAGES}, ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_WRITE_ONLY),
                new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {});
        // the spooler gets a PDF of as many pages as the layout announced, and the field holds that PDF
        byte[] pdf = Files.readAllBytes(file.toPath());
        String text = new String(pdf, StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("%PDF-"));
        assertEquals(info[0].getPageCount(), Pattern.compile("/Type\\s*/Page(?!s)").matcher(text).results().count());
        assertEquals(Base64.encodeBytes(pdf), RecordsTest.row(root, "Location").getDetailText());
    }
}
