/*
 * Writes, updates and deletes rows of a data template's offline table, together with its _Backup
 * table and its dashfaceUpdateSequence entries. storeSyncResults wraps the main storeToOfflineDB
 * in a transaction for server results, while the single-object overload serves local saves.
 * storeToOfflineDB builds insert, update and lookup statements from the template's field map and
 * the inherited mObjectExtraColumns. It looks up each item's ROWID by key, then updates or
 * inserts, converting every field through bindValue. A pending upload sequence entry keeps a
 * locally changed row from being overwritten by sync results, and uploadSucceed,
 * restoreBackupObject and deleteObject maintain those entries, backups and binary files around an
 * upload or rollback.
 */
package de.bralevel.dashface.offline;

import android.util.Log;

import androidx.preference.PreferenceManager;

import de.bralevel.dashface.features.binary.BinaryDatabaseService;
import de.bralevel.dashface.features.binary.BinaryFileModel;
import de.bralevel.dashface.features.logging.LogDatabaseService;
import de.bralevel.dashface.features.logging.LogLevel;
import de.bralevel.dashface.features.logging.LoggableSQLiteStatement;
import de.bralevel.dashface.helper.Util;
import de.bralevel.dashface.models.CoreModel;
import de.bralevel.dashface.models.DataTemplateFieldModel;
import de.bralevel.dashface.models.DataTemplateModel;
import de.bralevel.dashface.models.MetaObjectModel;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteException;

import org.apache.commons.lang3.StringUtils;

/**
 * Die Klasse bildet alle Methoden für das Speichern, Löschen und Ändern von OfflineObject ab.
 */
public class OfflineDatabaseSaveService extends OfflineDatabaseBaseService {
    public OfflineDatabaseSaveService(CoreModel coreModel) {
        super(coreModel);
    }

    /**
     * Stores objects received from the server in one transaction, as sync results with no
     * metaViewId. A SQLiteException while storing is logged, and because setTransactionSuccessful
     * was not reached, endTransaction rolls back every row of the batch; other exceptions still
     * propagate after that rollback.
     */
    public void storeSyncResults(List<MetaObjectModel> storeElements, DataTemplateModel dataTemplate, boolean firstCharge) {

        // Null or empty input returns before the database is opened or a transaction is started.
        if(storeElements == null || storeElements.size() == 0) {
            return;
        }

        // The connection is opened before the transaction begins, since the statements below are
        // compiled against getDatabase().
        openOrCreateDatabase();

        getDatabase().beginTransaction();

        try
        {
            storeToOfflineDB(storeElements, false, dataTemplate, null, firstCharge, true);
            getDatabase().setTransactionSuccessful();
        }
        catch (SQLiteException e) {
            Log.v("de.bralevel.dashface", e.getMessage());
        }
        finally {
            getDatabase().endTransaction();
        }
    }

    /**
     * Saves one object from a local edit: it is wrapped in a list and stored with isFromSync
     * false. So no key is required, a missing key gets a random UUID, and a newly inserted row is
     * marked as client-created.
     */
    public void storeToOfflineDB(MetaObjectModel storeElement, boolean performMerge, DataTemplateModel dataTemplate, String metaViewId, boolean firstCharge){
        List<MetaObjectModel> storeElements = new ArrayList<>();
        storeElements.add(storeElement);
        storeToOfflineDB(storeElements, performMerge, dataTemplate, metaViewId, firstCharge, false);
    }

    /**
     * Forwards with isFromScripting false, so an update writes every column from the item's own
     * values instead of merging with the stored row.
     */
    private void storeToOfflineDB(List<MetaObjectModel> storeElements, boolean performMerge, DataTemplateModel dataTemplate, String metaViewId, boolean firstCharge, boolean isFromSync) {
        storeToOfflineDB(storeElements, performMerge, dataTemplate, metaViewId, firstCharge, isFromSync, false);
    }

