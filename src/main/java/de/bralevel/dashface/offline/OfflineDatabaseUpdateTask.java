/*
 * Runs the update service's startUpdate off the UI thread and then clears the cached service
 * singleton. It then reports completion through the callback on the UI thread.
 */
package de.bralevel.dashface.offline;

import android.os.AsyncTask;

public class OfflineDatabaseUpdateTask extends AsyncTask<Void, Integer, Object> {
	IOfflineDatabaseUpdateServiceCallback mCallback;
	private final OfflineDatabaseUpdateService mUpdateService;

	public OfflineDatabaseUpdateTask(
			OfflineDatabaseUpdateService updateService,
			IOfflineDatabaseUpdateServiceCallback completedCallback) {
		mCallback = completedCallback;
		mUpdateService = updateService;
	}

	@Override
	protected Object doInBackground(Void... params) {
		// A null service skips the update, but the instance is still cleared and the callback
		// still fires.
		if (mUpdateService != null) {
			mUpdateService.startUpdate();
		}

		// clear cached instance
		OfflineDatabaseUpdateService.clearInstance();
		return null;
	}

	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);

		mCallback.onOfflineUpdatesCompleted();
	}
}
