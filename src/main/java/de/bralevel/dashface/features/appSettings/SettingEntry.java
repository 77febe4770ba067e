/*
 * Builds one setting from a map of loosely typed values (keys IsVisible, IsReadOnly, Name and
 * Value) and offers typed views of its string value. The Name string is turned into a SettingKeys
 * constant, and getLocalName maps that constant to a second key name. SettingsConfiguration
 * creates these objects both from received data and as defaults for keys it does not hold.
 */
package de.bralevel.dashface.features.appSettings;

import de.bralevel.dashface.features.logging.LogDatabaseService;
import de.bralevel.dashface.features.logging.LogLevel;

import java.util.Map;

public class SettingEntry {
    private boolean isVisible;
    private boolean isReadonly;
    private SettingKeys name;
    private String value;

    /**
     * A null map or a missing key leaves the field at its Java default: false for the two flags,
     * null for name and value.
     */
    public SettingEntry(Map<String, Object> entry) {
        if (entry == null) {
            return;
        }

        Object tmpVisible = entry.get("IsVisible");
        if (tmpVisible != null) {
            isVisible = (boolean) tmpVisible;
        }

        Object tmpReadOnly = entry.get("IsReadOnly");
        if (tmpReadOnly != null) {
            isReadonly = (boolean) tmpReadOnly;
        }

        Object tmpName = entry.get("Name");
        if (tmpName != null) {
            // An unknown name is logged and name stays null, so such an entry never matches a key
            // in SettingsConfiguration.getEntry.
            try {
                name = SettingKeys.valueOf((String) tmpName);
            } catch (Exception e) {
                LogDatabaseService.INSTANCE.addLog(LogLevel.Exception,
                        "SettingEntry",
                        "Name not found",
                        e);
            }
        }

        Object tmpValue = entry.get("Value");
        if (tmpValue != null) {
            value = (String) tmpValue;
        }
    }

    public boolean isVisible() {
        return isVisible;
    }

    public boolean isReadonly() {
        return isReadonly;
    }

    public SettingKeys getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /**
     * Empty, null or non-numeric values all give 0, so "0" and a missing value look the same here;
     * for example "15" gives 15 and "15min" gives 0.
     */
    public int getValueInt() {
        if(value == null || value.equals("")) {
            return 0;
        }

        int retVal = 0;
        try {
            retVal = Integer.parseInt(value);
        } catch (Exception e) {
            retVal = 0;
        }
        return retVal;
    }

    /**
     * "true" is matched in any case ("TRUE" counts), but "1" must match exactly; any other text,
     * such as "yes", gives false.
     */
    public boolean getValueBool() {
        return value.toLowerCase().equals("true") || value.equals("1");
    }

    public boolean hasValue() {
        return value != null && !value.equals("");
    }

    /**
     * Keys with no case here, such as SALES_INCLUDE_CURR_MONTH, DLC_VISIBLE and
     * CHANGE_PASSWORD_VISIBLE, fall through to the empty string.
     */
    public String getLocalName() {
        switch (name) {
            case DEMO:
                return "isDemoMode";
            case SERVICE_URL:
                return "serviceUrl";
            case USERNAME:
                return "userName";
            case PASSWORD:
                return "Password";
            case CLIENT:
                return "clientName";
            case ALWAYS_SYNC:
                return "forceSynch";
            case USE_OFFLINE_MODE:
                return "useCache";
            case SHOW_SYS_CALENDAR_ENTRIES:
                return "showSystemEvents";
            case SALES_PREV_YEAR:
                return "rightYear";
            case SALES_CURR_YEAR:
                return "leftYear";
            case SALES_FIRST_MONTH:
                return "beginFiscalYear";
            case OFFLINE_MODE:
                return "offlineMode";
            case SYNC_CONNECTION:
                return "SYNC_CONNECTION";
            case SYNC_INTERVAL:
                return "autoSyncInterval";
            case SAVE_PASSWORD:
                return "savePassword";
            case SYNC_IN_MOBILE_NETWORK:
                return "syncOnMobile";
            case ALLOW_BIOMETRIC_LOGIN:
                return "useBiometricalAuthentication";
        }

        return "";
    }
}
