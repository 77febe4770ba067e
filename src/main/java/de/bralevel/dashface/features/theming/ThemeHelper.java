/*
 * Swaps a literal [Theme] placeholder in strings for "dark" or "light", chosen from the app's
 * current night-mode setting.
 */
package de.bralevel.dashface.features.theming;

import android.content.res.Configuration;
import android.os.Build;

import de.bralevel.dashface.DashfaceApplication;

import java.util.regex.Pattern;

public class ThemeHelper {

    /**
     * Escaped regex, used for both the find check and replaceAll, so every occurrence is replaced.
     */
    public static final String ThemePlaceholder = "\\[Theme\\]";

    private final static Pattern pattern = Pattern.compile(ThemePlaceholder);

    public static String replaceThemePlaceholder(String data) {
        // Null or empty input is returned as is; for example, "logo_[Theme].png" becomes
        // "logo_dark.png" in night mode.
        if (data != null && !data.equals("") && pattern.matcher(data).find()) {
            return data.replaceAll(ThemePlaceholder, getCurrentThemeString());
        }

        return data;
    }

    public static String getCurrentThemeString() {
        return isDark() ? "dark" : "light";
    }

    public static boolean isDark() {
        // Below Android 10 the theme is always light, whatever the configuration says.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return false;
        }

        int currentNightMode = DashfaceApplication.getInstance().getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;
        switch (currentNightMode) {
            case Configuration.UI_MODE_NIGHT_NO:
                return false;
            case Configuration.UI_MODE_NIGHT_YES:
                return true;
            case Configuration.UI_MODE_NIGHT_UNDEFINED:
            default:
                return false;
        }
    }
}
