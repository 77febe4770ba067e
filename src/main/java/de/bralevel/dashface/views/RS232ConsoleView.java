package de.bralevel.dashface.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.R;
import de.bralevel.dashface.enums.RS232InformationLevel;
import de.bralevel.dashface.helper.SerialInterfaceBaseWorker;

/**
 * The console of a serial worker. Once shown it starts the worker (onConsoleShown), and Cancel
 * cancels the worker, which closes the console. The worker already filters the lines by its
 * information level, so the console shows whatever it is given.
 */
public class RS232ConsoleView extends DialogFragment {
    private final SerialInterfaceBaseWorker mWorker;
    private TextView mDumpTextView;
    private boolean mWorkerStarted;

    public RS232ConsoleView(SerialInterfaceBaseWorker worker, RS232InformationLevel informationLevel) {
        mWorker = worker;
        // Kept when the activity is recreated, so the worker's console stays the one shown.
        setRetainInstance(true);
    }

    /**
     * Used by the system to restore the console after the app's process ended. Its worker ended
     * with the process, so the console closes when it starts.
     */
    public RS232ConsoleView() {
        this(null, null);
    }

    /**
     * Like clearConsoleText, this needs onCreateDialog to have run first.
     */
    public void appenText(String text) {
        mDumpTextView.append(text + "\n");
    }

    public void clearConsoleText() {
        mDumpTextView.setText("");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View consoleView = LayoutInflater.from(DashfaceApplication.getInstance().getRootActivity()).inflate(R.layout.serial_console, null);
        mDumpTextView = consoleView.findViewById(R.id.consoleText);

        // Only Cancel ends the console, so the worker always learns of it.
        setCancelable(false);
        return new AlertDialog.Builder(getActivity())
                .setView(consoleView)
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> mWorker.cancel())
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The console text view exists now. onStart also runs when the app comes back, but the
        // worker starts only once.
        if (mWorker == null) {
            dismiss();
        } else if (!mWorkerStarted) {
            mWorkerStarted = true;
            mWorker.onConsoleShown();
        }
    }
}
