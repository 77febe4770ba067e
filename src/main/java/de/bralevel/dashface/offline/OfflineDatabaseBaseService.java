/*
 * Wraps one SQLCipher-encrypted SQLite database whose handle is static and shared by every
 * instance, opened by the constructor and reopened by getDatabase when the handle is null. Every
 * statement and query goes through execSQL or rawQuery, which log to Logcat and to
 * LogDatabaseService. The read helpers turn results into an int, a string, a list, JSON or a text
 * dump, and return -1, "" or an empty list when a query fails. Rows of per-template tables become
 * MetaObjectModel objects, selected with the extra bookkeeping columns plus template fields. The
 * dashfaceUpdateSequence table serves as the upload queue, read in rowid order, and on open
 * alterTableCheck adds missing queue columns and rebuilds triggers through
 * OfflineDatabaseTableService.
 */
package de.bralevel.dashface.offline;

import android.content.Context;
import android.os.Debug;
import android.util.Log;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.features.handshake.DBUtil;
import de.bralevel.dashface.features.logging.LogDatabaseService;
import de.bralevel.dashface.features.logging.LogLevel;
import de.bralevel.dashface.helper.Util;
import de.bralevel.dashface.models.CoreModel;
import de.bralevel.dashface.models.DataTemplateFieldModel;
import de.bralevel.dashface.models.DataTemplateModel;
import de.bralevel.dashface.models.MetaObjectModel;
import de.bralevel.dashface.models.offline.UpdateSequenceEntryModel;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.sqlcipher.Cursor;
import net.sqlcipher.DatabaseUtils;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class OfflineDatabaseBaseService {

	/**
	 * Resolved with Context.getDatabasePath, so the file lives in the app's database directory and
	 * its parent folder may need creating first.
	 */
	private static final String DATABASE_NAME = "offlineDatabase.sqlite";
	static final String FILTER_KEY = "filter";

	//region PLACEHOLDER
	static final String PLACEHOLDER_DEVICEID = "[DeviceId]";
	static final String PLACEHOLDER_GROUPREFERENCEID = "[GroupReferenceId]";
	static final String PLACEHOLDER_USERREFERENCEID = "[UserReferenceId]";
	static final String PLACEHOLDER_CONFIGVERSION = "[ConfigVersion]";
	static final String PLACEHOLDER_SERVICEVERSION = "[ServiceVersion]";
	static final String PLACEHOLDER_APPVERSION = "[AppVersion]";
	static final String PLACEHOLDER_COUNTRYKEY = "[LanguageCountryKey]";
	static final String PLACEHOLDER_LANGUAGEKEY = "[Lang]";
	public static final String PLACEHOLDER_LASTSYNC = "[LastSync]";
	public static final String PLACEHOLDER_SYNCID = "[SyncId]";
	/**
	 * Unlike the bracketed tokens above, these three sort entries and the default search filter
	 * are bare names without brackets.
	 */
	static final String PLACEHOLDER_SORTORDER = "SortOrder";
	static final String PLACEHOLDER_SORTBEGIN = "SortBegin";
	static final String PLACEHOLDER_SORTEND = "SortEnd";
	static final String PLACEHOLDER_DEFAULT_SEARCH_FILTER = "dashfaceDefaultSearchFilter";
	static final String PLACEHOLDER_FILTER = "[Filter]";
	static final String PLACEHOLDER_LIMITER = "[Limiter]";
	static final String PLACEHOLDER_LATITUDE = "[Latitude]";
	static final String PLACEHOLDER_LONGITUDE = "[Longitude]";
	static final String PLACEHOLDER_CLIENTREFERENCEID = "[ClientReferenceId]";
    //endregion

    public static SQLiteDatabaseHook hook = new SQLiteDatabaseHook() {
        public void preKey(SQLiteDatabase database) {
            // no-op
        }

        // Runs after the key is set, which cipher_migrate needs so it can read the existing file
        // before converting it; the hook is passed to openDatabase in openOrCreateDatabase.
        public void postKey(SQLiteDatabase database) {
            database.rawExecSQL("PRAGMA cipher_migrate"); // migrate a database created with an older cipher format
        }
    };
	/**
	 * Keys are the bookkeeping column names that loadMetaObjectModel checks, and values are SQL
	 * column types; the LinkedHashMap keeps insertion order, so every select string lists these
	 * columns in the order initObjectExtraColumns added them.
	 */
	final LinkedHashMap<String, String> mObjectExtraColumns = new LinkedHashMap<>();
	NumberFormat mNumberFormat;
	Context mContext;
	protected CoreModel mCoreModel;
	/**
	 * Static, so all instances share one connection; it is opened once and reused until it is
	 * found null or closed.
	 */
	private static SQLiteDatabase sDatabase;
	/**
	 * Static flag that other code sets to request a VACUUM; performVacuum clears it only after
	 * both statements succeed.
	 */
	protected static boolean shouldPerformVACUUM;

	public OfflineDatabaseBaseService(CoreModel coreModel) {
		mCoreModel = coreModel;
		mContext = coreModel.getCurrentContext();
		mNumberFormat = NumberFormat.getInstance(Locale.getDefault());
		// Must run before openOrCreateDatabase, because alterTableCheck can load objects through
		// the select builders, and those read mObjectExtraColumns.
		initObjectExtraColumns();
		openOrCreateDatabase();
	}

	protected void execSQL(String sql) {
		execSQL(sql, null);
	}

	/**
	 * SQL errors raised by the database are not caught here; they reach the caller, and
	 * performNonQuery is the variant that ignores them.
	 */
	void execSQL(String sql, Object[] bindArgs) {
		if (DashfaceApplication.getInstance().hasDebugPermissions() || android.os.Debug.isDebuggerConnected())
			Log.v("DB", sql);

        // getDatabase may try to open the database again; if it is still null, the statement is
        // dropped without any error.
        if (getDatabase() == null)
            return;

		// A null bindArgs takes the plain execSQL path; otherwise the values are bound to the ?
		// placeholders and appended to the log entry.
		if (bindArgs == null) {
			if (CoreModel.getInstance().getUseLogging())
				LogDatabaseService.INSTANCE.addLog(LogLevel.SQLite, "Statement", sql);
			getDatabase().execSQL(sql);
		} else {
			if (DashfaceApplication.getInstance().hasDebugPermissions() || android.os.Debug.isDebuggerConnected())
				Log.v("DB", "Args: " + StringUtils.join(bindArgs, ", "));
			if (CoreModel.getInstance().getUseLogging())
				LogDatabaseService.INSTANCE.addLog(LogLevel.SQLite, "Statement", String.format("%s, arg:%s", sql, StringUtils.join(bindArgs, ", ")));
			getDatabase().execSQL(sql, bindArgs);
		}
	}

	/**
	 * Returns null instead of throwing on any failure, so every caller here checks for null before
	 * reading.
	 */
	protected Cursor rawQuery(String sql, String[] selectionArgs) {
		if (DashfaceApplication.getInstance().hasDebugPermissions() || android.os.Debug.isDebuggerConnected()) {
			Log.v("DB", sql);
			Log.v("DB", "Args: " + StringUtils.join(selectionArgs, ", "));
		}
		Cursor ret;
		try {
			if (CoreModel.getInstance().getUseLogging())
				LogDatabaseService.INSTANCE.addLog(LogLevel.SQLite, "Statement", String.format("%s, arg:%s", sql, StringUtils.join(selectionArgs, ", ")));
			// If getDatabase returns null, the NullPointerException raised here is caught below
			// and also yields null.
			ret = getDatabase().rawQuery(sql, selectionArgs);
		} catch (Exception e) {
			e.printStackTrace();
			if (CoreModel.getInstance().getUseLogging())
				LogDatabaseService.INSTANCE.addLog(LogLevel.Exception, "SQLiteStatement", sql, e);
			ret = null;
		}

		return ret;
	}

	/**
	 * Opens only when there is no handle or it is closed, so repeated construction reuses one
	 * connection.
	 */
	void openOrCreateDatabase() {
        if (sDatabase == null || !sDatabase.isOpen()) {
        	File databaseFile = mContext.getDatabasePath(DATABASE_NAME);

			try {
				// CREATE_IF_NECESSARY can create the file but not its folder, so the parent
				// directories are made when the file is missing.
				if (!databaseFile.exists()) {
					//If not exist, create new directory
					databaseFile.getParentFile().mkdirs();
				}

				// The password comes from DBUtil; a wrong key or unreadable file throws into the
				// empty catch, which leaves sDatabase unchanged.
				sDatabase = SQLiteDatabase.openDatabase(databaseFile.getPath(), DBUtil.getDatabasePassword(mContext), null, SQLiteDatabase.CREATE_IF_NECESSARY, hook);

				// Runs once sDatabase is assigned, so its calls through getDatabase see the open
				// handle and do not re-enter this method.
				alterTableCheck();

				execSQL("PRAGMA synchronous=FULL");
				// Value 1 selects full auto-vacuum; SQLite applies a changed auto_vacuum mode to
				// an existing database only after a VACUUM.
				execSQL("PRAGMA auto_vacuum = 1");
			} catch (Exception e) {
			}
        }
	}

	public List<String> checkDatabaseIntegrity() {
        // SQLite returns one row reading ok for a sound database or one row per problem; a failed
        // query gives an empty list.
        return performReadStringsQuery("PRAGMA integrity_check", new String[]{});
	}

	public static void setShouldPerformVACUUM(boolean shouldVACUUMFlag) {
		shouldPerformVACUUM = shouldVACUUMFlag;
	}
	public static boolean getShouldPerformVACUUM() {
		return shouldPerformVACUUM;
	}

	/**
	 * If either statement throws, the flag below is never cleared and the request stays pending.
	 */
	public void performVacuum() {
		Log.i("dashface", "performing PRAGMA optimize");
		execSQL("PRAGMA optimize");
		Log.i("dashface", "performing VACUUM");
		execSQL("VACUUM");
		setShouldPerformVACUUM(false);
	}

	/**
	 * The String[] args are passed as Object[] bind values; any error is ignored, so the caller
	 * cannot tell success from failure.
	 */
	public void performNonQuery(String sqlStatement, String[] args) {
		try {
			execSQL(sqlStatement, args);
		} catch (Exception e) {
		}
	}

	/**
	 * Reads column 0 of the first row as an int. An empty result, a failed query or an exception
	 * all give -1, while count(*) on an empty table gives 0.
	 */
	public int performReadIntQuery(String sqlStatement, String[] args) {
		int ret;
		try {
			Cursor cursor = rawQuery(sqlStatement, args);

            if (cursor == null) {
                return -1;
            }

			if (cursor.moveToNext()) {
				ret = cursor.getInt(0);
			} else {
				ret = -1;
			}

			cursor.close();
		} catch (Exception e) {
			ret = -1;
		}

		return ret;
	}

    /**
     * Returns "" when the query failed or threw, but null when it ran and returned no row; a NULL
     * value in the first row is also returned as null.
     */
    public String performReadStringQuery(String sqlStatement, String[] args) {
        String ret;
        try {
			Cursor cursor = rawQuery(sqlStatement, args);

            if (cursor == null) {
                return "";
            }

            ret = null;

            if (cursor.moveToNext()) {
                ret = cursor.getString(0);
            }

            cursor.close();
        } catch (Exception e) {
            ret = "";
        }

        return ret;
    }

    /**
     * Collects column 0 of every row in cursor order; failure and an empty result both give an
     * empty list.
     */
    List<String> performReadStringsQuery(String sqlStatement, String[] args) {
        List<String> ret;
        try {
			Cursor cursor = rawQuery(sqlStatement, args);

            if (cursor == null) {
                return new ArrayList<String>();
            }

            ret = new ArrayList<>();

            while (cursor.moveToNext()) {
                ret.add(cursor.getString(0));
            }

            cursor.close();
        } catch (Exception e) {
            ret = new ArrayList<String>();
        }

        return ret;
    }

	// Returns the found data formatted as Json
	public String performReadGenericQuery(String sqlStatement, String[] args) {
		// Builds one JSON object per row keyed by column name. For example, a row id=3, name='A',
		// price=1.5 becomes {"id":3,"name":"A","price":1.5}. No rows give "[]", and a failed query
		// gives "".
		try {
			Cursor data = rawQuery(sqlStatement, args);

			if (data == null) {
				return "";
			}

			JSONArray list = new JSONArray();
			int nc;

			while (data.moveToNext()) {
				JSONObject wantedRow = new JSONObject();

				nc = data.getColumnCount();
				for (int i = 0; i < nc; i++) {
					String colname = data.getColumnName(i);
					// Blob columns match no case and are left out; when two columns share a name,
					// the later value replaces the earlier one.
					switch (data.getType(i)) {
						case Cursor.FIELD_TYPE_NULL:
							// With org.json, putting null removes the key, so NULL columns are
							// missing from the object rather than stored as JSON null.
							wantedRow.put(colname, null);
							break;
						case Cursor.FIELD_TYPE_STRING:
							wantedRow.put(colname, data.getString(i));
							break;
						case Cursor.FIELD_TYPE_INTEGER:
							wantedRow.put(colname, data.getLong(i));
							break;
						case Cursor.FIELD_TYPE_FLOAT:
							wantedRow.put(colname, data.getDouble(i));
							break;
					}
				}

				list.put(wantedRow);
			}

			data.close();

			return list.toString();

		} catch (Exception e) {
			e.printStackTrace();

			return "";
		}
	}

	// Returns data from the db in a readable format
	public String getStringFromRaw(String sqlStatement) {
		// Runs without bind arguments and fills the text through DatabaseUtils.dumpCursor; a
		// failure returns a message starting with "Error!" instead of throwing.
		try {
			Cursor data = rawQuery(sqlStatement, null);

			if (data == null) {
				return "";
			}
			StringBuilder ret = new StringBuilder();
			DatabaseUtils.dumpCursor(data, ret);
			data.close();
			return ret.toString();
		} catch (Exception e) {
			return "Error!\n" + e.getMessage();
		}
	}

    public List<UpdateSequenceEntryModel> getUpdateSequence() {
        List<UpdateSequenceEntryModel> ret = new ArrayList<>();
		// Entries come in rowid order, the order in which queue rows are read for upload.
		Cursor result = rawQuery("SELECT MetaObjectName, ReferenceRowId, PrimaryKey, Created, Changed, isClientCreated FROM dashfaceUpdateSequence ORDER BY rowid", null);

        if (result == null) {
            return ret;
        }

        while (result.moveToNext()) {
			// isClientCreated is true only when the stored value is exactly 1.
			ret.add(new UpdateSequenceEntryModel(
					result.getString(result.getColumnIndex("MetaObjectName")),
					result.getLong(result.getColumnIndex("ReferenceRowId")),
					result.getString(result.getColumnIndex("PrimaryKey")),
					result.getString(result.getColumnIndex("Created")),
					result.getString(result.getColumnIndex("Changed")),
					result.getInt(result.getColumnIndex("isClientCreated")) == 1));
        }

        result.close();

        return ret;
    }

	/**
	 * @deprecated use getUploadObjectsV2 instead
	 */
	public List<MetaObjectModel> getUploadObjects(boolean loadObjectFields) {
		// Each queue entry is resolved to its template by name; entries with an unknown template
		// or a missing object row are skipped, so the list can be shorter than
		// getUploadObjectCount.
		List<MetaObjectModel> ret = new ArrayList<>();
		Cursor updateSequenceData = rawQuery("SELECT MetaObjectName, ReferenceRowId FROM dashfaceUpdateSequence ORDER BY rowid", null);

		if (updateSequenceData == null)
			return ret;

		int metaObjectNameIndex = updateSequenceData.getColumnIndex("MetaObjectName");
		int referenceRowIdIndex = updateSequenceData.getColumnIndex("ReferenceRowId");
		while (updateSequenceData.moveToNext()) {
			String metaObjectName = updateSequenceData.getString(metaObjectNameIndex);
			long referenceRowId = updateSequenceData.getLong(referenceRowIdIndex);
			DataTemplateModel metaObjectModel = mCoreModel.getDataTemplateByName(metaObjectName);

			if (metaObjectModel==null)
			    continue;

			MetaObjectModel dbObjectModel = loadMetaObjectModelByRowId(metaObjectModel, referenceRowId, loadObjectFields, true);

			if (dbObjectModel == null) {
				continue;
            }

			ret.add(dbObjectModel);
		}

		updateSequenceData.close();

		return ret;
	}

    /**
     * Makes two passes over the queue. The first keeps client-created objects; the second keeps
     * every entry whose Changed is set and marks it not new. An entry that is client-created and
     * also has Changed set is loaded twice and appears in both groups.
     */
    public List<MetaObjectModel> getUploadObjectsV2(boolean loadObjectFields) {
        List<MetaObjectModel> retGroup1 = new ArrayList<>();
        List<MetaObjectModel> retGroup2 = new ArrayList<>();
        List<MetaObjectModel> ret = new ArrayList<>();


        // Uses sDatabase directly rather than getDatabase, so the database must already be open.
        // Both passes run in one transaction, which is always marked successful since nothing here
        // writes.
        sDatabase.beginTransaction();

        // Upload newly created first
        {
            Cursor updateSequenceData = rawQuery("SELECT MetaObjectName, ReferenceRowId FROM dashfaceUpdateSequence ORDER BY rowid", null);

            if (updateSequenceData != null) {
                try {
                    while (updateSequenceData.moveToNext()) {
                        // getColumnIndexOrThrow turns a missing column into an exception; the
                        // catch below prints it and ends this pass, keeping the objects collected
                        // so far.
                        String metaObjectName = updateSequenceData.getString(updateSequenceData.getColumnIndexOrThrow("MetaObjectName"));
                        long referenceRowId = updateSequenceData.getLong(updateSequenceData.getColumnIndexOrThrow("ReferenceRowId"));
                        DataTemplateModel metaObjectModel = mCoreModel.getDataTemplateByName(metaObjectName);

                        if (metaObjectModel == null)
                            continue;

                        MetaObjectModel dbObjectModel = loadMetaObjectModelByRowId(metaObjectModel, referenceRowId, loadObjectFields, true);

                        // The client-created flag comes from the object's own row, read through
                        // the extra columns in the display select, not from the queue's
                        // isClientCreated column.
                        if (dbObjectModel != null && dbObjectModel.isClientCreated())
                            retGroup1.add(dbObjectModel);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    updateSequenceData.close();
                }
            }
        }

        // Upload Changes
        {
            // Only entries with a Changed timestamp qualify, and their object rows are loaded
            // again independently of the first pass.
            Cursor updateSequenceData = rawQuery("SELECT MetaObjectName, ReferenceRowId FROM dashfaceUpdateSequence WHERE Changed IS NOT NULL ORDER BY rowid", null);

            if (updateSequenceData != null) {
                try {
                    while (updateSequenceData.moveToNext()) {
                        String metaObjectName = updateSequenceData.getString(updateSequenceData.getColumnIndexOrThrow("MetaObjectName"));
                        long referenceRowId = updateSequenceData.getLong(updateSequenceData.getColumnIndexOrThrow("ReferenceRowId"));
                        DataTemplateModel metaObjectModel = mCoreModel.getDataTemplateByName(metaObjectName);

                        if (metaObjectModel == null)
                            continue;

                        MetaObjectModel dbObjectModel = loadMetaObjectModelByRowId(metaObjectModel, referenceRowId, loadObjectFields, true);

                        if (dbObjectModel != null) {
                            dbObjectModel.setIsNew(false);

                            retGroup2.add(dbObjectModel);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();

                } finally {
                    updateSequenceData.close();
                }

            }
        }
        sDatabase.setTransactionSuccessful();
        sDatabase.endTransaction();

        // Created objects come before changed ones, so an upload sees new records before edits
        // that may refer to them.
        ret.addAll(retGroup1);
        ret.addAll(retGroup2);

        return ret;
    }

	/**
	 * Like the other counts here, this returns -1 if the query fails.
	 */
	public int getUploadObjectCount() {
		return performReadIntQuery("SELECT count(*) FROM dashfaceUpdateSequence", null);
	}

    /**
     * Counts by the queue's own isClientCreated column, while getUploadObjectsV2 filters on the
     * object row's flag, so the two can disagree.
     */
    public int getUploadCreatedObjectCount() {
        return performReadIntQuery("SELECT count(*) FROM dashfaceUpdateSequence WHERE isClientCreated = 1", null);
    }

    public int getUploadChangedObjectCount() {
        return performReadIntQuery("SELECT count(*) FROM dashfaceUpdateSequence WHERE Changed IS NOT NULL", null);
    }

	public int getLocalObjectCount(DataTemplateModel dataTemplateModel) {
		// The table name is the template name inside square brackets, the same naming the select
		// builders use.
		return performReadIntQuery(String.format("SELECT count(*) FROM [%s]", dataTemplateModel.getName()), null);
	}

    public List<String> getPrimaryKeyList(DataTemplateModel metaObjectTemplate, boolean ignoreClientCreatedFlag) {
        // Without the ignore flag, only rows whose isClientCreated is 0 are returned.
        String whereStr = ignoreClientCreatedFlag ? "" : " WHERE isClientCreated = 0";

        return performReadStringsQuery(String.format("SELECT [%s] FROM [%s]%s", metaObjectTemplate.getKeyField().getName(), metaObjectTemplate.getName(), whereStr), null);
    }

	/**
	 * Returns the default select columns needed.
	 */
	String getDefaultSelectString(DataTemplateModel dtModel) {
		// For a template named Customer with field Name, this yields "[Customer].[isNew] as
		// [isNew], …, [Customer].[dashfaceChanged] as [dashfaceChanged], [Customer].[Name] as
		// [Name]": extra columns first, then template fields in map key order.
		List<String> fields = new ArrayList<>();
		String metaObjectName = dtModel.getName();
		for (String columnName : mObjectExtraColumns.keySet()) {
			fields.add(String.format("[%s].[%s] as [%s]", metaObjectName, columnName, columnName));
		}
		// add objectfield columns
		for (String columnName : dtModel.getDataTemplateFields().keySet()) {
			fields.add(String.format("[%s].[%s] as [%s]", metaObjectName, columnName, columnName));
		}

		return StringUtils.join(fields, ", ");
	}

	/**
	 * Selects the extra columns and the display fields, then adds the key and foreign key columns
	 * only when they are not already display fields, so no column appears twice.
	 */
	private String getDisplayFieldSelectString(DataTemplateModel dtModel) {
		List<String> fields = new ArrayList<>();
		String metaObjectName = dtModel.getName();;

		for (String columnName : mObjectExtraColumns.keySet()) {
			fields.add(String.format("[%s].[%s] as [%s]", metaObjectName, columnName, columnName));
		}

		for (DataTemplateFieldModel displayField : dtModel.getDisplayFields())
			fields.add(String.format("[%s].[%s] as [%s]", metaObjectName, displayField.getName(), displayField.getName()));

		// The key column is always present so that loadMetaObjectModel can set the primary key
		// even when it is not displayed.
		if (!dtModel.getDisplayFields().contains(dtModel.getKeyField()))
			fields.add(String.format("[%s].[%s] as [%s]", metaObjectName, dtModel.getKeyField().getName(), dtModel.getKeyField().getName()));
		if (dtModel.getForeignKeyField() != null && !dtModel.getDisplayFields().contains(dtModel.getForeignKeyField()))
			fields.add(String.format("[%s].[%s] as [%s]", metaObjectName, dtModel.getForeignKeyField().getName(), dtModel.getForeignKeyField().getName()));

		return StringUtils.join(fields, ", ");
	}

	/**
	 * Lists only the large fields, without the extra columns, because deleteLargeFieldFiles treats
	 * every selected column as a file reference.
	 */
	private String getLargeFieldSelectString(DataTemplateModel dtModel) {
		List<String> fields = new ArrayList<>();
		String metaObjectName = dtModel.getName();

		for (DataTemplateFieldModel largeField : dtModel.getLargeFields())
			fields.add(String.format("[%s].[%s] as [%s]", metaObjectName, largeField.getName(), largeField.getName()));

		return StringUtils.join(fields, ", ");
	}

	/**
	 * Same columns as getDefaultSelectString, but read from the table suffixed _Backup; the
	 * aliases drop the suffix, e.g. [Customer_Backup].[Name] as [Name], so rows load like rows of
	 * the main table.
	 */
	String getBackupSelectString(DataTemplateModel dtModel) {
		List<String> fields = new ArrayList<>();
		String metaObjectName = dtModel.getName();

		for (String columnName : mObjectExtraColumns.keySet()) {
			fields.add(String.format("[%s_Backup].[%s] as [%s]", metaObjectName, columnName, columnName));
		}
		// add objectfield columns
		for (String columnName : dtModel.getDataTemplateFields().keySet()) {
			fields.add(String.format("[%s_Backup].[%s] as [%s]", metaObjectName, columnName, columnName));
		}

		return StringUtils.join(fields, ", ");
	}

	public void deleteLargeFieldFiles(DataTemplateModel metaObjectTemplate, String primaryKey) {
		String fileColumns = getLargeFieldSelectString(metaObjectTemplate);
		String databaseQuery = String.format("SELECT %s FROM [%s] WHERE [%s] = ?",
				fileColumns, metaObjectTemplate.getName(), metaObjectTemplate.getKeyField().getName());
		// Each selected column holds a file reference
		Cursor result = rawQuery(databaseQuery, new String[]{String.valueOf(primaryKey)});

		if (result == null) {
			return;
		}

		// Only the first matching row is handled; empty or NULL file references are skipped and
		// each other one is deleted through Util.deleteFile.
		if (result.moveToNext()) {
			for (String columnName : result.getColumnNames()) {
				String filePath = result.getString(result.getColumnIndex(columnName));
				if (StringUtils.isNotEmpty(filePath)) {
					Util.deleteFile(mContext, filePath);
				}
			}
		}

		result.close();
	}

	/**
	 * Loads the Metaobject identified by its rowid.
	 * @param dataTemplateModel - MetaObjectTemplate
	 * @param rowId - long
	 * @param loadObjectFields - boolean true: loads the field values (saved in MetaObjectModel.Fields)
	 * @param onlyDisplayFields - boolean true: selects only the display, key and foreign key fields
	 * @return MetaObjectModel or null if nothing was found.
	 */
	public MetaObjectModel loadMetaObjectModelByRowId(DataTemplateModel dataTemplateModel, long rowId, boolean loadObjectFields, boolean onlyDisplayFields) {
		MetaObjectModel dataObject = null;
		String databaseQuery;
		Cursor result;
		// With onlyDisplayFields the query reads the display, key and foreign key columns,
		// otherwise every template field; the extra columns are read in both cases.
		databaseQuery = onlyDisplayFields ? String.format("SELECT %s FROM [%s] WHERE rowid = ?", getDisplayFieldSelectString(dataTemplateModel), dataTemplateModel.getName())
												: String.format("SELECT %s FROM [%s] WHERE rowid = ?", getDefaultSelectString(dataTemplateModel), dataTemplateModel.getName());
		result = rawQuery(databaseQuery, new String[]{String.valueOf(rowId)});

		if (result == null) {
			return null;
		}

		if (result.moveToNext()) {
			dataObject = loadMetaObjectModel(dataTemplateModel, result, loadObjectFields, onlyDisplayFields);
			// Only this rowid path records the offline object id; loading by primary key leaves it
			// unset.
			dataObject.setOfflineObjectId(rowId);
		}
		result.close();

		return dataObject;
	}

	/**
	 * Looks the row up by the key field's value and uses only the first returned row; unlike the
	 * rowid variant, it does not set the offline object id.
	 */
	public MetaObjectModel loadMetaObjectModel(DataTemplateModel dataTemplateModel, String primaryKey, boolean loadObjectFields, boolean onlyDisplayFields) {
		MetaObjectModel dataObject = null;
		String databaseQuery;

		databaseQuery = onlyDisplayFields ? String.format("SELECT %s FROM [%s] WHERE [%s] = ?", getDisplayFieldSelectString(dataTemplateModel), dataTemplateModel.getName(), dataTemplateModel.getKeyField().getName())
                                                 : String.format("SELECT %s FROM [%s] WHERE [%s] = ?", getDefaultSelectString(dataTemplateModel), dataTemplateModel.getName(), dataTemplateModel.getKeyField().getName());
		Cursor result = rawQuery(databaseQuery, new String[]{String.valueOf(primaryKey)});

		if (result == null) {
			return null;
		}

		if (result.moveToNext())
			dataObject = loadMetaObjectModel(dataTemplateModel, result, loadObjectFields, onlyDisplayFields);

		result.close();

		return dataObject;
	}

	/**
	 * Loads the Metaobject from the current row of the cursor
	 *
	 * @param dtModel          - DataTemplateModel
	 * @param metaObjectCursor - Cursor returned from the database
	 * @param loadObjectFields - boolean true: loads the field values (saved in MetaObjectModel.Fields), false: only the key field is read unless onlyDisplayFields is set
	 * @return the MetaObjectModel built from the cursor row.
	 */
	MetaObjectModel loadMetaObjectModel(DataTemplateModel dtModel, Cursor metaObjectCursor, boolean loadObjectFields, boolean onlyDisplayFields) {
		// Walks the cursor's columns by name, so it works with any select built here; bookkeeping
		// columns set model flags and template columns fill the fields map.
		MetaObjectModel ret = new MetaObjectModel();
		ret.setMetaObjectId(dtModel.getMetaObjectId());

		Map<String, String> fields = new HashMap<>();
		// For value: "METAOBJECT_NAME" to: DataTemplateModel.getName()
		fields.put("METAOBJECT_NAME", dtModel.getName());

		//load the default columns
		for (String metaObjectCursorColumn : metaObjectCursor.getColumnNames()) {
			int columnIndex = metaObjectCursor.getColumnIndex(metaObjectCursorColumn);

			// Integer flags count as true when non-zero; syncState keeps its raw integer.
			if (metaObjectCursorColumn.equals("isNew"))
				ret.setIsNew(metaObjectCursor.getInt(columnIndex) != 0);
			else if (metaObjectCursorColumn.equals("canModify"))
				ret.setCanModify(metaObjectCursor.getInt(columnIndex) != 0);
			else if (metaObjectCursorColumn.equals("canDelete"))
				ret.setCanDelete(metaObjectCursor.getInt(columnIndex) != 0);
			else if (metaObjectCursorColumn.equals("syncState"))
				ret.setSyncState(metaObjectCursor.getInt(columnIndex));
			else if (metaObjectCursorColumn.equals("isDeleted"))
				ret.setIsDeleted(metaObjectCursor.getInt(columnIndex) != 0);
			else if (metaObjectCursorColumn.equals("isClientCreated"))
                ret.setIsClientCreated(metaObjectCursor.getInt(columnIndex) != 0);
			else if (metaObjectCursorColumn.equals("metaViewId")) {
				// A NULL metaViewId or dashfaceChanged leaves the model's own default instead of
				// storing a value.
				if (!metaObjectCursor.isNull(columnIndex))
					ret.setLastSaveMetaViewId(metaObjectCursor.getString(columnIndex));
			} else if (metaObjectCursorColumn.equals("dashfaceChanged")) {
                if (!metaObjectCursor.isNull(columnIndex))
                    ret.setLastChange(metaObjectCursor.getLong(columnIndex));
            }
            // Then the object's fields, if the column is one of the template fields
			else if (dtModel.getDataTemplateFields().containsKey(metaObjectCursorColumn)) {
				// NULL template columns become "" even when fields are not loaded, so a NULL key
				// ends up as an empty primary key.
				if (metaObjectCursor.isNull(columnIndex)) {
					fields.put(metaObjectCursorColumn, "");
				} else {
					DataTemplateFieldModel atfieldModel = dtModel.getDataTemplateFields().get(metaObjectCursorColumn);

					String val = "";
					// The key field is read as text whatever the flags are, which guarantees a
					// value for setPrimaryKey below.
					if (atfieldModel.getIsKeyField())
						val = metaObjectCursor.getString(columnIndex);
					else if (loadObjectFields || onlyDisplayFields) {
						switch (atfieldModel.getFieldType()) {
							case APPOINTMENT_START:
							case APPOINTMENT_END:
							case DATE:
							case DATETIME:
								// Reorders the stored year-month-day form into the month/day/year
								// pattern, keeping the time.
								val = Util.transformDateString(metaObjectCursor.getString(columnIndex), "yyyy-MM-dd HH:mm:ss", "MM/dd/yyyy HH:mm:ss");
								break;
							case BOOL:
								val = String.valueOf(metaObjectCursor.getInt(columnIndex));
								break;
							case NUMBER:
								// Up to eleven fraction digits, no grouping and no trailing zeros,
								// in the default locale, so 2.50 becomes "2.5", 3.0 becomes "3",
								// and some locales print a comma separator.
								DecimalFormat df = new DecimalFormat("#.###########");

								val = df.format(metaObjectCursor.getDouble(columnIndex));
								break;
							case IMAGE:
							case BINARY:
							case DOCUMENT:
								// File columns hold a serialized string that Util.deserialize
								// turns back into a String; an empty stored value stays "".
								String serializedFile = metaObjectCursor.getString(columnIndex);
								if (!serializedFile.equals(""))
									val = (String) Util.deserialize(mContext, serializedFile, null);
								break;
							default:
								val = metaObjectCursor.getString(columnIndex);
								break;
						}
					} else {
						continue;
					}

					fields.put(metaObjectCursorColumn, val);
				}
			}
		}

		// Without either flag the model gets no fields map and keeps only the primary key below.
		if (loadObjectFields || onlyDisplayFields)
			ret.setFields(fields);

		// The primary key is taken from the map before any removal, since the key entry was always
		// filled above.
		ret.setPrimaryKey(fields.get(dtModel.getKeyField().getName()));

		// When fields were loaded for display and the key is not a display field, it was selected
		// only to set the primary key, so it is removed from the model's fields afterwards.
		if (loadObjectFields && onlyDisplayFields && !dtModel.getDisplayFields().contains(dtModel.getKeyField())) {
			ret.getFields().remove(dtModel.getKeyField().getName());
		}

		return ret;
	}

	/**
	 * Reopens only when the handle is null, not when it is closed; it rebinds mContext to the
	 * application, creates a CoreModel if missing, and still returns null if opening fails.
	 */
	protected SQLiteDatabase getDatabase()
	{
		if (sDatabase == null) {
			mContext = DashfaceApplication.getInstance();

			if (mCoreModel == null)
				mCoreModel = new CoreModel(mContext);

            openOrCreateDatabase();
		}

		return sDatabase;
	}

	private void initObjectExtraColumns() {
		// The keys must match the names that loadMetaObjectModel tests; the values are column
		// types with defaults, e.g. isNew and isClientCreated default to 1 and dashfaceChanged to
		// 0.
		mObjectExtraColumns.put("isNew",              "BOOLEAN DEFAULT 1");
		mObjectExtraColumns.put("canModify",          "BOOLEAN");
		mObjectExtraColumns.put("canDelete",          "BOOLEAN");
		mObjectExtraColumns.put("syncState",          "INTEGER");
		mObjectExtraColumns.put("isDeleted",          "BOOLEAN");
		mObjectExtraColumns.put("isClientCreated",    "BOOLEAN DEFAULT 1");
		mObjectExtraColumns.put("metaViewId",         "TEXT");
		mObjectExtraColumns.put("dashfaceChanged",        "INTEGER DEFAULT 0");
	}

	/**
	 * Adds missing columns to the update sequence table and adjusts the table model accordingly.
	 * Additionally it recreates the backup and change triggers when only the older trigger set is present.
	 */
	private void alterTableCheck() {
        // table_info returns no rows when the queue table does not exist yet, so the migrations
        // below are skipped for a fresh database.
        List<String> columnNames = new ArrayList<>();
		Cursor result = rawQuery("PRAGMA table_info(dashfaceUpdateSequence);", null);

        if (result == null) {
            return;
        }

		while (result.moveToNext()) {
			columnNames.add(result.getString(result.getColumnIndex("name")));
		}

		result.close();

		if (columnNames.size() != 0) {
	        // Created and Changed are added before the isClientCreated step, because
	        // updateUploadQueue writes to Changed.
	        if (!columnNames.contains("Created")) {
	            execSQL("ALTER TABLE dashfaceUpdateSequence ADD COLUMN Created DATETIME");
	        }

	        if (!columnNames.contains("Changed")) {
	            execSQL("ALTER TABLE dashfaceUpdateSequence ADD COLUMN Changed DATETIME");
	        }

			// The new column defaults every existing queue entry to 1; updateUploadQueue then
			// stamps Changed on queued objects whose own row says they were not created on the
			// client.
			if (!columnNames.contains("isClientCreated")) {
				execSQL("ALTER TABLE dashfaceUpdateSequence ADD COLUMN isClientCreated BOOLEAN DEFAULT 1");
				updateUploadQueue();
			}

			// A missing DeleteAfterSync column is treated as an older schema, so triggers and
			// object tables are rebuilt through OfflineDatabaseTableService.
			if (!columnNames.contains("DeleteAfterSync")) {
				execSQL("ALTER TABLE dashfaceUpdateSequence ADD COLUMN DeleteAfterSync BOOLEAN DEFAULT 1");

				OfflineDatabaseTableService tableService = new OfflineDatabaseTableService(mCoreModel);
				tableService.recreateBackupAndChangeTriggers();
				tableService.updateObjectTables();
			}
		}

        // Triggers are counted by name suffix; a failed count returns -1, which keeps the
        // condition below false.
        int changeTriggerCount = performReadIntQuery("select count(*) from sqlite_master where type='trigger' AND name LIKE '%UpdateTrigger2'", null);
        int originalinsertupdate = performReadIntQuery("select count(*) from sqlite_master where type='trigger' AND name LIKE '%UpdateTrigger3'", null);

		// Change triggers exist without the UpdateTrigger3 triggers: the trigger set is outdated and needs to be recreated
        if (changeTriggerCount > 0 && originalinsertupdate == 0) {
			OfflineDatabaseTableService tableService = new OfflineDatabaseTableService(mCoreModel);

			tableService.recreateBackupAndChangeTriggers();
        }
	}

	private void updateUploadQueue() {
		// Loads the queue without field values, since only the template id, primary key and
		// client-created flag are needed.
		List<MetaObjectModel> uploadQueue = getUploadObjectsV2(false);

		for (MetaObjectModel uploadItem : uploadQueue) {
			if (uploadItem.isClientCreated())
				continue;

			DataTemplateModel metaObjectModel = mCoreModel.getDataTemplatesByKey().get(uploadItem.getMetaObjectId());
			if (metaObjectModel == null)
				continue;

			// Matches queue rows by template name and primary key and sets Changed to SQLite's
			// CURRENT_TIMESTAMP, which is in UTC.
			execSQL("UPDATE dashfaceUpdateSequence SET Changed = CURRENT_TIMESTAMP WHERE MetaObjectName = ? AND PrimaryKey = ?",
					new String[] { metaObjectModel.getName(), uploadItem.getPrimaryKey() });
		}
	}
}
