package de.bralevel.dashface.offline;

import de.bralevel.dashface.features.push.PushNotificationDatabaseService;
import de.bralevel.dashface.models.CoreModel;
import de.bralevel.dashface.models.DataTemplateFieldModel;
import de.bralevel.dashface.models.DataTemplateModel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.sqlcipher.Cursor;

import org.apache.commons.lang3.StringUtils;

/**
 * Creates and maintains the table structure of the offline database: the update sequence, one
 * table per offline template ("<name>") with the extra columns and the template fields, its
 * backup table ("<name>_Backup"), its indexes and the triggers that queue local changes for the
 * upload.
 */
public class OfflineDatabaseTableService extends OfflineDatabaseBaseService {

	public OfflineDatabaseTableService(CoreModel coreModel) {
		super(coreModel);
	}

	public void createUpdateSequenceTable() {
		execSQL("CREATE TABLE IF NOT EXISTS dashfaceUpdateSequence (MetaObjectName TEXT, ReferenceRowId INTEGER, PrimaryKey TEXT, Created DATETIME, Changed DATETIME, isClientCreated BOOLEAN DEFAULT 1, DeleteAfterSync BOOLEAN DEFAULT 1)");
	}

	/**
	 * Rebuilds everything deleteAllTables removed, including the notification table that lives in
	 * the same database.
	 */
	public void createOfflineTableStructure() {
		createUpdateSequenceTable();

		for (DataTemplateModel dataTemplate : getOfflineTableTemplates()) {
			generateTableForObject(dataTemplate);
		}

		new PushNotificationDatabaseService(mCoreModel).createPushNotificationTable();
	}

	public void deleteAllTables() {
		for (String tableName : performReadStringsQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%' AND name <> 'android_metadata'", null)) {
			execSQL(String.format("DROP TABLE IF EXISTS [%s]", tableName));
		}

		setShouldPerformVACUUM(true);
	}

	public void generateTableForObject(DataTemplateModel dataTemplate) {
		generateTableForObject(dataTemplate, true, true);
	}

	/**
	 * Creates the object table, or adds the columns of new template fields to it, and its indexes.
	 * The upload backup database takes the object tables only, without backup table and triggers.
	 */
	public void generateTableForObject(DataTemplateModel dataTemplate, boolean createBackupTable, boolean createTriggers) {
		createObjectTable(dataTemplate.getName(), dataTemplate);

		if (createBackupTable) {
			createObjectTable(dataTemplate.getName() + "_Backup", dataTemplate);
		}

		createIndexes(dataTemplate);

		if (createTriggers) {
			createTriggers(dataTemplate);
		}
	}

	/**
	 * Only templates whose table exists are handled.
	 */
	public void recreateBackupAndChangeTriggers() {
		for (DataTemplateModel dataTemplate : getOfflineTableTemplates()) {
			if (performReadStringsQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", new String[]{dataTemplate.getName()}).isEmpty()) {
				continue;
			}

			createObjectTable(dataTemplate.getName() + "_Backup", dataTemplate);
			createTriggers(dataTemplate);
		}
	}

	public void recreateTablesIndexes() {
		for (DataTemplateModel dataTemplate : getOfflineTableTemplates()) {
			for (String indexName : performReadStringsQuery("SELECT name FROM sqlite_master WHERE type = 'index' AND tbl_name = ? AND sql IS NOT NULL", new String[]{dataTemplate.getName()})) {
				execSQL(String.format("DROP INDEX IF EXISTS [%s]", indexName));
			}

			createIndexes(dataTemplate);
		}
	}

	/**
	 * Adds missing extra and field columns to the existing object and backup tables.
	 */
	public void updateObjectTables() {
		for (DataTemplateModel dataTemplate : getOfflineTableTemplates()) {
			addMissingColumns(dataTemplate.getName(), dataTemplate);
			addMissingColumns(dataTemplate.getName() + "_Backup", dataTemplate);
		}
	}

	private List<DataTemplateModel> getOfflineTableTemplates() {
		List<DataTemplateModel> ret = new ArrayList<>();

		for (DataTemplateModel dataTemplate : mCoreModel.getDataTemplatesByKey().values()) {
			if (dataTemplate.getUseOfflineTable()) {
				ret.add(dataTemplate);
			}
		}

		return ret;
	}

