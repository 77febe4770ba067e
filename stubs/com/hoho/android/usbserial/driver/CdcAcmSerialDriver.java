/*
 * Drives one CDC ACM data interface directly through UsbManager; open claims only the data
 * interface, while usb-serial-for-android also claims the control interface before it sends class
 * requests to that interface.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;

/**
 * Stand-in for usb-serial-for-android's CDC ACM driver: line settings by control transfers, data by
 * bulk transfers over android.hardware.usb.
 */
public class CdcAcmSerialDriver implements UsbSerialDriver {

    private static final int REQUEST_TYPE = 0x21;
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;

    private final UsbManager mManager;
    private final UsbDevice mDevice;
    private final int mControlIndex;
    private final UsbInterface mDataInterface;
    private final UsbEndpoint mReadEndpoint;
    private final UsbEndpoint mWriteEndpoint;
    private UsbDeviceConnection mConnection;

    CdcAcmSerialDriver(UsbManager manager, UsbDevice device, int controlIndex, UsbInterface dataInterface,
                       UsbEndpoint readEndpoint, UsbEndpoint writeEndpoint) {
        mManager = manager;
        mDevice = device;
        mControlIndex = controlIndex;
        mDataInterface = dataInterface;
        mReadEndpoint = readEndpoint;
        mWriteEndpoint = writeEndpoint;
    }

    @Override
    public void open() throws IOException {
        mConnection = mManager.openDevice(mDevice);
        if (mConnection == null)
            throw new IOException("Could not open " + mDevice.getDeviceName());
        if (!mConnection.claimInterface(mDataInterface, true)) {
            close();
            throw new IOException("Could not claim the data interface of " + mDevice.getDeviceName());
        }
        // DTR and RTS on
        control(SET_CONTROL_LINE_STATE, 0x03, null);
    }

    @Override
    public void close() throws IOException {
        if (mConnection != null) {
            mConnection.releaseInterface(mDataInterface);
            mConnection.close();
            mConnection = null;
        }
    }

    @Override
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        byte stopBitsCode = (byte) (stopBits == 3 ? 1 : stopBits == 2 ? 2 : 0);
        byte[] lineCoding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                stopBitsCode, (byte) parity, (byte) dataBits};
        control(SET_LINE_CODING, 0, lineCoding);
    }

    @Override
    public int read(byte[] dest, int timeoutMillis) throws IOException {
        return Math.max(connection().bulkTransfer(mReadEndpoint, dest, dest.length, timeoutMillis), 0);
    }

    @Override
    public int write(byte[] src, int timeoutMillis) throws IOException {
        int written = connection().bulkTransfer(mWriteEndpoint, src, src.length, timeoutMillis);
        if (written < 0)
            throw new IOException("Write to " + mDevice.getDeviceName() + " failed");
        return written;
    }

    private void control(int request, int value, byte[] data) throws IOException {
        if (connection().controlTransfer(REQUEST_TYPE, request, value, mControlIndex, data, data == null ? 0 : data.length, 5000) < 0)
            throw new IOException("Control request " + request + " to " + mDevice.getDeviceName() + " failed");
    }

    private UsbDeviceConnection connection() throws IOException {
        if (mConnection == null)
            throw new IOException("Device not open");
        return mConnection;
    }

    @Override
    public String toString() {
        return "CdcAcmSerialDriver " + mDevice.getDeviceName();
    }
}
