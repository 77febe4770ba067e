/*
 * Keeps records about binary files (status, transfer progress, size, hash, service id, name, local
 * path, and the object and fields they belong to) in one table of an SQLCipher database. One
 * static connection is shared by all instances: the constructor fills the ordered column map, then
 * opens the database and creates the table. The column map drives the CREATE, SELECT, INSERT and
 * UPDATE text, while bindModelValues and loadBinaryFileModel move BinaryFileModel values in by
 * position and out by column name. saveBinaryFieldModel inserts or updates depending on whether a
 * rowid is known or can be found.
 */
package de.bralevel.dashface.features.binary;

import android.content.Context;
import android.util.Log;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.features.handshake.DBUtil;
import de.bralevel.dashface.features.logging.LoggableSQLiteStatement;
import de.bralevel.dashface.helper.Util;
import de.bralevel.dashface.models.CoreModel;
import de.bralevel.dashface.models.DataTemplateModel;
import de.bralevel.dashface.models.MetaObjectModel;
import de.bralevel.dashface.offline.OfflineDatabaseBaseService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import org.apache.commons.lang3.StringUtils;

public class BinaryDatabaseService {
    private static final String TABLE_NAME = "BinaryFile";
    private static final String DATABASE_NAME = "binaryFiles.sqlite";

    /**
     * Shared by every instance and opened once; it stays null when opening failed or no core model
     * was ever given, and the guarded methods then do nothing.
     */
    private static SQLiteDatabase sDatabase;
    /**
     * Column name to SQL type, in insertion order; every SQL list is built in this order,
     * bindModelValues binds in the same order, and the insert placeholder count assumes exactly
     * two columns, Created and Changed, are left out.
     */
    private final LinkedHashMap<String, String> mBinaryColumns = new LinkedHashMap<>();
    private final CoreModel mCoreModel;
    private Context mContext;

    /**
     * The column map must be filled before opening, because createTableStructure reads it. With a
     * null core the database is not opened here, but a connection already opened by another
     * instance is still used.
     */
    public BinaryDatabaseService(CoreModel core) {
        mCoreModel = core;
        if (mCoreModel != null) {
            mContext = core.getCurrentContext();
        }

        this.initObjectExtraColumns();
        this.openOrCreateDatabase();
    }

    private void execSQL(String sql) {
        this.execSQL(sql, null);
    }

    /**
     * Logs the statement and its arguments only with debug permissions or an attached debugger,
     * and does nothing when no database is open.
     */
    private void execSQL(String sql, Object[] args) {
    	if (DashfaceApplication.getInstance().hasDebugPermissions() || android.os.Debug.isDebuggerConnected()) {
            Log.v("DB", sql);
        }
    	if (BinaryDatabaseService.sDatabase == null) {
    		return;
    	}
        if (args == null) {
            BinaryDatabaseService.sDatabase.execSQL(sql);
        }
        else {
            if (DashfaceApplication.getInstance().hasDebugPermissions() || android.os.Debug.isDebuggerConnected()) {
                Log.v("DB", "Args: " + StringUtils.join(args, ", "));
            }
            BinaryDatabaseService.sDatabase.execSQL(sql, args);
        }
    }

    /**
     * Unlike execSQL this has no check for a missing database; the read helpers below catch
     * errors, while the model loaders let them reach the caller.
     */
    private Cursor rawQuery(String sql, String[] selectionArgs) {
    	if (DashfaceApplication.getInstance().hasDebugPermissions() || android.os.Debug.isDebuggerConnected()) {
    		Log.v("DB", sql);
    		Log.v("DB", "Args: " + StringUtils.join(selectionArgs, ", "));
    	}
    	return BinaryDatabaseService.sDatabase.rawQuery(sql, selectionArgs);
    }
    
    private void openOrCreateDatabase() {
        if (mCoreModel == null) {
            return;
        }
        
        if (sDatabase == null || !sDatabase.isOpen()) {
    		// SQLCipher's native libraries must be loaded before any database call.
    		SQLiteDatabase.loadLibs(mContext);
    		
    		File dbFile = mContext.getDatabasePath(BinaryDatabaseService.DATABASE_NAME);
    		
    		try {
    			if(!dbFile.exists()) {
    				// The parent folder is created so the database file can be created inside it.
    				dbFile.getParentFile().mkdirs();
                }
    			// Any failure is logged and sDatabase stays null, so the service then does
    			// nothing instead of crashing.
    			sDatabase = SQLiteDatabase.openDatabase(dbFile.getPath(),
				DBUtil.getDatabasePassword(mContext),
				null,
				SQLiteDatabase.CREATE_IF_NECESSARY,
				OfflineDatabaseBaseService.hook);
    			
                // Create table if needed
                this.createTableStructure();
    		} catch (Exception ex) {
    			Log.e("DB", "Could not open binary database", ex);
    		}
    	}
    }
    
