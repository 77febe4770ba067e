package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for usb-serial-for-android's UsbSerialProber: one CDC ACM driver for each interface of
 * the device that has a bulk endpoint in each direction.
 */
public class UsbSerialProber {

    public static List<UsbSerialDriver> probeSingleDevice(UsbManager manager, UsbDevice device) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        // Line settings go to the communication interface, if the device has one.
        int controlIndex = 0;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                controlIndex = device.getInterface(i).getId();
                break;
            }
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface dataInterface = device.getInterface(i);
            UsbEndpoint read = null;
            UsbEndpoint write = null;
            for (int e = 0; e < dataInterface.getEndpointCount(); e++) {
                UsbEndpoint endpoint = dataInterface.getEndpoint(e);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK)
                    continue;
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN)
                    read = endpoint;
                else
                    write = endpoint;
            }
            if (read != null && write != null)
                drivers.add(new CdcAcmSerialDriver(manager, device, controlIndex, dataInterface, read, write));
        }
        return drivers;
    }
}
