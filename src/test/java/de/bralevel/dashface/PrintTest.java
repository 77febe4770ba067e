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
import android.webkit.ValueCallback;
import android.webkit.WebView;
import androidx.appcompat.widget.Toolbar;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import de.bralevel.dashface.helper.Base64;
import de.bralevel.dashface.scripting.JSBaseInterface;

/**
 * J27: print an appointment (its view has a print template and a print script). No JavaScript runs
 * here, so the test calls the detail page's Android object as the view's script does; the print
 * spooler (the host) takes the job's adapter.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PrintTest.Page.class, PrintTest.Spooler.class})
public class PrintTest {

    /** The hidden page of the last detail view: its Android object and what the app evaluates in it. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        static Page detail;
        @RealObject WebView real;
        JSBaseInterface android;
        final List<String> evaluated = new ArrayList<>();

        @Implementation
        protected void addJavascriptInterface(Object object, String name) {
            super.addJavascriptInterface(object, name);
            if (name.equals("Android") && ((JSBaseInterface) object).mDetailViewListener != null) {
                android = (JSBaseInterface) object;
                detail = this;
            }
        }

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            evaluated.add(script);
        }

        /** Calls the page's Android object as the WebView's bridge does for the script. */
        void call(String method, Object... args) throws Exception {
            for (Method m : android.getClass().getMethods()) {
                if (m.getName().equals(method)) {
                    m.setAccessible(true);
                    m.invoke(android, args);
                }
            }
            AppDriver.settle(300);
        }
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
        Page page = Page.detail;
        page.getWebViewClient().onPageFinished(page.real, "file:///android_asset/");
        // the script may forbid printing; the menu follows
        Menu menu = ((Toolbar) root.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
        page.call("setCanPrint", false);
        assertFalse(menu.findItem(R.id.print).isVisible());
        page.call("setCanPrint", true);
        assertTrue(menu.findItem(R.id.print).isVisible());
        RecordsTest.menu(root, R.id.print);
        assertTrue(page.evaluated.contains("onPrintRequested()"));

        // invalid JSON: nothing is printed
        page.call("Document_create", "{Subject:", "pdf", "Appointment.pdf", null, true, false);
        assertNull(Spooler.job);
        // the script's call with the record as JSON, here also naming a field for the Base64 content
        String json = new JSONObject(page.android.mScriptingContainer.mMetaObject.getFields()).toString();
        page.call("Document_create", json, "pdf", "Appointment.pdf", "Location", true, false);
        PrintDocumentInfo[] info = new PrintDocumentInfo[1];
        Spooler.job.onLayout(null, new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build(),
                new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
                    @Override
                    public void onLayoutFinished(PrintDocumentInfo layout, boolean changed) {
                        info[0] = layout;
                    }
                }, null);
        assertEquals("Appointment.pdf", info[0].getName());
        assertEquals(1, info[0].getPageCount());
        File file = File.createTempFile("print", ".pdf");
        file.deleteOnExit();
        Spooler.job.onWrite(new PageRange[] {PageRange.ALL_PAGES}, ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_WRITE_ONLY),
                new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {});
        byte[] pdf = Files.readAllBytes(file.toPath());
        String text = new String(pdf, StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("%PDF-"));
        assertTrue(text.contains("(appointment-sheet) '"));
        assertTrue(text.contains("(Subject: Quarterly review) '"));
        assertEquals(Base64.encodeBytes(pdf), RecordsTest.row(root, "Location").getDetailText());
    }
}