    /**
     * Errors are swallowed, so a failed statement is not reported to the caller.
     */
    public void performNonQuery(String query, String[] selectionArgs) {
        try {
            this.execSQL(query, selectionArgs);
        }
        catch (Exception e) {
        }
    }

    /**
     * Returns the first column of the first row as a long, or -1 when there is no row or the query
     * fails; lookupModel relies on -1 meaning not stored.
     */
    private long performReadIntQuery(String query, String[] selectionArgs) {
        try {
            Cursor c = this.rawQuery(query, selectionArgs);
            long retVal = -1;
            if (c.moveToNext()) {
                retVal = c.getLong(0);
            }
            c.close();

            return retVal;
        }
        catch (Exception e) {
            return -1;
        }
    }

    /**
     * Returns null when no row matches but an empty string when the query fails, so the two cases
     * can be told apart.
     */
    public String performReadStringQuery(String query, String[] selectionArgs) {
        try {
            Cursor c = this.rawQuery(query, selectionArgs);
            String retVal = null;
            if (c.moveToNext()) {
                retVal = c.getString(0);
            }
            c.close();

            return retVal;
        }
        catch (Exception e) {
            return "";
        }
    }

    private void createTableStructure() {
    	// Gives for example CREATE TABLE IF NOT EXISTS "BinaryFile" ("Status" INTEGER,
    	// "TransferStatus" INTEGER, ... "Changed" DATETIME); an existing table is left as it is,
    	// so columns added to the map later are not added to it.
    	String sqlString = String.format("CREATE TABLE IF NOT EXISTS \"%s\" (%s);", BinaryDatabaseService.TABLE_NAME, this.getCreateFieldString());
        this.execSQL(sqlString); 
    }
    
    public void clearData() {
    	// Removes all rows but keeps the table.
    	String sqlString = String.format("DELETE FROM \"%s\"", BinaryDatabaseService.TABLE_NAME);
        this.execSQL(sqlString);
    }
    
    /**
     * rowid is selected explicitly because it is not a declared column; each column is aliased to
     * its plain name, giving for example [BinaryFile].[Status] as [Status], which is what
     * loadBinaryFileModel matches on.
     */
    private String getDefaultSelectString() {
        List<String> columns = new ArrayList<>();
        
        columns.add(String.format("[%s].[%s] as [%s]", BinaryDatabaseService.TABLE_NAME, "rowid", "rowid"));
        
        for (String columnName : mBinaryColumns.keySet()) {
            columns.add(String.format("[%s].[%s] as [%s]", BinaryDatabaseService.TABLE_NAME, columnName, columnName));
        }
        
        return StringUtils.join(columns, ", ");
    }
    
    private String getCreateFieldString() {
        List<String> columns = new ArrayList<>();
        
        for (String columnName : mBinaryColumns.keySet()) {
            columns.add(String.format("\"%s\" %s", columnName, mBinaryColumns.get(columnName)));
        }

        return StringUtils.join(columns, ", ");
    }
    
    private String getColumnInsertListParamString() {
        // With the 14 mapped columns this gives 12 placeholders, one per value bound in
        // bindModelValues.
        int numColumns = mBinaryColumns.size() - 2; // Do not count Created / Changed columns

        List<String> columns = new ArrayList<>();
        
        for (int idx = 0; idx < numColumns; idx++) {
            columns.add("?");
        }

        return StringUtils.join(columns, ", ");
    }
    
    /**
     * Created and Changed are left out, and the table declares no default for them, so inserted
     * rows hold NULL there.
     */
    private String getColumnInsertListString() {
        List<String> columns = new ArrayList<>();
        
        for (String columnName : mBinaryColumns.keySet()) {
            if (!columnName.equals("Created") && !columnName.equals("Changed")) {
                columns.add(columnName);
            }
        }
        
        return StringUtils.join(columns, ", ");
    }
    
