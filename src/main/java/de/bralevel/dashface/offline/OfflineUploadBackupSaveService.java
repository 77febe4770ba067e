/*
 * Points the inherited save logic at an encrypted SQLCipher database in the app's cache directory.
 * The handle lives in a static field, so all instances share one connection, opened lazily on
 * demand.
 */
package de.bralevel.dashface.offline;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.models.CoreModel;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;

public class OfflineUploadBackupSaveService extends OfflineDatabaseSaveService {
	private static final String DATABASE_NAME = "UploadBackupDatabase.sqlite";

	private static SQLiteDatabase sBackupDatabase;

	public OfflineUploadBackupSaveService(CoreModel coreModel) {
		super(coreModel);
	}

	/**
	 * Opens or creates the database used for the backup system
	 */
	@Override
	public void openOrCreateDatabase() {
		// A new handle is opened only when none exists or the old one was closed. Repeated calls
		// reuse the open connection.
		if (sBackupDatabase == null || !sBackupDatabase.isOpen()) {
			SQLiteDatabase.loadLibs(mContext);

			// initialize the encrypted sqlite database
			File databaseFile = new File(mContext.getCacheDir(), DATABASE_NAME);
			try {
				sBackupDatabase = SQLiteDatabase.openOrCreateDatabase(
						databaseFile.getPath(), DashfaceApplication
								.getInstance().getSettings()
								.getLogDatabasePassword(), null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected SQLiteDatabase getDatabase() {
		return sBackupDatabase;
	}
}
