/*
 * Uploads one binary file and reports its progress. Both start methods first mark the model as
 * Working and save it. They then register a local receiver so that a BINARY_UPLOAD_CANCEL
 * broadcast carrying this model's id can stop the upload. startUpload runs the task on the calling
 * thread, while startUploadAsync uses AsyncTask's thread pool. The task posts a notification,
 * broadcasts STARTED, runs a SaveBinaryNetworkTask, and on return unregisters the receiver and
 * broadcasts FINISHED. Progress callbacks update the notification, the model's transferred bytes
 * and a CHANGED broadcast.
 */
package de.bralevel.dashface.upload;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.FileManagerActivity;
import de.bralevel.dashface.R;
import de.bralevel.dashface.features.binary.BinaryFileModel;
import de.bralevel.dashface.features.binary.IBinaryDownloadChanged;
import de.bralevel.dashface.interfaces.IDownloadProgressListener;
import de.bralevel.dashface.network.SaveBinaryNetworkTask;

import java.util.concurrent.CountDownLatch;

public class UploadService {

    /**
     * This id differs from id 1, which the progress notification uses, so an error notice does not
     * replace an upload's notification.
     */
    private static final int UPLOAD_ERROR_NOTIFICATION_ID = 55623863;

    private final Context mContext;
    private final BinaryFileModel mBinaryModel;
    /**
     * Task of the current upload; it stays null until a start method runs, and the cancel receiver
     * reads it.
     */
    private BinaryUploadTask mUploadTask;

    private CountDownLatch latch = null;
    private Notification notification;

    /**
     * Every broadcast sent here carries the model id under the extra "id", and the cancel receiver
     * matches on the same extra.
     */
    public static final String BINARY_UPLOAD_STARTED = "UploadService.BINARY_UPLOAD_STARTED";
    public static final String BINARY_UPLOAD_FINISHED = "UploadService.BINARY_UPLOAD_FINISHED";
    public static final String BINARY_UPLOAD_CHANGED = "UploadService.BINARY_UPLOAD_CHANGED";
    public static final String BINARY_UPLOAD_CANCEL = "UploadService.BINARY_UPLOAD_CANCEL";

    public UploadService(Context context, BinaryFileModel binaryModel, boolean deleteFile) {
        mBinaryModel = binaryModel;
        mContext = context;
        // Decides at the end whether the progress notification is removed (true) or turned into a
        // finished notice (false).
        this.deleteFile = deleteFile;
    }

    public boolean startUpload() {
        mBinaryModel.setTransferStatus(BinaryFileModel.TransferStatus.Working);
        mBinaryModel.saveModel();

        registerBroadcastReceiver();

        mUploadTask = new BinaryUploadTask();
        // Runs the whole upload before returning. The method then returns true without checking
        // the upload's result.
        mUploadTask.runOnCurrentThread();

        return true;
    }

    public void startUploadAsync() {
        mBinaryModel.setTransferStatus(BinaryFileModel.TransferStatus.Working);
        mBinaryModel.saveModel();

        registerBroadcastReceiver();

        mUploadTask = new BinaryUploadTask();
        // Runs in parallel with other AsyncTasks instead of on the serial default executor.
        mUploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void registerBroadcastReceiver() {
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mCancelUploadReceiver,
                new IntentFilter(BINARY_UPLOAD_CANCEL));
    }