    /**
     * Stores each item by its key: the ROWID lookup decides between update and insert, unless
     * firstCharge skips the lookup and inserts everything. The caller owns the transaction. All
     * statements put the extra columns first and the template fields after them, so bind positions
     * 1 to 8 must match the first eight keys of mObjectExtraColumns, and field positions start at
     * its size plus one.
     */
    public void storeToOfflineDB(List<MetaObjectModel> storeElements, boolean performMerge, DataTemplateModel dataTemplate, String metaViewId, boolean firstCharge, boolean isFromSync, boolean isFromScripting) {
        String insertStatementString = String.format("INSERT INTO \"%s\" (%s) VALUES (%s)", dataTemplate.getName(), getColumnInsertListString(dataTemplate), getColumnInsertListParamString(dataTemplate));
        // The WHERE placeholder comes after all SET placeholders, so the key is always bound last.
        String updateStatementString = String.format("Update \"%s\" SET %s WHERE [%s] = ?", dataTemplate.getName(), getColumnUpdateListString(dataTemplate), dataTemplate.getKeyField().getName());
        // Used for sync results: besides the ordinary update it resets firstChangeDate to 0.
        String updateStatementAfterSyncString = String.format("Update \"%s\" SET %s, firstChangeDate = 0 WHERE [%s] = ?", dataTemplate.getName(), getColumnUpdateListString(dataTemplate), dataTemplate.getKeyField().getName());
        String lookupStatementString = String.format("SELECT ROWID FROM \"%s\" WHERE [%s] = ?", dataTemplate.getName(), dataTemplate.getKeyField().getName());

        LoggableSQLiteStatement insertStatement = new LoggableSQLiteStatement(mCoreModel, getDatabase(), insertStatementString);
        LoggableSQLiteStatement updateStatement = new LoggableSQLiteStatement(mCoreModel, getDatabase(), updateStatementString);
        LoggableSQLiteStatement updateAfterSyncStatement = new LoggableSQLiteStatement(mCoreModel, getDatabase(), updateStatementAfterSyncString);
        LoggableSQLiteStatement lookupStatement = new LoggableSQLiteStatement(mCoreModel, getDatabase(), lookupStatementString);

        // Read only for the log line below; it is 0 when no download sync start has been saved.
        final long lastSyncStart = PreferenceManager.getDefaultSharedPreferences(mContext).getLong("LastDownloadSync_StartDate", 0);

        try {
        for (MetaObjectModel statementItem : storeElements) {
            // Sync items whose key field is missing or empty are logged and skipped, since the
            // lookup would have nothing to match them by.
            if(isFromSync && (!statementItem.getFields().containsKey(dataTemplate.getKeyField().getName()) || statementItem.getFields().get(dataTemplate.getKeyField().getName()).equals(""))) {
                LogDatabaseService.INSTANCE.addLog(LogLevel.Info, "SYNC", "Objekt ohne PrimaryKey. Objekt wird übersprungen. Objektinfo: " + statementItem.getJavaScriptObject());
                continue;
            }

            // The else belongs to the inner if: a missing primary key is taken from the key field,
            // and a random UUID is generated only when that field is absent.
            if (statementItem.getPrimaryKey() == null)
                if (statementItem.getFields().containsKey(dataTemplate.getKeyField().getName()))
                    statementItem.setPrimaryKey(statementItem.getFields().get(dataTemplate.getKeyField().getName()));
                else
            statementItem.setPrimaryKey(UUID.randomUUID().toString());

            // -1 means no existing row. It stays -1 when firstCharge skips the lookup or the
            // lookup throws, which sends the item to the insert branch.
            long offlineObjectId = -1;

            if(!firstCharge) {
                // Bindings are cleared on both the success and the failure path, so the reused
                // lookup statement starts clean for the next item.
                lookupStatement.bind(1, statementItem.getPrimaryKey());

                try {
                    offlineObjectId = lookupStatement.simpleQueryForLong();
                    lookupStatement.clearBindings();
                }
                catch(Exception e) {
                    LogDatabaseService.INSTANCE.addLog(LogLevel.Exception, "STATEMENT", "lookup-Query failed", e);
                    lookupStatement.clearBindings();
                }
            }

            // A stored row that still has an upload sequence entry holds local changes not yet
            // uploaded, so the server copy is skipped and the local row kept. Otherwise, also when
            // the row could not be loaded, any leftover entry for the key is removed before the
            // row is overwritten.
            if (isFromSync && offlineObjectId >= 0) {

                final MetaObjectModel offlineObjectFromDB = loadMetaObjectModelByRowId(dataTemplate, offlineObjectId, false, false);

                if(offlineObjectFromDB != null && getHasUploadSequenceEntry(dataTemplate, offlineObjectFromDB.getPrimaryKey())) {
                    continue;
                }
                else {
                    if(CoreModel.getInstance().getUseLogging()) {
                        // Logged only when logging is enabled; the last change is null if the
                        // stored row could not be loaded.
                        LogDatabaseService.INSTANCE.addLog(LogLevel.Info, "DeleteUpdateSequence", String.format("offlineObjectId: %s, currentSyncStart: %s, oOM-LastChange: %s", offlineObjectId, lastSyncStart, offlineObjectFromDB != null ? offlineObjectFromDB.getLastChange() : null));
                    }
                    deleteUpdateSequenceEntry(dataTemplate, statementItem.getPrimaryKey());
                }
            }

            // firstCharge always routes the item to the insert branch.
            if (!firstCharge && offlineObjectId > 0) {
                // existing object: update it (merged with the stored state when called from scripting)
                if (isFromScripting) {
                    // Scripting callers may pass only some fields: the stored row is read and the
                    // incoming fields are merged onto it. isNew, isClientCreated and syncState are
                    // then taken from the database, replacing whatever the item carried.
                    String selectStatementString = String.format("SELECT %s FROM [%s] WHERE [%s] = ?", getDefaultSelectString(dataTemplate), dataTemplate.getName(), dataTemplate.getKeyField().getName());
                    String[] selectionArgs = {statementItem.getPrimaryKey()};

                    Cursor selectCursor = rawQuery(selectStatementString, selectionArgs);

                    if(selectCursor != null && selectCursor.moveToNext()) {
                        MetaObjectModel currentDBState = loadMetaObjectModel(dataTemplate, selectCursor, true, false);
                        currentDBState.mergeFields(statementItem.getFields());
                        statementItem.setFields(currentDBState.getFields());
                        statementItem.setIsNew(currentDBState.getIsNew());
                        statementItem.setIsClientCreated(currentDBState.isClientCreated());
                        statementItem.setSyncState(currentDBState.getSyncState());

                        // The temporary object is released once its values have been copied into
                        // the item.
                        MetaObjectModel.Destroy(currentDBState);
                    }
                    else {
                        // When the select returns no row, only isNew is read separately; any
                        // result other than 1 counts as false.
                        String isNewStatementString = String.format("SELECT isNew FROM [%s] WHERE [%s] = ?", dataTemplate.getName(), dataTemplate.getKeyField().getName());
                        String[] isNewSelectionArgs = {statementItem.getPrimaryKey()};
                        boolean isNew = performReadIntQuery(isNewStatementString, isNewSelectionArgs) == 1;

                        statementItem.setIsNew(isNew);
                    }

                    // The cursor is closed here for both branches; a null cursor skips the close.
                    if(selectCursor != null) {
                        selectCursor.close();
                    }
                }

                // Sync results use the statement that also resets firstChangeDate.
                LoggableSQLiteStatement usedStatement = isFromSync ? updateAfterSyncStatement : updateStatement;

                usedStatement.bind(1, statementItem.getIsNew() ? 1 : 0);
                usedStatement.bind(2, statementItem.getCanModify() ? 1 : 0);
                usedStatement.bind(3, statementItem.getCanDelete() ? 1 : 0);
                usedStatement.bind(4, statementItem.getSyncState());
                usedStatement.bind(5, statementItem.getIsDeleted() ? 1 : 0);
                // Unlike the insert, the update keeps the item's own isClientCreated value.
                usedStatement.bind(6, statementItem.isClientCreated() ? 1 : 0);
                if (metaViewId == null)
                    usedStatement.bind(7);
                else
                    usedStatement.bind(7, metaViewId);
                // The eighth extra column receives the current time in milliseconds on update,
                // while the insert writes 0.
                usedStatement.bind(8, Calendar.getInstance().getTimeInMillis());

                // Field placeholders follow the extra columns, so with 8 extras the first field
                // binds at 9. This relies on values() iterating in the same order as the keySet
                // that built the SET list.
                int bindIndex = mObjectExtraColumns.size();

                for (DataTemplateFieldModel field : dataTemplate.getDataTemplateFields().values()) {
                    bindValue(usedStatement, ++bindIndex, field, statementItem);
                }

                // The key field is bound once more at the final position for the WHERE clause; for
                // example, 8 extras and 5 fields give index 14.
                bindValue(usedStatement, ++bindIndex, dataTemplate.getKeyField(), statementItem);

                usedStatement.execute();
                // Clearing the bindings lets the same statement be reused for the next item.
                usedStatement.clearBindings();

            }
            else {
                // we need to insert

                insertStatement.clearBindings();

                // Bindings were cleared just above, since executeInsert leaves the previous item's
                // values set.
                insertStatement.bind(1, statementItem.getIsNew() ? 1 : 0);
                insertStatement.bind(2, statementItem.getCanModify() ? 1 : 0);
                insertStatement.bind(3, statementItem.getCanDelete() ? 1 : 0);
                insertStatement.bind(4, statementItem.getSyncState());
                insertStatement.bind(5, statementItem.getIsDeleted() ? 1 : 0);
                // New rows from sync are marked as not client-created, and local saves as
                // client-created.
                insertStatement.bind(6, isFromSync ? 0 : 1);
                if (metaViewId == null)
                    insertStatement.bind(7);
                else
                    insertStatement.bind(7, metaViewId);
                insertStatement.bind(8, 0);

                int bindIndex = mObjectExtraColumns.size();

                for (DataTemplateFieldModel field : dataTemplate.getDataTemplateFields().values()) {
                    bindValue(insertStatement, ++bindIndex, field, statementItem);
                }

                // The item's primary key is not bound separately here; only the template field
                // values are written.
                insertStatement.executeInsert();
            }
        }

        // Called once after every item has been handled, also when the list was empty.
        dataTemplate.downloadProgressFinished();
        }
        finally {
            // The four compiled statements are closed even if an item throws, so they do not
            // outlive the call.
            lookupStatement.close();
            updateStatement.close();
            updateAfterSyncStatement.close();
            insertStatement.close();
        }
    }

