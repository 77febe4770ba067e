/*
 * Runs integrity checks on two encrypted SQLite databases on a pool thread while an undismissable,
 * indeterminate progress dialog is shown. It then hands a pass/fail flag and the combined check
 * output to an optional delegate. start() queues the task, onPreExecute builds the dialog on the
 * UI thread, doInBackground merges both result lists into mResultList, and onPostExecute closes
 * the dialog and reports. mResultList is written on the worker thread and read only in
 * onPostExecute, which AsyncTask runs after doInBackground has returned.
 */
package de.bralevel.dashface.helper;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import de.bralevel.dashface.R;
import de.bralevel.dashface.models.CoreModel;
import de.bralevel.dashface.models.SearchResult;
import de.bralevel.dashface.offline.OfflineDatabaseBaseService;

import java.util.ArrayList;
import java.util.List;

public class CheckDatabaseIntegrityTask extends AsyncTask<Void, Void, Boolean> {
    private final Context context;
    private final CoreModel mCoreModel;
    private final ICheckDatabaseIntegrityFinishDelegate mDelegate;
    private ProgressDialog mDialog;

    /**
     * Combined report: a header line for each database, followed by that database's check lines;
     * it stays null until doInBackground has run.
     */
    private List<String> mResultList;

    public CheckDatabaseIntegrityTask(Context context, CoreModel model,
                                      ICheckDatabaseIntegrityFinishDelegate delegate) {
        this.context = context;
        mCoreModel = model;
        mDelegate = delegate;
    }

    public boolean start() {
        // The thread pool executor lets this task run alongside other AsyncTasks instead of
        // queueing behind them on the serial default executor.
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return true;
    }

    protected void onPreExecute() {
        mDialog = new ProgressDialog(context, Theme.AlertDialogTheme());
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setCancelable(false);
        mDialog.setMessage(context.getText(R.string.database_integrity_checking));
        mDialog.setIndeterminate(true);
        mDialog.show();
    }

    protected Boolean doInBackground(Void... args) {
        boolean resultOk = true;

        List<String> ofdResultList = new ArrayList<>();

        ofdResultList.add("offlineDatabaseEnc.sqlite:");
        OfflineDatabaseBaseService ofdService = new OfflineDatabaseBaseService(mCoreModel);
        List<String> rbResult = ofdService.checkDatabaseIntegrity();

        ofdResultList.addAll(rbResult);
        // The leading newline puts a blank line between the two database sections when the list is
        // shown as text.
        ofdResultList.add("\nsmartCRMEnc.sqlite:");

        List<String> sdResultList = SearchResult.checkDatabaseIntegrity();
        ofdResultList.addAll(sdResultList);

        mResultList = ofdResultList;

        // A database passes only when its check returns exactly one line, and that line is "ok".
        // For example, ["ok","ok"] fails, and so does a list of error messages. A failure in
        // either database makes the whole result false.
        if ((rbResult.size() != 1) || !rbResult.contains("ok")) resultOk = false;
        if ((sdResultList.size() != 1) || !sdResultList.contains("ok")) resultOk = false;

        return resultOk;

    }

    protected void onProgressUpdate(Void... values) {
        mDialog.setMessage(context.getText(R.string.database_integrity_checking));
    }

    protected void onPostExecute(Boolean result) {
        mDialog.cancel();

        if (mDelegate != null) {
            mDelegate.onCheckDatabaseIntegrityFinished(result, mResultList);
        }
    }


    public interface ICheckDatabaseIntegrityFinishDelegate {
        void onCheckDatabaseIntegrityFinished(boolean result, List<String> resultList);
    }
}
