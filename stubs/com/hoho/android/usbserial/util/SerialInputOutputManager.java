/*
 * Polls the driver with a 200 ms timeout and passes each non-empty read on as a copy; unlike the
 * library's manager, it has no write queue.
 */
package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialDriver;

import java.util.Arrays;

/**
 * Stand-in for usb-serial-for-android's SerialInputOutputManager: reads the driver until stopped and
 * hands what arrives to the listener.
 */
public class SerialInputOutputManager implements Runnable {

    public interface Listener {

        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    private static final int READ_TIMEOUT_MILLIS = 200;

    private final UsbSerialDriver mDriver;
    private final Listener mListener;
    private volatile boolean mStopped;

    public SerialInputOutputManager(UsbSerialDriver driver, Listener listener) {
        mDriver = driver;
        mListener = listener;
    }

    public void stop() {
        mStopped = true;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[4096];
        try {
            while (!mStopped) {
                int length = mDriver.read(buffer, READ_TIMEOUT_MILLIS);
                if (length > 0)
                    mListener.onNewData(Arrays.copyOf(buffer, length));
            }
        } catch (Exception e) {
            mListener.onRunError(e);
        }
    }
}
