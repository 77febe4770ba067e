/*
 * Shows a two-choice dialog that hands a location text to an external app, either as a map search
 * or as navigation. The text is URI-encoded into an ACTION_VIEW intent, which is started only if
 * some installed activity resolves it; otherwise the dialog just closes.
 */
package de.bralevel.dashface.features.location;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ContextThemeWrapper;

import de.bralevel.dashface.R;
import de.bralevel.dashface.helper.Theme;

/**
 * Utils for location.
 */
public class LocationUtils
{
    /**
     * Open a dialog for selection on extern application (mapview, navigation).
     *
     * @param parentActivity Parent activity.
     * @param locationText   Path to navigate to.
     */
    public static void openLocationExternal(final Activity parentActivity, final String locationText)
    {
        final ContextThemeWrapper parentDialog = new ContextThemeWrapper(parentActivity, Theme.AlertDialogTheme());
        final AlertDialog.Builder builder = new AlertDialog.Builder(parentDialog);

        // Passing -1 preselects no item, so tapping either entry fires onClick directly.
        builder.setSingleChoiceItems(new CharSequence[]{parentActivity.getText(R.string.positionInMap), parentActivity.getText(R.string.navigateToPosition)}, -1, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                String uri = null;
                switch (which)
                {
                    case 0:
                        // For "Main St 1" the URI becomes geo:0,0?q=Main%20St%201; the 0,0
                        // coordinates leave the place to the query string.
                        uri = "geo:0,0?q=" + Uri.encode(locationText);
                        break;
                    case 1:
                        uri = "google.navigation:q=" + Uri.encode(locationText);
                        break;
                }
                // With two items, which is 0 or 1, so uri is set before it is parsed.
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));

                dialog.dismiss();

                // Only start the intent if an activity can handle it.
                boolean isIntentSafe = (parentActivity.getPackageManager().queryIntentActivities(mapIntent, 0).size() > 0);

                if (isIntentSafe)
                {
                    parentActivity.startActivity(mapIntent);
                }
            }
        });

        // Cancel has no listener; the dialog closes without starting anything.
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.create();
        builder.show();
    }
}