    /**
     * Deletes the object together with its binary files.
     */
    public void deleteObject(DataTemplateModel dtModel, String objectKey) {
        deleteObject(dtModel, objectKey, false);
    }

    /**
     * Removes everything tied to one key: large field files, the upload sequence entry, the row,
     * its backup row and, unless keepBinaryFiles is set, each binary file with its model.
     * Afterwards the base class is told that a VACUUM should be performed.
     */
    public void deleteObject(DataTemplateModel dtModel, String objectKey, boolean keepBinaryFiles) {
        if(dtModel.hasLargeField()) {
            deleteLargeFieldFiles(dtModel, objectKey);
        }

        deleteUpdateSequenceEntry(dtModel, objectKey);

        String deleteStatementString = String.format("DELETE FROM [%s] WHERE [%s] = ?", dtModel.getName(), dtModel.getKeyField().getName());
        String[] selectionArgs = { objectKey };

        execSQL(deleteStatementString, selectionArgs);

        deleteBackupObject(dtModel, objectKey);

        if(!keepBinaryFiles) {
            BinaryDatabaseService binaryDatabaseService = new BinaryDatabaseService(mCoreModel);

            // Binary records are found by the template's meta object id and the key, and both the
            // file and the model are removed.
            List<BinaryFileModel> binaryModels = binaryDatabaseService.getModelsForObject(dtModel.getMetaObjectId(), objectKey);
            for(BinaryFileModel binaryModel : binaryModels) {
                binaryModel.deleteFile();
                binaryModel.deleteModel();
            }
        }

        setShouldPerformVACUUM(true);
    }

