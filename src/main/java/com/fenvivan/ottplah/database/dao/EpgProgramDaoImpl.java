/*
 * Reads and writes rows of the epg_programs table through Room for the EpgProgramDao interface.
 * Each query acquires a RoomSQLiteQuery, binds its arguments by 1-based index, reads the Cursor
 * into EpgProgram objects and, in a finally block, closes the cursor and releases the query.
 * Writes run between beginTransaction and endTransaction on the shared RoomDatabase, and only a
 * call that reaches setTransactionSuccessful commits. Queries over a channel list build their SQL
 * at call time with one placeholder per id, while the bounded delete reuses one
 * SharedSQLiteStatement built in the constructor.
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

import com.fenvivan.ottplah.epg.EpgProgram;

import java.util.ArrayList;
import java.util.List;

public final class EpgProgramDaoImpl implements EpgProgramDao {
  /**
   * Database every method runs against; the adapter and shared statement below are bound to it as
   * well.
   */
  private final RoomDatabase __db;

  /**
   * Inserts EpgProgram rows; built once so insertAll only binds and executes per entity.
   */
  private final EntityInsertionAdapter<EpgProgram> __insertionAdapterOfEpgProgram;

  /**
   * Reusable statement for deleteEndedBefore; its SQL is fixed, unlike the channel-list deletes,
   * so it can be prepared once and acquired per call.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteEndedBefore;

  public EpgProgramDaoImpl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfEpgProgram = new EntityInsertionAdapter<EpgProgram>(__db) {
      @Override
      public String createQuery() {
        // INSERT OR IGNORE skips a row that breaks a table constraint instead of failing the
        // batch, and nullif turns an id of 0 into NULL so a new program does not insert with key
        // 0.
        return "INSERT OR IGNORE INTO `epg_programs` (`id`,`channel_id`,`broadcast_start`,`broadcast_end`,`broadcast_title`,`broadcast_description`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final EpgProgram entity) {
        // Parameter order follows the column list in createQuery; title and description may be
        // null, the other four are primitives and always bound as longs.
        statement.bindLong(1, entity.id);
        statement.bindLong(2, entity.channelId);
        statement.bindLong(3, entity.getStart());
        statement.bindLong(4, entity.getEnd());
        if (entity.getTitle() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getTitle());
        }
        if (entity.getDescription() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getDescription());
        }
      }
    };
    this.__preparedStmtOfDeleteEndedBefore = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM epg_programs WHERE id IN (SELECT id FROM epg_programs WHERE broadcast_end < ? LIMIT 999)";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(final List<EpgProgram> programs) {
    __db.assertNotSuspendingTransaction();
    // One transaction around the whole list makes the batch atomic: if any insert throws,
    // setTransactionSuccessful is skipped and endTransaction rolls back every row of the batch.
    __db.beginTransaction();
    try {
      __insertionAdapterOfEpgProgram.insert(programs);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<EpgProgram> getCurrentPrograms(final List<Long> channelIds, final Long now) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT ");
    _stringBuilder.append("*");
    _stringBuilder.append(" FROM epg_programs WHERE channel_id IN (");
    final int _inputSize = channelIds.size();
    // One "?" per channel id, so the SQL text changes with the list size and cannot be prepared
    // once.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND broadcast_start <= ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND broadcast_end > ");
    _stringBuilder.append("?");
    final String _sql = _stringBuilder.toString();
    // Channel ids fill parameters 1..n and now fills n+1 and n+2; for 3 channels that is 5
    // arguments, with now bound at 4 and 5.
    final int _argCount = 1 + _inputSize + 1;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (Long _item : channelIds) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    _argIndex = 1 + _inputSize;
    // now is bound twice, once per comparison; if it is null, both comparisons are NULL in SQL and
    // no row matches.
    if (now == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, now);
    }
    _argIndex = 1 + _inputSize + 1;
    if (now == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, now);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up by name once before the loop; a missing column throws rather
      // than reading a wrong field.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfChannelId = CursorUtil.getColumnIndexOrThrow(_cursor, "channel_id");
      final int _cursorIndexOfBroadcastStart = CursorUtil.getColumnIndexOrThrow(_cursor, "broadcast_start");
      final int _cursorIndexOfBroadcastEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "broadcast_end");
      final int _cursorIndexOfBroadcastTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "broadcast_title");
      final int _cursorIndexOfBroadcastDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "broadcast_description");
      final List<EpgProgram> _result = new ArrayList<EpgProgram>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final EpgProgram _item_1;
        final long _tmpChannelId;
        _tmpChannelId = _cursor.getLong(_cursorIndexOfChannelId);
        final long _tmpBroadcastStart;
        _tmpBroadcastStart = _cursor.getLong(_cursorIndexOfBroadcastStart);
        final long _tmpBroadcastEnd;
        _tmpBroadcastEnd = _cursor.getLong(_cursorIndexOfBroadcastEnd);
        final String _tmpBroadcastTitle;
        _tmpBroadcastTitle = _cursor.getString(_cursorIndexOfBroadcastTitle);
        final String _tmpBroadcastDescription;
        _tmpBroadcastDescription = _cursor.getString(_cursorIndexOfBroadcastDescription);
        _item_1 = new EpgProgram(_tmpChannelId,_tmpBroadcastStart,_tmpBroadcastEnd,_tmpBroadcastTitle,_tmpBroadcastDescription);
        // The id is set after construction because the EpgProgram constructor used here takes no
        // id.
        _item_1.id = _cursor.getLong(_cursorIndexOfId);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public EpgProgram getFirstProgram() {
    // LIMIT 1 without ORDER BY returns whichever row SQLite yields first; only whether a row
    // exists is reliable.
    final String _sql = "SELECT `epg_programs`.`id` AS `id`, `epg_programs`.`channel_id` AS `channel_id`, `epg_programs`.`broadcast_start` AS `broadcast_start`, `epg_programs`.`broadcast_end` AS `broadcast_end`, `epg_programs`.`broadcast_title` AS `broadcast_title`, `epg_programs`.`broadcast_description` AS `broadcast_description` FROM epg_programs LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfChannelId = CursorUtil.getColumnIndexOrThrow(_cursor, "channel_id");
      final int _cursorIndexOfBroadcastStart = CursorUtil.getColumnIndexOrThrow(_cursor, "broadcast_start");
      final int _cursorIndexOfBroadcastEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "broadcast_end");
      final int _cursorIndexOfBroadcastTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "broadcast_title");
      final int _cursorIndexOfBroadcastDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "broadcast_description");
      final EpgProgram _result;
      if (_cursor.moveToFirst()) {
        final long _tmpChannelId;
        _tmpChannelId = _cursor.getLong(_cursorIndexOfChannelId);
        final long _tmpBroadcastStart;
        _tmpBroadcastStart = _cursor.getLong(_cursorIndexOfBroadcastStart);
        final long _tmpBroadcastEnd;
        _tmpBroadcastEnd = _cursor.getLong(_cursorIndexOfBroadcastEnd);
        final String _tmpBroadcastTitle;
        _tmpBroadcastTitle = _cursor.getString(_cursorIndexOfBroadcastTitle);
        final String _tmpBroadcastDescription;
        _tmpBroadcastDescription = _cursor.getString(_cursorIndexOfBroadcastDescription);
        _result = new EpgProgram(_tmpChannelId,_tmpBroadcastStart,_tmpBroadcastEnd,_tmpBroadcastTitle,_tmpBroadcastDescription);
        _result.id = _cursor.getLong(_cursorIndexOfId);
      } else {
        // An empty table gives a cursor with no first row, so the result is null rather than an
        // exception.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public boolean isEmpty() {
    // Emptiness is decided by DaoNullCheck with this DAO passed in.
    return DaoNullCheck.isEmpty(this);
  }

  @Override
  public void deleteStartedAfter(final Long lastAccess, final List<Long> channelIds) {
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM epg_programs WHERE channel_id IN (");
    final int _inputSize = channelIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND broadcast_start > ");
    _stringBuilder.append("?");
    final String _sql = _stringBuilder.toString();
    // A fresh statement is compiled each call because the placeholder count depends on
    // channelIds.size().
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (Long _item : channelIds) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    _argIndex = 1 + _inputSize;
    // A null lastAccess binds NULL, which makes the start comparison never true, so nothing is
    // deleted.
    if (lastAccess == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindLong(_argIndex, lastAccess);
    }
    // Binding happens before the transaction starts; only the execute step is inside it, and it
    // commits only if executeUpdateDelete returns normally.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<EpgProgram> getEndedPrograms(final List<Long> channelIds, final Long lastAccess) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT ");
    _stringBuilder.append("*");
    _stringBuilder.append(" FROM epg_programs WHERE channel_id IN (");
    final int _inputSize = channelIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND broadcast_end < ");
    _stringBuilder.append("?");
    // SELECT * with GROUP BY lets SQLite pick which row of each channel group supplies the other
    // columns, so callers get one ended program per channel, not all of them.
    _stringBuilder.append(" GROUP BY channel_id");
    final String _sql = _stringBuilder.toString();
    // Channel ids fill parameters 1..n and lastAccess fills n+1; unlike getCurrentPrograms the
    // time is bound only once.
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (Long _item : channelIds) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    _argIndex = 1 + _inputSize;
    if (lastAccess == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, lastAccess);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfChannelId = CursorUtil.getColumnIndexOrThrow(_cursor, "channel_id");
      final int _cursorIndexOfBroadcastStart = CursorUtil.getColumnIndexOrThrow(_cursor, "broadcast_start");
      final int _cursorIndexOfBroadcastEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "broadcast_end");
      final int _cursorIndexOfBroadcastTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "broadcast_title");
      final int _cursorIndexOfBroadcastDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "broadcast_description");
      final List<EpgProgram> _result = new ArrayList<EpgProgram>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final EpgProgram _item_1;
        final long _tmpChannelId;
        _tmpChannelId = _cursor.getLong(_cursorIndexOfChannelId);
        final long _tmpBroadcastStart;
        _tmpBroadcastStart = _cursor.getLong(_cursorIndexOfBroadcastStart);
        final long _tmpBroadcastEnd;
        _tmpBroadcastEnd = _cursor.getLong(_cursorIndexOfBroadcastEnd);
        final String _tmpBroadcastTitle;
        _tmpBroadcastTitle = _cursor.getString(_cursorIndexOfBroadcastTitle);
        final String _tmpBroadcastDescription;
        _tmpBroadcastDescription = _cursor.getString(_cursorIndexOfBroadcastDescription);
        _item_1 = new EpgProgram(_tmpChannelId,_tmpBroadcastStart,_tmpBroadcastEnd,_tmpBroadcastTitle,_tmpBroadcastDescription);
        _item_1.id = _cursor.getLong(_cursorIndexOfId);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<EpgProgram> getProgramsForChannel(final long channelId) {
    final String _sql = "SELECT `epg_programs`.`id` AS `id`, `epg_programs`.`channel_id` AS `channel_id`, `epg_programs`.`broadcast_start` AS `broadcast_start`, `epg_programs`.`broadcast_end` AS `broadcast_end`, `epg_programs`.`broadcast_title` AS `broadcast_title`, `epg_programs`.`broadcast_description` AS `broadcast_description` FROM epg_programs WHERE channel_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, channelId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfChannelId = CursorUtil.getColumnIndexOrThrow(_cursor, "channel_id");
      final int _cursorIndexOfBroadcastStart = CursorUtil.getColumnIndexOrThrow(_cursor, "broadcast_start");
      final int _cursorIndexOfBroadcastEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "broadcast_end");
      final int _cursorIndexOfBroadcastTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "broadcast_title");
      final int _cursorIndexOfBroadcastDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "broadcast_description");
      final List<EpgProgram> _result = new ArrayList<EpgProgram>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final EpgProgram _item;
        final long _tmpChannelId;
        _tmpChannelId = _cursor.getLong(_cursorIndexOfChannelId);
        final long _tmpBroadcastStart;
        _tmpBroadcastStart = _cursor.getLong(_cursorIndexOfBroadcastStart);
        final long _tmpBroadcastEnd;
        _tmpBroadcastEnd = _cursor.getLong(_cursorIndexOfBroadcastEnd);
        final String _tmpBroadcastTitle;
        _tmpBroadcastTitle = _cursor.getString(_cursorIndexOfBroadcastTitle);
        final String _tmpBroadcastDescription;
        _tmpBroadcastDescription = _cursor.getString(_cursorIndexOfBroadcastDescription);
        _item = new EpgProgram(_tmpChannelId,_tmpBroadcastStart,_tmpBroadcastEnd,_tmpBroadcastTitle,_tmpBroadcastDescription);
        _item.id = _cursor.getLong(_cursorIndexOfId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public long countEndedBefore(final Long timestamp) {
    final String _sql = "SELECT COUNT(*) FROM epg_programs WHERE broadcast_end < ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (timestamp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, timestamp);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final long _result;
      // COUNT(*) always yields one row, so the 0L fallback covers only a cursor with no first row.
      if (_cursor.moveToFirst()) {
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
  public int deleteEndedBefore(final Long before) {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired here and handed back in the finally block, so it is
    // released even when the delete or the commit throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteEndedBefore.acquire();
    int _argIndex = 1;
    if (before == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindLong(_argIndex, before);
    }
    __db.beginTransaction();
    try {
      // executeUpdateDelete reports the rows removed by this statement, which is the value the
      // caller receives.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteEndedBefore.release(_stmt);
    }
  }

  @Override
  public long count() {
    final String _sql = "SELECT COUNT(*) FROM epg_programs";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final long _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getLong(0);
      } else {
        // Falls back to 0 only if the cursor has no first row.
        _result = 0L;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
