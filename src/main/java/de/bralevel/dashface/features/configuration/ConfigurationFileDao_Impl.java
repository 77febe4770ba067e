/*
 * Keeps files for a configuration in the ConfigurationFile table: each row holds the id of its
 * configuration, a file name, a checksum and the raw file content. insertAll and delete run their
 * statement adapters inside their own transaction, while getAll, findByFileName and
 * findAllByFileName send their query through queryAll, which turns each row into a
 * ConfigurationFile. The name, checksum and content columns may be NULL; the binder writes a null
 * value as SQL NULL and queryAll reads it back as null. Several rows may share a configuration id
 * and file name: findByFileName returns the one with the highest id, findAllByFileName all of them
 * in ascending id order, and findFileExistsByName only whether any exists.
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Room DAO of the ConfigurationFile table, with the queries of ConfigurationFileDao.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ConfigurationFileDao_Impl implements ConfigurationFileDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ConfigurationFile> __insertionAdapterOfConfigurationFile;

  private final EntityDeletionOrUpdateAdapter<ConfigurationFile> __deletionAdapterOfConfigurationFile;

  public ConfigurationFileDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // nullif turns id 0 into NULL, so SQLite generates the id of a new row.
    this.__insertionAdapterOfConfigurationFile = new EntityInsertionAdapter<ConfigurationFile>(__db) {
      @Override
      public String createQuery() {
        // REPLACE overwrites a row whose key already exists instead of failing; an id of 0 becomes
        // NULL and therefore a new row.
        return "INSERT OR REPLACE INTO `ConfigurationFile` (`id`,`configurationEntityId`,`fileName`,`checksum`,`fileContent`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ConfigurationFile value) {
        // Unlike the three later columns, id and configurationEntityId are bound without a null
        // check.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getConfigurationEntityId());
        if (value.getFileName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getFileName());
        }
        if (value.getChecksum() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getChecksum());
        }
        if (value.getFileContent() == null) {
          stmt.bindNull(5);
        } else {
          // The content goes in as a blob, byte for byte, with no encoding.
          stmt.bindBlob(5, value.getFileContent());
        }
      }
    };
    this.__deletionAdapterOfConfigurationFile = new EntityDeletionOrUpdateAdapter<ConfigurationFile>(__db) {
      @Override
      public String createQuery() {
        // Deletion matches the id alone; name, checksum and content of the passed file play no
        // part.
        return "DELETE FROM `ConfigurationFile` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ConfigurationFile value) {
        stmt.bindLong(1, value.getId());
      }
    };
  }

  @Override
  public void insertAll(final ConfigurationFile... files) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All files go in one transaction: if one insert throws, endTransaction rolls back those
      // already written, so either every file is stored or none; an empty argument list stores
      // nothing.
      __insertionAdapterOfConfigurationFile.insert(files);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final ConfigurationFile file) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfConfigurationFile.handle(file);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<ConfigurationFile> getAll() {
    final String _sql = "SELECT * FROM ConfigurationFile";
    // The query has no arguments, hence a pooled query with zero bindings.
    return queryAll(RoomSQLiteQuery.acquire(_sql, 0));
  }

  @Override
  public ConfigurationFile findByFileName(final long configurationEntityId, final String fileName) {
    // Highest id first and one row only: with rows 3 and 7 for the same configuration and name,
    // row 7 is returned.
    final String _sql = "SELECT * FROM ConfigurationFile WHERE configurationEntityId = ? AND fileName = ? ORDER BY id DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    _statement.bindLong(1, configurationEntityId);
    _statement.bindString(2, fileName);
    final List<ConfigurationFile> _result = queryAll(_statement);
    // queryAll returns at most one element here; an empty list becomes null.
    return _result.isEmpty() ? null : _result.get(0);
  }

  @Override
  public boolean findFileExistsByName(final long configurationEntityId, final String fileName) {
    // EXISTS yields 1 when any row matches and 0 otherwise; the ORDER BY and LIMIT inside do not
    // change that answer.
    final String _sql = "SELECT EXISTS (SELECT * FROM ConfigurationFile WHERE configurationEntityId = ? AND fileName = ? ORDER BY id DESC LIMIT 1)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    _statement.bindLong(1, configurationEntityId);
    _statement.bindString(2, fileName);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // A cursor without a row also counts as false, so the method never throws for an empty
      // result.
      return _cursor.moveToFirst() && _cursor.getInt(0) != 0;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<ConfigurationFile> findAllByFileName(final long configurationEntityId, final String fileName) {
    // Ascending ids, so the oldest matching row comes first, the reverse of findByFileName.
    final String _sql = "SELECT * FROM ConfigurationFile WHERE configurationEntityId = ? AND fileName = ? ORDER BY id ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    _statement.bindLong(1, configurationEntityId);
    _statement.bindString(2, fileName);
    return queryAll(_statement);
  }

  private List<ConfigurationFile> queryAll(final RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfConfigurationEntityId = CursorUtil.getColumnIndexOrThrow(_cursor, "configurationEntityId");
      final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
      final int _cursorIndexOfChecksum = CursorUtil.getColumnIndexOrThrow(_cursor, "checksum");
      final int _cursorIndexOfFileContent = CursorUtil.getColumnIndexOrThrow(_cursor, "fileContent");
      // The row count sizes the list up front, so adding the rows never grows it.
      final List<ConfigurationFile> _result = new ArrayList<ConfigurationFile>(_cursor.getCount());
      // The cursor starts before the first row, so each row is visited once; no rows give an empty
      // list, never null.
      while (_cursor.moveToNext()) {
        _result.add(new ConfigurationFile(
            _cursor.getLong(_cursorIndexOfId),
            _cursor.getLong(_cursorIndexOfConfigurationEntityId),
            _cursor.isNull(_cursorIndexOfFileName) ? null : _cursor.getString(_cursorIndexOfFileName),
            _cursor.isNull(_cursorIndexOfChecksum) ? null : _cursor.getString(_cursorIndexOfChecksum),
            _cursor.isNull(_cursorIndexOfFileContent) ? null : _cursor.getBlob(_cursorIndexOfFileContent)));
      }
      return _result;
    } finally {
      // Closing and releasing happen even when mapping throws; after release the query must not be
      // used again.
      _cursor.close();
      _statement.release();
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
