/*
 * Turns a received settings map into a list of SettingEntry objects and, when asked, stores the
 * whole map as JSON in the default shared preferences under SETTINGSCONFIGURATIONKEY. getEntry
 * then answers lookups by SettingKeys and supplies a default entry for any key not present.
 */
package de.bralevel.dashface.features.appSettings;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import de.bralevel.dashface.DashfaceApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SettingsConfiguration {
    public static final String SETTINGSCONFIGURATIONKEY = "settingsConfiguration";
    private List<SettingEntry> mEntries = new ArrayList<>();

    /**
     * If SettingEntries is absent or not a list, the exception is caught and nothing is saved;
     * entries parsed before a failure stay in the list.
     */
    public SettingsConfiguration(Map<String, Object> data, boolean save) {
        if (data == null) {
            return;
        }

        try {
            List<Map<String, Object>> settings = (List<Map<String, Object>>) data.get("SettingEntries");
            for (int i = 0; i < settings.size(); i++) {
                Map<String, Object> tmpEntry = settings.get(i);
                SettingEntry entry = new SettingEntry(tmpEntry);
                mEntries.add(entry);
            }

            if (!save)
                return;
        } catch (Exception e) {
            return;
        }

        // Save Settings in local storage
        JSONObject jsonObject = new JSONObject(data);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(DashfaceApplication.getInstance());
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(SETTINGSCONFIGURATIONKEY, jsonObject.toString());
        // commit writes synchronously, so the stored JSON is in place when the constructor
        // returns.
        edit.commit();
    }

    /**
     * Returns the first entry with that key; otherwise a new visible, writable entry with an empty
     * value, which is not added to the list.
     */
    public SettingEntry getEntry(SettingKeys key) {
        for (int i = 0; i < mEntries.size(); i++) {
            if (key.equals(mEntries.get(i).getName())) {
                return mEntries.get(i);
            }
        }

        Map<String, Object> tmpEntry = new HashMap<>();
        tmpEntry.put("Name", key.toString());
        tmpEntry.put("IsVisible", true);
        tmpEntry.put("IsReadOnly", false);
        tmpEntry.put("Value", "");

        SettingEntry entry = new SettingEntry(tmpEntry);
        return entry;
    }
}
