/*
 * Stores and reads EPG channels in the epg_channels table for Room. Inserts go through a prepared
 * insertion adapter inside a transaction, deletes through a shared statement that removes up to
 * 100 rows per call, and the list lookups build IN lists with one placeholder per value.
 * findBySourceId and getChannels both turn their cursor into EpgChannel objects through
 * readChannels, which finds columns by name. Every query asserts it is not inside a suspending
 * transaction and releases its cursor and statement in finally.
 */
package com.fenvivan.ottplah.database.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.fenvivan.ottplah.epg.EpgChannel;

import java.util.ArrayList;
import java.util.List;

/**
 * Room DAO for the epg_channels table. An EpgChannel keeps the source id in updateTime and the
 * icon in url, and its name is the lower-cased XMLTV channel id.
 */
public final class ChannelIdentifierDaoImpl implements ChannelIdentifierDao {
  private final RoomDatabase database;

  /**
   * Built once in the constructor; Room reuses its compiled insert for every channel in a batch.
   */
  private final EntityInsertionAdapter<EpgChannel> insertionAdapter;

  private final SharedSQLiteStatement deleteBatchStatement;

  public ChannelIdentifierDaoImpl(RoomDatabase database) {
    this.database = database;
    this.insertionAdapter = new EntityInsertionAdapter<EpgChannel>(database) {
      @Override
      public String createQuery() {
        // The unique index on (epg_source_id, name) makes OR IGNORE skip a channel the source
        // already has.
        return "INSERT OR IGNORE INTO `epg_channels` (`id`,`epg_source_id`,`name`,`icon`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, EpgChannel entity) {
        // nullif(?, 0) turns an id of 0 into NULL, so a new channel with id 0 gets the next
        // autoincrement id, for example 1 in an empty table; a non-zero id is written as given.
        statement.bindLong(1, entity.id);
        statement.bindLong(2, entity.updateTime);
        if (entity.name == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.name);
        }
        if (entity.url == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.url);
        }
      }
    };
    // One compiled DELETE shared by all calls; acquire and release in deleteBatchBySourceId hand
    // it out and take it back.
    this.deleteBatchStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        // The subquery caps each call at 100 rows, so a caller repeats until fewer come back.
        return "DELETE FROM epg_channels WHERE id IN (SELECT id FROM epg_channels WHERE epg_source_id = ? LIMIT 100)";
      }
    };
  }

  @Override
  public List<EpgChannel> findBySourceId(final long sourceId) {
    // Each column is aliased to its plain name so readChannels can look it up.
    final String _sql = "SELECT `epg_channels`.`id` AS `id`, `epg_channels`.`epg_source_id` AS `epg_source_id`, `epg_channels`.`name` AS `name`, `epg_channels`.`icon` AS `icon` FROM epg_channels WHERE epg_source_id = ?";
    // Acquires a pooled query with one argument slot; release in finally returns it to the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, sourceId);
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      return readChannels(_cursor);
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Long> insertAll(final List<EpgChannel> channels) {
    database.assertNotSuspendingTransaction();
    // One transaction around the whole batch: either every channel is written or, on an exception,
    // none.
    database.beginTransaction();
    try {
      List<Long> _result = insertionAdapter.insertAndReturnIdsList(channels);
      database.setTransactionSuccessful();
      return _result;
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public List<Long> findIdsByIdentities(final List<String> identities) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT id FROM epg_channels WHERE name IN (");
    final int _inputSize = identities.size();
    // Adds one comma-separated ? per identity, so three identities give IN (?,?,?).
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _inputSize);
    int _argIndex = 1;
    for (String _item : identities) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      // One id per matching row: names are unique only within a source, so an identity found in
      // two sources yields two ids.
      final List<Long> _result = new ArrayList<Long>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        _result.add(_cursor.getLong(0));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Long[] findChannelIds(final String identity) {
    // Same per-source rule as above: one identity can return several ids, one for each source that
    // lists it.
    final String _sql = "SELECT id FROM epg_channels WHERE name = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (identity == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, identity);
    }
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      // An identity with no channel gives an empty array, never null.
      final Long[] _result = new Long[_cursor.getCount()];
      int _index = 0;
      while(_cursor.moveToNext()) {
        _result[_index] = _cursor.getLong(0);
        _index++;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<EpgChannel> getChannels(final Long[] ids, final long[] sourceIds) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // SELECT * still works with readChannels because it resolves columns by name, not position.
    _stringBuilder.append("SELECT * FROM epg_channels WHERE id IN (");
    final int _inputSize = ids.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    // Only channels of the given sources are returned, so channels of disabled sources drop out.
    _stringBuilder.append(") AND epg_source_id IN (");
    final int _inputSize_1 = sourceIds.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize_1);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // Both lists share one argument array: with 2 ids and 3 source ids there are 5 slots, ids in 1
    // to 2 and sources in 3 to 5.
    final int _argCount = _inputSize + _inputSize_1;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (Long _item : ids) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    // Starts the source ids right after the last id slot, whatever the id loop did.
    _argIndex = 1 + _inputSize;
    // Primitive longs cannot be null, so no null branch is needed here.
    for (long _item_1 : sourceIds) {
      _statement.bindLong(_argIndex, _item_1);
      _argIndex++;
    }
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      return readChannels(_cursor);
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public long countBySourceId(final long sourceId) {
    final String _sql = "SELECT COUNT(*) FROM epg_channels WHERE epg_source_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, sourceId);
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final long _result;
      // COUNT(*) yields one row, so the first row holds the count; 0 is returned if the cursor is
      // empty.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getLong(0);
      } else {
        _result = 0L;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int deleteBatchBySourceId(final long sourceId) {
    database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement stmt = deleteBatchStatement.acquire();
    int _argIndex = 1;
    stmt.bindLong(_argIndex, sourceId);
    // The delete runs in its own transaction; the statement is released in finally even if it
    // throws.
    database.beginTransaction();
    try {
      // Returns the number of rows removed by this call, at most 100.
      final int _result = stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
      return _result;
    } finally {
      database.endTransaction();
      deleteBatchStatement.release(stmt);
    }
  }

  private List<EpgChannel> readChannels(Cursor _cursor) {
    // Column indices are resolved once before the loop; a missing column throws
    // IllegalArgumentException rather than reading the wrong one.
    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
    final int _cursorIndexOfSourceId = CursorUtil.getColumnIndexOrThrow(_cursor, "epg_source_id");
    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
    final int _cursorIndexOfIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "icon");
    final List<EpgChannel> _result = new ArrayList<EpgChannel>(_cursor.getCount());
    while(_cursor.moveToNext()) {
      // The display names are not stored here, so the channel comes back with an empty tag list.
      final EpgChannel _item = new EpgChannel(_cursor.getString(_cursorIndexOfName),
          _cursor.getLong(_cursorIndexOfSourceId), _cursor.getString(_cursorIndexOfIcon));
      // The constructor takes no id, so it is set afterwards from the row.
      _item.id = _cursor.getLong(_cursorIndexOfId);
      _result.add(_item);
    }
    return _result;
  }
}
