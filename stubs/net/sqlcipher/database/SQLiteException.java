package net.sqlcipher.database;

/**
 * Stand-in for SQLCipher's SQLiteException: the platform's SQLite errors, rethrown under this name
 * by the stand-in SQLiteDatabase and SQLiteStatement.
 */
public class SQLiteException extends android.database.sqlite.SQLiteException {

    public SQLiteException(android.database.sqlite.SQLiteException cause) {
        super(cause.getMessage(), cause);
    }
}
