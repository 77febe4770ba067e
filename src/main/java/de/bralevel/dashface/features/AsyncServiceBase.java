/*
 * Base for services that run work on an AsyncTask with an optional indeterminate progress dialog.
 * Tasks built on the inner DialogAsyncTask show the dialog before they run when mShowWaitDialog is
 * set, and close it when they finish or are cancelled. Cancelling the dialog cancels mAsyncTask,
 * so that field must hold the running task for cancellation to reach it. While a dialog is shown
 * for an Activity context, the service registers as a pause listener on the root activity, so the
 * dialog is dismissed when that activity pauses.
 */
package de.bralevel.dashface.features;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.interfaces.IActivityOnPauseListener;

public abstract class AsyncServiceBase implements IActivityOnPauseListener {

    protected final Context mContext;
    /**
     * Task stopped by the dialog's cancel paths; when null, cancelling only dismisses the dialog.
     */
    protected AsyncTask mAsyncTask;

    /**
     * Both flags are read when the dialog is built, so they must be set before the task executes.
     */
    protected boolean mShowWaitDialog = false;
    protected boolean mCanCancelWaitDialog = true;

    public void setShowWaitDialog(boolean showWaitDialog) {
        mShowWaitDialog = showWaitDialog;
    }

    public void setCanCancelWaitDialog(boolean canCancelWaitDialog) {
        mCanCancelWaitDialog = canCancelWaitDialog;
    }

    /**
     * String resource id for the dialog message.
     */
    abstract protected int getDialogText();

    private ProgressDialog mDialog = null;

    protected AsyncServiceBase(Context context) {
        mContext = context;
    }

    protected void showSaveWaitDialog() {
        // A dialog is shown only for a non-Activity context or an Activity that currently has
        // window focus; otherwise nothing is shown.
        if (mContext != null && (!(mContext instanceof Activity) || ((Activity)mContext).hasWindowFocus())) {
            try {
                mDialog = new ProgressDialog(mContext);
                mDialog.setCanceledOnTouchOutside(false);
                // The back key cancels only when mCanCancelWaitDialog is set; touching outside
                // never cancels.
                mDialog.setCancelable(mCanCancelWaitDialog);
                // cancel(true) also allows the background thread to be interrupted.
                mDialog.setOnCancelListener((di) -> {
                    if (mAsyncTask != null)
                        mAsyncTask.cancel(true);
                });

                // The negative button exists only for cancellable dialogs, and it also calls the
                // cancenJob hook.
                if (mCanCancelWaitDialog)
                    mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getString(android.R.string.cancel), (di, i) -> {
                        if (mAsyncTask != null)
                            mAsyncTask.cancel(true);
                        cancenJob();
                    });

                mDialog.setMessage(mContext.getText(getDialogText()));
                mDialog.setIndeterminate(true);
                mDialog.show();

                // Registers for pause events; closeSaveWaitDialog removes this registration again.
                if (mContext instanceof Activity)
                    DashfaceApplication.getInstance().getRootActivity().addActivityOnPauseListener(this);
            } catch (Exception e) {
                System.out.println(e.getMessage());
            }
        }
    }

    /**
     * Does nothing here; subclasses can override it to stop their own work when the cancel button
     * is pressed.
     */
    protected void cancenJob() {

    }

    protected void closeSaveWaitDialog() {
        if (mDialog != null) {
            try {
                mDialog.dismiss();

                if (mContext instanceof Activity)
                    DashfaceApplication.getInstance().getRootActivity().removeActivityOnPauseListener(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only dismisses the dialog; the pause listener stays registered until closeSaveWaitDialog
     * runs.
     */
    @Override
    public void onActivityPause() {
       //close our dialog to prevent memory leaks
        if(mDialog!=null){
            try {
                mDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Inner class, so its callbacks read the enclosing service's flags and dialog.
     */
    public abstract class DialogAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
        protected DialogAsyncTask() {
        }

        @Override
        protected void onPreExecute() {
            if (mShowWaitDialog) {
                showSaveWaitDialog();
            }
        }

        @Override
        protected void onPostExecute(Result result) {
            // The finishing path and the cancelled path both close the dialog, so it is dismissed
            // either way.
            super.onPostExecute(result);
            closeSaveWaitDialog();
        }

        @Override
        protected void onCancelled(Result result) {
            super.onCancelled(result);
            closeSaveWaitDialog();
        }
    }
}
