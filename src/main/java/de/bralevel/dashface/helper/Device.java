/*
 * Reports whether the device declares the USB host system feature, asking through the application
 * instance's package manager.
 */
package de.bralevel.dashface.helper;

import android.content.pm.PackageManager;

import de.bralevel.dashface.DashfaceApplication;

public class Device {
    /**
     * Gibt zurück, ob das Device USB-Host-Mode unterstützt
     */
    public static boolean supportsUSBHostMode() {
        return DashfaceApplication.getInstance().getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST);
    }
}