    /**
     * Backups live in a table named after the template with the suffix _Backup, keyed by the same
     * key field.
     */
    public void deleteBackupObject(DataTemplateModel dtModel, String objectKey) {
        String deleteStatementString = String.format("DELETE FROM [%s_Backup] WHERE [%s] = ?", dtModel.getName(), dtModel.getKeyField().getName());
        String[] selectionArgs = { objectKey };

        execSQL(deleteStatementString, selectionArgs);
    }

    /**
     * Rolls an object back to its backup copy. The upload sequence entry is dropped first, so the
     * local change is no longer queued. If a backup row exists, it is loaded and the current
     * object is deleted, which also removes the backup row and the binary files. The loaded copy
     * is then stored again as a sync result and lands in the insert branch, because its row is
     * gone.
     */
    public void restoreBackupObject(DataTemplateModel dtModel, String objectKey) {
        deleteUpdateSequenceEntry(dtModel, objectKey);

        String selectStatementString = String.format("SELECT %s FROM [%s_Backup] WHERE [%s] = ?", getBackupSelectString(dtModel), dtModel.getName(), dtModel.getKeyField().getName());
        String[] selectionArgs = { objectKey };

        Cursor selectCursor = rawQuery(selectStatementString, selectionArgs);

        // With a null cursor the method returns after the sequence entry was already removed,
        // leaving the row itself untouched.
        if(selectCursor == null) {
            return;
        }

        if(selectCursor.moveToNext()) {
            MetaObjectModel restoreObject = loadMetaObjectModel(dtModel, selectCursor, true, false);

            deleteObject(dtModel, objectKey);

            List<MetaObjectModel> objectList = new ArrayList<MetaObjectModel>();
            objectList.add(restoreObject);
            storeSyncResults(objectList, dtModel, false);
        }
        else {
            // Without a backup row the object is simply deleted.
            deleteObject(dtModel, objectKey);
        }

        selectCursor.close();
    }