    /**
     * Yields Status = ?, TransferStatus = ?, … FieldNamePath = ? with 12 placeholders; the WHERE
     * rowid placeholder becomes the 13th.
     */
    private String getColumnUpdateListString() {
        List<String> columns = new ArrayList<>();
        
        for (String columnName : mBinaryColumns.keySet()) {
            if (!columnName.equals("Created") && !columnName.equals("Changed")) {
                columns.add(String.format("%s = ?", columnName));
            }
        }
        
        return StringUtils.join(columns, ", ");
    }
    
    /**
     * Deletes by rowid; a model with id -1 matches no row.
     */
    public void deleteBinaryFieldModel(BinaryFileModel binModel) {
    	if (BinaryDatabaseService.sDatabase == null) {
    		return;
    	}
    	String tableName = BinaryDatabaseService.TABLE_NAME;
        String where  = "rowid = ?";
        String[] whereArgs = {String.valueOf(binModel.getId())};
        
        BinaryDatabaseService.sDatabase.delete(tableName, where, whereArgs);
    }
    
    public void saveBinaryFieldModel(BinaryFileModel binModel) {
    	if (BinaryDatabaseService.sDatabase == null) {
    		return;
    	}

        // An id of -1 means no known row; the model is first looked up by MetaObjectId,
        // MetaObjectLoadId and FileName, so the same file of the same object is updated instead of
        // stored twice.
        if (binModel.getId() == -1) {
            // Try lookup for Id
            long id = this.lookupModel(binModel);
            if (id > -1) {
                binModel.setId(id);
            }
        }
        
        if (binModel.getId() == -1) {
            // INSERT
            String insertSql = String.format("INSERT INTO %s (%s) VALUES (%s)", BinaryDatabaseService.TABLE_NAME,
                    getColumnInsertListString(), getColumnInsertListParamString());
            
            LoggableSQLiteStatement stat = new LoggableSQLiteStatement(mCoreModel, BinaryDatabaseService.sDatabase, insertSql);
            bindModelValues(stat, binModel);
            
            // executeInsert returns the new rowid, which is stored in the model so a later save
            // takes the update path.
            binModel.setId(stat.executeInsert());            
            stat.close();
        }
        else {
            // UPDATE
            String updateSql = String.format("Update \"%s\" SET %s WHERE rowid = ?", BinaryDatabaseService.TABLE_NAME, getColumnUpdateListString());
            
            // The update statement needs the core model; without it nothing is written.
            if (mCoreModel == null) {
                return;
            }
            
            LoggableSQLiteStatement stat = new LoggableSQLiteStatement(mCoreModel, BinaryDatabaseService.sDatabase, updateSql);
            stat.setLogging(false); // Do not log this statement
            int valueIdx = bindModelValues(stat, binModel);
            // bindModelValues returns 12, the last index it used, so the rowid goes to index 13
            // for the WHERE clause.
            stat.bind(valueIdx + 1, binModel.getId());
            stat.execute();
            stat.close();
        }
    }
    
    /**
     * Moves every file row of the object from the old load id to the object's current primary key,
     * so its files stay attached after the key changes.
     */
    public void changePrimaryKey(MetaObjectModel metaObjectModel, DataTemplateModel dataTemplate, String oldMetaObjectLoadId) {
        String sql = String.format("Update \"%s\" SET [MetaObjectLoadId] = ? WHERE [MetaObjectId] = ? AND [MetaObjectLoadId] = ?", BinaryDatabaseService.TABLE_NAME);
        this.execSQL(sql, new Object[] {metaObjectModel.getPrimaryKey(), dataTemplate.getMetaObjectId(), oldMetaObjectLoadId});
    }
    
