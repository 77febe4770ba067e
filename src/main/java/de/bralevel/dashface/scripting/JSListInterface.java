package de.bralevel.dashface.scripting;

import android.content.Context;
import android.webkit.JavascriptInterface;

import de.bralevel.dashface.DashfaceApplication;

/**
 * Javascript interface class from interface to java.
 */
class JSListInterface extends JSBaseInterface {

    /**
     * Constructor of the javascript interface.
     *
     * @param context  The app context
     * @param detailListener   The java detailListener for callbacks to javascript
     * @param container  The container object containing additional information for the
     *                   callback
     */
    JSListInterface(Context context,
						   IScriptingSearchViewCallbackListener detailListener, ScriptingContainer container) {
        super(context, detailListener, container);
    }

    /**
     * Enables or disables the create button of the SearchView.
     *
     * @param canCreate True if script allows create
     */
    @JavascriptInterface
    public void setCanCreateObject(final boolean canCreate) {
        // Posted to the UI thread because JavascriptInterface calls arrive on a WebView background
        // thread.
        DashfaceApplication.getInstance().getRootActivity()
                .runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // No null check; a null listener raises an exception that is caught
                            // and printed.
                            JSListInterface.this.mSearchListener
                                    .setCanCreateObject(canCreate);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Select a row in the SearchView.
     *
     * @param key The primary key of the row
     */
    @JavascriptInterface
    public void selectRow(final String key) {
        DashfaceApplication.getInstance().getRootActivity()
                .runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Skipped when no listener is set; listener exceptions are not caught.
                        if (JSListInterface.this.mSearchListener != null) {
                            JSListInterface.this.mSearchListener.selectRow(key);
                        }
                    }
                });
    }
}
