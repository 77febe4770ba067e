/*
 * Writes script log entries asynchronously to the log database. Each entry is prefixed with a
 * context string that is built once from the view name and the object's primary key.
 */
package de.bralevel.dashface.scripting;

import android.webkit.JavascriptInterface;

import de.bralevel.dashface.features.logging.LogDatabaseService;
import de.bralevel.dashface.features.logging.LogLevel;
import de.bralevel.dashface.models.MetaObjectModel;
import de.bralevel.dashface.models.MetaViewModel;

class JSScriptLogging {

	private final String mLogContext;

	public JSScriptLogging(MetaViewModel mMetaView, MetaObjectModel mMetaObject) {
		// With no meta object the key part is empty, e.g. view "Orders" gives "View: Orders, PK:
		// ".
		mLogContext = String.format("View: %s, PK: %s",
				mMetaView.getName(), (mMetaObject != null ? mMetaObject.getPrimaryKey(): ""));
	}

	@JavascriptInterface
	public void scriptLog(String nameOfContext, String stringToLog) {
		// The caller's context name is appended, e.g. "View: Orders, PK: 7 - init".
		LogDatabaseService.INSTANCE.addLogAsync(LogLevel.ScriptingLog,
				String.format("%s - %s", mLogContext, nameOfContext), stringToLog);
	}

	@JavascriptInterface
	public void logNativeCall(String logText) {
		LogDatabaseService.INSTANCE.addLogAsync(LogLevel.ScriptingNativeCall,
				mLogContext, logText);
	}

}