	/**
	 * The extra columns in their insert order, firstChangeDate, then the template fields. The sync
	 * path sets firstChangeDate to 0 with every update of a row, which tells its writes from local
	 * changes in the triggers.
	 */
	private Map<String, String> getColumnDefinitions(DataTemplateModel dataTemplate) {
		Map<String, String> columns = new LinkedHashMap<>(mObjectExtraColumns);
		columns.put("firstChangeDate", "INTEGER DEFAULT 0");

		for (DataTemplateFieldModel field : dataTemplate.getDataTemplateFields().values()) {
			columns.put(field.getName(), getColumnType(field));
		}

		return columns;
	}

	/**
	 * Matches the values OfflineDatabaseSaveService binds: dates as "yyyy-MM-dd HH:mm:ss" text,
	 * booleans as 0/1, numbers as double. The key is always text.
	 */
	private String getColumnType(DataTemplateFieldModel field) {
		if (field.getIsKeyField()) {
			return "TEXT";
		}

		switch (field.getFieldType()) {
			case DATE:
			case DATETIME:
			case APPOINTMENT_START:
			case APPOINTMENT_END:
				return "DATETIME";
			case BOOL:
				return "BOOLEAN";
			case NUMBER:
				return "DOUBLE";
			default:
				return "TEXT";
		}
	}

	private void createObjectTable(String tableName, DataTemplateModel dataTemplate) {
		List<String> columns = new ArrayList<>();

		for (Map.Entry<String, String> column : getColumnDefinitions(dataTemplate).entrySet()) {
			columns.add(String.format("[%s] %s", column.getKey(), column.getValue()));
		}

		execSQL(String.format("CREATE TABLE IF NOT EXISTS [%s] (%s)", tableName, StringUtils.join(columns, ", ")));

		addMissingColumns(tableName, dataTemplate);
	}

	/**
	 * Does nothing for a table that does not exist. Column names compare case-insensitively, as in
	 * SQLite.
	 */
	private void addMissingColumns(String tableName, DataTemplateModel dataTemplate) {
		List<String> columnNames = new ArrayList<>();
		Cursor result = rawQuery(String.format("PRAGMA table_info([%s])", tableName), null);

		if (result == null) {
			return;
		}

		while (result.moveToNext()) {
			columnNames.add(result.getString(result.getColumnIndex("name")).toLowerCase(Locale.ROOT));
		}

		result.close();

		if (columnNames.isEmpty()) {
			return;
		}

		for (Map.Entry<String, String> column : getColumnDefinitions(dataTemplate).entrySet()) {
			if (!columnNames.contains(column.getKey().toLowerCase(Locale.ROOT))) {
				execSQL(String.format("ALTER TABLE [%s] ADD COLUMN [%s] %s", tableName, column.getKey(), column.getValue()));
			}
		}
	}

	/**
	 * The key and foreign key are always indexed, other fields when the template asks for it.
	 */
	private void createIndexes(DataTemplateModel dataTemplate) {
		String tableName = dataTemplate.getName();

		for (DataTemplateFieldModel field : dataTemplate.getDataTemplateFields().values()) {
			if (field.getIsKeyField() || field.getIsForeignKey() || field.isIndexColumn()) {
				execSQL(String.format("CREATE INDEX IF NOT EXISTS [%s_%s_Index] ON [%s] ([%s])", tableName, field.getName(), tableName, field.getName()));
			}
		}
	}

