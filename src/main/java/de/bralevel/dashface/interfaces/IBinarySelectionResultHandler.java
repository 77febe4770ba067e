/*
 * Receives the Uri of a file that was selected.
 */
package de.bralevel.dashface.interfaces;

import android.net.Uri;

public interface IBinarySelectionResultHandler {
    void handleBinarySelectionResult(Uri uriOfSelectedFile);
}
