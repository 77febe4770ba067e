/*
 * Dialog fragment showing a selectable text console. onCreateDialog inflates the console layout
 * and hides its progress bar. It builds a dialog with a cancel button and fills the text with
 * logcat lines tagged DB, after which the log buffer is cleared. appenText and clearConsoleText
 * act on the same TextView, so they only work after onCreateDialog has set mDumpTextView.
 */
package de.bralevel.dashface.helper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Diese Klasse zeigt den mitgelieferten String an.
 */
public class LogCatConsoleView extends DialogFragment {

    private final String mTitle;
    private TextView mDumpTextView;

    /**
     * Konstruktor
     */
    public LogCatConsoleView() {
        // When the framework recreates a DialogFragment it uses this no-arg constructor, so a
        // recreated dialog has an empty title.
        mTitle = "";
    }

    public LogCatConsoleView(String title) {
        mTitle = title;
    }

    /**
     * Read the log output and clear the log afterwards
     */
    private void readLog() {
        Process process = null;
        Process clearProcess = null;
        try {
        // -d dumps the current buffer and exits instead of streaming, so the read loop reaches end
        // of stream. -s DB:* silences every tag except DB, at all priority levels.
        process = Runtime.getRuntime().exec("logcat -d -s DB:*");
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            StringBuilder log = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                log.append(line + "\n");
            }
            bufferedReader.close();
            mDumpTextView.append(log.toString() +"\n");
            mDumpTextView.append("\n");

            // Clearing the buffer means the next dialog shows only entries logged after this one;
            // waitFor blocks until the clear has finished.
            clearProcess = Runtime.getRuntime().exec("logcat -c");
            clearProcess.waitFor();
        } catch (IOException e) {
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up can still see the interruption.
            Thread.currentThread().interrupt();
        } finally {
            // Runs on every path, so both child processes are destroyed even after an exception.
            if (process != null) {
                process.destroy();
            }
            if (clearProcess != null) {
                clearProcess.destroy();
            }
        }
    }

    public void appenText(String text) {
        mDumpTextView.append(text + "\n");
    }

    public void clearConsoleText() {
        mDumpTextView.setText("");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View textEntryView = LayoutInflater.from(DashfaceApplication.getInstance().getRootActivity()).inflate(R.layout.serial_console, null);

        mDumpTextView = (TextView) textEntryView.findViewById(R.id.consoleText);
        mDumpTextView.setTextIsSelectable(true);
        ((ProgressBar) textEntryView.findViewById(R.id.progressBar)).setVisibility(View.GONE);

        AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.DialogTheme)
                .setView(textEntryView)
                .setTitle(mTitle)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).create();

        // Must come after mDumpTextView is assigned, because readLog appends to it.
        readLog();

        return dialog;
    }
}
