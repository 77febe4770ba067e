package com.hoho.android.usbserial.driver;

import java.io.IOException;

/**
 * Stand-in for usb-serial-for-android's UsbSerialDriver: a serial port on a USB device.
 */
public interface UsbSerialDriver {

    void open() throws IOException;

    void close() throws IOException;

    /** stopBits: 1, 2, or 3 for 1.5; parity: 0 none, 1 odd, 2 even, 3 mark, 4 space. */
    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    /** Returns the number of bytes read, 0 when none came within the timeout. */
    int read(byte[] dest, int timeoutMillis) throws IOException;

    int write(byte[] src, int timeoutMillis) throws IOException;
}
