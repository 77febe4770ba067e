package de.bralevel.dashface.offline;

import de.bralevel.dashface.features.logging.LogDatabaseService;
import de.bralevel.dashface.features.logging.LogLevel;
import de.bralevel.dashface.models.CoreModel;

import java.util.List;

import net.sqlcipher.database.SQLiteException;

/**
 * Applies updates to the offline database and recreates indexes and triggers
 * afterwards.
 */
public class OfflineDatabaseUpdateService extends OfflineDatabaseBaseService {
	/**
	 * Static handle replaced by createInstance and set to null by clearInstance; getInstance
	 * returns null before creation or after clearing.
	 */
	private static OfflineDatabaseUpdateService instance;
	private List<List<String>> mUpdateList;

	/**
	 * Constructor for the update service - object is not a static instance
	 *
	 * @param coreModel
	 */
	public OfflineDatabaseUpdateService(CoreModel coreModel) {
		super(coreModel);
	}

	public static OfflineDatabaseUpdateService createInstance(CoreModel coreModel) {
		instance = new OfflineDatabaseUpdateService(coreModel);
		return instance;
	}

	public static void clearInstance() {
		instance = null;
	}

	public static OfflineDatabaseUpdateService getInstance() {
		return instance;
	}

	public void setUpdates(List<List<String>> updates) {
		mUpdateList = updates;
	}

	public boolean hasUpdates() {
		return (mUpdateList != null && mUpdateList.size() > 0);
	}

	/**
	 * Starts the update on the database. Changes the database tables with the
	 * data in the update list.
	 */
	public void startUpdate() {
		// A null list skips the index and trigger rebuild as well; an empty list still rebuilds
		// both.
		if (mUpdateList == null) {
			return;
		}

		// Each inner list runs in its own transaction, so a failing statement rolls back only its
		// group and later groups still run.
		for (List<String> sqls : mUpdateList) {
			getDatabase().beginTransaction();
			try {
				for (String sql : sqls) {
					execSQL(sql);
				}
				getDatabase().setTransactionSuccessful();
			} catch (SQLiteException e) {
				// Only SQLiteException is logged and swallowed; any other exception still ends the
				// transaction in finally and leaves the method.
				LogDatabaseService.INSTANCE.addLog(LogLevel.Exception,
						"Database Update", "Fehler beim Datenbank-Update", e);
			} finally {
				getDatabase().endTransaction();
			}
		}

		// Runs after all groups, including groups that failed.
		OfflineDatabaseTableService tableService = new OfflineDatabaseTableService(mCoreModel);
		tableService.recreateTablesIndexes();
		tableService.recreateBackupAndChangeTriggers();
	}
}
