package com.hoho.android.usbserial.util;

/**
 * Stand-in for usb-serial-for-android's HexDump: hex text to and from numbers.
 */
public class HexDump {

    public static String toHexString(short value) {
        return String.format("%04X", value);
    }

    public static byte hexStringToByte(String hex) {
        return (byte) Integer.parseInt(hex, 16);
    }
}
