/*
 * Receives the timed sync broadcast, writes a log entry and starts a sync through
 * SyncUtils.TriggerRefresh with exceptionIsActive false. If the connection rules block the sync,
 * it therefore returns silently without trying to show a dialog.
 */
package de.bralevel.dashface.downloadcenter.syncadapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import de.bralevel.dashface.features.logging.LogDatabaseService;
import de.bralevel.dashface.features.logging.LogLevel;

/**
 * BroadcastReceiver, welcher die zeitgesteuerte Synchronisation mit dem Server
 * startet
 * 
 * 
 */
public class SyncAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("SyncAlarm", "Received sync broadcast, trigger time sync");

		LogDatabaseService.INSTANCE.addLog(LogLevel.Info, "Sync", "Synchronisation durch Timer gestartet");

		// handle timed sync
		SyncUtils.TriggerRefresh(context, false);
	}

}
