/*
 * Reads and writes rows of the epg_sources table through Room, mapping them to and from EpgSource
 * objects. The constructor builds one insertion adapter and six reusable statements over the
 * shared RoomDatabase. Each write method acquires its statement, binds the arguments in
 * placeholder order, runs it between beginTransaction and endTransaction, and releases it
 * afterwards so later calls can reuse it. Read methods turn each cursor row into an EpgSource by
 * passing name, url, frequency and flag to the constructor, then assigning id and lastUpdated.
 * Active-only reads filter on is_active = 1, which matches rows written as active because every
 * write here stores the flag as 1 or 0.
 */
package com.fenvivan.ottplah.database.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.fenvivan.ottplah.epg.EpgSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Room DAO for the epg_sources table.
 */
public final class EpgSourceDaoImpl implements EpgSourceDao {
  /**
   * Every query, statement and transaction in this class runs against this one database.
   */
  private final RoomDatabase database;

  /**
   * Built once and reused by both insert and insertAll; it binds the six columns in the order of
   * the INSERT column list.
   */
  private final EntityInsertionAdapter<EpgSource> insertionAdapter;

  /**
   * Shared statements are handed out by acquire and returned by release; each method here releases
   * in finally, so the statement stays reusable even when execution throws.
   */
  private final SharedSQLiteStatement updateStatement;

  private final SharedSQLiteStatement deleteStatement;

  private final SharedSQLiteStatement updateLastUpdatedStatement;

  private final SharedSQLiteStatement resetFrequencyStatement;

  private final SharedSQLiteStatement deactivateStatement;

  private final SharedSQLiteStatement resetLastUpdatedStatement;

