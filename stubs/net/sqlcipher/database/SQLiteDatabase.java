package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

import net.sqlcipher.Cursor;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for SQLCipher's SQLiteDatabase: hands each call on to the platform's
 * android.database.sqlite.SQLiteDatabase. No encryption is done: passwords are accepted and ignored.
 */
public class SQLiteDatabase {

    public static final int CREATE_IF_NECESSARY = android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY;

    /** SQLCipher's export function, which plain SQLite lacks: "SELECT sqlcipher_export('schema')". */
    private static final Pattern EXPORT = Pattern.compile("(?i)\\s*SELECT\\s+sqlcipher_export\\s*\\(\\s*'(\\w+)'\\s*\\)\\s*;?\\s*");
    private static final Pattern CREATE = Pattern.compile("(?i)^(CREATE\\s+(?:UNIQUE\\s+)?(?:TABLE|INDEX|VIEW|TRIGGER)\\s+)");

    private final android.database.sqlite.SQLiteDatabase mDb;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        mDb = db;
    }

    /** The platform's SQLite needs no native library loaded by the app. */
    public static void loadLibs(Context context) {
    }

    public static byte[] getBytes(char[] data) {
        ByteBuffer bytes = StandardCharsets.UTF_8.encode(CharBuffer.wrap(data));
        return Arrays.copyOf(bytes.array(), bytes.limit());
    }

    public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory, int flags, SQLiteDatabaseHook hook) {
        return open(path, factory, flags, hook);
    }

    public static SQLiteDatabase openDatabase(String path, char[] password, CursorFactory factory, int flags, SQLiteDatabaseHook hook) {
        return open(path, factory, flags, hook);
    }

    public static SQLiteDatabase openOrCreateDatabase(String path, String password, CursorFactory factory) {
        return open(path, factory, CREATE_IF_NECESSARY, null);
    }

    public static SQLiteDatabase openOrCreateDatabase(String path, char[] password, CursorFactory factory) {
        return open(path, factory, CREATE_IF_NECESSARY, null);
    }

    public static SQLiteDatabase openOrCreateDatabase(File file, String password, CursorFactory factory) {
        return open(file.getPath(), factory, CREATE_IF_NECESSARY, null);
    }

    /** Opens the file with the platform's SQLite; the hook runs where SQLCipher would set the key. */
    private static SQLiteDatabase open(String path, CursorFactory factory, int flags, SQLiteDatabaseHook hook) {
        SQLiteDatabase database;
        try {
            database = new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, factory, flags));
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e);
        }
        if (hook != null) {
            // SQLCipher calls preKey before setting the key and postKey after it; here both run
            // back to back on a database that is already open and has no key.
            hook.preKey(database);
            hook.postKey(database);
        }
        return database;
    }

    public boolean isOpen() {
        return mDb.isOpen();
    }

    public void close() {
        mDb.close();
    }

    public String getPath() {
        return mDb.getPath();
    }

    public void beginTransaction() {
        mDb.beginTransaction();
    }

    public void setTransactionSuccessful() {
        mDb.setTransactionSuccessful();
    }

    public void endTransaction() {
        mDb.endTransaction();
    }

    public void execSQL(String sql) {
        try {
            mDb.execSQL(sql);
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e);
        }
    }

    public void execSQL(String sql, Object[] bindArgs) {
        try {
            mDb.execSQL(sql, bindArgs);
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e);
        }
    }

    /** Runs a statement; SQLCipher's PRAGMAs are unknown to plain SQLite, which ignores them. */
    public void rawExecSQL(String sql) {
        Matcher export = EXPORT.matcher(sql);
        if (export.matches()) {
            exportTo(export.group(1));
        } else {
            execSQL(sql);
        }
    }

    /** sqlcipher_export: copies the main database's schema and rows into the attached database. */
    private void exportTo(String schema) {
        // SQLCipher runs the export natively. Here tables sort first (type != 'table' is 0 for
        // them), so every table is created and filled before any index, view or trigger is made,
        // and those triggers do not fire on the copied rows.
        try (android.database.Cursor objects = rawQuery("SELECT type, name, sql FROM sqlite_master WHERE sql NOT NULL AND name NOT LIKE 'sqlite_%' ORDER BY type != 'table'", null)) {
            while (objects.moveToNext()) {
                execSQL(CREATE.matcher(objects.getString(2)).replaceFirst("$1" + schema + "."));
                if (objects.getString(0).equals("table")) {
                    String table = "\"" + objects.getString(1).replace("\"", "\"\"") + "\"";
                    execSQL("INSERT INTO " + schema + "." + table + " SELECT * FROM main." + table);
                }
            }
        }
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        try {
            return new PlatformCursor(mDb.rawQuery(sql, selectionArgs));
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e);
        }
    }

    public SQLiteStatement compileStatement(String sql) {
        try {
            return new SQLiteStatement(mDb.compileStatement(sql));
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e);
        }
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        try {
            return mDb.update(table, values, whereClause, whereArgs);
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e);
        }
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        try {
            return mDb.delete(table, whereClause, whereArgs);
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e);
        }
    }

    /** A platform cursor seen as SQLCipher's Cursor. */
    private static class PlatformCursor extends CursorWrapper implements Cursor {

        PlatformCursor(android.database.Cursor cursor) {
            super(cursor);
        }
    }
}
