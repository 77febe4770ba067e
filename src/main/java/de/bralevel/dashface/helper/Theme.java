package de.bralevel.dashface.helper;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.R;

/**
 * Static theme helpers. uiMode is only stored and returned here, not applied.
 */
public class Theme {

    /**
     * The current ui mode night or day etc.
     */
    private static int uiMode = Configuration.UI_MODE_NIGHT_NO;

    /**
     * Get primary text color
     * @return color
     */
    public static int textColorPrimary() {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = DashfaceApplication.getInstance().getTheme();
        // The root activity's theme is preferred when present, since it can differ from the
        // application theme.
        if (DashfaceApplication.getInstance().getRootActivity() != null) {
            theme = DashfaceApplication.getInstance().getRootActivity().getTheme();
        }
        theme.resolveAttribute(android.R.attr.textColorPrimary, typedValue, true);
        TypedArray arr = theme.obtainStyledAttributes(typedValue.data, new int[]{android.R.attr.textColorPrimary });
        // Returns -1, which is opaque white as ARGB, when no color can be read.
        int primaryColor = arr.getColor(0, -1);
        // The TypedArray must not be used after recycle.
        arr.recycle();

        return primaryColor;
    }

    /**
     * Set the current ui mode
     * @param uiMode the ui mode
     */
    public static void setUIMode(int uiMode) {
        Theme.uiMode = uiMode;
    }

    /**
     * Returns the current ui mode
     */
    public static int getCurrentUIMode() {
        return Theme.uiMode;
    }

    /**
     * Get the default alert dialog theme
     * @return theme
     */
    public static int AlertDialogTheme() {
        return R.style.Theme_AppCompat_DayNight_Dialog_Alert;
    }
}
