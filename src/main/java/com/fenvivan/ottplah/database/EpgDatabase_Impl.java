/*
 * Builds the EPG database's SQLite layer for Room: createOpenHelper pairs a RoomOpenHelper
 * delegate, which creates, drops and opens the four tables, with the configured helper factory.
 * createInvalidationTracker names the same four tables so Room can tell observers when they
 * change, and clearAllTables empties them in one transaction. Each DAO getter creates its
 * implementation on first use and hands back that one instance afterwards, all sharing this
 * database.
 */
package com.fenvivan.ottplah.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomMasterTable;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.fenvivan.ottplah.database.dao.ChannelIdentifierDao;
import com.fenvivan.ottplah.database.dao.ChannelIdentifierDaoImpl;
import com.fenvivan.ottplah.database.dao.ChannelNameDao;
import com.fenvivan.ottplah.database.dao.ChannelNameDaoImpl;
import com.fenvivan.ottplah.database.dao.EpgProgramDao;
import com.fenvivan.ottplah.database.dao.EpgProgramDaoImpl;
import com.fenvivan.ottplah.database.dao.EpgSourceDao;
import com.fenvivan.ottplah.database.dao.EpgSourceDaoImpl;

import java.util.HashMap;
import java.util.Set;

/**
 * The Room implementation of EpgDatabase, written in the shape Room's processor generates. Room
 * loads it by name; the tables are the ones the DAO implementations query.
 */
public final class EpgDatabase_Impl extends EpgDatabase {
  /**
   * Null until the matching getter first runs; volatile so a thread that sees a non-null value
   * outside the lock also sees the fully built DAO.
   */
  private volatile EpgSourceDao _epgSourceDao;

  private volatile EpgProgramDao _epgProgramDao;

  private volatile ChannelIdentifierDao _channelIdentifierDao;

  private volatile ChannelNameDao _channelNameDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate(1) declares schema version 1; the hash passed at the end of this call must equal
    // the one createAllTables writes into the Room master table, since RoomOpenHelper compares
    // them when the file is opened.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `epg_sources` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `url` TEXT, `update_frequency` INTEGER NOT NULL, `last_updated` INTEGER NOT NULL, `is_active` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `epg_programs` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `channel_id` INTEGER NOT NULL, `broadcast_start` INTEGER NOT NULL, `broadcast_end` INTEGER NOT NULL, `broadcast_title` TEXT, `broadcast_description` TEXT)");
        // Indexes channel_id so program queries filtered by channel avoid scanning the whole
        // table.
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_epg_programs_channel_id` ON `epg_programs` (`channel_id`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `epg_channels` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `epg_source_id` INTEGER NOT NULL, `name` TEXT, `icon` TEXT)");
        // Unique per source and name, so one source holds each channel name once while different
        // sources may repeat it.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_epg_channels_epg_source_id_name` ON `epg_channels` (`epg_source_id`, `name`)");
        // The pair is the key: a channel may have several names, but the same name is stored once
        // per channel.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `epg_channel_names` (`channel_id` INTEGER NOT NULL, `name` TEXT NOT NULL, PRIMARY KEY(`channel_id`, `name`))");
        _db.execSQL(RoomMasterTable.CREATE_QUERY);
        _db.execSQL(RoomMasterTable.createInsertQuery("3a50abcea59237d5d2ba6f1764863248"));
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `epg_sources`");
        _db.execSQL("DROP TABLE IF EXISTS `epg_programs`");
        _db.execSQL("DROP TABLE IF EXISTS `epg_channels`");
        _db.execSQL("DROP TABLE IF EXISTS `epg_channel_names`");
        // Registered callbacks hear about the drop only after the tables are gone.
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
        // The open database is kept before the invalidation tracker is set up on it, and user
        // callbacks run last.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }
    }, "3a50abcea59237d5d2ba6f1764863248", "3a50abcea59237d5d2ba6f1764863248");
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
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "epg_sources","epg_programs","epg_channels","epg_channel_names");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread unless Room was configured to allow it.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The four deletes commit together; if one fails, endTransaction rolls all of them back.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `epg_sources`");
      _db.execSQL("DELETE FROM `epg_programs`");
      _db.execSQL("DELETE FROM `epg_channels`");
      _db.execSQL("DELETE FROM `epg_channel_names`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs even after a failure: the checkpoint writes the log back into the file, and VACUUM,
      // which SQLite refuses inside a transaction, runs only when no outer transaction is still
      // open.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public EpgSourceDao getSourceDao() {
    // Fast path without locking; the check is repeated inside the lock so two threads racing here
    // still create just one EpgSourceDaoImpl.
    if (_epgSourceDao != null) {
      return _epgSourceDao;
    } else {
      synchronized(this) {
        if(_epgSourceDao == null) {
          _epgSourceDao = new EpgSourceDaoImpl(this);
        }
        return _epgSourceDao;
      }
    }
  }

  @Override
  public EpgProgramDao programDao() {
    if (_epgProgramDao != null) {
      return _epgProgramDao;
    } else {
      synchronized(this) {
        if(_epgProgramDao == null) {
          _epgProgramDao = new EpgProgramDaoImpl(this);
        }
        return _epgProgramDao;
      }
    }
  }

  @Override
  public ChannelIdentifierDao getChannelIdentifierDao() {
    if (_channelIdentifierDao != null) {
      return _channelIdentifierDao;
    } else {
      synchronized(this) {
        if(_channelIdentifierDao == null) {
          _channelIdentifierDao = new ChannelIdentifierDaoImpl(this);
        }
        return _channelIdentifierDao;
      }
    }
  }

  @Override
  public ChannelNameDao getChannelNameDao() {
    if (_channelNameDao != null) {
      return _channelNameDao;
    } else {
      synchronized(this) {
        if(_channelNameDao == null) {
          _channelNameDao = new ChannelNameDaoImpl(this);
        }
        return _channelNameDao;
      }
    }
  }
}
