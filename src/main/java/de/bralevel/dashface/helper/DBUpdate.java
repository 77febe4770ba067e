/*
 * Migrates a SQLCipher database schema step by step. It reads the version from the status table
 * and applies the matching ALTER until no step matches. currentVersion caches the last version
 * written, so a repeated call for that same target returns at once. GetDBVersion only reads the
 * stored version.
 */
package de.bralevel.dashface.helper;

import android.util.Log;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class DBUpdate {

    private static String currentVersion = "";

    /**
     * Each pass re-reads status.version, and AlterDB applies at most one step. A database at 2.4.0
     * goes to 2.4.5, then to 3.5.0, and a third pass finds no step and stops. A missing status row
     * leaves version null, which also ends the loop.
     */
    public static void UpdateDBToVersion(SQLiteDatabase db, String ToVersion) {
        if (currentVersion.equals(ToVersion)) return;

        String version = null;
        do {
            Cursor c = db.rawQuery("SELECT version FROM status", new String[]{});

            if (c.moveToNext()) {
                version = c.getString(0);
            }
            c.close();

        } while ((version != null) && AlterDB(db, version));
    }

    /**
     * @param db      - database reference
     * @param version - version of the current db
     * @return true if update is done
     */
    private static boolean AlterDB(SQLiteDatabase db, String version) {
        // Each branch adds one column and writes the next version; any other version, including
        // 3.5.0, returns false and ends the migration loop.
        if (version.equals("2.4.0")) {
            Log.d("dashface DB Update", String.format("Updating db from %s to %s", version, "2.4.5"));

            db.execSQL("ALTER TABLE offlineObject ADD COLUMN syncState integer default 0");
            UpdateDBVersion(db, "2.4.5");

            return true;
        }
        //2.4.5
        else if (version.equals("2.4.5")) {
            Log.d("dashface DB Update", String.format("Updating db from %s to %s", version, "3.5.0"));

            db.execSQL("ALTER TABLE offlineObject ADD COLUMN changed integer default 0");
            UpdateDBVersion(db, "3.5.0");

            return true;
        }
        return false;
    }

    /**
     * update the db version
     *
     * @param db      - database reference
     * @param version - new db version
     */
    private static void UpdateDBVersion(SQLiteDatabase db, String version) {
        // There is no WHERE clause, so every row of the status table gets the new version.
        db.execSQL("UPDATE Status SET version = ?", new String[]{version});
        currentVersion = version;

    }

    /**
     * get the current DB Version or null when the status table does not exist
     */
    public static String GetDBVersion(SQLiteDatabase db) {
        String version = null;

        // sqlite_master is checked first, so a database without a status table returns null
        // instead of failing on the SELECT from status.
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='status'", null);

        if (c.moveToNext()) {
            version = c.getString(0);
            c.close();

            if (version == null) return null;

            c = db.rawQuery("SELECT version FROM status", null);

            if (c.moveToNext()) {
                version = c.getString(0);
                c.close();
                return version;
            }
            c.close();
        }
        c.close();
        return null;
    }

}
