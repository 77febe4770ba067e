/*
 * Opens one shared, encrypted Room database holding the configuration, configuration-file and
 * persistent-file tables, and gives out a DAO for each. getDatabase builds it on the first call
 * with a passphrase from DBUtil and reuses it after that. Main-thread queries are allowed, so the
 * DAOs can be called synchronously.
 */
package de.bralevel.dashface.features.configuration

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import de.bralevel.dashface.features.handshake.DBUtil
import net.sqlcipher.database.SQLiteDatabase
import net.sqlcipher.database.SupportFactory

/**
 * NOTE: methods annotated with '@JvmStatic' can also be called from Java directly on the class:
 *          ConfigurationDatabase.getDatabase(context).configurationFileDao();
 */
@Database(entities = [ConfigurationEntity::class, ConfigurationFile::class, PersistentFile::class], version = 1, exportSchema = false)
abstract class ConfigurationDatabase : RoomDatabase()
{
    abstract fun configurationEntityDao(): ConfigurationEntityDao
    abstract fun configurationFileDao(): ConfigurationFileDao
    abstract fun persistentFileDao(): PersistentFileDao

    companion object
    {
        // Volatile makes an instance written under the lock visible to other threads when they
        // read it in the unlocked first check.
        @Volatile
        private var INSTANCE: ConfigurationDatabase? = null
        private const val DB_NAME = "configuration.db"

        @JvmStatic
        fun getDatabase(context: Context) : ConfigurationDatabase
        {
            if (INSTANCE == null)
            {
                synchronized(ConfigurationDatabase::class.java)
                {
                    // This is checked again under the lock so that two threads that both saw null
                    // build only one database.
                    if (INSTANCE == null)
                    {
                        val passphrase = DBUtil.getDatabasePassword(context)
                        // The passphrase is turned into bytes for SQLCipher's factory, which Room
                        // then uses to open the file encrypted.
                        val factory = SupportFactory(SQLiteDatabase.getBytes(passphrase))

                        INSTANCE = Room
                            .databaseBuilder(context.applicationContext, ConfigurationDatabase::class.java, DB_NAME)
                            .openHelperFactory(factory)
                            .allowMainThreadQueries()
                            .build()
                    }
                }
            }
            return INSTANCE!!
        }
    }
}