    /**
     * Runs after an upload of the object stored under oldObjectKey. With DeleteAfterSync 1, the
     * sequence entry is removed first so that storeSyncResults does not skip the object. The key
     * is renamed if the server assigned a new one, the old backup is dropped, and the server copy
     * overwrites the row, now found under the new key. Otherwise the entry stays.
     */
    public void uploadSucceed(DataTemplateModel dataTemplateModel, MetaObjectModel syncedObjectModel, String oldObjectKey) {
        if(getDeleteAfterSync(dataTemplateModel, oldObjectKey) == 1) {
            deleteUpdateSequenceEntry(dataTemplateModel, oldObjectKey, true);

            if (!syncedObjectModel.getPrimaryKey().equals(oldObjectKey)) {
                changePrimaryKey(syncedObjectModel, dataTemplateModel, oldObjectKey);
            }

            deleteBackupObject(dataTemplateModel, oldObjectKey);

            List<MetaObjectModel> list = new ArrayList<>();
            list.add(syncedObjectModel);
            storeSyncResults(list, dataTemplateModel, false);
        }
        else {
            if (!syncedObjectModel.getPrimaryKey().equals(oldObjectKey)) {
                changePrimaryKey(syncedObjectModel, dataTemplateModel, oldObjectKey);
            }

            // Both flags are set on the possibly new key, which is why the rename comes first.
            updateIsNew(dataTemplateModel, syncedObjectModel.getPrimaryKey(), false);
            updateIsClientCreated(dataTemplateModel, syncedObjectModel.getPrimaryKey(), false);
        }
    }

    public void updateIsNew(DataTemplateModel dtModel, String objectKey, boolean isNew) {
        String updateStatementString = String.format("UPDATE [%s] SET isNew = ? WHERE [%s] = ?", dtModel.getName(), dtModel.getKeyField().getName());
        Object[] selectionArgs = { isNew ? 1 : 0, objectKey };

        execSQL(updateStatementString, selectionArgs);
    }

    public void updateIsClientCreated(DataTemplateModel dtModel, String objectKey, boolean isClientCreated) {
        String updateStatementString = String.format("UPDATE [%s] SET isClientCreated = ? WHERE [%s] = ?", dtModel.getName(), dtModel.getKeyField().getName());
        Object[] selectionArgs = { isClientCreated ? 1 : 0, objectKey };

        execSQL(updateStatementString, selectionArgs);
    }

    /**
     * The int state is placed straight into the SQL text; only the key is bound.
     */
    public void updateSyncState(DataTemplateModel dtModel, String objectKey, int syncState) {
        String updateStatementString = String.format("UPDATE [%s] SET syncState = %s WHERE [%s] = ?", dtModel.getName(), syncState, dtModel.getKeyField().getName());
        String[] selectionArgs = { objectKey };

        execSQL(updateStatementString, selectionArgs);
    }