	/**
	 * Replaces the triggers of the object table. Rows written by the client carry isClientCreated
	 * for a new object; rows from the server have it at 0 and get firstChangeDate = 0 set with
	 * every sync update. A queue entry has DeleteAfterSync = 1 only while the sync uploads it.
	 * <p/>
	 * - InsertTrigger: a local insert queues the new object (Created).
	 * <p/>
	 * - UpdateTrigger2: a local change of an object known to the server first keeps its server
	 * state in the backup table, then queues the change (Changed).
	 * <p/>
	 * - UpdateTrigger3: a further change of an object created on this client is sent with its
	 * creation, unless that upload is already running; then the entry is marked as changed too.
	 * <p/>
	 * - SyncTrigger: a sync update runs the update triggers too; afterwards the row holds the
	 * server state, so their entry and backup are removed again. The sync path only updates rows
	 * without a queue entry.
	 */
	private void createTriggers(DataTemplateModel dataTemplate) {
		String tableName = dataTemplate.getName();
		String keyName = dataTemplate.getKeyField().getName();
		// Trigger bodies take no parameters, so the object name is written as a quoted literal.
		String nameLiteral = "'" + tableName.replace("'", "''") + "'";
		List<String> columns = new ArrayList<>(getColumnDefinitions(dataTemplate).keySet());
		String columnList = "[" + StringUtils.join(columns, "], [") + "]";
		String oldValueList = "OLD.[" + StringUtils.join(columns, "], OLD.[") + "]";
		String entryCondition = String.format("MetaObjectName = %s AND PrimaryKey = OLD.[%s]", nameLiteral, keyName);
		String markEntryChanged = String.format("UPDATE dashfaceUpdateSequence SET Changed = CURRENT_TIMESTAMP, DeleteAfterSync = 0 WHERE %s;", entryCondition);
		String markUploadingEntryChanged = String.format("UPDATE dashfaceUpdateSequence SET Changed = CASE WHEN DeleteAfterSync = 1 THEN CURRENT_TIMESTAMP ELSE Changed END, DeleteAfterSync = 0 WHERE %s;", entryCondition);

		for (String triggerName : performReadStringsQuery("SELECT name FROM sqlite_master WHERE type = 'trigger' AND tbl_name = ?", new String[]{tableName})) {
			execSQL(String.format("DROP TRIGGER IF EXISTS [%s]", triggerName));
		}

		execSQL(String.format("CREATE TRIGGER [%1$s_InsertTrigger] AFTER INSERT ON [%1$s] FOR EACH ROW WHEN NEW.isClientCreated = 1 BEGIN "
				+ "INSERT INTO dashfaceUpdateSequence (MetaObjectName, ReferenceRowId, PrimaryKey, Created, isClientCreated, DeleteAfterSync) VALUES (%2$s, NEW.rowid, NEW.[%3$s], CURRENT_TIMESTAMP, 1, 0); END",
				tableName, nameLiteral, keyName));

		execSQL(String.format("CREATE TRIGGER [%1$s_UpdateTrigger2] BEFORE UPDATE OF dashfaceChanged ON [%1$s] FOR EACH ROW WHEN OLD.isClientCreated = 0 BEGIN "
				+ "INSERT INTO [%1$s_Backup] (%4$s) SELECT %5$s WHERE NOT EXISTS (SELECT 1 FROM [%1$s_Backup] WHERE [%3$s] = OLD.[%3$s]); "
				+ "%6$s "
				+ "INSERT INTO dashfaceUpdateSequence (MetaObjectName, ReferenceRowId, PrimaryKey, Changed, isClientCreated, DeleteAfterSync) SELECT %2$s, OLD.rowid, OLD.[%3$s], CURRENT_TIMESTAMP, 0, 0 WHERE NOT EXISTS (SELECT 1 FROM dashfaceUpdateSequence WHERE %7$s); END",
				tableName, nameLiteral, keyName, columnList, oldValueList, markEntryChanged, entryCondition));

		execSQL(String.format("CREATE TRIGGER [%1$s_UpdateTrigger3] BEFORE UPDATE OF dashfaceChanged ON [%1$s] FOR EACH ROW WHEN OLD.isClientCreated = 1 BEGIN "
				+ "%4$s "
				+ "INSERT INTO dashfaceUpdateSequence (MetaObjectName, ReferenceRowId, PrimaryKey, Created, isClientCreated, DeleteAfterSync) SELECT %2$s, OLD.rowid, OLD.[%3$s], CURRENT_TIMESTAMP, 1, 0 WHERE NOT EXISTS (SELECT 1 FROM dashfaceUpdateSequence WHERE %5$s); END",
				tableName, nameLiteral, keyName, markUploadingEntryChanged, entryCondition));

		execSQL(String.format("CREATE TRIGGER [%1$s_SyncTrigger] AFTER UPDATE OF firstChangeDate ON [%1$s] FOR EACH ROW WHEN NEW.firstChangeDate = 0 BEGIN "
				+ "DELETE FROM dashfaceUpdateSequence WHERE MetaObjectName = %2$s AND PrimaryKey = NEW.[%3$s]; "
				+ "DELETE FROM [%1$s_Backup] WHERE [%3$s] = NEW.[%3$s]; END",
				tableName, nameLiteral, keyName));
	}
}