  public EpgSourceDaoImpl(RoomDatabase database) {
    this.database = database;
    this.insertionAdapter = new EntityInsertionAdapter<EpgSource>(database) {
      @Override
      public String createQuery() {
        // OR IGNORE makes a row that breaks a constraint, such as an id already present, be
        // skipped without an exception; nullif sends a bound id of 0 as NULL instead of storing 0.
        return "INSERT OR IGNORE INTO `epg_sources` (`id`,`name`,`url`,`update_frequency`,`last_updated`,`is_active`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, EpgSource entity) {
        // Position 1 always receives the raw id; the nullif in the query decides whether it is
        // kept.
        statement.bindLong(1, entity.id);
        // A null name or url goes through bindNull, so the column holds SQL NULL rather than a
        // string.
        if (entity.name == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.name);
        }
        if (entity.url == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.url);
        }
        statement.bindLong(4, entity.updateFrequency);
        // The lastUpdated field is stored in the last_updated column.
        statement.bindLong(5, entity.lastUpdated);
        final long _tmp;
        // Active is stored as 1 and inactive as 0; the readers below treat any nonzero value as
        // active.
        _tmp = entity.isActive ? 1 : 0;
        statement.bindLong(6, _tmp);
      }
    };
    this.updateStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        // last_updated is not in the SET list, so an edit keeps the row's existing timestamp.
        return "UPDATE epg_sources SET name = ?, url = ?, update_frequency = ?, is_active = ? WHERE id = ?";
      }
    };
    this.deleteStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        // Removes the row entirely, unlike the deactivate statement, which only clears its flag.
        return "DELETE FROM epg_sources WHERE id = ?";
      }
    };
    this.deactivateStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        // The row stays in the table, so getAll and getIds stop returning it while observeAll and
        // getAllIncludingInactive still include it.
        return "UPDATE epg_sources SET is_active = 0 WHERE id = ?";
      }
    };
    this.updateLastUpdatedStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        // The first placeholder is the new timestamp and the second is the row id.
        return "UPDATE epg_sources SET last_updated = ? WHERE id = ?";
      }
    };
    this.resetLastUpdatedStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        // No WHERE clause: every row, active or inactive, gets last_updated 0.
        return "UPDATE epg_sources SET last_updated = 0";
      }
    };
    this.resetFrequencyStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        // Also unconditional: every row's update_frequency becomes 0.
        return "UPDATE epg_sources SET update_frequency = 0";
      }
    };
  }

  @Override
  public void insert(final EpgSource channel) {
    // Room's guard against running this blocking call inside a suspending transaction.
    database.assertNotSuspendingTransaction();
    // Even a single insert is wrapped; if insert throws, setTransactionSuccessful is skipped and
    // endTransaction rolls the insert back.
    database.beginTransaction();
    try {
      insertionAdapter.insert(channel);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void deleteById(final long channelId) {
    database.assertNotSuspendingTransaction();
    // The statement is acquired and bound before the transaction starts and released after
    // endTransaction, so it is returned even if the delete fails.
    final SupportSQLiteStatement stmt = deleteStatement.acquire();
    int _argIndex = 1;
    stmt.bindLong(_argIndex, channelId);
    database.beginTransaction();
    try {
      // An id with no matching row changes nothing and raises no error.
      stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      deleteStatement.release(stmt);
    }
  }

  @Override
  public EpgSource getFirst() {
    // LIMIT 1 without ORDER BY, so which row comes back is left to SQLite rather than fixed by id
    // or insertion order.
    final String _sql = "SELECT `epg_sources`.`id` AS `id`, `epg_sources`.`name` AS `name`, `epg_sources`.`url` AS `url`, `epg_sources`.`update_frequency` AS `update_frequency`, `epg_sources`.`last_updated` AS `last_updated`, `epg_sources`.`is_active` AS `is_active` FROM epg_sources LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      // getColumnIndexOrThrow throws when a column is absent from the result, so a mismatch
      // surfaces here instead of as a wrong value.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfUpdateFrequency = CursorUtil.getColumnIndexOrThrow(_cursor, "update_frequency");
      final int _cursorIndexOfLastUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "last_updated");
      final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "is_active");
      final EpgSource _result;
      // On an empty table moveToFirst is false and the method returns null, so callers have to
      // handle null.
      if(_cursor.moveToFirst()) {
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final String _tmpUrl;
        _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        final int _tmpUpdateFrequency;
        _tmpUpdateFrequency = _cursor.getInt(_cursorIndexOfUpdateFrequency);
        final boolean _tmpIsActive;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsActive);
        _tmpIsActive = _tmp != 0;
        // The constructor takes only four values; id and lastUpdated are assigned afterwards from
        // their own columns.
        _result = new EpgSource(_tmpName,_tmpUrl,_tmpUpdateFrequency,_tmpIsActive);
        _result.id = _cursor.getLong(_cursorIndexOfId);
        final long _tmpLastUpdated;
        _tmpLastUpdated = _cursor.getLong(_cursorIndexOfLastUpdated);
        _result.lastUpdated = _tmpLastUpdated;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor and query are released on both the found and the null paths.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public boolean isEmpty() {
    // Emptiness is decided by EpgDaoUtils given this DAO, not by a query in this class.
    return EpgDaoUtils.isEmpty(this);
  }

  @Override
  public void insertAll(final List<EpgSource> channels) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // The whole list shares one transaction: rows that hit a constraint are ignored one by one,
      // while any thrown error rolls back every row of the batch.
      insertionAdapter.insert(channels);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public List<EpgSource> getAll() {
    // Only rows with is_active = 1 are returned; deactivated rows are left out.
    final String _sql = "SELECT `epg_sources`.`id` AS `id`, `epg_sources`.`name` AS `name`, `epg_sources`.`url` AS `url`, `epg_sources`.`update_frequency` AS `update_frequency`, `epg_sources`.`last_updated` AS `last_updated`, `epg_sources`.`is_active` AS `is_active` FROM epg_sources WHERE is_active = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfUpdateFrequency = CursorUtil.getColumnIndexOrThrow(_cursor, "update_frequency");
      final int _cursorIndexOfLastUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "last_updated");
      final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "is_active");
      // Sized to the row count up front; an empty result gives an empty list, never null.
      final List<EpgSource> _result = new ArrayList<EpgSource>(_cursor.getCount());
      // Each row is mapped the same way as in getFirst, then appended in cursor order.
      while(_cursor.moveToNext()) {
        final EpgSource _item;
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final String _tmpUrl;
        _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        final int _tmpUpdateFrequency;
        _tmpUpdateFrequency = _cursor.getInt(_cursorIndexOfUpdateFrequency);
        final boolean _tmpIsActive;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsActive);
        _tmpIsActive = _tmp != 0;
        _item = new EpgSource(_tmpName,_tmpUrl,_tmpUpdateFrequency,_tmpIsActive);
        _item.id = _cursor.getLong(_cursorIndexOfId);
        final long _tmpLastUpdated;
        _tmpLastUpdated = _cursor.getLong(_cursorIndexOfLastUpdated);
        _item.lastUpdated = _tmpLastUpdated;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void resetUpdateFrequencies() {
    database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement stmt = resetFrequencyStatement.acquire();
    database.beginTransaction();
    try {
      // Runs over every row in one statement, including inactive ones.
      stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      resetFrequencyStatement.release(stmt);
    }
  }

  @Override
  public void clearCache() {
    database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement stmt = resetLastUpdatedStatement.acquire();
    database.beginTransaction();
    try {
      // Sets last_updated to 0 on every row without removing any row.
      stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      resetLastUpdatedStatement.release(stmt);
    }
  }

  @Override
  public long getIdByUrl(final String url) {
    // If several rows share the url, the first row SQLite returns supplies the id.
    final String _sql = "SELECT id FROM epg_sources WHERE url = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (url == null) {
      // A null url binds NULL, and url = NULL is never true in SQL, so a null argument always
      // yields 0.
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, url);
    }
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final long _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getLong(0);
      } else {
        // 0 signals no match: a url stored under id 7 returns 7, while an unknown url returns 0.
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<List<EpgSource>> observeAll() {
    // No is_active filter here, unlike getAll, so observers also see deactivated rows.
    final String _sql = "SELECT `epg_sources`.`id` AS `id`, `epg_sources`.`name` AS `name`, `epg_sources`.`url` AS `url`, `epg_sources`.`update_frequency` AS `update_frequency`, `epg_sources`.`last_updated` AS `last_updated`, `epg_sources`.`is_active` AS `is_active` FROM epg_sources";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The callable runs again whenever Room's invalidation tracker reports a change to
    // epg_sources; false means each run happens outside a transaction.
    return database.getInvalidationTracker().createLiveData(new String[]{"epg_sources"}, false, new Callable<List<EpgSource>>() {
      @Override
      public List<EpgSource> call() {
        // The same statement serves every rerun, so only the cursor is closed here.
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
          final int _cursorIndexOfUpdateFrequency = CursorUtil.getColumnIndexOrThrow(_cursor, "update_frequency");
          final int _cursorIndexOfLastUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "last_updated");
          final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "is_active");
          final List<EpgSource> _result = new ArrayList<EpgSource>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final EpgSource _item;
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpUrl;
            _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
            final int _tmpUpdateFrequency;
            _tmpUpdateFrequency = _cursor.getInt(_cursorIndexOfUpdateFrequency);
            final boolean _tmpIsActive;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsActive);
            _tmpIsActive = _tmp != 0;
            _item = new EpgSource(_tmpName,_tmpUrl,_tmpUpdateFrequency,_tmpIsActive);
            _item.id = _cursor.getLong(_cursorIndexOfId);
            final long _tmpLastUpdated;
            _tmpLastUpdated = _cursor.getLong(_cursorIndexOfLastUpdated);
            _item.lastUpdated = _tmpLastUpdated;
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The query is reused on every refresh, so it is only released once the callable is collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Rewrites name, url, frequency and flag of one row together; null name or url store SQL NULL,
   * and a sourceId with no row changes nothing.
   */
  @Override
  public void update(final long sourceId, final String name, final String url,
                     final int updateFrequency, final boolean isActive) {
    database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement stmt = updateStatement.acquire();
    // Indices follow the UPDATE placeholders: 1 name, 2 url, 3 update_frequency, 4 is_active, 5
    // id.
    int _argIndex = 1;
    if (name == null) {
      stmt.bindNull(_argIndex);
    } else {
      stmt.bindString(_argIndex, name);
    }
    _argIndex = 2;
    if (url == null) {
      stmt.bindNull(_argIndex);
    } else {
      stmt.bindString(_argIndex, url);
    }
    _argIndex = 3;
    stmt.bindLong(_argIndex, updateFrequency);
    _argIndex = 4;
    final long _tmp;
    // Same 1/0 encoding as insert, so getAll's is_active = 1 filter keeps matching edited rows.
    _tmp = isActive ? 1 : 0;
    stmt.bindLong(_argIndex, _tmp);
    _argIndex = 5;
    stmt.bindLong(_argIndex, sourceId);
    database.beginTransaction();
    try {
      stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      updateStatement.release(stmt);
    }
  }

  /**
   * Writes lastUpdated into the last_updated column for the given id.
   */
  @Override
  public void updateLastUpdated(final long sourceId, final long lastUpdated) {
    database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement stmt = updateLastUpdatedStatement.acquire();
    int _argIndex = 1;
    // Index 1 is the SET value and index 2 is the WHERE id; swapping them would write the id as
    // the timestamp of another row.
    stmt.bindLong(_argIndex, lastUpdated);
    _argIndex = 2;
    stmt.bindLong(_argIndex, sourceId);
    database.beginTransaction();
    try {
      stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      updateLastUpdatedStatement.release(stmt);
    }
  }

  @Override
  public void deactivate(final long sourceId) {
    database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement stmt = deactivateStatement.acquire();
    int _argIndex = 1;
    stmt.bindLong(_argIndex, sourceId);
    database.beginTransaction();
    try {
      // Only the flag changes; name, url, frequency and last_updated remain as they were.
      stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      deactivateStatement.release(stmt);
    }
  }

  @Override
  public List<EpgSource> getAllIncludingInactive() {
    // Same row mapping as getAll, but every row is returned regardless of is_active.
    final String _sql = "SELECT `epg_sources`.`id` AS `id`, `epg_sources`.`name` AS `name`, `epg_sources`.`url` AS `url`, `epg_sources`.`update_frequency` AS `update_frequency`, `epg_sources`.`last_updated` AS `last_updated`, `epg_sources`.`is_active` AS `is_active` FROM epg_sources";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfUpdateFrequency = CursorUtil.getColumnIndexOrThrow(_cursor, "update_frequency");
      final int _cursorIndexOfLastUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "last_updated");
      final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "is_active");
      final List<EpgSource> _result = new ArrayList<EpgSource>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final EpgSource _item;
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final String _tmpUrl;
        _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        final int _tmpUpdateFrequency;
        _tmpUpdateFrequency = _cursor.getInt(_cursorIndexOfUpdateFrequency);
        final boolean _tmpIsActive;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsActive);
        _tmpIsActive = _tmp != 0;
        _item = new EpgSource(_tmpName,_tmpUrl,_tmpUpdateFrequency,_tmpIsActive);
        _item.id = _cursor.getLong(_cursorIndexOfId);
        final long _tmpLastUpdated;
        _tmpLastUpdated = _cursor.getLong(_cursorIndexOfLastUpdated);
        _item.lastUpdated = _tmpLastUpdated;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public long[] getIds() {
    final String _sql = "SELECT id FROM epg_sources WHERE is_active = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      // The array length comes from getCount and each moveToNext fills the next slot; for 3 active
      // rows slots 0, 1 and 2 are filled, and with none the result is an empty array.
      final long[] _result = new long[_cursor.getCount()];
      int _index = 0;
      while(_cursor.moveToNext()) {
        final long _item;
        // Column 0 is id, the only selected column.
        _item = _cursor.getLong(0);
        _result[_index] = _item;
        _index++;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
