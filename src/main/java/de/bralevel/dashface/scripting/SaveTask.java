/*
 * Runs a SaveNetworkTask on a background thread and hands the outcome to a delegate on the UI
 * thread. The outcome is passed together with the network task and the callback id given to the
 * constructor.
 */
package de.bralevel.dashface.scripting;

import android.content.Context;
import android.os.AsyncTask;

import de.bralevel.dashface.models.CoreModel;
import de.bralevel.dashface.models.MetaObjectModel;
import de.bralevel.dashface.models.SaveResult;
import de.bralevel.dashface.network.SaveNetworkTask;

import java.util.Map;

/**
 * AsyncTask to execute a SaveNetworkTask.
 */
class SaveTask extends AsyncTask<Void, Integer, Object> {
	private final SaveNetworkTask mSaveNetworkTask;
	private final String callbackId;
	private final ISaveTaskResultDelegate delegate;

	/**
	 * Constructor.
	 * 
	 * @param model
	 * @param context
	 * @param fieldMap
	 * @param metaObjectId
	 * @param metaViewId
	 * @param isCreation
	 * @param metaObject
	 * @param mappedDetailKey
	 * @param resultDelegate
	 * @param callbackId
	 */
	public SaveTask(CoreModel model,
			Context context, Map<String, String> fieldMap, String metaObjectId,
			String metaViewId, boolean isCreation, MetaObjectModel metaObject,
			String mappedDetailKey, ISaveTaskResultDelegate resultDelegate,
			String callbackId) {
		super();

		this.delegate = resultDelegate;
		this.callbackId = callbackId;
		// The network task is built once in the constructor, so each SaveTask wraps exactly one
		// save. Like any AsyncTask, it can be executed only once.
		this.mSaveNetworkTask = new SaveNetworkTask(model, fieldMap,
				metaObjectId, metaViewId, isCreation, metaObject,
				mappedDetailKey);
	}

	/**
	 * Start the save task.
	 */
	@Override
	protected Object doInBackground(Void... params) {
		this.mSaveNetworkTask.start();

		// The response returned here becomes the argument of onPostExecute.
		return this.mSaveNetworkTask.getResponse();
	}

	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);

		// Only a Map response leads to reading the task's SaveResult. Any other response,
		// including null, still calls the delegate, but with a null result.
		if (result instanceof Map<?, ?>) {
			SaveResult saveResult = this.mSaveNetworkTask.getSaveResult();
			this.delegate.saveTaskDidCompleteWithResult(this.mSaveNetworkTask,
					saveResult, this.callbackId);
		} else {
			this.delegate.saveTaskDidCompleteWithResult(this.mSaveNetworkTask,
					null, this.callbackId);
		}
	}
}
