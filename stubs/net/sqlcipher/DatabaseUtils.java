package net.sqlcipher;

/**
 * Stand-in for SQLCipher's DatabaseUtils: hands on to android.database.DatabaseUtils.
 */
public class DatabaseUtils {

    public static void dumpCursor(android.database.Cursor cursor, StringBuilder sb) {
        android.database.DatabaseUtils.dumpCursor(cursor, sb);
    }
}
