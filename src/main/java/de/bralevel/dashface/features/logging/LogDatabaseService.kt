/*
 * Keeps an application log in an encrypted SQLCipher database, one row per entry in the Logging
 * table. Creating the singleton opens or creates the file, creates the table, adds columns that
 * older tables lack, and then compiles one reusable insert statement. Every addLog call binds and
 * runs that statement under a lock. Maintenance calls delete old rows, clear and vacuum, report
 * size and integrity, or delete the file and rebuild everything when the log password changes. All
 * SQL goes through execSQL and rawQuery, which do nothing when the database is null.
 */
package de.bralevel.dashface.features.logging

import android.content.Context
import de.bralevel.dashface.DashfaceApplication
import de.bralevel.dashface.R
import de.bralevel.dashface.models.CoreModel
import de.bralevel.dashface.offline.OfflineDatabaseBaseService
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.sqlcipher.Cursor
import net.sqlcipher.DatabaseUtils
import net.sqlcipher.database.SQLiteDatabase
import net.sqlcipher.database.SQLiteStatement
import org.apache.commons.lang3.ArrayUtils

object LogDatabaseService {

    private const val DATABASE_NAME = "Log.sqlite"

    /**
     * Null when opening failed, or after killCurrentLogDB closed it; every helper checks it before
     * use.
     */
    private var database: SQLiteDatabase? = null
    /**
     * Compiled against the current database handle, so it must be compiled again after any reopen,
     * which killCurrentLogDB does through initLogging.
     */
    private var mCreateObjectStmt: SQLiteStatement? = null
    /**
     * Formatted as "versionName (versionCode) /appName", or empty when the package lookup throws;
     * bound to column 7 of every insert.
     */
    var mAppVersion: String? = null

    /**
     * Set only after a successful open, so a failed first open still passes the migration hook on
     * the next attempt.
     */
    private var migrateCalled = false

    private val lockObject = Object()

    /**
     * initDB must run before initLogging, because compiling the insert needs the Logging table to
     * exist.
     */
    init {
        initDB()
        initLogging()
    }

    private fun initDB() {
        openOrCreateDatabase()
        createExceptionLogTable()
        updateTableStructure()
        // FULL makes each commit wait until data reaches disk, so entries survive a crash at the
        // cost of slower writes.
        execSQL("PRAGMA synchronous=FULL")
    }

    private fun initLogging() {
        database?.let {
            val stmt =
                it.compileStatement("INSERT INTO Logging (Level, Context, Description, Message, Stacktrace, Source, AppVersion, Connection, UserName, ServiceUrl, ServiceVersion, Client, Language, ConfigVersion) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")
            mCreateObjectStmt = stmt
            mAppVersion = try {
                val appName = context.getString(R.string.app_name)
                String.format(
                    "%s (%s) /%s",
                    context.packageManager.getPackageInfo(context.packageName, 0).versionName,
                    context.packageManager.getPackageInfo(context.packageName, 0).versionCode,
                    appName
                )
            } catch (e: Exception) {
                ""
            }
        }
    }

    private fun createExceptionLogTable() {
        // SQLite applies an auto_vacuum change only before any table exists, so this runs ahead of
        // CREATE TABLE.
        execSQL("PRAGMA auto_vacuum = 1")
        execSQL("CREATE TABLE IF NOT EXISTS Logging (LogDate DATETIME DEFAULT (datetime('now','localtime')), Level TEXT, Context TEXT, Description TEXT, Message TEXT, Stacktrace TEXT, Source TEXT, AppVersion TEXT, Connection TEXT, UserName TEXT, ServiceUrl TEXT, ServiceVersion TEXT, Client TEXT, Language TEXT, ConfigVersion TEXT);")
    }

    // Adds columns missing from tables created by older versions
    private fun updateTableStructure() {
        val columns: MutableList<String> = ArrayList()

        var query = "PRAGMA table_info(Logging);"
        val cursorDefinition = rawQuery(query, null) ?: return

        while (cursorDefinition.moveToNext()) {
            columns.add(cursorDefinition.getString(cursorDefinition.getColumnIndex("name")))
        }

        cursorDefinition.close()

        // An empty column list means the table is missing, so there is nothing to alter.
        if (columns.size == 0) {
            return
        }

        if (!columns.contains("ConfigVersion")) {
            query = "ALTER TABLE Logging ADD COLUMN ConfigVersion TEXT"
            execSQL(query)
        }
    }

    fun addLogAsync(level: LogLevel, context: String, description: String) {
        addLogAsync(level, context, description, null)
    }

    private fun addLogAsync(
        level: LogLevel, context: String, description: String?, e: Exception?
    ) {
        // The scope is not kept, so nothing cancels the write; the caller returns without waiting
        // for the disk.
        CoroutineScope(Dispatchers.IO).launch {
            addLog(level, context, description, e)
        }.start()
    }