    /**
     * Binds the 12 writable columns from index 1 in the same order as the column map and returns
     * the last index used.
     */
    private int bindModelValues(LoggableSQLiteStatement stat, BinaryFileModel binModel) {
        int columnIdx = 1;

        // Enums are stored as ordinals, so reordering the constants of Status or TransferStatus
        // changes what stored rows mean.
        this.bindValue(stat, columnIdx++, (long)binModel.getStatus().ordinal());
        this.bindValue(stat, columnIdx++, (long)binModel.getTransferStatus().ordinal());
        this.bindValue(stat, columnIdx++, binModel.getTransferedBytes());
        this.bindValue(stat, columnIdx++, binModel.getFileSize());
        this.bindValue(stat, columnIdx++, binModel.getFileHash());
        this.bindValue(stat, columnIdx++, binModel.getServiceId());
        this.bindValue(stat, columnIdx++, binModel.getFileName());
        this.bindValue(stat, columnIdx++, binModel.getLocalPath());
        this.bindValue(stat, columnIdx++, binModel.getMetaObjectId());
        this.bindValue(stat, columnIdx++, binModel.getMetaObjectLoadId());
        this.bindValue(stat, columnIdx++, binModel.getFieldNameData());
        this.bindValue(stat, columnIdx++, binModel.getFieldNamePath());

        return columnIdx - 1;
    }
    
    private void bindValue(LoggableSQLiteStatement stat, int index, Object value) {
        stat.bind(index, value);
    }
    
    /**
     * Returns the rowid of the matching row, or -1 when none matches or the query fails.
     */
    public long lookupModel(BinaryFileModel binModel) {
        String sql = String.format("SELECT ROWID FROM \"%s\" WHERE [MetaObjectId] = ? AND [MetaObjectLoadId] = ? AND [FileName] = ?", BinaryDatabaseService.TABLE_NAME);
        String[] args = {binModel.getMetaObjectId(), binModel.getMetaObjectLoadId(), binModel.getFileName()};
        
        long retVal = this.performReadIntQuery(sql, args);
        return retVal;
    }
    
    /**
     * If no row has this id, the model is left untouched.
     */
    public void loadBinaryFileModelByRowId(long id, BinaryFileModel binModelToFill) {
        String tableName = BinaryDatabaseService.TABLE_NAME;
        String whereClause = "rowid = ?";
        
        String[] selectionArgs = {String.valueOf(id)};
        String selectionString = this.getDefaultSelectString();

        String sql = String.format("SELECT %s FROM [%s] WHERE %s", selectionString, tableName, whereClause);
        
        Cursor c = this.rawQuery(sql, selectionArgs);
        if (c.moveToNext()) {
            this.loadBinaryFileModel(c, binModelToFill);
        }
        c.close();
    }
    
    public LinkedList<BinaryFileModel> getModelsWithState(BinaryFileModel.Status status) {
        String whereClause = "Status = ?";
        
        // Status is compared by ordinal, matching how bindModelValues stores it.
        String[] selectionArgs = {String.valueOf(status.ordinal())};
        String selectionString = this.getDefaultSelectString();

        String sql = String.format("SELECT %s FROM [%s] WHERE %s", selectionString, BinaryDatabaseService.TABLE_NAME, whereClause);
        
        return this.loadBinaryFileModels(sql, selectionArgs);
    }

    /**
     * Same query as getModelsWithState, keyed by rowid; rowids are unique, so no entry overwrites
     * another.
     */
    public HashMap<Long, BinaryFileModel> getModelsWithStateAsDict(BinaryFileModel.Status status) {
        String whereClause = "Status = ?";

        String[] selectionArgs = {String.valueOf(status.ordinal())};
        String selectionString = this.getDefaultSelectString();

        String sql = String.format("SELECT %s FROM [%s] WHERE %s", selectionString, BinaryDatabaseService.TABLE_NAME, whereClause);

        LinkedList<BinaryFileModel> files = this.loadBinaryFileModels(sql, selectionArgs);
        HashMap<Long, BinaryFileModel> result = new HashMap<>();

        for (BinaryFileModel item : files) {
            result.put(item.getId(), item);
        }

        return result;
    }

    /**
     * Returns all file rows attached to one loaded object.
     */
    public LinkedList<BinaryFileModel> getModelsForObject(String metaObjectId, String metaObjectLoadId) {
        String whereClause = "[MetaObjectId] = ? AND [MetaObjectLoadId] = ?";
        String[] selectionArgs = {metaObjectId, metaObjectLoadId};
        String selectionString = this.getDefaultSelectString();

        String sql = String.format("SELECT %s FROM [%s] WHERE %s", selectionString, BinaryDatabaseService.TABLE_NAME, whereClause);
        
        return this.loadBinaryFileModels(sql, selectionArgs);
    }
    
