/*
 * Room data access for the groups table, where each row ties a named group and its channel count
 * to a playlist id. Inserts pass the whole list through one reusable adapter inside a single
 * transaction. Deletion and lookup both select rows by playlist_id, so they act on all groups of
 * one playlist at once. Reads build each Group from the four columns through its setters.
 */
package com.fenvivan.ottplah.database.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.fenvivan.ottplah.groups.Group;

import java.util.ArrayList;
import java.util.List;

public final class GroupDaoImpl implements GroupDao {
  private final RoomDatabase database;

  private final EntityInsertionAdapter<Group> insertionAdapter;

  private final SharedSQLiteStatement deleteStatement;

  public GroupDaoImpl(RoomDatabase database) {
    this.database = database;
    this.insertionAdapter = new EntityInsertionAdapter<Group>(database) {
      @Override
      public String createQuery() {
        // OR IGNORE skips rows that break a constraint without throwing, and nullif sends an id of
        // 0 as NULL rather than storing 0.
        return "INSERT OR IGNORE INTO `groups` (`id`,`playlist_id`,`group_name`,`channel_count`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, Group entity) {
        // Bound in column-list order: id, playlist_id, group_name, channel_count; a null name is
        // stored as SQL NULL.
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getPlaylistId());
        if (entity.getName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getName());
        }
        statement.bindLong(4, entity.getChannelCount());
      }
    };
    this.deleteStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        // Removes every group of one playlist in a single statement; a playlist with no groups
        // leaves the table unchanged.
        return "DELETE FROM groups WHERE playlist_id = ?";
      }
    };
  }

  @Override
  public void insertAll(final List<Group> groups) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // All groups share one transaction, so an exception rolls back the whole list instead of
      // leaving part of it stored.
      insertionAdapter.insert(groups);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void deleteByPlaylist(final long playlistId) {
    database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement stmt = deleteStatement.acquire();
    int _argIndex = 1;
    stmt.bindLong(_argIndex, playlistId);
    database.beginTransaction();
    try {
      stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      // Released after endTransaction in finally, so the shared statement stays reusable even
      // after a failure.
      deleteStatement.release(stmt);
    }
  }

  @Override
  public List<Group> getByPlaylist(final long playlistId) {
    // No ORDER BY, so groups come back in whatever order SQLite yields.
    final String _sql = "SELECT `groups`.`id` AS `id`, `groups`.`playlist_id` AS `playlist_id`, `groups`.`group_name` AS `group_name`, `groups`.`channel_count` AS `channel_count` FROM groups WHERE playlist_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, playlistId);
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfPlaylistId = CursorUtil.getColumnIndexOrThrow(_cursor, "playlist_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "group_name");
      final int _cursorIndexOfChannelCount = CursorUtil.getColumnIndexOrThrow(_cursor, "channel_count");
      // An unknown playlist id gives an empty list, never null.
      final List<Group> _result = new ArrayList<Group>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Group _item;
        // Group is created with its no-argument constructor and filled through one setter per
        // column.
        _item = new Group();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.setId(_tmpId);
        final long _tmpPlaylistId;
        _tmpPlaylistId = _cursor.getLong(_cursorIndexOfPlaylistId);
        _item.setPlaylistId(_tmpPlaylistId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _item.setName(_tmpName);
        final int _tmpChannelCount;
        _tmpChannelCount = _cursor.getInt(_cursorIndexOfChannelCount);
        _item.setChannelCount(_tmpChannelCount);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
