/*
 * Provides a dialog fragment with a title, a text console and a cancel button. The TextView is
 * looked up in onCreateDialog, so appenText and clearConsoleText only work after the dialog has
 * been created.
 */
package de.bralevel.dashface.scripting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.R;

public class ScriptingConsoleView extends DialogFragment {
    private final String mTitle;
    private TextView mDumpTextView;

    /**
     * When the framework recreates a fragment it uses this no-arg constructor, so a recreated
     * console shows an empty title.
     */
    public ScriptingConsoleView() {
        this.mTitle = "";
    }

    public ScriptingConsoleView(String title) {
        this.mTitle = title;
    }

    public void appenText(String text) {
        // Each call adds a trailing newline, so appending "a" then "b" shows "a\nb\n".
        this.mDumpTextView.append(text + "\n");
    }

    public void clearConsoleText() {
        this.mDumpTextView.setText("");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater
                .from(DashfaceApplication.getInstance().getRootActivity());
        // The layout is inflated with a null parent because AlertDialog attaches the view itself
        // through setView.
        View textEntryView = inflater.inflate(R.layout.serial_console, null);

        this.mDumpTextView = (TextView) textEntryView
                .findViewById(R.id.consoleText);

        return new AlertDialog.Builder(getActivity())
                .setView(textEntryView)
                .setTitle(this.mTitle)
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                // Cancel only dismisses the dialog; the console text is not
                                // cleared.
                                dialog.dismiss();
                            }
                        }).create();
    }
}