    /**
     * Renames an object's key in three places: its upload sequence rows (also clearing
     * isClientCreated), its data row (also clearing isNew and isClientCreated) and, through
     * BinaryDatabaseService, its binary records.
     */
    private void changePrimaryKey(MetaObjectModel syncedObjectModel, DataTemplateModel dataTemplateModel, String oldObjectKey) {
        String updateStatementString = String.format("UPDATE dashfaceUpdateSequence SET PrimaryKey = ?, isClientCreated = ? WHERE MetaObjectName = ? AND PrimaryKey = ?");
        Object[] selectionArgs = { syncedObjectModel.getPrimaryKey(), 0, dataTemplateModel.getName(), oldObjectKey };

        execSQL(updateStatementString, selectionArgs);

        updateStatementString = String.format("Update \"%s\" SET [%s] = ?, isNew = ?, isClientCreated = ? WHERE [%s] = ?", dataTemplateModel.getName(), dataTemplateModel.getKeyField().getName(), dataTemplateModel.getKeyField().getName());
        Object[] selectionArgs2 = { syncedObjectModel.getPrimaryKey(), 0, 0, oldObjectKey };

        execSQL(updateStatementString, selectionArgs2);

        new BinaryDatabaseService(mCoreModel).changePrimaryKey(syncedObjectModel, dataTemplateModel, oldObjectKey);
    }

    /**
     * Sets the DeleteAfterSync flag, which uploadSucceed reads to choose between overwriting the
     * row with the server copy and only clearing its flags.
     */
    public void changeDeleteAfterSync(DataTemplateModel dtModel, String objectKey, int deleteAfterSync) {
        String updateStatementString = String.format("UPDATE dashfaceUpdateSequence SET DeleteAfterSync = ? WHERE MetaObjectName = ? AND PrimaryKey = ?");
        Object[] selectionArgs = { deleteAfterSync, dtModel.getName(), objectKey };

        execSQL(updateStatementString, selectionArgs);
    }

    /**
     * Returns what performReadIntQuery yields for the entry's DeleteAfterSync column; only the
     * value 1 selects the overwrite path in uploadSucceed.
     */
    private int getDeleteAfterSync(DataTemplateModel dtModel, String objectKey) {
        String deleteQueryString = "SELECT DeleteAfterSync FROM dashfaceUpdateSequence WHERE MetaObjectName = ? AND PrimaryKey = ?";
        String[] selectionArgs = { dtModel.getName(), objectKey };

        return performReadIntQuery(deleteQueryString, selectionArgs);
    }

    public void deleteUpdateSequenceEntry(DataTemplateModel dtModel, String objectKey) {
        deleteUpdateSequenceEntry(dtModel, objectKey, false);
    }

    /**
     * With alsoDeleteAfterChange, the entry is removed only when its DeleteAfterSync is 1;
     * otherwise every entry for the key in this template is removed.
     */
    private void deleteUpdateSequenceEntry(DataTemplateModel dtModel, String objectKey, boolean alsoDeleteAfterChange) {
        String seqDeleteString = String.format("DELETE FROM dashfaceUpdateSequence WHERE MetaObjectName = ? AND PrimaryKey = ?%s", alsoDeleteAfterChange ? " AND DeleteAfterSync = 1" : "");
        String[] seqDeleteArgs = { dtModel.getName(), objectKey };

        execSQL(seqDeleteString, seqDeleteArgs);
    }

    /**
     * True when at least one queued upload entry exists for the key; storeToOfflineDB uses it to
     * keep local changes from being overwritten by sync results.
     */
    public boolean getHasUploadSequenceEntry(DataTemplateModel dtModel, String objectKey) {
        String seqQueryString = "SELECT count(*) FROM dashfaceUpdateSequence WHERE MetaObjectName = ? AND PrimaryKey = ?";
        String[] seqSelectArgs = { dtModel.getName(), objectKey };

        return performReadIntQuery(seqQueryString, seqSelectArgs) > 0;
    }

