/*
 * Keeps named files that belong to no configuration in the PersistentFile table, each row holding
 * a file name, a checksum and the raw content under a numeric id. insertAll and delete run their
 * statement adapters inside their own transaction, while getAll, findByFileName and
 * findAllByFileName send their query through queryAll, which maps each row to a PersistentFile.
 * Name, checksum and content may be NULL and pass through as null in both directions. Lookups
 * compare the name with LIKE, so the argument acts as a pattern, not an exact name.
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
 * Room DAO of the PersistentFile table, with the queries of PersistentFileDao.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class PersistentFileDao_Impl implements PersistentFileDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<PersistentFile> __insertionAdapterOfPersistentFile;

  private final EntityDeletionOrUpdateAdapter<PersistentFile> __deletionAdapterOfPersistentFile;

  public PersistentFileDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // nullif turns id 0 into NULL, so SQLite generates the id of a new row.
    this.__insertionAdapterOfPersistentFile = new EntityInsertionAdapter<PersistentFile>(__db) {
      @Override
      public String createQuery() {
        // REPLACE overwrites a row whose id already exists; an id of 0 becomes NULL and therefore
        // a new row.
        return "INSERT OR REPLACE INTO `PersistentFile` (`id`,`fileName`,`checksum`,`fileContent`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PersistentFile value) {
        // Columns 2 to 4 are bound as SQL NULL when their value is null, so queryAll can return
        // null for them.
        stmt.bindLong(1, value.getId());
        if (value.getFileName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getFileName());
        }
        if (value.getChecksum() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getChecksum());
        }
        if (value.getFileContent() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindBlob(4, value.getFileContent());
        }
      }
    };
    this.__deletionAdapterOfPersistentFile = new EntityDeletionOrUpdateAdapter<PersistentFile>(__db) {
      @Override
      public String createQuery() {
        // Only the id decides which row is deleted.
        return "DELETE FROM `PersistentFile` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PersistentFile value) {
        stmt.bindLong(1, value.getId());
      }
    };
  }

  @Override
  public void insertAll(final PersistentFile... files) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // One transaction for all files: a failure on any of them rolls back the whole call; an
      // empty argument list stores nothing.
      __insertionAdapterOfPersistentFile.insert(files);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final PersistentFile file) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfPersistentFile.handle(file);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<PersistentFile> getAll() {
    // SQLite table names ignore case, so persistentfile names the same table as the
    // `PersistentFile` of the statements above.
    final String _sql = "SELECT * FROM persistentfile";
    return queryAll(RoomSQLiteQuery.acquire(_sql, 0));
  }

  @Override
  public PersistentFile findByFileName(final String fileName) {
    // With LIKE, % matches any run of characters and _ any single one, and SQLite's default LIKE
    // ignores ASCII case, so "log%" also matches "Log1.txt"; of all matches, the row with the
    // highest id wins.
    final String _sql = "SELECT * FROM persistentfile WHERE fileName LIKE ? ORDER BY id DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindString(1, fileName);
    final List<PersistentFile> _result = queryAll(_statement);
    // The list holds at most one element; an empty result becomes null.
    return _result.isEmpty() ? null : _result.get(0);
  }

  @Override
  public List<PersistentFile> findAllByFileName(final String fileName) {
    // Without ORDER BY the query sets no order, so callers cannot rely on the order of the files
    // returned.
    final String _sql = "SELECT * FROM persistentfile WHERE fileName LIKE ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindString(1, fileName);
    return queryAll(_statement);
  }

  private List<PersistentFile> queryAll(final RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "fileName");
      final int _cursorIndexOfChecksum = CursorUtil.getColumnIndexOrThrow(_cursor, "checksum");
      final int _cursorIndexOfFileContent = CursorUtil.getColumnIndexOrThrow(_cursor, "fileContent");
      // The row count sizes the list before the rows are read.
      final List<PersistentFile> _result = new ArrayList<PersistentFile>(_cursor.getCount());
      // Each row is visited once; an empty result gives an empty list, never null.
      while (_cursor.moveToNext()) {
        _result.add(new PersistentFile(
            _cursor.getLong(_cursorIndexOfId),
            _cursor.isNull(_cursorIndexOfFileName) ? null : _cursor.getString(_cursorIndexOfFileName),
            _cursor.isNull(_cursorIndexOfChecksum) ? null : _cursor.getString(_cursorIndexOfChecksum),
            _cursor.isNull(_cursorIndexOfFileContent) ? null : _cursor.getBlob(_cursorIndexOfFileContent)));
      }
      return _result;
    } finally {
      // Runs even when mapping throws, so the cursor is closed and the pooled query goes back to
      // Room.
      _cursor.close();
      _statement.release();
    }
  }

  // No type converters are needed, as every column is a long, text or blob.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
