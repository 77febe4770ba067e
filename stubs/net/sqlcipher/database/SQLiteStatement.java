/*
 * Forwards each call to a wrapped platform statement; only execute, executeInsert and
 * simpleQueryForLong rethrow its SQLiteException under SQLCipher's name.
 */
package net.sqlcipher.database;

/**
 * Stand-in for SQLCipher's SQLiteStatement: hands on to android.database.sqlite.SQLiteStatement.
 */
public class SQLiteStatement {

    private final android.database.sqlite.SQLiteStatement mStatement;

    SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
        mStatement = statement;
    }

    public void bindNull(int index) {
        mStatement.bindNull(index);
    }

    public void bindString(int index, String value) {
        mStatement.bindString(index, value);
    }

    public void bindLong(int index, long value) {
        mStatement.bindLong(index, value);
    }

    public void bindDouble(int index, double value) {
        mStatement.bindDouble(index, value);
    }

    public void clearBindings() {
        mStatement.clearBindings();
    }

    public void execute() {
        try {
            mStatement.execute();
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e);
        }
    }

    public long executeInsert() {
        try {
            return mStatement.executeInsert();
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e);
        }
    }

    public long simpleQueryForLong() {
        try {
            return mStatement.simpleQueryForLong();
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e);
        }
    }

    public void close() {
        mStatement.close();
    }
}