    /**
     * Converts one field value from the object's string map into the column's stored form and
     * binds it at bindIndex.
     */
    private void bindValue(LoggableSQLiteStatement statement, int bindIndex, DataTemplateFieldModel field, MetaObjectModel statementItem) {
        String value = statementItem.getFields().get(field.getName());

        // Absent values use the one-argument bind, the same call used for a null metaViewId.
        if (value == null) {
            statement.bind(bindIndex);
        }
        else {
            if(field.getIsKeyField()) {
                // KeyField is alway a String
                statement.bind(bindIndex, value);
            }
            else {
                switch(field.getFieldType()) {
                    case DATE:
                    case APPOINTMENT_START:
                    case APPOINTMENT_END:
                    case DATETIME:
                        // An empty date stays an empty string rather than a null. Any other value
                        // is reformatted to yyyy-MM-dd HH:mm:ss, and if that throws, the raw text
                        // is stored.
                        if(value.equals("")) {
                            statement.bind(bindIndex, value);
                        }
                        else {
                            try {
                                statement.bind(bindIndex, Util.transformDateString(value, field, "yyyy-MM-dd HH:mm:ss"));
                            }
                            catch(Exception hhe) {
                                statement.bind(bindIndex, value);
                            }
                        }
                        break;
                    case BOOL:
                        // Only exactly "1" or "true" give 1; "TRUE", "yes" or "0" all give 0.
                        statement.bind(bindIndex, Long.valueOf(value.equals("1") || value.equals("true") ? 1 : 0));
                        break;
                    case NUMBER:
                        // Empty text and text that mNumberFormat cannot parse both bind through
                        // the one-argument bind, and a parsed number is stored as a double. The
                        // break in the catch leaves the switch, skipping the double bind.
                        if(value.equals("")) {
                            statement.bind(bindIndex);
                        }
                        else {
                            Number numberVal = 0;
                            try {
                                numberVal = mNumberFormat.parse(value);
                            }
                            catch (ParseException pe) {
                                statement.bind(bindIndex);
                                break;
                            }
                            statement.bind(bindIndex, numberVal.doubleValue());
                        }
                        break;
                    case IMAGE:
                    case BINARY:
                    case DOCUMENT:
                        // Non-empty content is written to a new file named offlineBinary_ plus a
                        // random UUID, and only that file name goes into the column. So each call
                        // creates a fresh file, even for unchanged content.
                        if(value.equals("")) {
                            statement.bind(bindIndex, "");
                        }
                        else {
                            String fileName = "offlineBinary_" + UUID.randomUUID().toString();
                            Util.serialize(fileName, value);
                            statement.bind(bindIndex, fileName);
                        }
                        break;
                    default:
                        statement.bind(bindIndex, value);
                        break;
                }
            }
        }
    }

    /**
     * Builds one placeholder per extra column and template field, joined with commas; for example,
     * 8 extras and 3 fields give 11 question marks separated by ", ".
     */
    private String getColumnInsertListParamString(DataTemplateModel dataTemplateModel) {
        int listCapacity = dataTemplateModel.getDataTemplateFields().size() + mObjectExtraColumns.size();
        ArrayList<String> params = new ArrayList<>();

        for(int x=0;x<listCapacity;x++) {
            params.add("?");
        }

        return StringUtils.join(params, ", ");
    }

    /**
     * Extra columns come first, unbracketed, then the template fields in brackets; this order must
     * match the bind order in storeToOfflineDB.
     */
    private String getColumnInsertListString(DataTemplateModel dataTemplateModel) {
        List<String> cols = new ArrayList<>();
        for(String col : mObjectExtraColumns.keySet()) {
            cols.add(col);
        }

        for(String col : dataTemplateModel.getDataTemplateFields().keySet()) {
            cols.add(String.format("[%s]", col));
        }

        return StringUtils.join(cols, ", ");
    }

    /**
     * Builds "col = ?" pairs in the same order as the insert list, so both statements share bind
     * positions 1 to n.
     */
    private String getColumnUpdateListString(DataTemplateModel dataTemplateModel) {
        List<String> cols = new ArrayList<>();
        for(String col : mObjectExtraColumns.keySet()) {
            cols.add(String.format("%s = ?", col));
        }

        for(String col : dataTemplateModel.getDataTemplateFields().keySet()) {
            cols.add(String.format("[%s] = ?", col));
        }

        return StringUtils.join(cols, ", ");
    }
}
