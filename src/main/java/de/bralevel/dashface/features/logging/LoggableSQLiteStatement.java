/*
 * Wraps a compiled SQLCipher statement, forwarding binds and executions to it while recording
 * bound values so the SQL and its arguments can be written to the log database. Recording happens
 * only if the CoreModel had logging on at construction, because only then are mSql and mBindings
 * set. Each execute call logs before running when logging is on or a debugger is attached.
 * clearBindings empties the recorded list, so a reused statement logs only its new arguments.
 */
package de.bralevel.dashface.features.logging;

import android.os.Debug;
import android.util.Log;

import de.bralevel.dashface.helper.Util;
import de.bralevel.dashface.models.CoreModel;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

/**
 * SQLiteStatement that is able to log it's bindings and execution calles.
 */
public class LoggableSQLiteStatement
{
    private final SQLiteStatement mSQLiteStatement;
    private final CoreModel mCoreModel;
    /**
     * Null when logging was off at construction; logStatement then does nothing, even if logging
     * is turned on later or a debugger attaches.
     */
    private String mSql;
    /**
     * Values in bind order; nulls are stored as the text "(NULL)" so the joined argument list
     * shows them.
     */
    private List<Object> mBindings;
    /**
     * Negated flag set by setLogging; it suppresses only the log output, not the recording of
     * bindings.
     */
    private boolean dontLog = false;

    public LoggableSQLiteStatement(CoreModel coreModel, SQLiteDatabase sqliteDatabase, String sql)
    {
        this.mCoreModel = coreModel;
        this.mSQLiteStatement = sqliteDatabase.compileStatement(sql);
        if (coreModel.getUseLogging())
        {
            this.mSql = sql;
            this.mBindings = new ArrayList<Object>();
        }
    }

    public void setLogging(boolean doLog)
    {
        dontLog = !doLog;
    }

    public void bind(int index)
    {
        bind(index, null);
    }

    /**
     * Chooses the typed bind by runtime class; Integer, Long and Boolean all go through bindLong,
     * with true as 1 and false as 0.
     */
    public void bind(int index, Object type)
    {
        if (mCoreModel.getUseLogging() && this.mBindings != null)
            this.mBindings.add(type != null ? type : "(NULL)");
        if (type == null)
        {
            mSQLiteStatement.bindNull(index);
        }
        else if (type instanceof String)
        {
            mSQLiteStatement.bindString(index, (String) type);
        }
        else if (type instanceof Integer)
        {
            mSQLiteStatement.bindLong(index, (Integer) type);
        }
        else if (type instanceof Long)
        {
            mSQLiteStatement.bindLong(index, (Long) type);
        }
        else if (type instanceof Boolean)
        {
            mSQLiteStatement.bindLong(index, ((Boolean) type) ? 1 : 0);
        }
        else if (type instanceof Double)
        {
            mSQLiteStatement.bindDouble(index, (Double) type);
        }
        // DateTime is bound as text in the fixed form yyyy-MM-dd HH:mm:ss, so such values sort
        // chronologically in text order.
        if (type instanceof DateTime)
        {
            String date = Util.stringFromDateTime((DateTime) type, "yyyy-MM-dd HH:mm:ss");
            mSQLiteStatement.bindString(index, date);
        }

    }

    public void bindString(int index, String value)
    {
        if (mCoreModel.getUseLogging() && this.mBindings != null)
            this.mBindings.add(value != null ? value : "(NULL)");
        mSQLiteStatement.bindString(index, value);
    }

    public void bindLong(int index, long value)
    {
        if (mCoreModel.getUseLogging() && this.mBindings != null)
            this.mBindings.add(value);
        mSQLiteStatement.bindLong(index, value);
    }

    public void bindDouble(int index, double value)
    {
        if (mCoreModel.getUseLogging() && this.mBindings != null)
            this.mBindings.add(value);
        mSQLiteStatement.bindDouble(index, value);
    }

    public void execute()
    {
        // The debugger check adds logcat output in debug sessions, but logStatement still needs
        // mSql, so nothing is logged unless logging was on at construction.
        if (mCoreModel.getUseLogging() || Debug.isDebuggerConnected())
            logStatement();
        this.mSQLiteStatement.execute();
    }

    public long executeInsert()
    {
        if (mCoreModel.getUseLogging() || Debug.isDebuggerConnected())
            logStatement();
        return this.mSQLiteStatement.executeInsert();
    }

    public long simpleQueryForLong()
    {
        if (mCoreModel.getUseLogging() || Debug.isDebuggerConnected())
            logStatement();
        return this.mSQLiteStatement.simpleQueryForLong();
    }

    public void clearBindings()
    {
        this.mSQLiteStatement.clearBindings();

        if (this.mBindings != null)
            this.mBindings.clear();
    }

    public void close()
    {
        this.mSQLiteStatement.close();
    }

    private void logStatement()
    {
        if (mSql == null || dontLog)
            return;

        // Bindings are joined with ", ": SQL "INSERT INTO t VALUES (?, ?)" with bindings 5 and
        // null logs "INSERT INTO t VALUES (?, ?), args: 5, (NULL)".
        LogDatabaseService.INSTANCE.addLog(LogLevel.SQLite, "Statement", String.format("%s, args: %s", mSql, (this.mBindings != null) ? StringUtils.join(this.mBindings, ", ") : ""));
        if (Debug.isDebuggerConnected())
            Log.v("DB", String.format("%s, args: %s", mSql, (this.mBindings != null) ? StringUtils.join(this.mBindings, ", ") : ""));
    }
}
