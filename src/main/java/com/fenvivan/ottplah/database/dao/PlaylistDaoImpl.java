/*
 * Stores and reads playlist rows in the `playlists` table through Room. The constructor builds an
 * insert adapter, an update adapter, a delete adapter and five reusable single-purpose UPDATE
 * statements once; each write method binds one of them and runs it. Each read builds a
 * RoomSQLiteQuery per call and maps cursor columns onto new Playlist objects by column name,
 * turning 1/0 flags back into booleans. Three statements manage the is_default flag, and only
 * clearActive() ever lowers it, so setActive() and activateFirstEnabled() leave any earlier
 * default set unless clearActive() runs first. observeAll() is the only live query; loadPlaylist()
 * hands this DAO to PlaylistSyncHelper inside one outer transaction.
 */
package com.fenvivan.ottplah.database.dao;

import android.content.Context;
import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.RoomSQLiteQuery;

import androidx.sqlite.db.SupportSQLiteStatement;

import com.fenvivan.ottplah.playlists.Playlist;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Room DAO for the `playlists` table. Every write runs inside its own transaction, begun with
 * beginTransaction(), marked successful with setTransactionSuccessful() and ended with
 * endTransaction() in a finally block, so a throwing statement rolls back instead of leaving a
 * half-applied change.
 */
public final class PlaylistDaoImpl implements PlaylistDao {
  /**
   * Room database shared by every statement and query here; it supplies the transactions and the
   * invalidation tracker that drives observeAll().
   */
  private final androidx.room.RoomDatabase database;

  /**
   * Runs the INSERT OR IGNORE used by insert(), so a row that clashes with a table constraint is
   * skipped and the stored row stays as it was.
   */
  private final androidx.room.EntityInsertionAdapter<Playlist> insertAdapter;

  /**
   * Deletes by id alone; no other field of the passed Playlist is read.
   */
  private final androidx.room.EntityDeletionOrUpdateAdapter<Playlist> deleteAdapter;

  /**
   * Rewrites every column of the row whose id matches the passed Playlist.
   */
  private final androidx.room.EntityDeletionOrUpdateAdapter<Playlist> updateAdapter;

  /**
   * Lowers is_default on every row that has it set.
   */
  private final androidx.room.SharedSQLiteStatement clearDefaultStatement;

  /**
   * Raises is_default on one row by id, and only when that row is enabled.
   */
  private final androidx.room.SharedSQLiteStatement setDefaultStatement;

  /**
   * Raises is_default on one enabled row picked by a subquery.
   */
  private final androidx.room.SharedSQLiteStatement setFirstEnabledDefaultStatement;

  /**
   * Writes one catchup_days_playlist_max value onto every row that has the given source.
   */
  private final androidx.room.SharedSQLiteStatement updateCatchupDaysStatement;

  /**
   * Writes a last_updated value onto one row by id.
   */
  private final androidx.room.SharedSQLiteStatement updateLastUpdatedStatement;

