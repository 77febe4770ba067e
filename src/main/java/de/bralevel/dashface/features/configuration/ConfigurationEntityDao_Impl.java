/*
 * Stores and looks up rows of the configuration table through Room, each holding a service URL, a
 * client and a user name under a numeric id. The constructor builds one insert adapter and one
 * delete adapter, and insert and delete each run theirs inside a transaction of their own on the
 * shared RoomDatabase. Both lookups bind their arguments into a pooled query and pass it to
 * queryFirst, which maps at most one row to a ConfigurationEntity, then closes the cursor and
 * returns the query to the pool. Every method first asserts that it is not called inside a
 * suspending transaction.
 */
package de.bralevel.dashface.features.configuration;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;

/**
 * Room DAO of the configuration table, with the queries of ConfigurationEntityDao.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ConfigurationEntityDao_Impl implements ConfigurationEntityDao {
  // Database shared by all methods; every statement and transaction runs on it.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ConfigurationEntity> __insertionAdapterOfConfigurationEntity;

  private final EntityDeletionOrUpdateAdapter<ConfigurationEntity> __deletionAdapterOfConfigurationEntity;

  public ConfigurationEntityDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // nullif turns id 0 into NULL, so SQLite generates the id of a new row.
    this.__insertionAdapterOfConfigurationEntity = new EntityInsertionAdapter<ConfigurationEntity>(__db) {
      @Override
      public String createQuery() {
        // REPLACE overwrites a row whose id already exists instead of failing, so inserting a
        // loaded entity again acts as an update.
        return "INSERT OR REPLACE INTO `configuration` (`id`,`serviceUrl`,`client`,`userName`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ConfigurationEntity value) {
        stmt.bindLong(1, value.getId());
        stmt.bindString(2, value.getServiceUrl());
        stmt.bindString(3, value.getClient());
        stmt.bindString(4, value.getUserName());
      }
    };
    this.__deletionAdapterOfConfigurationEntity = new EntityDeletionOrUpdateAdapter<ConfigurationEntity>(__db) {
      @Override
      public String createQuery() {
        // Only the id decides which row goes; the other fields of the entity passed in are
        // ignored.
        return "DELETE FROM `configuration` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ConfigurationEntity value) {
        stmt.bindLong(1, value.getId());
      }
    };
  }

  @Override
  public long insert(final ConfigurationEntity config) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the row id of the written row, so an entity inserted with id 0 yields the id
      // SQLite generated for it.
      long _result = __insertionAdapterOfConfigurationEntity.insertAndReturnId(config);
      // Without this mark, endTransaction in the finally block rolls the insert back, so an
      // exception from the adapter leaves the table unchanged.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final ConfigurationEntity config) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // An entity whose id matches no row deletes nothing and raises no error.
      __deletionAdapterOfConfigurationEntity.handle(config);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public ConfigurationEntity findById(final long id) {
    final String _sql = "SELECT * FROM configuration WHERE id IS (?)";
    // Takes a query object from Room's pool, sized for one argument; queryFirst releases it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, id);
    return queryFirst(_statement);
  }

  @Override
  public ConfigurationEntity findByCredentials(final String serviceUrl, final String client, final String userName) {
    // IS behaves like = for non-null values but also treats NULL as equal to NULL, where = never
    // matches.
    final String _sql = "SELECT * FROM configuration WHERE serviceUrl IS (?) AND client IS (?) AND userName IS (?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    _statement.bindString(1, serviceUrl);
    _statement.bindString(2, client);
    _statement.bindString(3, userName);
    return queryFirst(_statement);
  }

  // The first row of the result, or null when there is none.
  private ConfigurationEntity queryFirst(final RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      if (!_cursor.moveToFirst()) {
        return null;
      }
      // Columns are found by name, so their order in the table does not matter; a missing column
      // makes getColumnIndexOrThrow throw IllegalArgumentException.
      return new ConfigurationEntity(
          _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "id")),
          _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "serviceUrl")),
          _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "client")),
          _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "userName")));
    } finally {
      // Runs on both the null and the entity path, so no cursor or pooled query is left open.
      _cursor.close();
      _statement.release();
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
