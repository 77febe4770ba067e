/*
 * Keeps one process-wide SQLCipher database handle and runs the app's local storage through it:
 * cached search pages, pending edits (savecache), offline object copies with their elements,
 * turnover trees, global key-value pairs and sync timestamps. Most public methods first call
 * initDB when the static handle is null or closed. initDB either opens the encrypted file or
 * builds it from a bundled asset. storeToOfflineDB turns date fields into epoch seconds and moves
 * large values into serialized files, and loadObjectFields reverses both steps, so the two must be
 * changed together.
 */
package de.bralevel.dashface.models;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Debug;
import android.text.TextUtils;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.google.common.base.Joiner;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.R;
import de.bralevel.dashface.enums.SearchFieldType;
import de.bralevel.dashface.features.handshake.DBUtil;
import de.bralevel.dashface.features.logging.LogDatabaseService;
import de.bralevel.dashface.features.logging.LogLevel;
import de.bralevel.dashface.features.logging.LoggableSQLiteStatement;
import de.bralevel.dashface.helper.DBUpdate;
import de.bralevel.dashface.helper.Holder;
import de.bralevel.dashface.helper.Util;
import de.bralevel.dashface.models.turnover.TurnoverElementModel;
import de.bralevel.dashface.models.turnover.TurnoverModel;
import de.bralevel.dashface.offline.OfflineDatabaseBaseService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.sqlcipher.Cursor;
import net.sqlcipher.DatabaseUtils;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;

public class SearchResult {

    /**
     * Context for database paths, manifest metadata and the password lookup; initDB fills it from
     * the application instance only while it is null, so a value given to setContext beforehand
     * takes precedence.
     */
    private static Context mContext = null;
    /**
     * The single shared handle that every query uses. initDB reassigns it, and closeDB closes it
     * without clearing the reference, so callers test both null and isOpen before use.
     */
    private static SQLiteDatabase sDatabase = null; //keeps the database open
    /**
     * Name of the unencrypted asset copy; it serves only as the source for the encrypted export in
     * initDB.
     */
    private static final String DATABASE_NAME = "smartCRM.sqlite";
    /**
     * Encrypted database that later sessions open; whether this file exists decides which branch
     * initDB takes.
     */
    private static final String DATABASE_NAME_ENC = "smartCRMENC.sqlite";
    /**
     * A String literal is interned, so this monitor is shared with any other code that
     * synchronizes on the same literal.
     */
    private static final String Lock = "dblock";

    /**
     * Builds "DELETE FROM table" plus an optional WHERE and binds the arguments from position 1 in
     * array order; for example clause "id = ?" with {"7"} binds "7" to position 1. A null or empty
     * clause deletes every row. It does not call initDB: a closed handle throws
     * IllegalStateException.
     */
    private static void delete(String tableName, String optionalWhereClause, String[] optionalWhereArgs) {
        synchronized (Lock) {
            if (!sDatabase.isOpen())
                throw new IllegalStateException("database not open");

            LoggableSQLiteStatement statement = null;
            try {
                statement = new LoggableSQLiteStatement(CoreModel.getInstance(), sDatabase,
                        "DELETE FROM " + tableName + (!TextUtils.isEmpty(optionalWhereClause) ? " WHERE " + optionalWhereClause : ""));
                if (optionalWhereArgs != null) {
                    int i = 1;
                    for (String arg : optionalWhereArgs) {
                        statement.bind(i, arg);
                        i++;
                    }
                }
                statement.execute();
            } catch (Exception exception) {
                // The failure is written to the log database before it is rethrown, so it is
                // recorded even if the caller swallows it.
                LogDatabaseService.INSTANCE.addLog(LogLevel.Exception, "SearchResult", "delete", exception);
                throw exception;
            } finally {
                if (statement != null) {
                    statement.close();
                }
            }
        }
    }