  /**
   * Only wraps __db in adapters and statements; no SQL is executed here.
   */
  public PlaylistDaoImpl(androidx.room.RoomDatabase __db) {
    this.database = __db;
    this.insertAdapter = new androidx.room.EntityInsertionAdapter<Playlist>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns a bound id of 0 into NULL, so a Playlist with id 0 reaches the table
        // with no id of its own, while any other id is written as given. OR IGNORE drops a row
        // that breaks a constraint without raising an error.
        return "INSERT OR IGNORE INTO `playlists` (`id`,`name`,`source`,`user_agent`,`catchup_type`,`catchup_days_manual_max`,`catchup_days_playlist_max`,`is_enabled`,`is_default`,`update_frequency`,`last_updated`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, Playlist entity) {
        // Slots 1 to 11 follow the column list in createQuery(); reordering either side puts
        // values in the wrong columns. Strings take bindNull() when null, since Android's
        // bindString() rejects a null value.
        statement.bindLong(1, entity.getId());
        if (entity.getName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getName());
        }
        if (entity.getSource() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getSource());
        }
        if (entity.getUserAgent() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getUserAgent());
        }
        statement.bindLong(5, entity.getCatchupType());
        statement.bindLong(6, entity.getCatchupDaysManualMax());
        statement.bindLong(7, entity.getCatchupDaysPlaylistMax());
        final int _tmp;
        // Booleans are stored as 1 or 0; the readers turn them back with != 0, and the flag
        // queries compare against 1.
        _tmp = entity.isEnabled() ? 1 : 0;
        statement.bindLong(8, _tmp);
        final int _tmp_1;
        _tmp_1 = entity.isDefault() ? 1 : 0;
        statement.bindLong(9, _tmp_1);
        statement.bindLong(10, entity.getUpdateFrequency());
        statement.bindLong(11, entity.getLastUpdated());
      }
    };
    this.deleteAdapter = new androidx.room.EntityDeletionOrUpdateAdapter<Playlist>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `playlists` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, Playlist entity) {
        // An id that is not in the table deletes nothing and raises no error.
        statement.bindLong(1, entity.getId());
      }
    };
    this.updateAdapter = new androidx.room.EntityDeletionOrUpdateAdapter<Playlist>(__db) {
      @Override
      public String createQuery() {
        // `id` is both set and matched, and both slots get the same value, so the row keeps its
        // id. OR IGNORE skips the row instead of failing when the new values break a constraint.
        return "UPDATE OR IGNORE `playlists` SET `id` = ?,`name` = ?,`source` = ?,`user_agent` = ?,`catchup_type` = ?,`catchup_days_manual_max` = ?,`catchup_days_playlist_max` = ?,`is_enabled` = ?,`is_default` = ?,`update_frequency` = ?,`last_updated` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, Playlist entity) {
        // Slots 1 to 11 are bound exactly as in the insert adapter.
        statement.bindLong(1, entity.getId());
        if (entity.getName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getName());
        }
        if (entity.getSource() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getSource());
        }
        if (entity.getUserAgent() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getUserAgent());
        }
        statement.bindLong(5, entity.getCatchupType());
        statement.bindLong(6, entity.getCatchupDaysManualMax());
        statement.bindLong(7, entity.getCatchupDaysPlaylistMax());
        final int _tmp;
        _tmp = entity.isEnabled() ? 1 : 0;
        statement.bindLong(8, _tmp);
        final int _tmp_1;
        _tmp_1 = entity.isDefault() ? 1 : 0;
        statement.bindLong(9, _tmp_1);
        statement.bindLong(10, entity.getUpdateFrequency());
        statement.bindLong(11, entity.getLastUpdated());
        // Slot 12 fills the WHERE clause; an id absent from the table changes no row.
        statement.bindLong(12, entity.getId());
      }
    };
    this.clearDefaultStatement = new androidx.room.SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE playlists SET is_default = 0 WHERE is_default = 1";
        return _query;
      }
    };
    this.setDefaultStatement = new androidx.room.SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // A disabled or unknown id matches no row and changes nothing, so after clearActive() no
        // row is the default.
        final String _query = "UPDATE playlists SET is_default = 1 WHERE id = ? AND is_enabled = 1";
        return _query;
      }
    };
    this.setFirstEnabledDefaultStatement = new androidx.room.SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // With no enabled row the subquery yields NULL, and id = NULL matches nothing. The
        // subquery has no ORDER BY, so the row raised is whichever enabled row SQLite returns
        // first.
        final String _query = "UPDATE playlists SET is_default = 1 WHERE id = (SELECT id FROM playlists WHERE is_enabled = 1 LIMIT 1)";
        return _query;
      }
    };
    this.updateCatchupDaysStatement = new androidx.room.SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // source = ? is SQL equality, so a NULL source matches no row, and every row sharing the
        // source receives the value.
        final String _query = "UPDATE playlists SET catchup_days_playlist_max = ? WHERE source = ?";
        return _query;
      }
    };
    this.updateLastUpdatedStatement = new androidx.room.SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Slot 1 is the time and slot 2 the id, the order updateLastUpdated() binds them in.
        final String _query = "UPDATE playlists SET last_updated = ? WHERE id = ?";
        return _query;
      }
    };
  }

  @Override
  public void update(Playlist playlist) {
    // assertNotSuspendingTransaction() is called first and outside the transaction. It checks the
    // calling thread before any work starts.
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // handle() binds the Playlist and executes the UPDATE. The count of changed rows it returns
      // is dropped here, so a missing id or an ignored conflict ends without an error.
      updateAdapter.handle(playlist);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void delete(Playlist playlist) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // Only getId() is bound, so a Playlist that carries just its id is enough to delete the row.
      deleteAdapter.handle(playlist);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void insert(Playlist playlist) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // insert() runs the INSERT OR IGNORE. An ignored conflict is not treated as a failure, so the
      // transaction still commits.
      insertAdapter.insert(playlist);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void clearActive() {
    database.assertNotSuspendingTransaction();
    // The compiled statement is acquired here and must be handed back with release() in the finally
    // block. Otherwise it is not returned for reuse.
    SupportSQLiteStatement _stmt = clearDefaultStatement.acquire();
    database.beginTransaction();
    try {
      // The count of cleared rows is not used; with no default row the call changes nothing.
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      clearDefaultStatement.release(_stmt);
    }
  }

  /**
   * Raises the flag without lowering any other; call clearActive() first when only one default
   * should remain.
   */
  @Override
  public void setActive(long playlistId) {
    database.assertNotSuspendingTransaction();
    SupportSQLiteStatement _stmt = setDefaultStatement.acquire();
    // The id goes into slot 1 of the acquired statement before the transaction opens.
    _stmt.bindLong(1, playlistId);
    database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      setDefaultStatement.release(_stmt);
    }
  }

  /**
   * Marks the first enabled playlist as default; it clears no other default flag, so run
   * clearActive() before it if only one default should remain.
   */
  @Override
  public void activateFirstEnabled() {
    database.assertNotSuspendingTransaction();
    SupportSQLiteStatement _stmt = setFirstEnabledDefaultStatement.acquire();
    database.beginTransaction();
    try {
      // If no row is enabled, nothing changes and no error is raised.
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      setFirstEnabledDefaultStatement.release(_stmt);
    }
  }

  @Override
  public void updateLastUpdated(long playlistId, long time) {
    database.assertNotSuspendingTransaction();
    SupportSQLiteStatement _stmt = updateLastUpdatedStatement.acquire();
    // Time goes to slot 1 and id to slot 2, matching the SQL; swapping them would store the id as
    // the timestamp and match on the time.
    _stmt.bindLong(1, time);
    _stmt.bindLong(2, playlistId);
    database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      updateLastUpdatedStatement.release(_stmt);
    }
  }

  @Override
  public void updateCatchupDaysPlaylistMax(String source, int daysPlaylist) {
    database.assertNotSuspendingTransaction();
    SupportSQLiteStatement _stmt = updateCatchupDaysStatement.acquire();
    _stmt.bindLong(1, daysPlaylist);
    // A null source is bound as NULL, and because source = NULL is never true, no row is updated.
    if (source == null) {
      _stmt.bindNull(2);
    } else {
      _stmt.bindString(2, source);
    }
    database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      updateCatchupDaysStatement.release(_stmt);
    }
  }

  @Override
  public Playlist loadPlaylist(Context context, Playlist stubPlaylist) {
    // The whole sync runs inside one transaction.
    database.beginTransaction();
    try {
      // PlaylistSyncHelper receives this DAO. If it calls this DAO's write methods, their
      // transactions nest inside this one, and on Android nothing from them commits until this
      // outer transaction ends successfully.
      Playlist _result = PlaylistSyncHelper.syncPlaylist(this, context, stubPlaylist);
      database.setTransactionSuccessful();
      // The result is returned from inside try, so the finally block commits before the caller
      // gets it; an exception from the helper skips setTransactionSuccessful() and rolls back
      // every nested change.
      return _result;
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public int getMaxCatchupDays() {
    // The CASE picks the larger of the two columns per row, and max() takes the largest over all
    // rows. Example: rows (manual 7, playlist 3) and (manual 2, playlist 14) give 7 and 14, so the
    // result is 14. ELSE is reached only when a comparison is NULL.
    final String _sql = "SELECT max(days) FROM (SELECT CASE WHEN catchup_days_playlist_max >= catchup_days_manual_max THEN catchup_days_playlist_max WHEN catchup_days_manual_max >= catchup_days_playlist_max THEN catchup_days_manual_max ELSE catchup_days_playlist_max END AS days FROM playlists)";
    // The pooled query object is sized for 0 arguments and must go back through release() in the
    // finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    database.assertNotSuspendingTransaction();
    // false means the cursor is not copied into memory first, and null means there is no
    // cancellation signal.
    Cursor _cursor = androidx.room.util.DBUtil.query(database, _statement, false, null);
    try {
      final int _result;
      // An aggregate without GROUP BY returns one row even for an empty table, so on empty input
      // the value comes from getInt() reading NULL rather than from the else branch.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<String> getEnabledSources() {
    // There is no DISTINCT, so two enabled playlists with the same source list it twice.
    final String _sql = "SELECT source FROM playlists WHERE is_enabled = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    database.assertNotSuspendingTransaction();
    Cursor _cursor = androidx.room.util.DBUtil.query(database, _statement, false, null);
    try {
      // getCount() presizes the list. moveToNext() starts before the first row and visits every
      // row, so an empty result gives an empty list, never null.
      final List<String> _result = new ArrayList<String>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final String _item;
        _item = _cursor.getString(0);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public long getIdBySource(String source) {
    // LIMIT 1 has no ORDER BY; if several rows share a source, the id of whichever row SQLite
    // returns first comes back.
    final String _sql = "SELECT id FROM playlists WHERE source = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    if (source == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, source);
    }
    database.assertNotSuspendingTransaction();
    Cursor _cursor = androidx.room.util.DBUtil.query(database, _statement, false, null);
    try {
      final long _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getLong(0);
      } else {
        // 0 means no row matched, which includes a null source, since source = NULL never matches.
        _result = 0L;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Reads only rows with is_enabled = 1; observeAll() is the query without that filter.
   */
  @Override
  public List<Playlist> getAll() {
    final String _sql = "SELECT `playlists`.`id` AS `id`, `playlists`.`name` AS `name`, `playlists`.`source` AS `source`, `playlists`.`user_agent` AS `user_agent`, `playlists`.`catchup_type` AS `catchup_type`, `playlists`.`catchup_days_manual_max` AS `catchup_days_manual_max`, `playlists`.`catchup_days_playlist_max` AS `catchup_days_playlist_max`, `playlists`.`is_enabled` AS `is_enabled`, `playlists`.`is_default` AS `is_default`, `playlists`.`update_frequency` AS `update_frequency`, `playlists`.`last_updated` AS `last_updated` FROM playlists WHERE is_enabled = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    database.assertNotSuspendingTransaction();
    Cursor _cursor = androidx.room.util.DBUtil.query(database, _statement, false, null);
    try {
      // Columns are found by alias, so the mapping does not depend on the SELECT order;
      // getColumnIndexOrThrow() throws if a column is missing from the result.
      final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfSource = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "source");
      final int _cursorIndexOfUserAgent = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "user_agent");
      final int _cursorIndexOfCatchupType = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "catchup_type");
      final int _cursorIndexOfCatchupDaysManualMax = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "catchup_days_manual_max");
      final int _cursorIndexOfCatchupDaysPlaylistMax = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "catchup_days_playlist_max");
      final int _cursorIndexOfIsEnabled = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "is_enabled");
      final int _cursorIndexOfIsDefault = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "is_default");
      final int _cursorIndexOfUpdateFrequency = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "update_frequency");
      final int _cursorIndexOfLastUpdated = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "last_updated");
      final List<Playlist> _result = new ArrayList<Playlist>(_cursor.getCount());
      // Each row becomes a new Playlist filled field by field through its setters.
      while(_cursor.moveToNext()) {
        final Playlist _item;
        _item = new Playlist();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _item.setName(_tmpName);
        final String _tmpSource;
        _tmpSource = _cursor.getString(_cursorIndexOfSource);
        _item.setSource(_tmpSource);
        final String _tmpUserAgent;
        _tmpUserAgent = _cursor.getString(_cursorIndexOfUserAgent);
        _item.setUserAgent(_tmpUserAgent);
        final int _tmpCatchupType;
        _tmpCatchupType = _cursor.getInt(_cursorIndexOfCatchupType);
        _item.setCatchupType(_tmpCatchupType);
        final int _tmpCatchupDaysManualMax;
        _tmpCatchupDaysManualMax = _cursor.getInt(_cursorIndexOfCatchupDaysManualMax);
        _item.setCatchupDaysManualMax(_tmpCatchupDaysManualMax);
        final int _tmpCatchupDaysPlaylistMax;
        _tmpCatchupDaysPlaylistMax = _cursor.getInt(_cursorIndexOfCatchupDaysPlaylistMax);
        _item.setCatchupDaysPlaylistMax(_tmpCatchupDaysPlaylistMax);
        final boolean _tmpIsEnabled;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsEnabled);
        // Any non-zero stored value reads as true.
        _tmpIsEnabled = _tmp != 0;
        _item.setEnabled(_tmpIsEnabled);
        final boolean _tmpIsDefault;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsDefault);
        _tmpIsDefault = _tmp_1 != 0;
        _item.setDefault(_tmpIsDefault);
        final int _tmpUpdateFrequency;
        _tmpUpdateFrequency = _cursor.getInt(_cursorIndexOfUpdateFrequency);
        _item.setUpdateFrequency(_tmpUpdateFrequency);
        final long _tmpLastUpdated;
        _tmpLastUpdated = _cursor.getLong(_cursorIndexOfLastUpdated);
        _item.setLastUpdated(_tmpLastUpdated);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Playlist getActive() {
    // Selects every row with is_default = 1, enabled or not.
    final String _sql = "SELECT `playlists`.`id` AS `id`, `playlists`.`name` AS `name`, `playlists`.`source` AS `source`, `playlists`.`user_agent` AS `user_agent`, `playlists`.`catchup_type` AS `catchup_type`, `playlists`.`catchup_days_manual_max` AS `catchup_days_manual_max`, `playlists`.`catchup_days_playlist_max` AS `catchup_days_playlist_max`, `playlists`.`is_enabled` AS `is_enabled`, `playlists`.`is_default` AS `is_default`, `playlists`.`update_frequency` AS `update_frequency`, `playlists`.`last_updated` AS `last_updated` FROM playlists WHERE is_default = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    database.assertNotSuspendingTransaction();
    Cursor _cursor = androidx.room.util.DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfSource = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "source");
      final int _cursorIndexOfUserAgent = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "user_agent");
      final int _cursorIndexOfCatchupType = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "catchup_type");
      final int _cursorIndexOfCatchupDaysManualMax = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "catchup_days_manual_max");
      final int _cursorIndexOfCatchupDaysPlaylistMax = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "catchup_days_playlist_max");
      final int _cursorIndexOfIsEnabled = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "is_enabled");
      final int _cursorIndexOfIsDefault = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "is_default");
      final int _cursorIndexOfUpdateFrequency = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "update_frequency");
      final int _cursorIndexOfLastUpdated = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "last_updated");
      final Playlist _result;
      // Several rows can have is_default = 1, since setActive() and activateFirstEnabled() lower
      // no other flag; only the first row the cursor returns is mapped.
      if (_cursor.moveToFirst()) {
        _result = new Playlist();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _result.setId(_tmpId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _result.setName(_tmpName);
        final String _tmpSource;
        _tmpSource = _cursor.getString(_cursorIndexOfSource);
        _result.setSource(_tmpSource);
        final String _tmpUserAgent;
        _tmpUserAgent = _cursor.getString(_cursorIndexOfUserAgent);
        _result.setUserAgent(_tmpUserAgent);
        final int _tmpCatchupType;
        _tmpCatchupType = _cursor.getInt(_cursorIndexOfCatchupType);
        _result.setCatchupType(_tmpCatchupType);
        final int _tmpCatchupDaysManualMax;
        _tmpCatchupDaysManualMax = _cursor.getInt(_cursorIndexOfCatchupDaysManualMax);
        _result.setCatchupDaysManualMax(_tmpCatchupDaysManualMax);
        final int _tmpCatchupDaysPlaylistMax;
        _tmpCatchupDaysPlaylistMax = _cursor.getInt(_cursorIndexOfCatchupDaysPlaylistMax);
        _result.setCatchupDaysPlaylistMax(_tmpCatchupDaysPlaylistMax);
        final boolean _tmpIsEnabled;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsEnabled);
        _tmpIsEnabled = _tmp != 0;
        _result.setEnabled(_tmpIsEnabled);
        final boolean _tmpIsDefault;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsDefault);
        _tmpIsDefault = _tmp_1 != 0;
        _result.setDefault(_tmpIsDefault);
        final int _tmpUpdateFrequency;
        _tmpUpdateFrequency = _cursor.getInt(_cursorIndexOfUpdateFrequency);
        _result.setUpdateFrequency(_tmpUpdateFrequency);
        final long _tmpLastUpdated;
        _tmpLastUpdated = _cursor.getLong(_cursorIndexOfLastUpdated);
        _result.setLastUpdated(_tmpLastUpdated);
      } else {
        // Returned when no row is flagged, for example after clearActive() with no later
        // setActive() that matched a row.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<List<Playlist>> observeAll() {
    // Has no WHERE clause, so disabled playlists are included, unlike getAll().
    final String _sql = "SELECT `playlists`.`id` AS `id`, `playlists`.`name` AS `name`, `playlists`.`source` AS `source`, `playlists`.`user_agent` AS `user_agent`, `playlists`.`catchup_type` AS `catchup_type`, `playlists`.`catchup_days_manual_max` AS `catchup_days_manual_max`, `playlists`.`catchup_days_playlist_max` AS `catchup_days_playlist_max`, `playlists`.`is_enabled` AS `is_enabled`, `playlists`.`is_default` AS `is_default`, `playlists`.`update_frequency` AS `update_frequency`, `playlists`.`last_updated` AS `last_updated` FROM playlists";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Room re-runs call() on a background executor each time the invalidation tracker reports a
    // write to `playlists`; false means the query is not wrapped in a transaction.
    return database.getInvalidationTracker().createLiveData(new String[]{"playlists"}, false, new Callable<List<Playlist>>() {
      @Override
      public List<Playlist> call() {
        // The same _statement serves every re-run, so only the cursor is closed here.
        final Cursor _cursor = androidx.room.util.DBUtil.query(database, _statement, false, null);
        try {
          final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfSource = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "source");
          final int _cursorIndexOfUserAgent = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "user_agent");
          final int _cursorIndexOfCatchupType = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "catchup_type");
          final int _cursorIndexOfCatchupDaysManualMax = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "catchup_days_manual_max");
          final int _cursorIndexOfCatchupDaysPlaylistMax = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "catchup_days_playlist_max");
          final int _cursorIndexOfIsEnabled = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "is_enabled");
          final int _cursorIndexOfIsDefault = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "is_default");
          final int _cursorIndexOfUpdateFrequency = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "update_frequency");
          final int _cursorIndexOfLastUpdated = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "last_updated");
          final List<Playlist> _result = new ArrayList<Playlist>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Playlist _item;
            _item = new Playlist();
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            _item.setId(_tmpId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            _item.setName(_tmpName);
            final String _tmpSource;
            _tmpSource = _cursor.getString(_cursorIndexOfSource);
            _item.setSource(_tmpSource);
            final String _tmpUserAgent;
            _tmpUserAgent = _cursor.getString(_cursorIndexOfUserAgent);
            _item.setUserAgent(_tmpUserAgent);
            final int _tmpCatchupType;
            _tmpCatchupType = _cursor.getInt(_cursorIndexOfCatchupType);
            _item.setCatchupType(_tmpCatchupType);
            final int _tmpCatchupDaysManualMax;
            _tmpCatchupDaysManualMax = _cursor.getInt(_cursorIndexOfCatchupDaysManualMax);
            _item.setCatchupDaysManualMax(_tmpCatchupDaysManualMax);
            final int _tmpCatchupDaysPlaylistMax;
            _tmpCatchupDaysPlaylistMax = _cursor.getInt(_cursorIndexOfCatchupDaysPlaylistMax);
            _item.setCatchupDaysPlaylistMax(_tmpCatchupDaysPlaylistMax);
            final boolean _tmpIsEnabled;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsEnabled);
            _tmpIsEnabled = _tmp != 0;
            _item.setEnabled(_tmpIsEnabled);
            final boolean _tmpIsDefault;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsDefault);
            _tmpIsDefault = _tmp_1 != 0;
            _item.setDefault(_tmpIsDefault);
            final int _tmpUpdateFrequency;
            _tmpUpdateFrequency = _cursor.getInt(_cursorIndexOfUpdateFrequency);
            _item.setUpdateFrequency(_tmpUpdateFrequency);
            final long _tmpLastUpdated;
            _tmpLastUpdated = _cursor.getLong(_cursorIndexOfLastUpdated);
            _item.setLastUpdated(_tmpLastUpdated);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The shared query object goes back to the pool only when the garbage collector finalizes
        // this Callable, because every later invalidation still needs it.
        _statement.release();
      }
    });
  }
}
