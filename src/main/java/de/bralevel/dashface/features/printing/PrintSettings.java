/*
 * Holds the chosen printer back end, read once from default shared preferences when constructed
 * and written back through setPrinter, which also updates the cached value.
 */
package de.bralevel.dashface.features.printing;

import android.content.Context;

import androidx.preference.PreferenceManager;

import de.bralevel.dashface.features.LocalSettings.SettingsBase;

public class PrintSettings extends SettingsBase {

    public final static String PRINTER_SETTING = "PRINTER_SETTING";

    public enum Printer {SYSTEM,  STARMICRONICS}

    private Printer mPrinter;

    public PrintSettings(Context app) {
        super(app);
        loadSettings();
    }

    private void loadSettings() {
        // Falls back to SYSTEM when nothing is stored; a stored string matching no Printer name
        // makes valueOf throw IllegalArgumentException.
        mPrinter = Printer.valueOf(PreferenceManager.getDefaultSharedPreferences(getContext()).getString(PRINTER_SETTING, Printer.SYSTEM.toString()));
    }

    public Printer getPrinter() {
        return mPrinter;
    }

    public void setPrinter(Printer printer) {
        setValue(PRINTER_SETTING, printer.toString());
        this.mPrinter=printer;
    }
}
