package de.bralevel.dashface.scripting;

import android.content.Context;
import android.webkit.JavascriptInterface;

import de.bralevel.dashface.DashfaceApplication;

/**
 * Javascript interface class from interface to java.
 */
class JSCalendarInterface extends JSBaseInterface {

    /**
     * Constructor of the javascript interface.
     *
     * @param context    The app context
     * @param delegate   The java delegate for callbacks to javascript
     * @param container  The container object containing additional information for the
     *                   callback
     */
    public JSCalendarInterface(Context context,
									  IScriptingCalendarViewCallbackListener delegate, ScriptingContainer container) {
        super(context, delegate, container);
    }

    /**
     * Enables or disables the create button of the CalendarView.
     *
     * @param canCreate True if script allows create
     */
    @JavascriptInterface
    public void setCanCreateObject(final boolean canCreate) {
        // JavascriptInterface methods are called on a WebView background thread, so listener calls
        // are posted to the root activity's UI thread.
        DashfaceApplication.getInstance().getRootActivity()
                .runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The listener is read when the runnable runs, so the null check holds
                            // at call time.
                            if (JSCalendarInterface.this.mCalendarListener != null) {
                            	JSCalendarInterface.this.mCalendarListener
                                        .setCanCreateObject(canCreate);
                            }
                        } catch (Exception e) {
                            // Listener exceptions are printed here and do not reach the UI thread.
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Select a row in the CalendarView.
     *
     * @param key The primary key of the row
     */
    @JavascriptInterface
    public void selectRow(final String key) {
        DashfaceApplication.getInstance().getRootActivity()
                .runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Unlike setCanCreateObject, an exception from the listener is not caught
                        // here.
                        if (JSCalendarInterface.this.mCalendarListener != null) {
                        	JSCalendarInterface.this.mCalendarListener.selectRow(key);
                        }
                    }
                });
    }
}