    /**
     * Returns a fresh model, left as constructed when no row has this id.
     */
    public BinaryFileModel loadBinaryFileModelByRowId(long id) {
        BinaryFileModel binFileModel = new BinaryFileModel();
        this.loadBinaryFileModelByRowId(id, binFileModel);
        
        return binFileModel;
    }
    
    private LinkedList<BinaryFileModel> loadBinaryFileModels(String query, String[] args) {
        LinkedList<BinaryFileModel> result = new LinkedList<>();
        Cursor c = this.rawQuery(query, args);

        while (c.moveToNext()) {
            BinaryFileModel binFileModel = new BinaryFileModel();
            this.loadBinaryFileModel(c, binFileModel);
            result.add(binFileModel);
        }

        c.close();
        
        return result;
    }
    
    /**
     * Fills the model by column name, so it works with any select built by getDefaultSelectString
     * and ignores columns it does not know.
     */
    private BinaryFileModel loadBinaryFileModel(Cursor c, BinaryFileModel bf) {
        
        for (String colName : c.getColumnNames()) {
            int index = c.getColumnIndex(colName);
            
            if (colName.equals("rowid")) {
                bf.setId(c.getLong(index));
            }
            else if (colName.equals("Status")) {
                int enumVal = c.getInt(index);
                // The stored ordinal indexes back into the enum and must be within its range; for
                // example 0 gives the first constant.
                BinaryFileModel.Status status = BinaryFileModel.Status.values()[enumVal];
                bf.setStatus(status);
            }
            else if (colName.equals("TransferStatus")) {
                int enumVal = c.getInt(index);
                BinaryFileModel.TransferStatus transferStatus = BinaryFileModel.TransferStatus.values()[enumVal];
                bf.setTransferStatus(transferStatus);
            }
            else if (colName.equals("TransferedBytes")) {
                bf.setTransferedBytes(c.getLong(index));
            }
            else if (colName.equals("FileSize")) {
                bf.setFileSize(c.getLong(index));
            }
            else if (colName.equals("FileHash")) {
                bf.setFileHash(c.getString(index));
            }
            else if (colName.equals("ServiceId")) {
                bf.setServiceId(c.getString(index));
            }
            else if (colName.equals("FileName")) {
                bf.setFileName(c.getString(index));
            }
            else if (colName.equals("LocalPath")) {
                bf.setLocalPath(c.getString(index));
            }
            else if (colName.equals("MetaObjectId")) {
                bf.setMetaObjectId(c.getString(index));
            }
            else if (colName.equals("MetaObjectLoadId")) {
                bf.setMetaObjectLoadId(c.getString(index));
            }
            else if (colName.equals("FieldNameData")) {
                bf.setFieldNameData(c.getString(index));
            }
            else if (colName.equals("FieldNamePath")) {
                bf.setFieldNamePath(c.getString(index));
            }
            else if (colName.equals("Created")) {
                // Dates are parsed with the pattern yyyy-MM-dd HH:mm:ss.
                bf.setCreated(Util.dateFromString(c.getString(index), "yyyy-MM-dd HH:mm:ss"));
            }
            else if (colName.equals("Changed")) {
                bf.setChanged(Util.dateFromString(c.getString(index), "yyyy-MM-dd HH:mm:ss"));
            }
        }
        
        return bf;
    }
    
    /**
     * The order here is the column order of the table and of all generated SQL; SQLite accepts
     * BIGINT and DATETIME as type names.
     */
    private void initObjectExtraColumns() {
        mBinaryColumns.put("Status", "INTEGER");
        mBinaryColumns.put("TransferStatus", "INTEGER");
        mBinaryColumns.put("TransferedBytes", "BIGINT");
        mBinaryColumns.put("FileSize", "BIGINT");
        mBinaryColumns.put("FileHash", "TEXT");
        mBinaryColumns.put("ServiceId", "TEXT");
        mBinaryColumns.put("FileName", "TEXT");
        mBinaryColumns.put("LocalPath", "TEXT");
        mBinaryColumns.put("MetaObjectId", "TEXT");
        mBinaryColumns.put("MetaObjectLoadId", "TEXT");
        mBinaryColumns.put("FieldNameData", "TEXT");
        mBinaryColumns.put("FieldNamePath", "TEXT");
        mBinaryColumns.put("Created", "DATETIME");
        mBinaryColumns.put("Changed", "DATETIME");
    }
}
