/*
 * Room database implementation for three tables: configurations, files owned by a configuration,
 * and standalone persistent files. Its open helper creates the schema at version 1, turns on
 * foreign keys each time the database opens, and on validation compares each table's actual
 * structure with the expected one. It also wipes all rows in one transaction and hands out one
 * lazily created DAO of each kind.
 */
package de.bralevel.dashface.features.configuration;

import android.os.Build;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ConfigurationDatabase_Impl extends ConfigurationDatabase {
  // Volatile so that the double-checked creation in the DAO getters publishes a fully built DAO to
  // other threads.
  private volatile PersistentFileDao _persistentFileDao;

  private volatile ConfigurationFileDao _configurationFileDao;

  private volatile ConfigurationEntityDao _configurationEntityDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Version 1 delegate; RoomOpenHelper calls these hooks as the database file is created,
    // opened, migrated or checked, and it also receives the two identity strings passed after the
    // delegate.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Configuration rows have an autoincrement id and three required text columns.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Configuration` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `serviceUrl` TEXT NOT NULL, `client` TEXT NOT NULL, `userName` TEXT NOT NULL)");
        // ON DELETE CASCADE removes a configuration's files when the configuration row is deleted,
        // but only while foreign keys are enabled, which onOpen does.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ConfigurationFile` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `configurationEntityId` INTEGER NOT NULL, `fileName` TEXT, `checksum` TEXT, `fileContent` BLOB, FOREIGN KEY(`configurationEntityId`) REFERENCES `Configuration`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // No foreign key here, so these rows are independent of any configuration.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `PersistentFile` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `fileName` TEXT, `checksum` TEXT, `fileContent` BLOB)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Stores the schema identity string in a fixed row so that a later open can compare it
        // with the expected one and notice schema changes.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '5f7fb1383cf835ac1cce992d2b38c9b7')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops every table and then tells each registered callback that a destructive migration
        // took place.
        _db.execSQL("DROP TABLE IF EXISTS `Configuration`");
        _db.execSQL("DROP TABLE IF EXISTS `ConfigurationFile`");
        _db.execSQL("DROP TABLE IF EXISTS `PersistentFile`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // The tables already exist when this runs; it only forwards the creation event to
        // registered callbacks.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Keeps the open database, then enables foreign keys, since SQLite leaves them off on each
        // new connection and the cascade above would otherwise never fire.
        mDatabase = _db;
        _db.execSQL("PRAGMA foreign_keys = ON");
        // Tracking is set up before the registered callbacks' onOpen runs.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Each table is described by its expected columns, foreign keys and indices, read back
        // from the file with TableInfo.read, and compared. The first mismatch returns a failure
        // naming the table with expected and found text, checking Configuration, then
        // ConfigurationFile, then PersistentFile.
        final HashMap<String, TableInfo.Column> _columnsConfiguration = new HashMap<String, TableInfo.Column>(4);
        // Column arguments are name, type affinity, not-null flag, position in the primary key and
        // default value; id is key position 1, every other column 0.
        _columnsConfiguration.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConfiguration.put("serviceUrl", new TableInfo.Column("serviceUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConfiguration.put("client", new TableInfo.Column("client", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConfiguration.put("userName", new TableInfo.Column("userName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysConfiguration = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesConfiguration = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoConfiguration = new TableInfo("Configuration", _columnsConfiguration, _foreignKeysConfiguration, _indicesConfiguration);
        final TableInfo _existingConfiguration = TableInfo.read(_db, "Configuration");
        if (! _infoConfiguration.equals(_existingConfiguration)) {
          return new RoomOpenHelper.ValidationResult(false, "Configuration(de.bralevel.dashface.features.configuration.ConfigurationEntity).\n"
                  + " Expected:\n" + _infoConfiguration + "\n"
                  + " Found:\n" + _existingConfiguration);
        }
        final HashMap<String, TableInfo.Column> _columnsConfigurationFile = new HashMap<String, TableInfo.Column>(5);
        _columnsConfigurationFile.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConfigurationFile.put("configurationEntityId", new TableInfo.Column("configurationEntityId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // fileName, checksum and fileContent are nullable here, matching the CREATE statement,
        // which gives them no NOT NULL.
        _columnsConfigurationFile.put("fileName", new TableInfo.Column("fileName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConfigurationFile.put("checksum", new TableInfo.Column("checksum", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConfigurationFile.put("fileContent", new TableInfo.Column("fileContent", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysConfigurationFile = new HashSet<TableInfo.ForeignKey>(1);
        // Arguments are referenced table, on-delete action, on-update action, local columns and
        // referenced columns, matching the FOREIGN KEY clause in createAllTables.
        _foreignKeysConfigurationFile.add(new TableInfo.ForeignKey("Configuration", "CASCADE", "NO ACTION", Arrays.asList("configurationEntityId"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesConfigurationFile = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoConfigurationFile = new TableInfo("ConfigurationFile", _columnsConfigurationFile, _foreignKeysConfigurationFile, _indicesConfigurationFile);
        final TableInfo _existingConfigurationFile = TableInfo.read(_db, "ConfigurationFile");
        if (! _infoConfigurationFile.equals(_existingConfigurationFile)) {
          return new RoomOpenHelper.ValidationResult(false, "ConfigurationFile(de.bralevel.dashface.features.configuration.ConfigurationFile).\n"
                  + " Expected:\n" + _infoConfigurationFile + "\n"
                  + " Found:\n" + _existingConfigurationFile);
        }
        final HashMap<String, TableInfo.Column> _columnsPersistentFile = new HashMap<String, TableInfo.Column>(4);
        _columnsPersistentFile.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPersistentFile.put("fileName", new TableInfo.Column("fileName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPersistentFile.put("checksum", new TableInfo.Column("checksum", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPersistentFile.put("fileContent", new TableInfo.Column("fileContent", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPersistentFile = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPersistentFile = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPersistentFile = new TableInfo("PersistentFile", _columnsPersistentFile, _foreignKeysPersistentFile, _indicesPersistentFile);
        final TableInfo _existingPersistentFile = TableInfo.read(_db, "PersistentFile");
        if (! _infoPersistentFile.equals(_existingPersistentFile)) {
          return new RoomOpenHelper.ValidationResult(false, "PersistentFile(de.bralevel.dashface.features.configuration.PersistentFile).\n"
                  + " Expected:\n" + _infoPersistentFile + "\n"
                  + " Found:\n" + _existingPersistentFile);
        }
        // All three tables matched, so the open can proceed.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "5f7fb1383cf835ac1cce992d2b38c9b7", "2c5bf3e6ac9af6ece7752602698fe8af");
    // The database file name and the callback above go into the helper config; the helper itself
    // comes from the factory in the given configuration.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // No shadow tables or views, so the tracker watches just these three table names.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Configuration","ConfigurationFile","PersistentFile");
  }

  @Override
  public void clearAllTables() {
    // Clearing runs blocking SQL, so it is rejected on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    // From Lollipop on, the foreign-key checks are deferred inside the transaction; on older
    // devices they are switched off before it starts, because SQLite ignores a foreign_keys change
    // made inside a transaction.
    final boolean _supportsDeferForeignKeys = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    try {
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = FALSE");
      }
      super.beginTransaction();
      if (_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      }
      // Deleting Configuration first cascades to its ConfigurationFile rows; the next statement
      // clears whatever remains.
      _db.execSQL("DELETE FROM `Configuration`");
      _db.execSQL("DELETE FROM `ConfigurationFile`");
      _db.execSQL("DELETE FROM `PersistentFile`");
      super.setTransactionSuccessful();
    } finally {
      // Ending without setTransactionSuccessful rolls back all three deletes; older devices then
      // get foreign keys turned back on.
      super.endTransaction();
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = TRUE");
      }
      // A full WAL checkpoint writes the changes into the main file, and VACUUM, which SQLite
      // refuses inside a transaction, runs only when none is open, to give the freed space back.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Lists, for each DAO type, the type converters its implementation needs.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(PersistentFileDao.class, PersistentFileDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ConfigurationFileDao.class, ConfigurationFileDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ConfigurationEntityDao.class, ConfigurationEntityDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migration specs and no auto-migrations exist for this database.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    return Arrays.asList();
  }

  @Override
  public PersistentFileDao persistentFileDao() {
    // Fast path without locking; the synchronized block rechecks, so concurrent first calls still
    // create only one DAO. The other two getters work the same way.
    if (_persistentFileDao != null) {
      return _persistentFileDao;
    } else {
      synchronized(this) {
        if(_persistentFileDao == null) {
          _persistentFileDao = new PersistentFileDao_Impl(this);
        }
        return _persistentFileDao;
      }
    }
  }

  @Override
  public ConfigurationFileDao configurationFileDao() {
    if (_configurationFileDao != null) {
      return _configurationFileDao;
    } else {
      synchronized(this) {
        if(_configurationFileDao == null) {
          _configurationFileDao = new ConfigurationFileDao_Impl(this);
        }
        return _configurationFileDao;
      }
    }
  }

  @Override
  public ConfigurationEntityDao configurationEntityDao() {
    if (_configurationEntityDao != null) {
      return _configurationEntityDao;
    } else {
      synchronized(this) {
        if(_configurationEntityDao == null) {
          _configurationEntityDao = new ConfigurationEntityDao_Impl(this);
        }
        return _configurationEntityDao;
      }
    }
  }
}