    /**
     * The single shared statement means binds from concurrent callers must not interleave, so
     * calls are serialized on the object's lock.
     */
    @Synchronized
    fun addLog(level: LogLevel, context: String?, description: String?, e: Exception? = null) {
        try {
            // Without a statement (failed open), the entry is dropped without any error.
            if (mCreateObjectStmt != null) {
                mCreateObjectStmt?.let {
                    it.bindString(1, level.toString())
                    it.bindString(2, context)
                    it.bindString(3, description ?: "")

                    if (e != null) {
                        it.bindString(4, e.message ?: "")
                        // Commons Lang renders the array in braces, e.g.
                        // "{a.b(F.kt:1),c.d(G.kt:2)}".
                        val stackTrace = ArrayUtils.toString(e.stackTrace)
                        it.bindString(5, stackTrace)
                        it.bindString(6, e.toString())
                    } else {
                        it.bindNull(4)
                        it.bindNull(5)
                        it.bindNull(6)
                    }

                    // When no CoreModel instance exists, a fresh one is built from the application
                    // just to read credentials.
                    val coreModel =
                        if (CoreModel.getInstance() != null) CoreModel.getInstance() else CoreModel(
                            DashfaceApplication.getInstance()
                        )
                    it.bindString(7, mAppVersion)

                    // Connection column, e.g. "false, online: true" for offline mode off and
                    // online search on.
                    val description = String.format(
                        "%s, online: %s",
                        DashfaceApplication.getInstance().settings.offlineMode.toString(),
                        coreModel.searchOnline()
                    )

                    it.bindString(8, description)
                    it.bindString(9, coreModel.credentials.userName ?: "")
                    it.bindString(10, coreModel.credentials.serviceUrl ?: "")
                    it.bindString(11, coreModel.credentials.serviceVersion ?: "")
                    it.bindString(12, coreModel.credentials.clientName ?: "")
                    it.bindString(13, Locale.getDefault().language)
                    it.bindString(14, coreModel.credentials.configVersion ?: "")
                    it.executeInsert()

                    // Resets all fourteen parameters before the next call reuses the statement.
                    it.clearBindings()
                }

            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun checkPasswordChanged(oldPassword: String?, newPassword: String?) {
        // If the log password changed, remove the entire database
        if (oldPassword != null && newPassword != null && oldPassword != newPassword) {
            killCurrentLogDB()
        }
    }

    fun cleanUpOlderThanDays(days: Int) {
        val query =
            String.format("DELETE FROM Logging WHERE julianday('now') - julianday(LogDate) > %s", days)
        execSQL(query)
    }

    fun clearLog() {
        execSQL("DELETE FROM Logging")
        // VACUUM shrinks the file after the rows are removed.
        execSQL("VACUUM")
    }

    fun isBiggerThanSize(size: Long): Boolean {
        val logFile = getDatabaseFile()
        // Size is in bytes; false when no database is open.
        return logFile != null && logFile.length() >= size
    }

    fun checkDatabaseIntegrity(): Boolean {
        var result: String? = null
        try {
            val cursor = rawQuery("PRAGMA integrity_check", arrayOf())
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    result = cursor.getString(0)
                }
                cursor.close()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // A healthy database yields one row "ok"; an error or empty cursor leaves null, giving
        // false.
        return result == "ok"
    }

    fun killCurrentLogDB(): Boolean {
        return try {
            val result: Boolean?
            val db = getDatabaseFile()
            // The handle is closed before its file is deleted.
            if (database != null) {
                if (database!!.isOpen()) {
                    database!!.close()
                    database = null
                }
            }
            result = db?.delete()
            // On a failed delete the handle stays null, so logging stays disabled until another
            // open.
            if (result == true) {
                initDB()
                initLogging()
            }
            // Null means no file was known, reported as false.
            result ?: false
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    private fun execSQL(sql: String, bindArgs: Array<Any>? = null) {
        database?.let {
            if (bindArgs == null) {
                it.execSQL(sql)
            } else {
                it.execSQL(sql, bindArgs)
            }
        }
    }

    fun getStringFromRaw(rawStatement: String): String {
        try {
            val resultSet = rawQuery(rawStatement, null) ?: return ""

            val outputResult = StringBuilder()

            // Every row is written into the builder; a failed query returns an empty string
            // instead.
            DatabaseUtils.dumpCursor(resultSet, outputResult)
            resultSet.close()
            return outputResult.toString()
        } catch (e: Exception) {
            // After trimIndent this reads "Error!" followed by the message on the next line.
            return """
     Error!
     ${e.message}
     """.trimIndent()
        }
    }

    private fun rawQuery(sql: String, selectionArgs: Array<String>?): Cursor? {
        var cursor: Cursor? = null
        database?.let {
            try {
                // Errors are printed and the method returns null, which callers treat as no
                // result.
                cursor = it.rawQuery(sql, selectionArgs)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return cursor
    }

    /**
     * Returns "" when there is no database or an exception, null when there are no rows, otherwise
     * the first column of the first row.
     */
    private fun performReadStringQuery(sql: String, selectionArgs: Array<String>?): String? {
        return try {
            var value: String? = ""

            val cursor = rawQuery(sql, selectionArgs) ?: return value
            value = if (cursor.moveToNext()) cursor.getString(0) else null
            cursor.close()
            value
        } catch (ignored: Exception) {
            ""
        }
    }

    private fun openOrCreateDatabase() {
        if (database == null || !database!!.isOpen()) {
            // The native SQLCipher libraries must be loaded before any open.
            SQLiteDatabase.loadLibs(context)

            val file = context.getDatabasePath(DATABASE_NAME)
            try {
                if (!file.exists()) {
                    // openDatabase does not create missing directories, so the parent is made
                    // first.
                    val parent = file.parentFile
                    parent?.mkdirs()
                }
                // The migration hook is only passed on the first open
                database = SQLiteDatabase.openDatabase(
                    file.path,
                    DashfaceApplication.getInstance().settings.logDatabasePassword,
                    null,
                    SQLiteDatabase.CREATE_IF_NECESSARY,
                    if (!migrateCalled) OfflineDatabaseBaseService.hook else null
                )
                migrateCalled = true
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }
    }

    fun getDatabaseFile(): File? {
        return if (database == null) {
            null
        } else File(database!!.path)
    }

    /**
     * Prefers the CoreModel's current context, falling back to the application.
     */
    private val context: Context
        get() = if (CoreModel.getInstance() != null) CoreModel.getInstance().getCurrentContext() else DashfaceApplication.getInstance()

    fun addLog(logLevel: LogLevel, context: String?, description: String?) {
        addLog(logLevel, context, description, null)
    }
}
