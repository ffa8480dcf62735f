/*
 * Writes and reads rows of epg_channel_names, each pairing a channel id with a name. insertAll
 * runs the insertion adapter over the whole list inside one transaction. The two lookups build a
 * RoomSQLiteQuery, bind the name or names, and read channel_id from cursor column 0. Each lookup
 * closes its cursor and releases its statement in finally, even when reading fails.
 */
package com.fenvivan.ottplah.database.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.fenvivan.ottplah.epg.EpgCacheKey;

import java.util.ArrayList;
import java.util.List;

/**
 * Room DAO for the epg_channel_names table, which maps each lower-cased display name to the
 * EPG channel that carries it.
 */
public final class ChannelNameDaoImpl implements ChannelNameDao {
  private final RoomDatabase database;

  private final EntityInsertionAdapter<EpgCacheKey> insertionAdapter;

  public ChannelNameDaoImpl(RoomDatabase database) {
    this.database = database;
    this.insertionAdapter = new EntityInsertionAdapter<EpgCacheKey>(database) {
      @Override
      public String createQuery() {
        // Every import adds the names of known channels again; the primary key on
        // (channel_id, name) makes OR IGNORE skip the ones already stored.
        return "INSERT OR IGNORE INTO `epg_channel_names` (`channel_id`,`name`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, EpgCacheKey entity) {
        // Index 1 is channel_id and index 2 is name, matching the column order in createQuery.
        statement.bindLong(1, entity.channelId);
        // bindString does not accept null, so a missing name is stored as SQL NULL instead.
        if (entity.name == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.name);
        }
      }
    };
  }

  @Override
  public void insertAll(final List<EpgCacheKey> keys) {
    database.assertNotSuspendingTransaction();
    // If any insert throws, endTransaction runs without setTransactionSuccessful and rolls back
    // every row of the batch, so a list is stored whole or not at all.
    database.beginTransaction();
    try {
      insertionAdapter.insert(keys);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public List<Long> findIdsByNames(final List<String> names) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT channel_id FROM epg_channel_names WHERE name IN (");
    final int _inputSize = names.size();
    // Appends one placeholder per name; for example ["a","b"] gives "IN (?,?)", and the bind loop
    // below fills them in list order.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _inputSize);
    // SQLite bind indexes start at 1, not 0.
    int _argIndex = 1;
    for (String _item : names) {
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
      // No DISTINCT is applied, so a channel stored under two of the given names appears twice in
      // the result.
      final List<Long> _result = new ArrayList<Long>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        _result.add(_cursor.getLong(0));
      }
      return _result;
    } finally {
      // The cursor is closed before the statement is released back to Room's pool.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Long[] findChannelIds(final String name) {
    final String _sql = "SELECT channel_id FROM epg_channel_names WHERE name = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, name);
    }
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      // A name with no channel gives an empty array, never null.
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
}
