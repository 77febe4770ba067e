package de.bralevel.dashface.offline;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.features.logging.LoggableSQLiteStatement;
import de.bralevel.dashface.models.CoreModel;
import de.bralevel.dashface.models.DataTemplateModel;
import de.bralevel.dashface.models.MetaObjectModel;
import de.bralevel.dashface.models.offline.UpdateSequenceEntryModel;

import java.io.File;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Creates a sqlite database containing the following data:
 * <p/>
 * Update sequence - contains the order of the changes
 * <p/>
 * MetaObject tables - contain all the changed objects
 */
public class OfflineUploadBackupService extends OfflineDatabaseTableService {
	/**
	 * Same file as OfflineUploadBackupSaveService uses, opened through a separate static handle.
	 */
	private static final String DATABASE_NAME = "UploadBackupDatabase.sqlite";

	/**
	 * Shared by all instances of this class.
	 */
	private static SQLiteDatabase sBackupDatabase;

	public OfflineUploadBackupService(CoreModel coreModel) {
		super(coreModel);
	}

	/**
	 * Opens or creates the database used for the backup system
	 */
	@Override
	public void openOrCreateDatabase() {
		// Opens only when there is no handle or it is closed. On failure the old null or closed
		// handle stays in place.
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

	/**
	 * Generates the database structure for the change backup system.
	 */
	public void generateBackupTableStructure() {
		// Sequence table first, then one table for each template with getUseOfflineTable set.
		createUpdateSequenceTable();

		for (DataTemplateModel dataTemplate : mCoreModel.getDataTemplatesByKey().values()) {
			if (dataTemplate.getUseOfflineTable()) {
				generateTableForObject(dataTemplate, false, false);
			}
		}
	}

	/**
	 * Store all the passed objects in the backup database.
	 *
	 * @param backupObjects
	 */
	public void saveBackupObjects(List<MetaObjectModel> backupObjects) {
		// Objects are written through the save service's own database handle, not through
		// sBackupDatabase.
		OfflineUploadBackupSaveService saveService = new OfflineUploadBackupSaveService(
				mCoreModel);
		for (MetaObjectModel backupObject : backupObjects) {
			// The template is looked up by meta object id and used for both loading fields and
			// storing.
			DataTemplateModel dataTemplate = mCoreModel.getDataTemplatesByKey()
					.get(backupObject.getMetaObjectId());
			backupObject.loadFields(mCoreModel, dataTemplate);

			saveService.storeToOfflineDB(backupObject, false, dataTemplate,
					backupObject.getLastSaveMetaViewId(), true);
		}
	}

	/**
	 * Store a list of UpdateSequenceEntryModel to the database. This is the
	 * order of changed objects.
	 *
	 * @param updateSequence
	 */
	public void saveUpdateSequence(List<UpdateSequenceEntryModel> updateSequence) {
		LoggableSQLiteStatement stm = new LoggableSQLiteStatement(mCoreModel,
				this.getDatabase(),
				"INSERT INTO dashfaceUpdateSequence (MetaObjectName, ReferenceRowId, PrimaryKey, Created, Changed, isClientCreated) VALUES (?, ?, ?, ?, ?, ?)"
		);
		for (UpdateSequenceEntryModel entry : updateSequence) {
			// Cleared on each entry so no value carries over from the previous one.
			stm.clearBindings();
			stm.bind(1, entry.getMetaObjectName());
			stm.bind(2, entry.getRowId());
			stm.bind(3, entry.getPrimaryKey());

			// Null dates use the single-argument bind instead of passing a null value.
			if (entry.getCreated() != null) {
				stm.bind(4, entry.getCreated());
			} else {
				stm.bind(4);
			}
			if (entry.getChanged() != null) {
				stm.bind(5, entry.getChanged());
			} else {
				stm.bind(5);
			}
			// The boolean is stored as 1 or 0.
			stm.bind(6, entry.isClientCreated() ? 1 : 0);

			// One insert per entry, with no transaction opened here.
			stm.executeInsert();
		}
	}

	/**
	 * Gets the underlying file of this database
	 */
	public File getDatabaseFile() {
		// Requires a successful openOrCreateDatabase; getDatabase returns null before that.
		return new File(this.getDatabase().getPath());
	}

	@Override
	protected SQLiteDatabase getDatabase() {
		return sBackupDatabase;
	}
}
