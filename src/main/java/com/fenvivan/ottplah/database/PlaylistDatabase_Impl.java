/*
 * Builds the playlist database's SQLite layer for Room, with the same structure as the EPG one: a
 * RoomOpenHelper delegate creates, drops and opens the playlists, groups and channels tables, the
 * invalidation tracker watches those three, and clearAllTables empties them together. The three
 * DAO getters each build their implementation once, under a lock on this database, and return it
 * on every later call.
 */
package com.fenvivan.ottplah.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomMasterTable;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.fenvivan.ottplah.database.dao.ChannelDao;
import com.fenvivan.ottplah.database.dao.ChannelDaoImpl;
import com.fenvivan.ottplah.database.dao.GroupDao;
import com.fenvivan.ottplah.database.dao.GroupDaoImpl;
import com.fenvivan.ottplah.database.dao.PlaylistDao;
import com.fenvivan.ottplah.database.dao.PlaylistDaoImpl;

import java.util.HashMap;
import java.util.Set;

/**
 * The Room implementation of PlaylistDatabase, written in the shape Room's processor generates.
 * Room loads it by name; the tables are the ones the DAO implementations query.
 */
public final class PlaylistDatabase_Impl extends PlaylistDatabase {
  /**
   * Set once by the getters below; volatile so the unlocked read in a getter never sees a
   * half-built DAO.
   */
  private volatile PlaylistDao _playlistDao;

  private volatile GroupDao _groupDao;

  private volatile ChannelDao _channelDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Version 1 with the identity hash repeated at the end; RoomOpenHelper checks it against the
    // row that createAllTables inserts into the master table.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `playlists` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `source` TEXT, `user_agent` TEXT, `catchup_type` INTEGER NOT NULL, `catchup_days_manual_max` INTEGER NOT NULL, `catchup_days_playlist_max` INTEGER NOT NULL, `is_enabled` INTEGER NOT NULL, `is_default` INTEGER NOT NULL, `update_frequency` INTEGER NOT NULL, `last_updated` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `groups` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `playlist_id` INTEGER NOT NULL, `group_name` TEXT, `channel_count` INTEGER NOT NULL)");
        // Besides playlist_id, a channel row has its own playlist_name, playlist_source,
        // playlist_user_agent and group_name columns; nothing in the schema ties them to the
        // playlists or groups rows.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `channels` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `playlist_id` INTEGER NOT NULL, `identity` TEXT, `name` TEXT, `source` TEXT, `image` TEXT, `playlist_user_agent` TEXT, `catchup_days` INTEGER NOT NULL, `catchup_type` INTEGER NOT NULL, `catchup_source` TEXT, `playlist_name` TEXT, `playlist_source` TEXT, `group_name` TEXT, `group_names_found_for_channel` TEXT)");
        // Only channels are indexed, on playlist_id, which helps the lookups and the delete that
        // filter by playlist id.
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_channels_playlist_id` ON `channels` (`playlist_id`)");
        _db.execSQL(RoomMasterTable.CREATE_QUERY);
        _db.execSQL(RoomMasterTable.createInsertQuery("4c44dbafcb825d5adeb3f9df6127014b"));
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `playlists`");
        _db.execSQL("DROP TABLE IF EXISTS `groups`");
        // After the three tables are dropped, each registered callback is told of the destructive
        // migration.
        _db.execSQL("DROP TABLE IF EXISTS `channels`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Stores the opened database and starts change tracking on it before any user onOpen
        // callback runs.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }
    }, "4c44dbafcb825d5adeb3f9df6127014b", "4c44dbafcb825d5adeb3f9df6127014b");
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
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "playlists","groups","channels");
  }

  @Override
  public void clearAllTables() {
    // Fails fast on the main thread unless Room allows main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All three deletes sit in one transaction, so a failure leaves every table as it was.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `playlists`");
      _db.execSQL("DELETE FROM `groups`");
      _db.execSQL("DELETE FROM `channels`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, whether it succeeded or not, the write-ahead log is
      // checkpointed, and VACUUM follows only outside any enclosing transaction because SQLite
      // rejects it inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public PlaylistDao getPlaylistDao() {
    // Double-checked: the first read skips the lock once the DAO exists, and the second inside the
    // lock stops two threads from each making a PlaylistDaoImpl.
    if (_playlistDao != null) {
      return _playlistDao;
    } else {
      synchronized(this) {
        if(_playlistDao == null) {
          _playlistDao = new PlaylistDaoImpl(this);
        }
        return _playlistDao;
      }
    }
  }

  @Override
  public GroupDao groupDao() {
    if (_groupDao != null) {
      return _groupDao;
    } else {
      synchronized(this) {
        if(_groupDao == null) {
          _groupDao = new GroupDaoImpl(this);
        }
        return _groupDao;
      }
    }
  }

  @Override
  public ChannelDao getChannelDao() {
    if (_channelDao != null) {
      return _channelDao;
    } else {
      synchronized(this) {
        if(_channelDao == null) {
          _channelDao = new ChannelDaoImpl(this);
        }
        return _channelDao;
      }
    }
  }
}