    private void unregisterBroadcastReceiver() {
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mCancelUploadReceiver);
    }

    private final BroadcastReceiver mCancelUploadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing id reads as -1, so a cancel broadcast without an id matches only a model
            // whose id is -1.
            long id = intent.getLongExtra("id",-1);
            if(mBinaryModel.getId() == id) {
                if(mUploadTask != null) {
                    // Cancelling the AsyncTask does not reach the network task on its own, so the
                    // network task is also cancelled directly.
                    mUploadTask.cancel(true);
                    SaveBinaryNetworkTask networkTask = mUploadTask.mSaveBinaryNetworkTask;
                    if(networkTask != null) {
                        networkTask.cancelNetworkTask();
                    }
                }
            }
        }
    };

    private boolean mShowNotification, deleteFile;

    private IBinaryDownloadChanged mProgressListener;

    private class BinaryUploadTask extends AsyncTask<Void, Void, Boolean>
            implements IDownloadProgressListener {

        /**
         * Volatile because the upload thread writes it while the cancel receiver and onCancelled
         * read it from another thread.
         */
        private volatile SaveBinaryNetworkTask mSaveBinaryNetworkTask;

        /**
         * Calls doInBackground and onPostExecute directly on the caller's thread, bypassing any
         * executor.
         */
        public void runOnCurrentThread() {
            Boolean result = doInBackground();
            onPostExecute(result);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            NotificationManager mNotifyMgr =
                    (NotificationManager) mContext.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

            Uri uri = Uri.parse(mBinaryModel.getLocalPath());

            Intent notificationIntent = new Intent();
            PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext, "dashface_channel_01");
            mBuilder.setContentTitle(mContext.getString(R.string.file_is_uploading))
                    .setContentText(uri.getLastPathSegment())
                    .setSmallIcon(R.drawable.ic_stat_av_upload);
            mBuilder.setContentIntent(contentIntent);
            // A max of 0 with determinate mode shows no progress bar until the first progress
            // callback.
            mBuilder.setProgress(0,0, false);
            // Id 1 is shared with the progress updates and the final notice, so each one replaces
            // the same notification.
            mNotifyMgr.notify(1, mBuilder.build());
            Log.i("FOO", "Notification started");

            Intent broadcastIntentStarted = new Intent(BINARY_UPLOAD_STARTED);
            broadcastIntentStarted.putExtra("id", mBinaryModel.getId());
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcastIntentStarted);

            mSaveBinaryNetworkTask = new SaveBinaryNetworkTask(DashfaceApplication.getInstance().getCoreModel(), mBinaryModel);
            mSaveBinaryNetworkTask.setProgressListener(this);
            mSaveBinaryNetworkTask.start();
            // The response is not inspected, so the steps below and the FINISHED broadcast run
            // whatever the result was.
            mSaveBinaryNetworkTask.getResponse();

            // The receiver is removed only after the network task returns; cancel broadcasts after
            // this point are ignored.
            unregisterBroadcastReceiver();

            Log.i("FOO", "Upload Finished");

            Intent broadcastIntentFinished = new Intent(BINARY_UPLOAD_FINISHED);
            broadcastIntentFinished.putExtra("id", mBinaryModel.getId());
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcastIntentFinished);

            if(deleteFile) {
                mNotifyMgr.cancel(1);
            } else {
                mBuilder.setContentTitle(mContext.getString(R.string.upload_finished))
                        .setProgress(0, 0, false);
                mNotifyMgr.notify(1, mBuilder.build());
            }

            return true;
        }

        /**
         * Highest whole percent already reported. It starts at 0, so a 0% callback is skipped.
         */
        int lastPercent = 0;
        @Override
        protected void onCancelled() {
            super.onCancelled();
            if(mSaveBinaryNetworkTask != null) {
                mSaveBinaryNetworkTask.cancelNetworkTask();
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
        }

        @Override
        public void downloadProgressChanged(final float percentage, final long down, final long total) {
            // Compares the float with the truncated int. After 12.3 sets this to 12, a later 12.7
            // still passes, while a repeated 12.0 does not.
            if (percentage > lastPercent) {
                lastPercent = (int)percentage;

                NotificationManager mNotifyMgr =
                        (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext, "dashface_channel_01");
                mBuilder.setContentTitle(mContext.getText(R.string.app_name))
                        .setContentText(mContext.getString(R.string.file_is_uploading))
                        .setSmallIcon(R.drawable.ic_stat_av_upload);

                // Notifying, saving the model and broadcasting happen in order on the callback
                // thread, so no update lands after a later one or after the finish.
                mBuilder.setProgress(100, (int) percentage, false);

                // Issues the notification
                mNotifyMgr.notify(1, mBuilder.build());

                // Stores the transferred bytes on every accepted update, so the saved model
                // follows the upload's progress.
                mBinaryModel.setTransferedBytes(down);
                mBinaryModel.saveModel();

                Intent intent = new Intent(BINARY_UPLOAD_CHANGED);
                intent.putExtra("id", mBinaryModel.getId());
                // percentage is sent as a float extra and down as a long extra.
                intent.putExtra("percentage", percentage);
                intent.putExtra("down", down);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            }
        }

        /**
         * Completion is handled in doInBackground after the response, not through this callback.
         */
        @Override
        public void downloadProgressFinished() {
        }

        @Override
        public void secondaryProgressChanged(float percentage,long down,long total)
        {
        }

        @Override
        public void secondaryProgressFinished()
        {
        }
    }

    /**
     * Static, so it can be called without an upload instance. Its action opens
     * FileManagerActivity, and its own id keeps it apart from the progress notification.
     */
    public static void createUploadErrorNotification(Context context, BinaryFileModel binaryModel) {
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent contentIntent1 = PendingIntent.getActivity(context, 0, new Intent(context, FileManagerActivity.class), PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Action.Builder actionBuilder1 = new NotificationCompat.Action.Builder(
                R.drawable.ic_menu_archive,context.getString(R.string.open_file_manager),contentIntent1);
        mNotifyMgr.notify(UPLOAD_ERROR_NOTIFICATION_ID, new NotificationCompat.Builder(context, "dashface_channel_01")
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.file_upload_error, binaryModel.getFileName()))
                .setSmallIcon(R.drawable.indicator_input_error)
                .addAction(actionBuilder1.build())
                .build());
    }
}
