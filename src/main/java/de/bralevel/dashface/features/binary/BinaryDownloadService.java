/*
 * Downloads the file described by one BinaryFileModel and keeps that model's saved state in step
 * with the transfer. load marks the model Working, registers two local-broadcast cancel receivers,
 * then runs BinaryDownloadTask on the thread pool or inline. The task first asks the server for
 * size and checksum, returns early when a cached copy's hash still matches, and otherwise deletes
 * the stale copy and downloads. Start, progress and finish go out as local broadcasts keyed by the
 * model id. The optional listener hears start, progress and then either downloaded or cancelled.
 */
package de.bralevel.dashface.features.binary;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.FileManagerActivity;
import de.bralevel.dashface.R;
import de.bralevel.dashface.helper.Util;
import de.bralevel.dashface.interfaces.IDownloadProgressListener;
import de.bralevel.dashface.models.BinaryRequestResult;
import de.bralevel.dashface.models.BinaryResult;
import de.bralevel.dashface.network.BinaryNetworkTask;
import de.bralevel.dashface.network.BinaryRequestNetworkTask;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class BinaryDownloadService
{
	private final Context mContext;
	/**
	 * Shared by the task, both receivers and the progress callbacks; each state change is written
	 * back through saveModel.
	 */
	private final BinaryFileModel mBinaryModel;
	private IBinaryDownloadChanged mProgressListener;
	private boolean mShowNotification;

	public boolean isShowNotification()
	{
		return mShowNotification;
	}

	public void setShowNotification(boolean showNotification)
	{
		mShowNotification = showNotification;
	}

	public IBinaryDownloadChanged getProgressListener()
	{
		return mProgressListener;
	}

	public void setProgressListener(IBinaryDownloadChanged progressListener)
	{
		mProgressListener = progressListener;
	}

	public BinaryDownloadService(Context context, BinaryFileModel binaryModel)
	{
		mContext = context;
		mBinaryModel = binaryModel;
	}

	/**
	 * Assigned in load only after the receivers are registered, so a cancel broadcast arriving in
	 * between finds it null; the receivers check for that.
	 */
	private BinaryDownloadTask mDownloadTask;

	/**
	 * Uses the thread-pool path, so callbacks arrive later on the main thread.
	 */
	public void load()
	{
		load(false);
	}

	/**
	 * Broadcast actions: STARTED, CHANGED and FINISHED carry the model id as "id"; CANCEL is
	 * received, and acts only when its "id" matches this model.
	 */
	public static final String BINARY_DOWNLOAD_STARTED = "BinaryDownloadService.BINARY_DOWNLOAD_STARTED";
	public static final String BINARY_DOWNLOAD_CHANGED = "BinaryDownloadService.BINARY_DOWNLOAD_CHANGED";
	public static final String BINARY_DOWNLOAD_CANCEL = "BinaryDownloadService.BINARY_DOWNLOAD_CANCEL";
	public static final String BINARY_DOWNLOAD_FINISHED = "BinaryDownloadService.BINARY_DOWNLOAD_FINISHED";

	/**
	 * Order matters: Working is persisted before any network call, and the receivers exist before
	 * the task, so a cancel sent during the size request is still caught.
	 */
	public void load(boolean loadBinaryOnCurrentThread)
	{
		mBinaryModel.setTransferStatus(BinaryFileModel.TransferStatus.Working);
		mBinaryModel.saveModel();

		registerBroadcastReceiver();

		mDownloadTask = new BinaryDownloadTask();

		// True runs the whole lifecycle, listener callbacks included, synchronously on the
		// caller's thread; false uses the pool executor so several downloads can run in parallel.
		if (loadBinaryOnCurrentThread)
			mDownloadTask.runOnCurrentThread();
		else
			mDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void registerBroadcastReceiver()
	{
		LocalBroadcastManager.getInstance(mContext).registerReceiver(mCancelDownloadReceiver, new IntentFilter(BINARY_DOWNLOAD_CANCEL));
		// This action cancels whatever this service is running, with no id check.
		LocalBroadcastManager.getInstance(mContext).registerReceiver(mCancelAllDownloadsReceiver, new IntentFilter("CANCEL_CURRENT_SYNC"));
	}

	private void unregisterBroadcastReceiver()
	{
		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mCancelDownloadReceiver);
		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mCancelAllDownloadsReceiver);
	}

	private final BroadcastReceiver mCancelDownloadReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A broadcast with no "id" extra gives -1, which equals the id of a model that has no
			// database row yet.
			long id = intent.getLongExtra("id", -1);
			if (mBinaryModel.getId() == id)
			{
				if (mDownloadTask != null)
				{
					// Interrupting cancel makes AsyncTask call onCancelled, which aborts the
					// running network transfer.
					mDownloadTask.cancel(true);
				}
			}
		}
	};

	private final BroadcastReceiver mCancelAllDownloadsReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (mDownloadTask != null)
			{
				mDownloadTask.cancel(true);
			}
		}
	};

	/**
	 * Also serves as the progress listener for the BinaryNetworkTask it creates.
	 */
	private class BinaryDownloadTask extends AsyncTask<Void, Void, Boolean> implements IDownloadProgressListener
	{
		private BinaryNetworkTask mBinaryNetworkTask;

		/**
		 * Calls the three lifecycle steps in order on the caller's thread; onCancelled is never
		 * invoked on this path.
		 */
		public void runOnCurrentThread()
		{
			onPreExecute();
			boolean result = doInBackground();
			onPostExecute(result);
		}

		@Override
		protected void onPreExecute()
		{
			if (mProgressListener != null)
				mProgressListener.onBinaryDownloadStarted();
		}

		@Override
		protected Boolean doInBackground(Void... voids)
		{
			BinaryRequestNetworkTask binaryRequestNetworkTask = new BinaryRequestNetworkTask(mBinaryModel);

			binaryRequestNetworkTask.start();
			// A null or failed reply marks the model Broken and returns false, so onPostExecute
			// reports cancelled and posts the error notification.
			BinaryRequestResult requestResult = binaryRequestNetworkTask.getBinaryRequestResult();

			if (requestResult == null || !requestResult.getSucceed())
			{
				unregisterBroadcastReceiver();
				mBinaryModel.setTransferStatus(BinaryFileModel.TransferStatus.Broken);
				mBinaryModel.saveModel();
				return false;
			}

			// A cached file is kept when its stored hash equals the server checksum; the stored
			// hash must be non-null here.
			if (mBinaryModel.getStatus() == BinaryFileModel.Status.Cached)
			{
				if (mBinaryModel.getFileHash().equals(requestResult.getCheckSum()))
				{
					// File is already loaded
					unregisterBroadcastReceiver();
					return true;
				}

				// Check sum is different, delete the file
				File file = new File(mContext.getFilesDir() + File.separator + mBinaryModel.getFileName());

				// The canonical-path check stops a name such as "../x" from deleting a file
				// outside the app's files directory; any failure leaves the old file in place.
				try
				{
					if (isInsideDirectory(mContext.getFilesDir(), file))
						file.delete();
				}
				catch (Exception e)
				{
				}

				mBinaryModel.setStatus(BinaryFileModel.Status.Downloading);
				mBinaryModel.setTransferStatus(BinaryFileModel.TransferStatus.Working);
			}

			// Size and checksum are saved before the transfer so progress can fall back to the
			// size when the response has no content length.
			mBinaryModel.setFileSize(requestResult.getFileSize());
			mBinaryModel.setFileHash(requestResult.getCheckSum());

			mBinaryModel.saveModel();

			return downloadFile();
		}

		/**
		 * When the task was cancelled, AsyncTask calls onCancelled instead, so this method and the
		 * listener get no final result.
		 */
		@Override
		protected void onPostExecute(final Boolean success)
		{
			super.onPostExecute(success);

			if (mProgressListener == null)
				return;

			if (success)
				mProgressListener.onBinaryDownloaded(mBinaryModel);
			else
			{
				mProgressListener.onBinaryDownloadCancelled(mBinaryModel);
				// Uses one fixed notification id, so if downloadFile already posted an error, this
				// one replaces it.
				createDownloadErrorNotification(mContext, mBinaryModel);
			}
		}

		@Override
		protected void onCancelled()
		{
			super.onCancelled();
			if (mBinaryNetworkTask != null)
				mBinaryNetworkTask.cancelNetworkTask();

		}

		/**
		 * The response type picks the path. Boolean means the network task wrote the file into the
		 * files directory itself. Map means the bytes come back in a BinaryResult and are saved
		 * through Util.saveFile. Anything else fails without touching the model.
		 */
		private boolean downloadFile()
		{
			boolean result = true;

			mBinaryNetworkTask = new BinaryNetworkTask(mBinaryModel);
			mBinaryNetworkTask.setProgressListener(this);

			Intent startIntent = new Intent(BINARY_DOWNLOAD_STARTED);
			startIntent.putExtra("id", mBinaryModel.getId());
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(startIntent);

			mBinaryNetworkTask.start();
			Object binaryModel = mBinaryNetworkTask.getResponse();

			// Unregistered only after the transfer returns, so cancel broadcasts keep reaching the
			// task for the whole download.
			unregisterBroadcastReceiver();
            
            if (binaryModel instanceof Boolean)
            {
            	if ((Boolean) binaryModel)
				{
					File file = new File(DashfaceApplication.getInstance().getFilesDir() + File.separator + mBinaryModel.getFileName());

					Uri uri = Uri.fromFile(file);

					mBinaryModel.setLocalPath(uri.getPath());
					mBinaryModel.setStatus(BinaryFileModel.Status.Cached);
					mBinaryModel.setTransferStatus(BinaryFileModel.TransferStatus.Completed);
				}
				else
				{
					mBinaryModel.setStatus(BinaryFileModel.Status.Downloading);
					mBinaryModel.setTransferStatus(BinaryFileModel.TransferStatus.Broken);
					createDownloadErrorNotification(mContext, mBinaryModel);
					result = false;
				}

				mBinaryModel.saveModel();
            }
            else if (binaryModel instanceof  Map) {
				BinaryResult binaryResult = mBinaryNetworkTask.getBinaryResult();

				// A failed result skips saving; a null URI from saveFile is treated the same way
				// and leads to Broken.
				Uri uri = binaryResult.getSucceed() ? Util.saveFile(mBinaryModel.getFileName(), binaryResult.getData()) : null;
				if (uri != null) {

					mBinaryModel.setLocalPath(uri.getPath());
					mBinaryModel.setStatus(BinaryFileModel.Status.Cached);
					mBinaryModel.setTransferStatus(BinaryFileModel.TransferStatus.Completed);
					mBinaryModel.saveModel();
				}
				else {
					mBinaryModel.setStatus(BinaryFileModel.Status.Downloading);
					mBinaryModel.setTransferStatus(BinaryFileModel.TransferStatus.Broken);
					mBinaryModel.saveModel();
					result = false;
				}
			}
            else {
				result = false;
			}

			// FINISHED is broadcast on every outcome of this method, successful or not.
			Intent endIntent = new Intent(BINARY_DOWNLOAD_FINISHED);
            endIntent.putExtra("id", mBinaryModel.getId());
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(endIntent);

			return result;
		}

		@Override
		public void secondaryProgressChanged(float percentage, long bytesDownloaded, long fileSize)
		{
		}

		@Override
		public void secondaryProgressFinished()
		{
		}

		/**
		 * Example: fileSize 0, 512 bytes down and a stored size of 2048 gives 512 / 2048 * 100 =
		 * 25. If the stored size is also 0, the float division yields Infinity or NaN.
		 */
		@Override
		public void downloadProgressChanged(float percentage, long bytesDownloaded, long fileSize)
		{
			// without a content length, compute the percentage from the known file size
			if (fileSize == 0){
				fileSize = mBinaryModel.getFileSize();
				percentage = (float) bytesDownloaded / fileSize * 100;
			}


			// Writes to the database on every progress callback, so saved progress survives an
			// interrupted download.
			mBinaryModel.setTransferedBytes(bytesDownloaded);
			mBinaryModel.saveModel();

			Intent changeIntent = new Intent(BINARY_DOWNLOAD_CHANGED);
			changeIntent.putExtra("id", mBinaryModel.getId());
			changeIntent.putExtra("percentage", percentage);
			changeIntent.putExtra("down", bytesDownloaded);
			changeIntent.putExtra("contentLength", fileSize);
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(changeIntent);

			if (mProgressListener != null)
				mProgressListener.onProgressChanged(percentage, bytesDownloaded, fileSize);
		}

		@Override
		public void downloadProgressFinished()
		{
			// TODO: check if this is needed
		}
	}

	/**
	 * Adding the separator means "/data/files2/x" does not count as inside "/data/files".
	 * Canonical paths resolve ".." and symlinks first.
	 */
	private static boolean isInsideDirectory(File directory, File file) throws IOException
	{
		String basePath = directory.getCanonicalPath();
		return file.getCanonicalPath().startsWith(basePath + File.separator);
	}

	/**
	 * One id is shared by all download errors, so a new error notification replaces the previous
	 * one.
	 */
	private static final int UPLOAD_ERROR_NOTIFICATION_ID = 55623862;

	/**
	 * The notification's action opens FileManagerActivity. It is posted on the
	 * "dashface_channel_01" channel, which must exist for it to appear on Android 8 and later.
	 */
	private void createDownloadErrorNotification(Context context, BinaryFileModel fileModel)
	{
		String message = context.getString(R.string.file_download_error, fileModel.getFileName());

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent intent = new Intent(context, FileManagerActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

		NotificationCompat.Action.Builder actionBuilder = new NotificationCompat.Action.Builder(R.drawable.ic_menu_archive, context.getString(R.string.open_file_manager), pendingIntent);

		notificationManager.notify(UPLOAD_ERROR_NOTIFICATION_ID, new NotificationCompat.Builder(context, "dashface_channel_01")
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(message)
				.setSmallIcon(R.drawable.indicator_input_error)
				.addAction(actionBuilder.build())
				.build());
	}

}