    /**
     * Returns column 0 of the first row as an int, or -1 when there are no rows. Any exception,
     * including a null cursor from rawQuery, yields 0 instead. Callers that test "< 0" or "> 0"
     * therefore see an error differently from "no row".
     */
    private static int performReadIntQuery(String query, String[] bindArgs) {
        if (sDatabase == null || !sDatabase.isOpen()) {
            initDB();
        }
        try {
            Cursor cursor = rawQuery(query, bindArgs);
            int retVal = -1;
            // The loop with an immediate break reads at most the first row.
            while (cursor.moveToNext()) {
                retVal = cursor.getInt(0);
                break;
            }
            cursor.close();
            return retVal;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Same first-row read as performReadIntQuery but for text, with null meaning no rows. There is
     * no try block, so a null cursor from rawQuery surfaces as a NullPointerException.
     */
    private static String performReadStringQuery(String query, String[] bindArgs) {
        if (sDatabase == null || !sDatabase.isOpen()) {
            initDB();
        }
        Cursor cursor = rawQuery(query, bindArgs);
        String retVal = null;
        while (cursor.moveToNext()) {
            retVal = cursor.getString(0);
            break;
        }
        cursor.close();
        return retVal;
    }

    /**
     * Collects column 0 of every row in cursor order. It returns an empty list on a null cursor or
     * on any exception. It does not open the database itself.
     */
    private static List<String> performReadStringsQuery(String query, String[] bindArgs) {
        List<String> list = new ArrayList<String>();
        try {
            Cursor cursor = rawQuery(query, bindArgs);
            if (cursor == null) {
                return list;
            }
            while (cursor.moveToNext()) {
                list.add(cursor.getString(0));
            }
            cursor.close();
        } catch (Exception e) {
            return new ArrayList<String>();
        }
        return list;
    }

    /**
     * Runs the given SQL without bind arguments and returns the DatabaseUtils.dumpCursor text of
     * all rows. Any exception becomes "Error!" followed by the message instead of being thrown.
     */
    public static String getStringFromRaw(String query) {
        if (sDatabase == null || !sDatabase.isOpen()) {
            initDB();
        }
        try {
            Cursor cursor = rawQuery(query, null);
            StringBuilder builder = new StringBuilder();
            DatabaseUtils.dumpCursor(cursor, builder);
            cursor.close();
            return builder.toString();
        } catch (Exception e) {
            return "Error!\n" + e.getMessage();
        }
    }

    /**
     * Works on the database passed in, not on sDatabase. Column names come from cursor metadata,
     * so an empty table still yields its columns. A failing query, such as an unknown table,
     * returns null.
     */
    public static List<String> GetColumns(SQLiteDatabase db, String tableName) {
        List<String> ar = null;
        Cursor c = null;
        try {
            c = db.rawQuery("select * from " + tableName + " limit 1", null);
            if (c != null) {
                ar = new ArrayList<String>(Arrays.asList(c.getColumnNames()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }
        return ar;
    }


    /**
     * Reopens the handle first so the deletes run on a freshly opened connection, then empties ten
     * tables under Lock and finishes with VACUUM to shrink the file. All steps share one try, so
     * the first failure skips the rest and is only printed. The status table is left alone, so the
     * stored schema version survives.
     */
    public static void clearData() {

        System.out.println("clearData() - lösche Daten");

        closeDB();
        initDB();

        synchronized (Lock) {
            try {
                // Field rows are removed before their parent searchresult rows, and the same
                // child-first order is used for savecache below.
                execSQL("DELETE FROM searchresultfield");
                execSQL("DELETE FROM searchresult");
                execSQL("DELETE FROM globalvalue");
                execSQL("DELETE FROM savecache");
                execSQL("DELETE FROM savecachefield");
                execSQL("DELETE FROM sync");
                execSQL("DELETE FROM offlineObjectElement");
                execSQL("DELETE FROM offlineObject");
                execSQL("DELETE FROM offlineTurnover");
                execSQL("DELETE FROM offlineTurnoverElement");
                execSQL("VACUUM");
            } catch (Exception e){
                e.printStackTrace();
            }

        }
    }

    /**
     * Closing leaves sDatabase non-null but not open, which makes the next guarded call run initDB
     * again.
     */
    public static void closeDB() {
        if (sDatabase != null)
            sDatabase.close();
    }

    /**
     * Copies an asset into the app's database directory under the asset's own name.
     */
    private static void extractAssetToDatabaseDirectory(String assetSource) throws IOException {
        File goal = DashfaceApplication.getInstance().getDatabasePath(DATABASE_NAME);
        // mkdirs makes sure the database directory exists, creating the target path itself as a
        // directory when nothing is there. The delete then removes that empty directory or an
        // older file, so FileOutputStream can create a fresh file.
        goal.mkdirs();
        goal.delete();

        InputStream inputStream = DashfaceApplication.getInstance().getAssets().open(assetSource);
        File databaseFile = DashfaceApplication.getInstance().getDatabasePath(assetSource);
        FileOutputStream output = new FileOutputStream(databaseFile);

        // Copies in 4096-byte chunks until read returns -1 at end of stream.
        byte[] buffer = new byte[4096];
        int bytesRead = inputStream.read(buffer);
        while (bytesRead > 0) {
            output.write(buffer, 0, bytesRead);
            bytesRead = inputStream.read(buffer);
        }

        inputStream.close();

        output.flush();
        output.close();
    }

    /**
     * Loads the native SQLCipher libraries and closes any open handle before doing anything else.
     * If the encrypted file exists it is opened and its stored version is checked. Otherwise the
     * plain asset is copied and exported into the encrypted file. Failure to open and a rejected
     * version both delete the files and call initDB again, which then takes the creation branch
     * because the encrypted file is gone.
     */
    public static void initDB() {
        if (mContext == null)
            mContext = DashfaceApplication.getInstance();
        SQLiteDatabase.loadLibs(mContext);

        File databaseFile = mContext.getDatabasePath(DATABASE_NAME);
        File databaseFileEnc = mContext.getDatabasePath(DATABASE_NAME_ENC);

        // Closing before reassigning keeps repeated initDB calls from leaving earlier handles
        // open.
        if (sDatabase != null && sDatabase.isOpen())
            sDatabase.close();

        if (databaseFileEnc.exists()) {
            System.out.println("verschlüsselte DB existiert!, is File? " + databaseFileEnc.isFile());
            try {
                sDatabase = SQLiteDatabase.openDatabase(databaseFileEnc.getPath(), DBUtil.getDatabasePassword(mContext), null, SQLiteDatabase.CREATE_IF_NECESSARY, OfflineDatabaseBaseService.hook);
            } catch (Exception e) {
                // Deleting both databases and the file sends the recursive call into the creation
                // branch. All local data is lost and replaced by the asset contents.
                System.out.println(mContext.deleteDatabase(DATABASE_NAME));
                System.out.println(mContext.deleteDatabase(DATABASE_NAME_ENC));
                System.out.println(databaseFileEnc.delete());

                initDB();
                return;
            }
            // synchronous=FULL makes SQLite sync to disk at every commit on this connection.
            sDatabase.execSQL("PRAGMA synchronous=FULL");
            String db_version = DBUpdate.GetDBVersion(sDatabase);
            String currentVersion = "";
            // The database is kept when a version is stored and either it equals the manifest's
            // DatabaseVersion or Util.isServiceAHigherThanB("2.4.0", stored) returns false. A
            // stored version that differs from the manifest is therefore still kept and upgraded
            // whenever that helper returns false for it. A null stored version always leads to the
            // wipe branch.
            if (db_version != null && (hasDatabaseVersionChanged(db_version) == false || Util.isServiceAHigherThanB("2.4.0", db_version) == false)) {
                System.out.println("DataBaseVersion may NOT Changed");
                Cursor cursor = rawQuery("SELECT version FROM status", null);
                try {
                    final PackageManager pm = mContext.getPackageManager();
                    ApplicationInfo ai;
                    ai = pm.getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
                    // DatabaseVersion comes from the application's manifest meta-data. It stays ""
                    // if the package lookup fails.
                    currentVersion = (String) ai.metaData.get("DatabaseVersion");
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                // A status row is inserted when the table is empty or its first row has a null
                // version. The timestamp is epoch milliseconds and the version is the manifest
                // value.
                boolean needInsert = true;
                while (cursor.moveToNext()) {
                    if (cursor.getString(0) != null) {
                        needInsert = false;
                    }
                    break;
                }
                if (needInsert) {
                    execSQL("INSERT INTO status (timestamp, version) VALUES (?, ?)", new String[]{String.valueOf(Calendar.getInstance().getTimeInMillis()), currentVersion});
                }
                cursor.close();

                // Runs after the status row is ensured, with the manifest version as the upgrade
                // target.
                DBUpdate.UpdateDBToVersion(sDatabase, currentVersion);

            } else {
                System.out.println("DataBaseVersionChanged");
                // The handle is closed before the files are deleted, then the recursive initDB
                // rebuilds from the asset.
                closeDB();
                System.out.println(mContext.deleteDatabase(DATABASE_NAME));
                System.out.println(mContext.deleteDatabase(DATABASE_NAME_ENC));
                System.out.println(databaseFileEnc.delete());


                initDB();
            }
        } else {
            try {
                //Datenbank aus dem assets Ordner lesen
                System.out.println("Datenbank existiert nicht - wird erstellt");
                // The asset is written under the plain name, which the openOrCreateDatabase call
                // below then opens.
                extractAssetToDatabaseDirectory(DATABASE_NAME);

                //Zu Beginn wird unverschlüsselt gestartet
                sDatabase = SQLiteDatabase.openOrCreateDatabase(databaseFile, "", null);
                // Attaches the encrypted file with the password as key, copies schema and data
                // into it with sqlcipher_export, and detaches it again. The plain handle is then
                // closed and the encrypted file is reopened as sDatabase.
                sDatabase.rawExecSQL(String.format("ATTACH DATABASE '%s' AS encrypted KEY '%s'", databaseFileEnc.getAbsolutePath(), new String(DBUtil.getDatabasePassword(mContext))));
                sDatabase.rawExecSQL("select sqlcipher_export('encrypted')");
                sDatabase.rawExecSQL("DETACH DATABASE encrypted");
                sDatabase.close();

                // From here on sDatabase points to the encrypted file, and the next initDB takes
                // the first branch because that file now exists.
                sDatabase = SQLiteDatabase.openOrCreateDatabase(databaseFileEnc.getPath(), DBUtil.getDatabasePassword(mContext), null);
            } catch (IOException e) {
                // Errors are only printed, so sDatabase may be left null or closed. This is why
                // several callers check it again after initDB.
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Convenience overload for statements without bind arguments.
     */
    private static void execSQL(String query) {
        execSQL(query, null);
    }

    /**
     * Logs the SQL and arguments at verbose level when the app has debug permissions or a debugger
     * is attached. It returns silently when sDatabase is null and does not call initDB. Taking
     * Object[] lets callers bind non-strings, as updateSyncState does with an Integer.
     */
    private static void execSQL(String query, Object[] params) {
        if (DashfaceApplication.getInstance().hasDebugPermissions() || Debug.isDebuggerConnected())
            Log.v("DB", query);
        if (sDatabase == null)
            return;
        if (params == null) {
            sDatabase.execSQL(query);
        } else {
            if (DashfaceApplication.getInstance().hasDebugPermissions() || Debug.isDebuggerConnected())
                Log.v("DB", "Args: " + StringUtils.join(params, ", "));
            sDatabase.execSQL(query, params);
        }
    }

    /**
     * Returns null instead of throwing on any SQL error, after printing the stack trace. Callers
     * that call moveToNext without a null check turn such an error into a NullPointerException.
     * With null params the debug line prints "Args: null".
     */
    private static Cursor rawQuery(String query, String[] params) {
        if (DashfaceApplication.getInstance().hasDebugPermissions() || Debug.isDebuggerConnected()) {
            Log.v("DB", query);
            Log.v("DB", "Args: " + StringUtils.join(params, ", "));
        }
        try {
            return sDatabase.rawQuery(query, params);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads cached search results for one view and page. The search key is matched with LIKE
     * rather than equality, so a stored key that merely contains searchKey also matches. objectId
     * is not part of the query and is only stamped onto each result. Results whose keyPropertyName
     * value was already seen earlier in this call are dropped, so the first row wins.
     */
    public static List<MetaObjectModel> loadResults(String objectId, String viewId, String searchKey, int pageNumber, String keyPropertyName) {
        List<MetaObjectModel> objects = new ArrayList<MetaObjectModel>();
        if (sDatabase == null || !sDatabase.isOpen()) {
            initDB();
        }
        Map<String, String> primaryKeys = new HashMap<String, String>();

        String query;
        query = "SELECT searchresultid, canModify, canDelete FROM searchresult WHERE metaViewId=? AND searchKey LIKE ? AND page=?";
        // The pattern is concatenated, not formatted, so "%%" stays doubled. For example "abc"
        // becomes "%%abc%%", which LIKE treats like "%abc%" because consecutive % match the same
        // as one.
        Cursor cursor = rawQuery(query, new String[]{viewId, "%%" + searchKey + "%%", new Integer(pageNumber).toString()});

        while (cursor.moveToNext()) {
            long idObjectId = cursor.getLong(0);
            long canModify = cursor.getLong(1);
            long canDelete = cursor.getLong(2);

            Map<String, String> fields = new HashMap<String, String>();
            // The field rows are fetched per result row, one extra query for each cached result.
            Cursor fieldCursor = rawQuery("SELECT name, value FROM searchresultfield WHERE searchresultid=?", new String[]{new Integer((int) idObjectId).toString()});
            boolean isDuplicate = false;
            try {
                while (fieldCursor.moveToNext()) {
                    String name = fieldCursor.getString(0);
                    String value = fieldCursor.getString(1);
                    fields.put(name, value);
                    // A null field name throws here. The catch ends reading that result's fields
                    // but keeps what was read so far.
                    if (name.equals(keyPropertyName)) {
                        if (primaryKeys.containsKey(value)) {
                            isDuplicate = true;
                        } else {
                            primaryKeys.put(value, value);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            fieldCursor.close();

            // A duplicate's fields were still read completely. It is only left out of the returned
            // list.
            if (isDuplicate == false) {
                MetaObjectModel object = new MetaObjectModel(fields);
                object.setMetaObjectId(objectId);
                object.setCanModify(canModify != 0);
                object.setCanDelete(canDelete != 0);
                objects.add(object);
            }
        }

        cursor.close();
        return objects;
    }

    /**
     * Stores one page of results for a view and search key. Page 1 first removes every cached
     * searchresult row for that view and key, and later pages append. All rows of the page are
     * inserted inside one transaction.
     */
    public static void saveResult(String viewId, String searchKey, int pageNumber, List<MetaObjectModel> objects) {
        if (sDatabase == null || !sDatabase.isOpen()) {
            initDB();
        }

        if (sDatabase == null) {
            return;
        }

        //auf Seite 1 wird Seite vollständig gelöscht, dann reinschreiben
        if (pageNumber == 1) {
            // delete throws on a closed handle, which the initDB call above is there to avoid.
            delete("searchresult", "metaViewId=? AND searchKey=?", new String[]{viewId, searchKey});
        }

        if (sDatabase == null || !sDatabase.isOpen()) {
            return;
        }
        sDatabase.beginTransaction();
        try {
            // The page number is an int embedded with %d, so bind positions 1 to 4 refer to the
            // remaining placeholders (view, key, canModify, canDelete).
            LoggableSQLiteStatement statement = new LoggableSQLiteStatement(CoreModel.getInstance(), sDatabase, String.format("INSERT INTO searchresult (metaViewId, searchKey, page, canModify, canDelete) VALUES (?, ?, %d, ?, ?)", pageNumber));
            LoggableSQLiteStatement fieldStatement = new LoggableSQLiteStatement(CoreModel.getInstance(), sDatabase, "INSERT INTO searchresultfield (searchresultid, name, value) VALUES (?, ?, ?)");
            statement.setLogging(false);
            fieldStatement.setLogging(false);
            // Iterates a copied list, so later changes to the caller's list do not affect this
            // loop.
            for (MetaObjectModel object : new ArrayList<MetaObjectModel>(objects)) {
                statement.bindString(1, viewId);
                statement.bindString(2, searchKey);
                statement.bindLong(3, object.getCanModify() ? 1 : 0);
                statement.bindLong(4, object.getCanDelete() ? 1 : 0);
                // executeInsert returns the new row id, which becomes searchresultid for that
                // object's field rows.
                long objectId = statement.executeInsert();
                statement.clearBindings();
                // An object without a field map still gets its searchresult row, just no field
                // rows.
                if (object.getFields() == null) {
                    continue;
                }
                for (String fieldName : object.getFields().keySet()) {

                    String value = object.getFields().get(fieldName);
                    // Null field values are stored as empty strings because bindString is used for
                    // every value.
                    if (value == null) {
                        value = "";
                    }

                    fieldStatement.bindLong(1, objectId);
                    fieldStatement.bindString(2, fieldName);
                    fieldStatement.bindString(3, value);
                    fieldStatement.executeInsert();
                    fieldStatement.clearBindings();
                }
            }
            // Marking the transaction successful before endTransaction commits the whole page. An
            // exception skips this line, and endTransaction in finally then rolls everything back.
            sDatabase.setTransactionSuccessful();
            fieldStatement.close();
            statement.close();
        } finally {
            sDatabase.endTransaction();

        }

    }

    /**
     * Counts cached result rows for a view and key across all pages, using exact key equality
     * unlike loadResults. viewId is inlined with single quotes doubled, and String.valueOf turns a
     * null into the text "null". There is no initDB call, so the database must already be open.
     */
    public static int totalResults(String viewId, String searchKey) {
        LoggableSQLiteStatement statement = new LoggableSQLiteStatement(CoreModel.getInstance(), sDatabase, String.format("SELECT count(*) FROM searchresult WHERE metaViewId='%s' AND searchKey=?", String.valueOf(viewId).replace("'", "''")));
        statement.bindString(1, searchKey);
        int ret = (int) statement.simpleQueryForLong();
        statement.close();
        return ret;
    }

    /**
     * Counts every offlineObject row, including rows marked wasDeleted.
     */
    public static int getOfflineObjectCount() {
        if (sDatabase == null || !sDatabase.isOpen()) {
            initDB();
        }
        LoggableSQLiteStatement statement = new LoggableSQLiteStatement(CoreModel.getInstance(), sDatabase, "SELECT count(*) FROM offlineObject");
        int ret = (int) statement.simpleQueryForLong();
        statement.close();
        return ret;
    }

    /**
     * Concatenates the map values in iteration order with no separator; an empty map gives "". For
     * a HashMap that order follows hashing, not insertion.
     */
    public static String searchKeyFromMap(Map<String, String> searchDict) {
        StringBuilder sb = new StringBuilder();
        for (String value : searchDict.values()) {
            sb.append(value);
        }
        return sb.toString();
    }

    /**
     * Records a pending edit for one object and returns its savecache id. If an entry of the same
     * metaObjectId has a field named keyPropertyName with the same value, the edits are merged
     * into it. New values win, old fields missing from the new map are kept, and the old field
     * rows are deleted and rewritten. Example: stored {Name:"A", City:"B"} plus new {Id:"5",
     * Name:"C"} stores {Id:"5", Name:"C", City:"B"}. Without a match a new savecache row is
     * inserted.
     */
    public static int saveUpdate(String metaObjectId, boolean isNew, boolean isDeleted, Map<String, String> objectValues, String keyPropertyName, String metaViewName, String metaViewId) {
        if (sDatabase == null || !sDatabase.isOpen()) {
            initDB();
        }

        int saveCacheId = -1;
        Map<String, String> objectValuesOld = null;
        if (objectValues.containsKey(keyPropertyName)) {
            //TODO: hier stimmt was nicht. Mehrfache Vorkommen überprüfen
            String query = "SELECT savecache.id FROM savecache JOIN savecachefield ON savecachefield.savecacheid = savecache.id WHERE savecachefield.name = ? AND savecachefield.value = ? AND savecache.metaObjectId = ?";
            // Only the first matching savecache id is used.
            Cursor cursor = rawQuery(query, new String[]{keyPropertyName, objectValues.get(keyPropertyName), metaObjectId});
            while (cursor.moveToNext()) {
                saveCacheId = (int) cursor.getLong(0);
                break;
            }

            //Bereits bestehende Änderungen mit bestehenden Objekt vereinen
            if (saveCacheId >= 0) {
                Cursor oldFieldCursor = rawQuery("SELECT name, value FROM savecachefield WHERE savecacheId = ?", new String[]{String.valueOf(saveCacheId)});
                // The merge works on a copy, so the caller's objectValues map is not modified.
                objectValuesOld = new HashMap<String, String>(objectValues);
                while (oldFieldCursor.moveToNext()) {
                    int columnIndex = oldFieldCursor.getColumnIndex("name");
                    if (columnIndex > -1 && !oldFieldCursor.isNull(columnIndex)) {
                        String name = oldFieldCursor.getString(columnIndex);

                        columnIndex = oldFieldCursor.getColumnIndex("value");

                        String value = "";
                        if (columnIndex > -1 && !oldFieldCursor.isNull(columnIndex)) {
                            value = oldFieldCursor.getString(columnIndex);
                        }
                        // Old values only fill names absent from the new values, which gives the
                        // new values precedence.
                        if (objectValuesOld.containsKey(name) == false) {
                            objectValuesOld.put(name, value);
                        }

                    }

                }
                oldFieldCursor.close();
                // The old field rows are removed here because the loop at the end reinserts the
                // full merged set.
                delete("savecachefield", "savecacheId = ?", new String[]{String.valueOf(saveCacheId)});

            }
            cursor.close();
        }



        // A missing metaViewId is logged together with the current stack trace, and saving
        // continues.
        if (metaViewId == null) {
            StackTraceElement[] trace = Thread.currentThread().getStackTrace();
            LogDatabaseService.INSTANCE.addLog(LogLevel.Exception, "SaveUpdate", "metaViewId = null: " + ArrayUtils.toString(trace));
        }

        if (saveCacheId < 0) {
            // metaObjectId is inlined with its quotes doubled, while the other values are bound.
            // Only this insert sets isNew; the update branch below changes isDeleted and
            // metaViewId but leaves isNew as first stored.
            LoggableSQLiteStatement statement = new LoggableSQLiteStatement(CoreModel.getInstance(), sDatabase, String.format("INSERT INTO savecache (metaObjectId, metaViewName, isNew, isDeleted, metaViewId) VALUES ('%s', ?, ?, ?, ?)", String.valueOf(metaObjectId).replace("'", "''")));
            statement.bindString(1, metaViewName);
            statement.bindLong(2, isNew ? 1 : 0);
            statement.bindLong(3, isDeleted ? 1 : 0);
            statement.bind(4, metaViewId);
            saveCacheId = (int) statement.executeInsert();
            statement.close();
        } else {
            ContentValues cv = new ContentValues();
            cv.put("isDeleted", isDeleted ? 1 : 0);
            // metaViewId is updated only when one is given, so a null keeps the earlier value.
            if (metaViewId != null) {
                cv.put("metaViewId", metaViewId);
            }
            String[] params = {String.valueOf(saveCacheId)};
            sDatabase.update("savecache", cv, "id = ?", params);
        }

        // Without a merge, the caller's values are written unchanged.
        if (objectValuesOld == null) {
            objectValuesOld = objectValues;
        }

        // The savecache id is embedded with %d. The loop iterates the map's own key set, so
        // containsKey is true and only null values become "".
        LoggableSQLiteStatement fieldStatement = new LoggableSQLiteStatement(CoreModel.getInstance(), sDatabase, String.format("INSERT INTO savecachefield (savecacheId, name, value) VALUES (%d, ?, ?)", saveCacheId));
        for (String key : objectValuesOld.keySet()) {
            fieldStatement.bindString(1, key);
            fieldStatement.bindString(2, objectValuesOld.containsKey(key) && objectValuesOld.get(key) != null ? objectValuesOld.get(key) : "");
            fieldStatement.executeInsert();
            fieldStatement.clearBindings();
        }

        fieldStatement.close();
        return saveCacheId;
    }

    /**
     * Builds a MetaObjectModel for each savecache row in id order, skipping ids listed in
     * loadedObjectIds. Fields are always read because the primary key comes from them, but they
     * are attached only when loadValues is true. A data template must exist for every cached
     * metaObjectId, since templateModel is dereferenced.
     */
    public static List<MetaObjectModel> loadSavedObjects(List<Integer> loadedObjectIds, CoreModel coreModel, boolean loadValues) {
        if (sDatabase == null || !sDatabase.isOpen()) {
            initDB();
        }
        List<MetaObjectModel> objects = new ArrayList<MetaObjectModel>();
        if (sDatabase == null) {
            return objects;
        }
        Cursor cursor = rawQuery("SELECT id, metaObjectId, metaViewName, isNew, isDeleted, metaViewId FROM savecache ORDER BY id", null);

        while (cursor.moveToNext()) {
            int saveCacheId = (int) cursor.getLong(0);
            // The int id is autoboxed, so List.contains compares Integer values rather than
            // treating it as an index.
            if (loadedObjectIds.contains(saveCacheId)) {
                continue;
            }

            String metaObjectId = cursor.getString(1);
            String metaViewName = cursor.getString(2);
            // Only a stored value of exactly 1 counts as true.
            boolean isNew = (cursor.getLong(3) == 1 ? true : false);
            boolean isDeleted = (cursor.getLong(4) == 1 ? true : false);
            String metaViewId = cursor.getString(5);

            MetaObjectModel object = new MetaObjectModel();

            DataTemplateModel templateModel = coreModel.getDataTemplatesByKey().get(metaObjectId);

            Map<String, String> objectFields = loadSaveCacheFields(saveCacheId, templateModel, false);
            if (loadValues) {
                object.setFields(objectFields);
            }
            if (templateModel.getKeyField() != null && objectFields.containsKey(templateModel.getKeyField().getName())) {
                object.setPrimaryKey(objectFields.get(templateModel.getKeyField().getName()));
            }
            object.setMetaObjectId(metaObjectId);
            object.setCanModify(true);
            object.setIsNew(isNew);
            object.setIsDeleted(isDeleted);
            object.setLastSaveMetaViewId(metaViewId);
            // hasChanged is set only for entries that are neither new nor deleted, which marks
            // them as edits of existing objects.
            if (object.getIsNew() == false && object.getIsDeleted() == false) {
                object.setHasChanged(true);
            }
            object.setSaveCacheId(saveCacheId);
            // The view name is carried in the object's tag.
            object.setTag(metaViewName);
            objects.add(object);
        }
        cursor.close();
        return objects;
    }

    /**
     * Returns name to value for one savecache entry. With onlyDisplayFields the query is limited
     * to the template's display field names, which are written into the IN list in single quotes
     * rather than bound. An empty display list returns an empty map without querying. If a name
     * repeats, the last row wins, and dataModel is read only in the display-field case.
     */
    public static Map<String, String> loadSaveCacheFields(int saveCacheId, DataTemplateModel dataModel, boolean onlyDisplayFields) {
        Map<String, String> fields = new HashMap<String, String>();
        Cursor fieldCursor = null;
        if (onlyDisplayFields) {
            if (dataModel.getDisplayFields().size() == 0) {
                return new HashMap<String, String>();
            }
            List<String> quoteSurroundedDisplayFieldNames = new ArrayList<String>();
            for (DataTemplateFieldModel displayField : dataModel.getDisplayFields()) {
                quoteSurroundedDisplayFieldNames.add("'" + displayField.getName() + "'");
            }
            fieldCursor = rawQuery("SELECT id, savecacheId, name, value FROM savecachefield WHERE savecacheId = ? AND name IN (" + Joiner.on(", ").join(quoteSurroundedDisplayFieldNames) + ")",
                    new String[]{String.valueOf(saveCacheId)});
        } else {
            fieldCursor = rawQuery("SELECT id, savecacheId, name, value FROM savecachefield WHERE savecacheId = ?", new String[]{String.valueOf(saveCacheId)});
        }
        while (fieldCursor.moveToNext()) {
            String name = fieldCursor.getString(2);
            String value = fieldCursor.getString(3);
            fields.put(name, value);
        }
        fieldCursor.close();
        return fields;
    }

    /**
     * Field rows are deleted before the parent row. delete requires an open handle, hence the
     * initDB call.
     */
    public static void deleteSavedObject(int saveCacheId) {
        if (sDatabase == null || !sDatabase.isOpen()) {
            initDB();
        }
        delete("savecachefield", "savecacheId = ?", new String[]{String.valueOf(saveCacheId)});
        delete("savecache", "id = ?", new String[]{String.valueOf(saveCacheId)});
    }

    /**
     * Returns false when the database cannot be opened or the count is zero; the loop returns on
     * the first count row.
     */
    public static boolean hasSavedObjects() {
        if (sDatabase == null || !sDatabase.isOpen()) {
            initDB();
        }
        if (sDatabase == null || !sDatabase.isOpen()) {
            return false;
        }
        Cursor cursor = rawQuery("Select count(*) FROM savecache", null);

        while (cursor.moveToNext()) {
            int count = (int) cursor.getLong(0);
            cursor.close();
            return count > 0;
        }

        cursor.close();
        return false;
    }

    /**
     * Loads the entries without values just to collect their ids, then deletes them one at a time.
     * This relies on CoreModel templates existing for each entry, as loadSavedObjects requires.
     */
    public static void deleteAllSavedObjects() {
        List<MetaObjectModel> objects = loadSavedObjects(new ArrayList<Integer>(), CoreModel.getInstance(), false);
        for (MetaObjectModel object : objects) {
            deleteSavedObject(object.getSaveCacheId());
        }
    }

    /**
     * Upsert by key: an existing row is updated, otherwise a row is inserted. try-with-resources
     * closes the cursor, and any exception, including a null cursor, only prints its message.
     */
    public static void saveGlobalValue(String key, String value) {
        if (sDatabase == null || !sDatabase.isOpen()) {
            initDB();
        }
        try (Cursor cursor = rawQuery("SELECT globalvalue.key FROM globalvalue WHERE globalvalue.key = ?", new String[]{key})) {
            if (cursor.moveToFirst()) {
                execSQL("UPDATE globalvalue SET value = ? WHERE globalvalue.key = ?", new String[]{value, key});
            } else {
                execSQL("INSERT INTO globalvalue (key, value) VALUES (?, ?)", new String[]{key, value});
            }
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }
    }

    /**
     * Returns all key-value pairs, or an empty map or the pairs read so far when a query fails.
     */
    public static HashMap<String, String> loadGlobalValues() {
        HashMap<String, String> globalValues = new HashMap<String, String>();

        if (sDatabase == null || !sDatabase.isOpen()) {
            initDB();
        }
        try {
            Cursor cursor = rawQuery("SELECT key, value FROM globalvalue", null);
            while (cursor.moveToNext()) {
                globalValues.put(cursor.getString(0), cursor.getString(1));
            }

            cursor.close();
        } catch (Exception ex) {
        }
        return globalValues;
    }

    /**
     * Records a sync timestamp for the first object's metaObjectId, so the list is expected to
     * hold a single type. It then stores all objects with isFromSync set, all inside one
     * transaction. A SQLiteException is printed and rolls everything back. Other exceptions
     * propagate after the finally block rolls back.
     */
    public static void storeSyncResults(List<MetaObjectModel> objects, CoreModel model, DataTemplateModel dtModel, boolean cleanUp) {
        if (objects == null || objects.size() == 0) {
            return;
        }

        if (sDatabase == null || !sDatabase.isOpen()) {
            initDB();
        }

        MetaObjectModel firstObject = objects.get(0);
        sDatabase.beginTransaction();
        try {
            Cursor cursor = rawQuery("SELECT ROWID FROM sync WHERE metaObjectId= ?", new String[]{firstObject.getMetaObjectId()});
            int rowId = -1;
            if (cursor.moveToNext()) {
                rowId = cursor.getInt(0);
            }
            cursor.close();
            if (rowId < 0) {
                // The timestamp is epoch milliseconds stored as text.
                execSQL("INSERT INTO sync (timestamp, metaObjectId) VALUES (?, ?)", new String[]{String.valueOf(Calendar.getInstance().getTimeInMillis()), firstObject.getMetaObjectId()});
            } else {
                execSQL("UPDATE sync SET timestamp=? WHERE ROWID=?", new String[]{String.valueOf(Calendar.getInstance().getTimeInMillis()), String.valueOf(rowId)});
            }

            storeToOfflineDB(objects, -1, model, false, dtModel, cleanUp, false,true);
            sDatabase.setTransactionSuccessful();
        } catch (SQLiteException ex) {
            System.out.println(ex.getMessage());
        } finally {
            sDatabase.endTransaction();
        }
    }

    /**
     * Wraps a single object in a list. isViaStartScript becomes setChangeFlags, and isFromSync is
     * false, so pending edits do not block the write.
     */
    public static void storeToOfflineDB(MetaObjectModel object, int savecacheId, CoreModel model, boolean merge, DataTemplateModel dtModel, boolean isClean, boolean isViaStartScript) {
        List<MetaObjectModel> objects = new ArrayList<>();
        objects.add(object);
        storeToOfflineDB(objects, savecacheId, model, merge, dtModel, isClean, isViaStartScript,false);
    }

    /**
     * Writes each object into offlineObject and its fields into offlineObjectElement. An existing
     * row is found by primaryKey and metaObjectId unless cleanUp is set, in which case every
     * object is inserted without a lookup. Existing rows are updated, and their elements are
     * replaced unless merge is set. New rows are inserted. Field values are stored only for keys
     * the template defines, with date conversion and large-value offloading applied.
     */
    public static void storeToOfflineDB(List<MetaObjectModel> objects, int savecacheId, CoreModel model, boolean merge, DataTemplateModel dtModel, boolean cleanUp, boolean setChangeFlags,boolean isFromSync) {
        if (sDatabase == null || !sDatabase.isOpen()) {
            initDB();
        }

        if (sDatabase == null || !sDatabase.isOpen()) {
            return;
        }

        PreferenceManager.getDefaultSharedPreferences(model.getCurrentContext()).getLong("LastDownloadSync_StartDate", 0L);

        // The statements are prepared once and reused for every object, with clearBindings between
        // uses.
        LoggableSQLiteStatement findStatement = new LoggableSQLiteStatement(model, sDatabase, "SELECT ROWID FROM offlineObject WHERE primaryKey = ? AND metaObjectId = ?");
        LoggableSQLiteStatement updateStatement = new LoggableSQLiteStatement(model, sDatabase, "UPDATE offlineObject SET crc = ?, canDelete = ?, canModify = ?, savecacheId = ?, isNew = ?, hasChanged = ?, syncState = ?, changed = ? WHERE ROWID = ?");
        LoggableSQLiteStatement updateStatementUpdate = new LoggableSQLiteStatement(model, sDatabase, "UPDATE offlineObject SET crc = ?, canDelete = ?, canModify = ?, savecacheId = ?, hasChanged = ?, syncState = ?, changed = ? WHERE ROWID = ?");
        LoggableSQLiteStatement insertStatement = new LoggableSQLiteStatement(model, sDatabase, "INSERT INTO offlineObject (primaryKey, metaObjectId, crc, isNew, hasChanged, canModify, canDelete, savecacheId, wasDeleted, sequence, syncState, changed) VALUES (?,?,?,?,?,?,?,?,0,?,?,?)");
        LoggableSQLiteStatement fieldStatement = new LoggableSQLiteStatement(model, sDatabase, "INSERT INTO offlineObjectElement (key, value, offlineObjectId, searchField, isLocalFile) VALUES (?,?,?,?,?)");

        LoggableSQLiteStatement deleteStatement = new LoggableSQLiteStatement(model, sDatabase, "DELETE FROM offlineObjectElement WHERE offlineObjectId = ?");
        int storeCount = 0;
        for (MetaObjectModel object : objects) {
            if (object.getPrimaryKey() == null) {
                // Primary key fallback: first the template key field's value, then a random UUID.
                // An object keyed this way cannot match an existing row on a later call.
                object.setPrimaryKey(object.getFields().get(dtModel.getKeyField().getName()));
                if (object.getPrimaryKey() == null) {
                    object.setPrimaryKey(UUID.randomUUID().toString());
                }
            }
            long objectId = -1;
            if (cleanUp == false) {
                findStatement.bindString(1, object.getPrimaryKey());
                findStatement.bindString(2, object.getMetaObjectId());
                try {
                    // simpleQueryForLong throws when no row matches. The empty catch leaves
                    // objectId at -1, which leads to the insert branch.
                    objectId = findStatement.simpleQueryForLong();
                    findStatement.clearBindings();
                } catch (Exception ex) {
                }
            }
            // ROWIDs start at 1, so only a value above zero counts as found.
            if (cleanUp == false && objectId > 0) {
                //Objekte mit noch nicht hochgeladenen Änderungen im savecache werden nicht überschrieben
                if (isFromSync) {
                    // During sync, a local row linked to an existing savecache entry holds unsent
                    // edits. Such an object is logged and skipped completely: no update, no field
                    // rows and no progress count.
                    LoggableSQLiteStatement findStatementPage = new LoggableSQLiteStatement(model, sDatabase, "SELECT count(*) FROM offlineObject JOIN savecache ON offlineObject.savecacheId = savecache.Id WHERE offlineObject.primaryKey = ? AND offlineObject.metaObjectId = ?");
                    findStatementPage.bindString(1, object.getPrimaryKey());
                    findStatementPage.bindString(2, object.getMetaObjectId());
                    long pendingCount = 0;
                    try {
                        pendingCount = findStatementPage.simpleQueryForLong();
                        findStatementPage.close();
                    } catch (Exception ex) {
                    }
                    if (pendingCount > 0)
                    {
                        LogDatabaseService.INSTANCE.addLog(LogLevel.Info, "Sync", "Objekt schon vorhanden - wird nicht überschrieben: " + dtModel.getName() + ", PK: " + object.getPrimaryKey());

                        continue;
                    }
                }


                // Without merge, all element rows are removed so the field loop writes the full
                // set again. With merge, existing elements are updated key by key below.
                if (!merge) {
                    deleteStatement.bindLong(1, objectId);
                    deleteStatement.execute();
                    deleteStatement.clearBindings();
                }

                //Objekt wurde per Skript gefüllt
                if (setChangeFlags) {
                    // This variant leaves isNew unchanged; the else branch also writes isNew.
                    updateStatementUpdate.bindString(1, object.getCrc());
                    updateStatementUpdate.bindLong(2, object.getCanDelete() ? 1 : 0);
                    updateStatementUpdate.bindLong(3, object.getCanModify() ? 1 : 0);
                    updateStatementUpdate.bindLong(4, savecacheId);
                    updateStatementUpdate.bindLong(5, object.getHasChanged() ? 1 : 0);
                    updateStatementUpdate.bindLong(6, object.getSyncState());
                    updateStatementUpdate.bindLong(7, Calendar.getInstance().getTimeInMillis());
                    updateStatementUpdate.bindLong(8, objectId);
                    updateStatementUpdate.execute();
                    updateStatementUpdate.clearBindings();
                } else {
                    updateStatement.bindString(1, object.getCrc());
                    updateStatement.bindLong(2, object.getCanDelete() ? 1 : 0);
                    updateStatement.bindLong(3, object.getCanModify() ? 1 : 0);
                    updateStatement.bindLong(4, savecacheId);
                    updateStatement.bindLong(5, object.getIsNew() ? 1 : 0);
                    updateStatement.bindLong(6, object.getHasChanged() ? 1 : 0);
                    updateStatement.bindLong(7, object.getSyncState());
                    updateStatement.bindLong(8, Calendar.getInstance().getTimeInMillis());
                    updateStatement.bindLong(9, objectId);
                    updateStatement.execute();
                    updateStatement.clearBindings();
                }
            } else {
                insertStatement.clearBindings();
                insertStatement.bindString(1, object.getPrimaryKey());
                insertStatement.bindString(2, object.getMetaObjectId());
                insertStatement.bindString(3, object.getCrc());
                insertStatement.bindLong(4, object.getIsNew() ? 1 : 0);
                insertStatement.bindLong(5, object.getHasChanged() ? 1 : 0);
                insertStatement.bindLong(6, object.getCanModify() ? 1 : 0);
                insertStatement.bindLong(7, object.getCanDelete() ? 1 : 0);
                insertStatement.bindLong(8, savecacheId);
                // Position 9 is sequence, so inserted rows get 0. searchWithDict orders by this
                // column.
                insertStatement.bindLong(9, 0);
                insertStatement.bindLong(10, object.getSyncState());
                insertStatement.bindLong(11, Calendar.getInstance().getTimeInMillis());

                objectId = insertStatement.executeInsert();
            }

            // The template is looked up per object from the application's core model by the
            // object's metaObjectId, not taken from dtModel.
            DataTemplateModel templateModel = DashfaceApplication.getInstance().getCoreModel().getDataTemplatesByKey().get(object.getMetaObjectId());
            List<String> keys = new ArrayList<String>(object.getFields().keySet());
            for (String key : keys) {
                fieldStatement.clearBindings();
                int rowId = -1;
                if (merge) {
                    // In merge mode an existing element is overwritten with the raw value, without
                    // date conversion or file offloading. A result of -1 (no row) or 0 (query
                    // error) falls through to a normal insert.
                    rowId = performReadIntQuery("SELECT ROWID FROM offlineObjectElement WHERE offlineObjectId= ? AND key= ?", new String[]{String.valueOf(objectId), key});
                    if (rowId > 0) {
                        execSQL("UPDATE offlineObjectElement SET value= ? WHERE ROWID= ?", new String[]{object.getFields().get(key), String.valueOf(rowId)});
                        continue;
                    }
                }

                // Keys unknown to the template are dropped here.
                DataTemplateFieldModel field = templateModel.getDataTemplateFields().get(key);
                if (field != null) {
                    String value;
                    if (object.getFields().containsKey(key) && object.getFields().get(key) != null) {
                        value = object.getFields().get(key);
                    } else {
                        value = "";
                    }

                    // The parse format is chosen by shape. 19 characters means "MM/dd/yyyy
                    // HH:mm:ss". A DATE with two slashes uses "MM/dd/yyyy", otherwise the app's
                    // date_format. A TIME uses "HH:mm" for 5 characters, else "HH:mm:ss". Other
                    // types use last_update_date_format.
                    if (templateModel.isDateTimeField(field)) {
                        Calendar calendar = null;
                        if (value.length() == 19) {
                            calendar = Util.dateFromString(value, "MM/dd/yyyy HH:mm:ss");
                        } else if (field.getFieldType() == DataTemplateFieldModel.FieldType.DATE) {
                            if (StringUtils.countMatches(value, "/") == 2) {
                                calendar = Util.dateFromString(value, "MM/dd/yyyy");
                            } else {
                                calendar = Util.dateFromString(value, (String) DashfaceApplication.getInstance().getText(R.string.date_format));
                            }
                        } else if (field.getFieldType() == DataTemplateFieldModel.FieldType.TIME) {
                            if (value.length() == 5) {
                                calendar = Util.dateFromString(value, "HH:mm");
                            } else {
                                calendar = Util.dateFromString(value, "HH:mm:ss");
                            }
                        } else {
                            calendar = Util.dateFromString(value, (String) DashfaceApplication.getInstance().getText(R.string.last_update_date_format));
                        }
                        if (calendar != null) {
                            // Stored as rounded epoch seconds of local wall-clock time: the zone
                            // offset is added before dividing. Example: 1,000,000 ms in a zone
                            // with a +3,600,000 ms offset gives (1,000,000 + 3,600,000) / 1000 =
                            // 4600. loadObjectFields subtracts the offset again. If parsing yields
                            // null, the original text is stored.
                            value = String.format("%d", Math.round((calendar.getTimeInMillis() + calendar.getTimeZone().getOffset(calendar.getTimeInMillis())) / 1000d));
                        }
                    }

                    int isLocalFile = 0;
                    // Non-empty large values are serialized under a key of the form
                    // "offlineBinary_" plus a UUID. The element stores only that key, with
                    // isLocalFile 1, so loadObjectFields knows to deserialize it.
                    if (templateModel.isLargeField(field) && value != null && value.length() > 0) {
                        String key2 = "offlineBinary_" + UUID.randomUUID().toString();
                        Util.serialize(key2, value);
                        value = key2;
                        isLocalFile = 1;
                    }

                    fieldStatement.bindString(1, key);
                    fieldStatement.bindString(2, value);
                    fieldStatement.bindLong(3, objectId);
                    fieldStatement.bindLong(4, field.getIsSearchField() ? 1 : 0);
                    fieldStatement.bindLong(5, isLocalFile);
                    fieldStatement.executeInsert();
                }
            }

            storeCount++;
            // Percentage of objects processed so far; for example 3 of 4 gives 75.0. The finished
            // callback fires when the count reaches the list size.
            float progress = (float) (100 * storeCount) / (float) objects.size();
            templateModel.downloadProgressChanged(progress, storeCount, objects.size());
            if (storeCount == objects.size()) {
                templateModel.downloadProgressFinished();
            }
        }
        findStatement.close();
        updateStatement.close();
        updateStatementUpdate.close();
        fieldStatement.close();
        deleteStatement.close();
        insertStatement.close();

    }

    /**
     * Drops the two indexes that recreateDatabaseIndex creates. IF EXISTS turns a repeated call
     * into a no-op. Unlike recreation it does not take Lock.
     */
    public static void removeDatabaseIndex() {
        if (sDatabase == null || !sDatabase.isOpen()) {
            initDB();
        }
        Log.i("DB", "Synchronisation: Index auf Tabelle offlineObject wird entfernt");
        execSQL("DROP INDEX IF EXISTS offlineObjectIndex");
        execSQL("DROP INDEX IF EXISTS offlineObjectElementIndex");
    }

    public static void recreateDatabaseIndex() {
        if (sDatabase == null || !sDatabase.isOpen()) {
            initDB();
        }

        synchronized (Lock) {
            try {
                // The index columns match the lookups by primaryKey and metaObjectId and by
                // offlineObjectId used in storeToOfflineDB and loadObjectFields.
                execSQL("CREATE INDEX IF NOT EXISTS offlineObjectIndex ON offlineObject(primaryKey, metaObjectId)");
                execSQL("CREATE INDEX IF NOT EXISTS offlineObjectElementIndex ON offlineObjectElement(offlineObjectId)");
            } catch (Exception e){
                e.printStackTrace();
            }

        }

    }

    /**
     * Maps primaryKey to crc for one type, including rows marked wasDeleted. If a key repeats, the
     * last row read wins.
     */
    public static Map<String, String> getLocalObjects(String metaObjectId) {
        if (sDatabase == null || !sDatabase.isOpen()) {
            initDB();
        }
        Map<String, String> retVal = new HashMap<>();
        Cursor cursor = rawQuery("SELECT primaryKey, crc FROM offlineObject WHERE metaObjectId = ?", new String[]{metaObjectId});
        while (cursor.moveToNext()) {
            retVal.put(cursor.getString(0), cursor.getString(1));
        }
        cursor.close();
        return retVal;
    }

    /**
     * Includes deleted-flagged rows. An empty list comes back on any query failure.
     */
    public static List<String> getPrimaryKeyList(String metaObjectId) {
        if (sDatabase == null || !sDatabase.isOpen()) {
            initDB();
        }
        return performReadStringsQuery("SELECT primaryKey FROM offlineObject WHERE metaObjectId = ?", new String[]{metaObjectId});
    }

    /**
     * performReadIntQuery returns 0 on error, so a failure reads as no objects.
     */
    public static int getLocalObjectCount(String metaObjectId) {
        return performReadIntQuery("SELECT count(*) as anzahl FROM offlineObject WHERE metaObjectId = ?", new String[]{metaObjectId});
    }

    /**
     * Counts only rows with isNew = 0 for the type.
     */
    public static int getNotNewLocalObjectCount(String metaObjectId) {
        return performReadIntQuery("SELECT count(*) as anzahl FROM offlineObject WHERE metaObjectId = ? AND isNew = 0", new String[]{metaObjectId});
    }

    /**
     * Collects matching offlineObject ROWIDs with their flags into a temporary table, stores the
     * total in totalResults, then reads one page and loads each object's fields. The whole search
     * runs in a transaction that ends with dropping the table. On a failed table build the
     * transaction is ended without success, totalResults is 0 and an empty list is returned.
     */
    public static List<MetaObjectModel> searchWithDict(Map<String, String> searchDict, String metaObjectId, String viewId, DataTemplateModel dtModel, int pageNumber, int pageSize, Holder<Integer> totalResults) {
        if (sDatabase == null || !sDatabase.isOpen()) {
            initDB();
        }

        if (DashfaceApplication.getInstance().hasDebugPermissions()) {
            Log.i("DB", "metaObjectId: " + metaObjectId);
            Log.i("DB", "metaViewId: " + viewId);
            Log.i("DB", "searchDict: " + searchDict.toString());
        }

        List<MetaObjectModel> objects = new ArrayList<MetaObjectModel>();

        // Filters configured for this view in the template's offline search queries; an absent
        // entry leaves an empty map.
        Map<String, DataTemplateSearchFilterModel> searchFilters = null;
        if (dtModel.getOfflineSearchQueries().containsKey(viewId)) {
            DataTemplateSearchModel model = dtModel.getOfflineSearchQueries().get(viewId);
            if (model != null && model.getSearchFilters() != null) {
                searchFilters = (Map) model.getSearchFilters();
            }
        }
        if (searchFilters == null) {
            searchFilters = new HashMap<>();
        }

        // Joins the alternative values of KEY and APT searches.
        String competiveRelationString = " OR ";
        // Offset and count for paging; for example page 3 with size 20 gives " LIMIT 40, 20".
        // Locale.US keeps the digits ASCII.
        String selectionAppendix = String.format(Locale.US, " LIMIT %d, %d", (pageNumber - 1) * pageSize, pageSize);
        List<String> parameters = new ArrayList<String>();

        String firstKey = "";
        if (searchDict.keySet().size() > 0) {
            // First key in the map's iteration order, "" for an empty map.
            firstKey = (String) searchDict.keySet().toArray()[0];
        }
        String query;
        String tableName;

        List<String> leftJoins = new ArrayList<>();

        //Alle StringFields immer als filter dabei
        for (String filterKey : searchFilters.keySet()) {
            DataTemplateSearchFilterModel filter = searchFilters.get(filterKey);
            // STRING filters without a {0} placeholder are fixed conditions joined into the
            // multi-field query. Filters with {0} are skipped here.
            if (filter.getFieldType() == SearchFieldType.STRING) {
                String optionValue = filter.getOptionValue();
                if (optionValue.contains("{0}")) {
                    continue;
                }
                leftJoins.add(optionValue);
            }
        }

        // Random 8-character name from Util.generateString for the temporary result table.
        tableName = Util.generateString(8);

        int left_join_counter = 1;
        // The condition is true for any non-empty first key and for an empty map, whose size is 0.
        // The later branches therefore run only when the map holds exactly one entry whose key is
        // "" and there are no fixed STRING joins.
        if (firstKey.length() != 0 || searchDict.size() != 1 || leftJoins.size() != 0) //es gibt mehrere Suchfelder
        {
            StringBuilder q = new StringBuilder("CREATE temp table " + tableName + " AS SELECT oo.ROWID as ROWID, oo.isNew as isNew, oo.canModify as canModify, oo.canDelete as canDelete, oo.syncState as syncState FROM offlineObject oo ");
            for (String key : searchDict.keySet()) {
                // Each key gets its own alias ooE1, ooE2 and so on, and the counter advances even
                // when a key adds no join.
                String left_join_key = String.format(Locale.getDefault(), "ooE%d", left_join_counter);
                left_join_counter++;
                if (searchFilters.containsKey(key)) {
                    DataTemplateSearchFilterModel filterModel = searchFilters.get(key);
                    String optionValue = "";
                    switch (filterModel.getFieldType()) {
                        case DATETIME:
                            //Es handelt sich hier um eine Intervall Suche

                            String searchValue = searchDict.get(key);
                            // DATETIME values are "begin:end" integers; for example "1000:2000"
                            // gives "value >= 1000 AND value <= 2000". A bound of 0 or a missing
                            // bound is left out.
                            String[] intervalValueSplit = searchValue.split(":");
                            int begin = 0;
                            int end = 0;
                            if (intervalValueSplit.length > 0 && intervalValueSplit[0] != null) {
                                begin = Integer.valueOf(intervalValueSplit[0]);
                            }
                            if (intervalValueSplit.length > 1 && intervalValueSplit[1] != null) {
                                end = Integer.valueOf(intervalValueSplit[1]);
                            }
                            // The pseudo-key "interval" is redirected to the template's
                            // appointment start field when there is one.
                            if (key.equals("interval")) {
                                DataTemplateFieldModel field = dtModel.getAppointmentStartField();
                                if (field != null) {
                                    key = field.getName();
                                }
                            }
                            // Parameters are added in the same order as their placeholders are
                            // appended, which positional binding depends on.
                            parameters.add(key);
                            optionValue = "offlineObjectElement.key = ? AND (";
                            if (begin > 0) {
                                optionValue += String.format("%s.value >= %d", "offlineObjectElement", begin);
                            }
                            if (end > 0) {
                                if (begin > 0) {
                                    optionValue += " AND ";
                                }
                                optionValue += String.format("%s.value <= %d", "offlineObjectElement", end);
                            }
                            optionValue += ") ";
                            break;
                        case KEY:
                        case APT:
                            searchValue = searchDict.get(key);
                            // For example "a:b" gives "key = ? AND (value = ? OR value = ?)" with
                            // parameters key, a, b.
                            String[] values = searchValue.split(":");
                            boolean first = true;
                            parameters.add(key);
                            optionValue = "offlineObjectElement.key = ? AND (";
                            for (String sv : values) {
                                if (first == true) {
                                    first = false;
                                } else {
                                    optionValue += competiveRelationString;
                                }
                                optionValue += "offlineObjectElement.value = ?";
                                parameters.add(sv);
                            }
                            optionValue += ") ";
                            break;
                        case BOOL:
                            searchValue = searchDict.get(key);
                            // A BOOL filter applies only for "true"; anything else skips the join.
                            if (searchValue.equalsIgnoreCase("true")) {
                                optionValue = filterModel.getOptionValue();
                            } else {
                                continue;
                            }
                            break;
                        default:
                            searchValue = searchDict.get(key);
                            if (searchValue == null) {
                                searchValue = "";
                            }
                            // {0} is replaced textually with the value after doubling single
                            // quotes. The surrounding SQL comes from the filter definition.
                            optionValue = filterModel.getOptionValue().replace("{0}", searchValue.replace("'", "''"));
                            break;
                    }
                    // Renaming offlineObjectElement to this join's alias keeps every condition
                    // tied to its own join. These are inner joins, so every condition must match.
                    q.append(String.format("JOIN offlineObjectElement %s ON %s.offlineObjectId = oo.ROWID AND %s ", left_join_key, left_join_key, optionValue.replace("offlineObjectElement", left_join_key)));
                }
                else if (key.equals("interval") && searchDict.size() == 1) {
                    String optionValue = "offlineObjectElement.key = ? AND (";
                    String searchValue = searchDict.get(key);
                    String[] intervalValueSplit = searchValue.split(":");
                    int begin = 0;
                    int end = 0;
                    if (intervalValueSplit.length > 0 && intervalValueSplit[0] != null) {
                        begin = Integer.valueOf(intervalValueSplit[0]);
                    }
                    if (intervalValueSplit.length > 1 && intervalValueSplit[1] != null) {
                        end = Integer.valueOf(intervalValueSplit[1]);
                    }
                    DataTemplateFieldModel field = dtModel.getAppointmentStartField();
                    if (field != null) {
                        key = field.getName();
                    }
                    parameters.add(key);
                    if (begin > 0) {
                        optionValue += String.format("%s.value >= %d", "offlineObjectElement", begin);
                    }
                    if (end > 0) {
                        if (begin > 0) {
                            optionValue += " AND ";
                        }
                        optionValue += String.format("%s.value <= %d", "offlineObjectElement", end);
                    }
                    optionValue += ") ";
                    q.append(String.format("JOIN offlineObjectElement %s ON %s.offlineObjectId = oo.ROWID AND %s ", left_join_key, left_join_key, optionValue.replace("offlineObjectElement", left_join_key)));
                } else if (!key.equals("filter") && dtModel.getDataTemplateFields().containsKey(key) && searchFilters.size() <= 0) {
                    // In String.format "%%" becomes a single %, giving LIKE '%' || ? || '%'.
                    q.append(String.format("JOIN offlineObjectElement %s ON %s.offlineObjectId = oo.ROWID AND %s.key = ? AND %s.value like '%%' || ? || '%%' ", left_join_key, left_join_key, left_join_key, left_join_key));
                    parameters.add(key);
                    parameters.add(searchDict.get(key));
                }
            }

            // Fixed string conditions are joined after the dictionary joins, continuing the alias
            // numbering.
            for (String optionValue : leftJoins) {
                String left_join_key = String.format(Locale.getDefault(), "ooE%d", left_join_counter);
                left_join_counter++;
                q.append(String.format("JOIN offlineObjectElement %s ON %s.offlineObjectId = oo.ROWID AND %s ", left_join_key, left_join_key, optionValue.replace("offlineObjectElement", left_join_key)));
            }

            q.append(" WHERE oo.metaObjectId = ? AND oo.wasDeleted = 0 ");
            // metaObjectId is added last because its placeholder comes after every join
            // placeholder.
            parameters.add(metaObjectId);
            // GROUP BY collapses the duplicate rows produced when one join matches several element
            // rows.
            q.append(" GROUP BY oo.ROWID ORDER BY oo.sequence ");
            query = q.toString();

            //Fall 1
        } else if (searchFilters.containsKey(firstKey)) //es besteht nur EIN suchfeld Suchthema
        {
            // One filtered search entry: its filter text, with {0} filled in, is applied to a
            // single join. A null value gives just the type and deletion filter.
            if (searchDict.containsKey(firstKey) && searchDict.get(firstKey) != null) {
                DataTemplateSearchFilterModel filter = searchFilters.get(firstKey);
                query = "CREATE temp table " + tableName + " AS SELECT offlineObject.ROWID as ROWID, offlineObject.isNew as isNew, offlineObject.canModify as canModify, offlineObject.canDelete as canDelete, offlineObject.syncState as syncState FROM offlineObject JOIN offlineObjectElement ON offlineObjectElement.offlineObjectId = offlineObject.ROWID WHERE metaObjectId = ? AND offlineObject.wasDeleted = 0 AND " + filter.getOptionValue().replace("{0}", searchDict.get(firstKey).replace("'", "''")) + " GROUP BY offlineObject.ROWID ORDER BY offlineObject.sequence";
                parameters.add(metaObjectId);

            } else {
                query = "CREATE temp table " + tableName + " AS SELECT offlineObject.ROWID as ROWID, offlineObject.isNew as isNew, offlineObject.canModify as canModify, offlineObject.canDelete as canDelete, offlineObject.syncState as syncState FROM offlineObject JOIN offlineObjectElement ON offlineObjectElement.offlineObjectId = offlineObject.ROWID WHERE metaObjectId = ? AND offlineObject.wasDeleted = 0 GROUP BY offlineObject.ROWID ORDER BY offlineObject.sequence";
                parameters.add(metaObjectId);
            }

        }
        //Fall 0
        else {
            // Fallback: objects of the type that are not deleted, narrowed to those with a
            // searchField element containing the value when one is given.
            query = "CREATE temp table " + tableName + " AS SELECT offlineObject.ROWID as ROWID, offlineObject.isNew as isNew, offlineObject.canModify as canModify, offlineObject.canDelete as canDelete, offlineObject.syncState as syncState FROM offlineObject WHERE offlineObject.wasDeleted = 0 AND offlineObject.metaObjectId = ?";
            parameters.add(metaObjectId);

            if (searchDict.containsKey(firstKey) && searchDict.get(firstKey) != null && searchDict.get(firstKey).length() > 0) {
                query = query + " AND offlineObject.ROWID IN (SELECT offlineObjectElement.offlineObjectId FROM offlineObjectElement WHERE offlineObjectElement.searchField = 1 AND offlineObjectElement.value like '%' || ? || '%') ORDER BY offlineObject.sequence";
                parameters.add(searchDict.get(firstKey));
            } else {
                query = query + " ORDER BY offlineObject.sequence";
            }

        }

        if (DashfaceApplication.getInstance().hasDebugPermissions()) {
            Log.i("DB", "Offline Suche (sqlite Query):");
            Log.i("DB", query);
            Log.i("DB", "");
            Log.i("DB", "Parameter (? werden in Reihenfolge durch diese Werte ersetzt):");
            Log.i("DB", parameters.toString());
        }


        UserCredential credential = DashfaceApplication.getInstance().getCoreModel().getCredentials();
        // The user, group and client reference placeholders are replaced with the credential
        // values exactly as they are.
        String replacedQuery = query.replace("[UserReferenceId]", credential.getUserReferenceId()).replace("[GroupReferenceId]", credential.getGroupReferenceId()).replace("[ClientReferenceId]", credential.getClientReferenceId());

        if(searchDict.containsKey("Latitude")){
            // Coordinates pass through numericLiteral, so only a parsed number or NULL is put into
            // the SQL.
            replacedQuery = replacedQuery.replace("[Latitude]", numericLiteral(searchDict.get("Latitude")));
        }

        if(searchDict.containsKey("Longitude")){
            replacedQuery = replacedQuery.replace("[Longitude]", numericLiteral(searchDict.get("Longitude")));
        }

        try {
            // The transaction starts before the temporary table is created and stays open until
            // the table is dropped at the end.
            sDatabase.beginTransaction();
            execSQL(replacedQuery, parameters.toArray(new String[parameters.size()]));

        } catch (Exception exc) {
            if (DashfaceApplication.getInstance().hasDebugPermissions()) {
                Log.i("DB", "Fehler bei der Suche:");
                Log.i("DB", exc.getMessage());
            }
            try {
                // Ending without setTransactionSuccessful rolls back the failed work.
                sDatabase.endTransaction();
            } catch (Exception e){

            }

            totalResults.value = 0;
            return objects;
        }

        // The total counts every match, independent of the page requested.
        totalResults.value = performReadIntQuery(String.format("SELECT COUNT (*) FROM %s", tableName), new String[]{});
        String sequenceQuery = String.format("SELECT ROWID, isNew, canModify, canDelete, syncState FROM %s", tableName);
        // A pageSize of 0 or less reads all matches.
        if (pageSize > 0) {
            sequenceQuery += selectionAppendix;
        }
        Cursor cursor = rawQuery(sequenceQuery, new String[]{});
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        while (cursor.moveToNext()) {
            long objectId = cursor.getLong(0);

            MetaObjectModel object = new MetaObjectModel();
            object.setIsNew(cursor.getInt(1) != 0);
            object.setCanModify(cursor.getInt(2) != 0);
            object.setCanDelete(cursor.getInt(3) !=0);
            object.setSyncState(cursor.getInt(4));
            object.setMetaObjectId(metaObjectId);
            objects.add(object);
            Map<String, String> fields = loadObjectFields(objectId, dtModel, false);
            object.setFields(fields);
            // The template name is added as an extra field under METAOBJECT_NAME.
            object.getFields().put("METAOBJECT_NAME", dtModel.getName());
            if (dtModel.getKeyField() != null) {
                object.setPrimaryKey(object.getFields().get(dtModel.getKeyField().getName()));
            }

            if (DashfaceApplication.getInstance().hasDebugPermissions()) {
                Log.i("DB", "---------------");
                Log.i("DB", object.getJavaScriptObject());
            }
        }
        cursor.close();
        stopWatch.stop();
        Log.i("DB", "Object load time: " + stopWatch.getTime());
        // The temporary table is dropped before the commit.
        execSQL(String.format("DROP TABLE %s", tableName));
        sDatabase.setTransactionSuccessful();
        sDatabase.endTransaction();
        return objects;
    }

    /**
     * Returns the Double string form of a parsed number, otherwise NULL; for example " 52.5 "
     * gives "52.5", "1e3" gives "1000.0" and "abc" gives "NULL".
     */
    private static String numericLiteral(String value) {
        if (value == null) {
            return "NULL";
        }
        try {
            return String.valueOf(Double.parseDouble(value.trim()));
        } catch (NumberFormatException e) {
            return "NULL";
        }
    }

    public static void updateSyncState(String metaObjectId, String objectId, int syncState) {
        if (sDatabase == null || !sDatabase.isOpen()) {
            initDB();
        }
        // syncState is bound as an Integer through the Object[] overload.
        execSQL("UPDATE offlineObject SET syncState = ? WHERE metaObjectId = ? AND primaryKey = ?", new Object[]{syncState, metaObjectId, objectId});
    }


    /**
     * Returns the offline objects that link to an existing savecache entry, in savecache id order,
     * with their flags and the entry's metaViewId. With loadFields the fields are loaded.
     * Otherwise only the offline ROWID is kept for a later lookup. A null cursor gives an empty
     * list.
     */
    public static List<MetaObjectModel> getUploadObjects(boolean loadFields) {
        if (sDatabase == null || !sDatabase.isOpen()) {
            initDB();
        }
        List<MetaObjectModel> objects = new ArrayList<>();
        String query = "SELECT offlineObject.ROWID, offlineObject.primaryKey, offlineObject.metaObjectId, offlineObject.crc, offlineObject.hasChanged, offlineObject.isNew, offlineObject.savecacheId, offlineObject.canModify, offlineObject.canDelete, offlineObject.wasDeleted, savecache.metaViewId, offlineObject.syncState FROM offlineObject JOIN savecache ON offlineObject.savecacheId = savecache.Id ORDER BY savecache.id";
        Cursor cursor = rawQuery(query, new String[]{});
        if (cursor != null) {
            while (cursor.moveToNext()) {
                MetaObjectModel object;
                // This holds the offlineObject ROWID from column 0, not the primaryKey column.
                long primaryKey = cursor.getLong(0);
                object = new MetaObjectModel();
                if (!cursor.isNull(1)) {
                    object.setPrimaryKey(cursor.getString(1));
                }
                object.setMetaObjectId(cursor.getString(2));
                if (!cursor.isNull(3)) {
                    object.setCrc(cursor.getString(3));
                }
                object.setHasChanged(cursor.getLong(4) != 0);
                object.setIsNew(cursor.getLong(5) != 0);
                object.setSaveCacheId((int) cursor.getLong(6));
                object.setCanModify(cursor.getLong(7) != 0);
                object.setCanDelete(cursor.getLong(8) != 0);
                object.setIsDeleted(cursor.getLong(9) != 0);
                if (!cursor.isNull(10)) {
                    object.setLastSaveMetaViewId(cursor.getString(10));
                }
                object.setSyncState(cursor.getInt(11));
                objects.add(object);
                DataTemplateModel dtModel = DashfaceApplication.getInstance().getCoreModel().getDataTemplatesByKey().get(object.getMetaObjectId());
                if (loadFields) {
                    Map<String, String>  fields = loadObjectFields(primaryKey, dtModel, false);
                    object.setFields(fields);
                } else {
                    object.setOfflineObjectId(primaryKey);
                }

            }
            cursor.close();
        }
        return objects;
    }

    /**
     * Loads an object's fields in two passes. Values shorter than 1,000,000 characters are read
     * directly, converting date fields back to "MM/dd/yyyy HH:mm:ss" and replacing offloaded keys
     * with their deserialized content. Values longer than that are then read in
     * 1,000,000-character substr chunks and joined in memory. dtModel is needed for the first
     * pass.
     */
    public static Map<String, String> loadObjectFields(long objectId, DataTemplateModel dtModel, boolean onlyDisplayFields) {
        Map<String, String> fields = new HashMap<String, String>();
        Cursor cursor = null;
        if (onlyDisplayFields) {
            if (dtModel.getDisplayFields().size() == 0) {
                return new HashMap<String, String>();
            }
            List<String> quoteSurroundedDisplayFieldNames = new ArrayList<>();
            for (DataTemplateFieldModel displayFieldModel : dtModel.getDisplayFields()) {
                quoteSurroundedDisplayFieldNames.add("'" + displayFieldModel.getName() + "'");
            }
            cursor = rawQuery("SELECT key, value, isLocalFile FROM offlineObjectElement WHERE offlineObjectId= ? AND length(value) < 1000000 AND key IN (" + Joiner.on(", ").join(quoteSurroundedDisplayFieldNames) + ")", new String[]{String.valueOf(objectId)});
        } else {
            cursor = rawQuery("SELECT key, value, isLocalFile FROM offlineObjectElement WHERE offlineObjectId= ? AND length(value) < 1000000", new String[]{String.valueOf(objectId)});
        }
        while (cursor.moveToNext()) {
            String key = cursor.getString(0);
            // Rows with a null key are skipped.
            if (key == null) {
                continue;
            }
            String value = "";
            if (!cursor.isNull(1)) {
                value = cursor.getString(1);
                // Without a template, rows with a non-null value are skipped. NULL values continue
                // as "".
                if (value == null || dtModel == null) {
                    continue;
                }
                if (dtModel.isDateTimeField(key) && value.equals("") == false) {
                    try {
                        Calendar calendar = Calendar.getInstance();
                        // Reverses the stored form. For example 4600 seconds becomes 4,600,000 ms,
                        // minus the 3,600,000 ms offset, giving 1,000,000 ms. A non-numeric value
                        // throws, is printed, and the stored text is kept.
                        calendar.setTimeInMillis((Long.valueOf(value) * 1000L) - calendar.getTimeZone().getOffset((Long.valueOf(value) * 1000L)));
                        value = Util.stringFromDate(calendar, "MM/dd/yyyy HH:mm:ss");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            long isLocalFile = cursor.getLong(2);
            // An isLocalFile value of 1 means the stored text is an offlineBinary key, and it is
            // replaced by the deserialized content.
            if (isLocalFile == 1) {
                Log.i("dashface", "Deserialize offlineBinary " + value);
                value = (String) Util.deserialize(SearchResult.getContext(), value, null);
            }
            fields.put(key, value);
        }
        cursor.close();

        Map<String, Integer> dataLengths = new HashMap<>();
        // The second pass finds the long values, which the first query excluded.
        cursor = rawQuery("SELECT key, length(value) as length FROM offlineObjectElement WHERE offlineObjectId= ? AND length(value) > 1000000", new String[]{String.valueOf(objectId)});
        while (cursor.moveToNext()) {
            dataLengths.put(cursor.getString(cursor.getColumnIndex("key")), cursor.getInt(cursor.getColumnIndex("length")));
        }
        cursor.close();

        //Große Werte werden in Stücken zu 1000000 Zeichen gelesen und im Speicher wieder zusammengesetzt
        for (String dataKey : dataLengths.keySet()) {
            // Chunk count is rounded up; for example a length of 2,500,000 gives 3 reads starting
            // at 1, 1,000,001 and 2,000,001, since substr is 1-based. These values skip date
            // conversion and deserialization.
            int counts = (int) Math.ceil(dataLengths.get(dataKey) / 1000000.0d);
            StringBuilder mediumString = new StringBuilder();
            for (int i = 0; i < counts; i++) {
                int stringStart = i * 1000000 + 1;
                int stringLength = 1000000;
                cursor = rawQuery(String.format("SELECT substr(value, %d, %d) FROM offlineObjectElement WHERE offlineObjectId= ? AND key = ?", stringStart, stringLength), new String[]{String.valueOf(objectId), dataKey});
                while (cursor.moveToNext()) {
                    mediumString.append(cursor.getString(0));
                    break;
                }
                cursor.close();
            }
            fields.put(dataKey, mediumString.toString());
        }
        return fields;
    }

    /**
     * Soft delete: the row is kept with wasDeleted set, so searchWithDict hides it. It is linked
     * to the savecache entry, so getUploadObjects returns it. SQLite identifiers are
     * case-insensitive, so saveCacheId names the savecacheId column.
     */
    public static void deleteOfflineObject(String metaObjectId, String primaryKey, int  saveCacheId) {
        execSQL("UPDATE offlineObject SET wasDeleted=1, saveCacheId= ? WHERE metaObjectId= ? AND primaryKey= ?", new String[]{String.valueOf(saveCacheId), metaObjectId, primaryKey});
    }


    /**
     * Returns true for a null stored version, for a failed package lookup, or when the stored text
     * differs from the manifest's DatabaseVersion by exact string comparison.
     */
    private static boolean hasDatabaseVersionChanged(String dbVersion) {
        String currentVersion = "";
        if (dbVersion == null) {
            return true;
        }
        try {
            final PackageManager pm = mContext.getPackageManager();
            ApplicationInfo ai;
            ai = pm.getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            currentVersion = (String) ai.metaData.get("DatabaseVersion");
            return !(dbVersion.equals(currentVersion));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return true;
        }

    }

    public static void undeleteOfflineObject(String metaObjectId, String primaryKey) {
        // Only the deletion flag is reset; the savecacheId link stays.
        execSQL("UPDATE offlineObject SET wasDeleted=0 WHERE metaObjectId= ? AND primaryKey= ?", new String[]{metaObjectId, primaryKey});
    }

    public static void resetChangedFlagOnObject(String metaObjectId, String primaryKey) {
        execSQL("UPDATE offlineObject SET hasChanged=0 WHERE metaObjectId= ? AND primaryKey= ?", new String[]{metaObjectId, primaryKey});
    }

    /**
     * Hard delete of the first matching row and its elements, elements first. Any error is
     * ignored, and there is no initDB call.
     */
    public static void removeOfflineObject(String metaObjectId, String primaryKey) {
        try {
            int offlineObjectId = -1;

            Cursor cursor = rawQuery("SELECT ROWID FROM offlineObject WHERE primaryKey = ? AND metaObjectId = ?", new String[]{primaryKey, metaObjectId});
            while (cursor.moveToNext()) {
                offlineObjectId = cursor.getInt(0);
                break;
            }
            cursor.close();

            if (offlineObjectId >= 0) {
                execSQL("DELETE FROM offlineObjectElement WHERE offlineObjectId = ?", new String[]{String.valueOf(offlineObjectId)});
                execSQL("DELETE FROM offlineObject WHERE ROWID = ?", new String[]{String.valueOf(offlineObjectId)});
            }

        } catch (Exception e) {

        }
    }

    /**
     * Child ids are collected and the cursor is closed before recursing, so no cursor stays open
     * across the nested deletes. Children are removed depth-first, then this node's elements and
     * row.
     */
    private static void deleteTurnoverRecursiveWithId(long id) {
        Cursor cursor = rawQuery("SELECT ROWID FROM offlineTurnover WHERE parentId= ?", new String[]{String.valueOf(id)});
        List<Long> children = new ArrayList<>();
        while (cursor.moveToNext()) {
            children.add(cursor.getLong(0));
        }
        cursor.close();
        for (Long child : children) {
            deleteTurnoverRecursiveWithId(child);
        }
        execSQL("DELETE FROM offlineTurnoverElement WHERE offlineTurnoverId= ?", new String[]{String.valueOf(id)});
        execSQL("DELETE FROM offlineTurnover WHERE ROWID= ?", new String[]{String.valueOf(id)});
    }

    /**
     * Finds the node by its external id and removes it with its whole subtree; an unknown id does
     * nothing.
     */
    public static void clearRootAggregate(String aggregateId) {
        Cursor cursor = rawQuery("SELECT ROWID FROM offlineTurnover WHERE id = ?", new String[]{String.valueOf(aggregateId)});
        long oldId = -1;
        if (cursor.moveToNext()) {
            oldId = cursor.getLong(0);
        }
        cursor.close();
        if (oldId >= 0) {
            deleteTurnoverRecursiveWithId(oldId);
        }
    }

    /**
     * Inserts a node only when its id is not stored yet. Existing nodes and their elements are not
     * updated, but the recursion below still walks all children. A parent is referenced by ROWID,
     * which exists because a parent is saved before the recursion reaches its children.
     */
    public static void saveAggregate(TurnoverModel turnover) {
        if (sDatabase == null || !sDatabase.isOpen()) {
            initDB();
        }

        int oldId = performReadIntQuery("SELECT ROWID from offlineTurnover WHERE id = ?", new String[]{turnover.getId()});
        if (oldId < 0) {
            long parentId = -1;
            if (turnover.getParent() != null) {
                parentId = performReadIntQuery("SELECT ROWID from offlineTurnover WHERE id = ?", new String[]{turnover.getParent().getId()});
            }
            if (parentId < 0) {
                execSQL("INSERT INTO offlineTurnover (id, name, sequence) VALUES (?,?,?)", new String[]{turnover.getId(), turnover.getName(), String.valueOf(turnover.getSequence())});
            } else {
                execSQL("INSERT INTO offlineTurnover (id, parentId, name, sequence) VALUES (?, ?, ?, ?)", new String[]{turnover.getId(), String.valueOf(parentId), turnover.getName(), String.valueOf(turnover.getSequence())});
            }

            // The new node's ROWID is read back by its external id for the element rows.
            int turnoverId = performReadIntQuery("SELECT ROWID from offlineTurnover WHERE id = ?", new String[]{turnover.getId()});
            // All element inserts for the node run in one transaction.
            sDatabase.beginTransaction();
            LoggableSQLiteStatement elementInsertStatement = new LoggableSQLiteStatement(CoreModel.getInstance(), sDatabase, "INSERT INTO offlineTurnoverElement (offlineTurnoverId, date, value) VALUES (?, ?, ?)");
            for (TurnoverElementModel element : turnover.getElements()) {
                elementInsertStatement.bindLong(1, turnoverId);
                // Dates are stored as whole seconds because the long division happens before
                // binding; for example 1,500 ms becomes 1.
                elementInsertStatement.bindDouble(2, element.getDate().getTimeInMillis() / 1000);
                elementInsertStatement.bindDouble(3, element.getValue());
                elementInsertStatement.executeInsert();
            }
            elementInsertStatement.close();
            sDatabase.setTransactionSuccessful();
            sDatabase.endTransaction();
        }
        for (TurnoverModel child : turnover.getChildren()) {
            saveAggregate(child);
        }
    }

    /**
     * Returns null for an unknown id. The parent ROWID is turned back into the parent's external
     * id, and a missing parent leaves it unset. With loadChildren, direct children are loaded
     * without their own children and this node's isLeaf comes from whether any were found. Without
     * it, isLeaf comes from a child count.
     */
    public static TurnoverModel loadAggregate(String aggregationId, boolean loadChildren) {
        if (sDatabase == null || !sDatabase.isOpen()) {
            initDB();
        }

        TurnoverModel returnValue = null;
        long turnoverId = -1;
        long parentId = -1;
        Cursor cursor = rawQuery("SELECT ROWID, id, parentId, name, sequence FROM offlineTurnover WHERE id= ?", new String[]{aggregationId});
        if (cursor.moveToNext()) {
            turnoverId = cursor.getLong(0);
            if (!cursor.isNull(2)) {
                parentId = cursor.getLong(2);
            }

            String name = cursor.getString(3);
            returnValue = new TurnoverModel(aggregationId, name);
            returnValue.setSequence(cursor.getInt(4));
            String parentTurnoverId = performReadStringQuery("SELECT id FROM offlineTurnover WHERE ROWID= ?", new String[]{String.valueOf(parentId)});
            if (parentTurnoverId != null) {
                returnValue.setParentId(parentTurnoverId);
            }
            Cursor elementCursor = rawQuery("SELECT date, value FROM offlineTurnoverElement WHERE offlineTurnoverId= ?", new String[]{String.valueOf(turnoverId)});
            while (elementCursor.moveToNext()) {
                TurnoverElementModel element = new TurnoverElementModel();
                Calendar calendar = Calendar.getInstance();
                // Stored seconds are turned back into milliseconds.
                calendar.setTimeInMillis(elementCursor.getLong(0) * 1000);
                element.setDate(calendar);
                element.setValue(elementCursor.getDouble(1));
                returnValue.getElements().add(element);
            }
            elementCursor.close();
        }
        cursor.close();

        if (loadChildren && turnoverId >= 0) {
            cursor = rawQuery("SELECT id FROM offlineTurnover WHERE parentId = ?", new String[]{String.valueOf(turnoverId)});
            boolean hasChildren = false;
            while (cursor.moveToNext()) {
                String childId = cursor.getString(0);
                returnValue.getChildren().add(loadAggregate(childId, false));
                hasChildren = true;
            }
            cursor.close();
            returnValue.setIsLeaf(!hasChildren);

        } else if (loadChildren == false && returnValue != null) {
            returnValue.setIsLeaf(performReadIntQuery("SELECT count(*) FROM offlineTurnover WHERE parentId = ?", new String[]{String.valueOf(turnoverId)}) == 0);
        }
        return returnValue;
    }

    /**
     * Upsert of a turnover sync timestamp. A result of 0 or less, which also covers a query error,
     * is treated as no row. There is no initDB call.
     */
    public static void saveLastUpdate(String aggregateId, String timestamp) {
        int rowId = performReadIntQuery("SELECT ROWID FROM sync WHERE turnoverId= ?", new String[]{aggregateId});
        if (rowId > 0) {
            execSQL("UPDATE sync SET timestamp = ? WHERE ROWID= ?", new String[]{timestamp, String.valueOf(rowId)});
        } else {
            execSQL("INSERT INTO sync (turnoverId, timestamp) VALUES ( ?, ? )", new String[]{aggregateId, timestamp});
        }
    }

    public static String getLastUpdate(String aggregateId) {
        if (sDatabase == null || !sDatabase.isOpen()) {
            initDB();
        }
        String ret = null;
        ret = performReadStringQuery("SELECT timestamp FROM sync WHERE turnoverId= ?", new String[]{aggregateId});
        // "-" stands for no recorded timestamp.
        return ret == null ? "-" : ret;
    }

    public static List<String> checkDatabaseIntegrity() {
        return performReadStringsQuery("PRAGMA integrity_check", new String[]{});
    }

    public static Context getContext() {
        return mContext;
    }

    /**
     * Takes effect for later initDB calls, which do not replace a context that is already set.
     */
    public static void setContext(Context context) {
        mContext = context;
    }

    /**
     * hier soll die IndexDB wieder neu erstellt werden
     * das soll asyncron geschehen
     */
    public static class ReCreateDatabaseIndexTask extends AsyncTask<Void, Void, Void> {


        /**
         * Runs recreateDatabaseIndex on AsyncTask's background thread. Lock serializes it with
         * delete and clearData.
         */
        @Override
        protected Void doInBackground(Void... params) {
            SearchResult.recreateDatabaseIndex();
            return null;
        }
    }
}
