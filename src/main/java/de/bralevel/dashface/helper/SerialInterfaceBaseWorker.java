/*
 * Opens a USB serial connection to the first attached device, shows progress in a console dialog
 * and hands received data to a subclass. start registers the permission receiver and shows the
 * console. onConsoleShown gets the USB manager and probes devices in the background, then opens
 * the first entry or asks for permission, and a granted request repeats the probe. Once a device
 * is open, a SerialInputOutputManager on a single-thread executor passes packets to the listener.
 * The listener forwards them to onDataReceived, or after cancel drives a reset handshake.
 */
package de.bralevel.dashface.helper;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.hoho.android.usbserial.util.HexDump;
import com.hoho.android.usbserial.util.SerialInputOutputManager;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.R;
import de.bralevel.dashface.enums.RS232InformationLevel;
import de.bralevel.dashface.views.RS232ConsoleView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class SerialInterfaceBaseWorker {

    /**
     * Must be set by the subclass before start, because showConsole passes it to the console view.
     */
    RS232InformationLevel mInformationLevel;
    private static final String ACTION_USB_PERMISSION = "de.bralevel.dashface.USB_PERMISSION";
    private UsbSerialDriver sDriver = null;
    private PendingIntent mPermissionIntent;
    private UsbManager mUsbManager;
    RS232ConsoleView mConsoleView;
    private SerialInputOutputManager mSerialIoManager;
    /**
     * Read by the listener on the reader thread, set by a subclass's cancel and cleared when a
     * device is opened.
     */
    protected boolean mIsCancelled = false;
    /**
     * Counts the cancel handshake steps already taken, from 0 up to 3.
     */
    protected int mCancelStep = 0;

    /**
     * Must run before the probe, because a permission request reports back through the receiver
     * and intent made here. The intent is mutable so the system can add the device and grant
     * extras, and setPackage keeps the broadcast inside this app.
     */
    public void start() {

        // Register broadcast receiver for the USB permission
        mPermissionIntent = PendingIntent.getBroadcast(DashfaceApplication.getInstance(), 0,
                new Intent(ACTION_USB_PERMISSION).setPackage(DashfaceApplication.getInstance().getPackageName()),
                PendingIntent.FLAG_MUTABLE);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        DashfaceApplication.getInstance().registerReceiver(mUsbReceiver, filter);

        showConsole();
    }

    private void showConsole() {

        mConsoleView = new RS232ConsoleView(this, this.mInformationLevel);
        mConsoleView.show(DashfaceApplication.getInstance().getRootActivity().getSupportFragmentManager(), "rs232");

    }

    /**
     * Posts to the console's UI thread because callers include the background probe and the serial
     * reader thread. It does nothing while the console has no activity, and any exception from
     * posting is dropped.
     */
    protected void appendConsoleText(final String text) {
        if (mConsoleView != null && mConsoleView.getActivity() != null) {
            try {
                mConsoleView.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mConsoleView.appenText(text);
                    }
                });
            } catch (Exception e) {

            }
        }
    }

    protected void clearConsoleText() {
        if (mConsoleView != null && mConsoleView.getActivity() != null) {
            try {
                mConsoleView.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mConsoleView.clearConsoleText();
                    }
                });
            } catch (Exception e) {

            }
        }
    }

    /**
     * Needs start to have shown the console first, since mConsoleView is null until then.
     */
    protected void closeConsole() {
        mConsoleView.dismiss();
    }

    /**
     * Stops reading before closing the driver; an IllegalArgumentException from unregistering a
     * receiver that is not registered is ignored.
     */
    protected void closeSerialInterface() {
        stopIoManager();

        try {
            DashfaceApplication.getInstance().unregisterReceiver(mUsbReceiver);
        } catch (IllegalArgumentException e) {
            // Not registered.
        }

        try {
            sDriver.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initialize() {
        mUsbManager = (UsbManager) DashfaceApplication.getInstance().getSystemService(Context.USB_SERVICE);

        refreshDeviceList();
    }

    /**
     * Opens the serial driver of the given device entry and starts the io manager.
     */
    private void startWithFirstDevice(DeviceEntry deviceEntry) {
        // Clears a cancel flag left from an earlier run, so the listener passes data to
        // onDataReceived again.
        mIsCancelled = false;

        sDriver = deviceEntry.driver;

        // The first entry has a null driver when its device matched no serial driver; then only a
        // message appears and the restart below starts no reader.
        if (sDriver == null) {

            appendConsoleText(DashfaceApplication.getInstance().getString(R.string.rs232_no_device_found));

        } else {
            try {
                sDriver.open();
                // Sets 9600 baud, 8 data bits, 1 stop bit and parity value 0.
                sDriver.setParameters(9600, 8, 1, 0);
            } catch (IOException e) {
                appendConsoleText(DashfaceApplication.getInstance().getString(R.string.rs232_error_device_open, e.getMessage()));
                try {
                    sDriver.close();
                } catch (IOException ex) {
                    // Ignore.
                }
                // Cleared so sendData and startIoManager treat the port as absent; the return
                // skips starting a reader.
                sDriver = null;
                serialInterfaceInitialized(false);
                return;
            }

            appendConsoleText(DashfaceApplication.getInstance().getString(R.string.rs232_serial_start, sDriver.getClass().getSimpleName()));
            serialInterfaceInitialized(true);
        }
        // Replaces any running reader with one for the driver just opened.
        onDeviceStateChange();
    }

    /**
     * Written only in onPostExecute on the UI thread.
     */
    private final List<DeviceEntry> mEntries = new ArrayList<>();

    /**
     * Refreshes the List of available devices and starts with the first one
     */
    private void refreshDeviceList() {
        new AsyncTask<Void, Void, List<DeviceEntry>>() {
            @Override
            protected List<DeviceEntry> doInBackground(Void... params) {
                // Runs off the UI thread; appendConsoleText posts the text to the console.
                appendConsoleText(DashfaceApplication.getInstance().getString(R.string.rs232_refresh_device_list));

                SystemClock.sleep(1000);

                final List<DeviceEntry> result = new ArrayList<>();
                // Each device adds one entry per probed driver, or one entry with a null driver,
                // so two devices without drivers still count as two entries.
                for (final UsbDevice device : mUsbManager.getDeviceList().values()) {
                    final List<UsbSerialDriver> drivers =
                            UsbSerialProber.probeSingleDevice(mUsbManager, device);

                    // The ids are cast to short so HexDump prints each as a 16-bit hex value.
                    final String logMessage = String.format("Vendor %s Product %s",
                            HexDump.toHexString((short) device.getVendorId()),
                            HexDump.toHexString((short) device.getProductId()));

                    appendConsoleText("Found usb device: " + logMessage);

                    if (drivers.isEmpty()) {
                        appendConsoleText("  - No UsbSerialDriver available.");
                        result.add(new DeviceEntry(device, null));
                    } else {
                        for (UsbSerialDriver driver : drivers) {
                            appendConsoleText("  + " + driver);
                            result.add(new DeviceEntry(device, driver));
                        }

                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(List<DeviceEntry> result) {
                mEntries.clear();
                mEntries.addAll(result);

                appendConsoleText(DashfaceApplication.getInstance().getString(R.string.rs232_refresh_devices_finished, mEntries.size()));

                // Only the first entry is used. Without permission for its device, the result goes
                // to mUsbReceiver, which probes again.
                if (mEntries.size() >= 1) {

                    if (mUsbManager.hasPermission(mEntries.get(0).device)) {
                        startWithFirstDevice(mEntries.get(0));
                    } else {
                        mUsbManager.requestPermission(mEntries.get(0).device, mPermissionIntent);
                    }


                } else {
                    // An empty list means no USB device was found, and this is reported as a
                    // failure.
                    serialInterfaceInitialized(false);
                }

            }

        }.execute((Void) null);
    }

    private void stopIoManager() {
        if (mSerialIoManager != null) {
            mSerialIoManager.stop();
            mSerialIoManager = null;
        }
    }

    private void startIoManager() {
        if (sDriver != null) {
            // The listener gets every packet this manager reads, on the executor thread.
            mSerialIoManager = new SerialInputOutputManager(sDriver, mListener);
            mExecutor.submit(mSerialIoManager);
        }
    }

    /**
     * Stops any earlier manager before a new one is submitted, so mSerialIoManager refers only to
     * the current reader.
     */
    private void onDeviceStateChange() {
        stopIoManager();
        startIoManager();
    }

    /**
     * With one thread, a newly submitted manager runs only after the previous manager's run has
     * returned.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    private final SerialInputOutputManager.Listener mListener =
            new SerialInputOutputManager.Listener() {

                @Override
                public void onRunError(Exception e) {
                }

                @Override
                public void onNewData(final byte[] data) {
                    System.out.println("RS232 Cancelled?:" + mIsCancelled + " : " + mCancelStep);
                    // While cancelled, packets that do not end in 0x11 still go to onDataReceived.
                    // After step 3, further 0x11-ended packets are dropped.
                    if (mIsCancelled && data[data.length - 1] == HexDump.hexStringToByte("11")) {
                        System.out.println("RS232 Cancelled:" + mCancelStep);
                        // Cancel
                        if (mCancelStep == 0) {
                            mCancelStep++;
                            sendData("RST!0");

                        }
                        // Each 0x11 packet advances one step: the first sends RST!0, the second
                        // tas!rof, and the third calls cancelFinished once.
                        else if (mCancelStep == 1) {
                            mCancelStep++;
                            sendData("tas!rof");

                        } else if (mCancelStep == 2) {
                            mCancelStep++;
                            cancelFinished();
                        }

                    } else {
                        onDataReceived(data);
                    }
                }
            };

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    // A denied request reports failure. A grant with a device probes again on the
                    // UI thread, where AsyncTask must be started, and that probe then finds
                    // permission and opens the device.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null) {
                            DashfaceApplication.getInstance().getRootActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    refreshDeviceList();
                                }
                            });
                        }
                    } else {
                        serialInterfaceInitialized(false);
                    }
                }
            }
        }
    };

    protected void sendData(String data) {

        if (sDriver == null) {
            return;
        }
        try {
            // Each command ends with a carriage return and is written as platform-default bytes
            // with a 1000 ms timeout. Without an open driver the data is dropped silently.
            data += "\r";
            sDriver.write(data.getBytes(), 1000);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports the start on the console, then gets the USB manager and begins the device probe.
     */
    public void onConsoleShown() {
        appendConsoleText(DashfaceApplication.getInstance().getString(R.string.rs232_start));
        initialize();
    }

    /**
     * Called on the reader thread for each packet, except the 0x11-ended ones used by the cancel
     * handshake.
     */
    protected abstract void onDataReceived(byte[] data);

    /**
     * Called with true after a successful open, and with false when opening fails, no device is
     * found or permission is denied.
     */
    protected abstract void serialInterfaceInitialized(boolean success);

    public abstract void cancel();


    /**
     * Called once, on the reader thread, when the third 0x11-ended packet after cancel arrives.
     */
    protected abstract void cancelFinished();

    /**
     * A simple wrapper around a {@link UsbDevice} and its {@link UsbSerialDriver}
     * (null if none is available).
     */
    static class DeviceEntry {
        public final UsbDevice device;
        public final UsbSerialDriver driver;

        DeviceEntry(UsbDevice device, UsbSerialDriver driver) {
            this.device = device;
            this.driver = driver;
        }
    }
}
