package de.bralevel.dashface;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;
import android.widget.EditText;
import com.google.zxing.integration.android.IntentIntegrator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import de.bralevel.dashface.scripting.JSBaseInterface;
import de.bralevel.dashface.views.rows.TextDetailRow;

/** Device input into an open record: barcode scanner, NFC tag, USB serial device. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceInputTest.ScaleConnection.class, DeviceInputTest.Page.class})
public class DeviceInputTest {

    static <T extends View> List<T> views(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v) && v.isShown()) out.add(type.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), type, out);
        return out;
    }

    /** Taps the shown text: a list row through its list, other views through their click listener. */
    static void tap(Activity a, String text) throws Exception {
        for (TextView t : views(a.getWindow().getDecorView(), TextView.class, new ArrayList<>())) {
            if (!text.contentEquals(t.getText())) continue;
            View v = t;
            while (v.getParent() instanceof View && !(v.getParent() instanceof AdapterView) && !v.isClickable())
                v = (View) v.getParent();
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int pos = list.getPositionForView(v);
                list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
            } else {
                v.performClick();
            }
            AppDriver.settle(2000);
            return;
        }
        fail("not on screen: " + text);
    }

    static TextDetailRow row(Activity a, String title) {
        for (TextDetailRow r : views(a.getWindow().getDecorView(), TextDetailRow.class, new ArrayList<>()))
            if (title.equals(r.getText())) return r;
        return null;
    }

    /** Behind the licence check, Overview, Products, the product, in edit mode. */
    static RootViewActivity openProduct() throws Exception {
        RootViewActivity root = AppDriver.behindLicenceCheck("anna", "Anna#2024");
        tap(root, "Overview");
        tap(root, "Products");
        root.findViewById(android.R.id.button1).performClick();
        AppDriver.settle(2000);
        tap(root, "Pump P-100");
        shadowOf(root).clickMenuItem(android.R.id.edit);
        AppDriver.settle(1000);
        return root;
    }

    /** A USB serial scale as the host sees it: one CDC data interface with a bulk endpoint each way. */
    static UsbDevice scale() {
        UsbInterface data = new UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "serial", 0, 100);
        config.setInterfaces(new Parcelable[] {data});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0, "Scales Inc", "Scale",
                "1.0", new UsbConfiguration[] {config}, "S1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) { return "S1"; }
                });
    }

    /**
     * The device side of the connection: a scale that answers each command, ended by CR, with its
     * reading and the end byte 0x11, as the serial protocol has it; written and read through bulk
     * transfers, as the driver does.
     */
    @Implements(UsbDeviceConnection.class)
    public static class ScaleConnection {
        static final List<String> received = new ArrayList<>();
        private final LinkedBlockingQueue<byte[]> answers = new LinkedBlockingQueue<>();
        private final StringBuilder command = new StringBuilder();

        @Implementation
        protected boolean claimInterface(UsbInterface intf, boolean force) { return true; }

        @Implementation
        protected boolean releaseInterface(UsbInterface intf) { return true; }

        @Implementation
        protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
            return length;
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) throws InterruptedException {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                byte[] answer = answers.poll(timeout, TimeUnit.MILLISECONDS);
                if (answer == null) return 0;
                System.arraycopy(answer, 0, buffer, 0, answer.length);
                return answer.length;
            }
            for (int i = 0; i < length; i++) {
                if (buffer[i] != '\r') { command.append((char) buffer[i]); continue; }
                received.add(command.toString());
                // the reading comes in two packets; only the second ends with 0x11
                answers.add(command.toString().equals("W") ? "3.52 ".getBytes() : "?".getBytes());
                answers.add(command.toString().equals("W") ? "kg\r\n\u0011".getBytes() : "\u0011".getBytes());
                command.setLength(0);
            }
            return length;
        }
    }

    @Before
    public void clearHost() {
        ScaleConnection.received.clear();
        Page.pages.clear();
    }

    /** The host has USB host support and the scale attached. */
    static void attachScale(Activity a) {
        shadowOf(a.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        shadowOf((UsbManager) a.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(scale(), true);
    }

    /** The barcode icon of the Number row, the scanner app's result as it delivers it. */
    @Test
    public void barcodeScanFillsTheRow() throws Exception {
        RootViewActivity root = openProduct();
        shadowOf(root).clearNextStartedActivities();
        row(root, "Number").getAccessoryView().performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.settle(300);
        Intent scan = shadowOf(root).getNextStartedActivityForResult().intent;
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scan.getComponent().getClassName());
        // a result for another request is no scan and leaves the field alone
        root.onActivityResult(4711, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "123"));
        AppDriver.settle(300);
        assertEquals("4006381333931", row(root, "Number").getDetailText());
        root.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "4012345678901").putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
        AppDriver.settle(500);
        assertEquals("4012345678901", row(root, "Number").getDetailText());
    }

    /** A tag held to the device while the Name dialog is open. */
    @Test
    public void nfcTagFillsTheOpenDialog() throws Exception {
        RootViewActivity root = openProduct();
        tap(root, "Name *");
        root.onNewIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_ID, new byte[] {0x04, (byte) 0xA1, 0x3F})
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] {
                        new NdefMessage(NdefRecord.createTextRecord("en", "Pump P-200"))}));
        AppDriver.settle(500);
        EditText edit = views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0);
        assertEquals("Pump P-200", edit.getText().toString());
        // a tag without NDEF text gives its id
        root.onNewIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, new byte[] {0x04, (byte) 0xA1, 0x3F}));
        AppDriver.settle(500);
        assertEquals("04A13F", edit.getText().toString());
        // and so does one whose first record is empty
        edit.setText("");
        root.onNewIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, new byte[] {0x04, 0x11})
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] {
                        new NdefMessage(new NdefRecord(NdefRecord.TNF_EMPTY, null, null, null))}));
        AppDriver.settle(500);
        assertEquals("0411", edit.getText().toString());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.settle(500);
        assertEquals("0411", row(root, "Name *").getDetailText());
    }

    /** The Weight row's serial icon; without USB host support the row says so. */
    @Test
    public void usbScaleReadingFillsTheRow() throws Exception {
        RootViewActivity root = openProduct();
        row(root, "Weight").getAccessoryView().performClick();
        AppDriver.settle(500);
        assertEquals(root.getString(R.string.rs232_feature_not_supportet_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // with it, and the scale attached, the reading lands in the row
        attachScale(root);
        row(root, "Weight").getAccessoryView().performClick();
        for (int i = 0; i < 40 && !"3.52 kg\n".equals(row(root, "Weight").getDetailText()); i++) AppDriver.settle(100);
        assertEquals(List.of("W"), ScaleConnection.received);
        assertEquals("3.52 kg\n", row(root, "Weight").getDetailText());
    }

    /** The scale from a view script: the appointment's page calls SI_* on its Android interface. */
    @Test
    public void viewScriptReadsTheScale() throws Exception {
        RootViewActivity root = AppDriver.behindLicenceCheck("anna", "Anna#2024");
        attachScale(root);
        tap(root, "Overview");
        tap(root, "Appointments");
        tap(root, "Quarterly review");
        Page page = Page.pages.get(Page.pages.size() - 1);
        page.android.SI_init(true, 1);
        for (int i = 0; i < 40 && !page.evaluated.toString().contains("onSerialInterfaceInitialized(true)"); i++) AppDriver.settle(100);
        // the system recreates the screen while the console shows; the console stays with its worker
        root.recreate();
        AppDriver.settle(1000);
        page.android.SI_runCommand(0, "W", "Put the load on the scale", "cb1");
        for (int i = 0; i < 40 && !page.evaluated.toString().contains("onSerialInterfaceAnswerReceived"); i++) AppDriver.settle(100);
        assertEquals(List.of("W"), ScaleConnection.received);
        assertTrue(page.evaluated.toString(), page.evaluated.contains("onSerialInterfaceAnswerReceived(0,\"W\",\"3.52 kg\",\"cb1\")"));
        page.android.SI_close();
        AppDriver.settle(500);
    }

    /** The WebView host: keeps the page's Android interface and the scripts the app runs in it. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        static final List<Page> pages = new ArrayList<>();
        final List<String> evaluated = new ArrayList<>();
        JSBaseInterface android;
        @RealObject WebView real;

        /** The page loads at once and says so, as a browser engine would. */
        @Implementation
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
            if (getWebViewClient() != null) getWebViewClient().onPageFinished(real, baseUrl);
        }

        @Implementation
        protected void addJavascriptInterface(Object object, String name) {
            super.addJavascriptInterface(object, name);
            if (name.equals("Android") && object instanceof JSBaseInterface) {
                android = (JSBaseInterface) object;
                pages.add(this);
            }
        }

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            evaluated.add(script);
        }
    }
}
