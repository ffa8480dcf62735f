package com.fenvivan.ottplah.database;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.fenvivan.ottplah.database.dao.ChannelDao;
import com.fenvivan.ottplah.database.dao.GroupDao;
import com.fenvivan.ottplah.database.dao.PlaylistDao;

/**
 * The playlists with their groups and channels, in the file "playlist-data" (the old files
 * "playlist.db" and "cache-data" are migrated and deleted by MainActivity). Room builds
 * PlaylistDatabase_Impl.
 */
public abstract class PlaylistDatabase extends RoomDatabase {

    private static PlaylistDatabase instance;

    public abstract PlaylistDao getPlaylistDao();

    public abstract GroupDao groupDao();

    public abstract ChannelDao getChannelDao();

    public static synchronized PlaylistDatabase getInstance(Context context) {
        if (instance == null) {
            // There are no migrations: a schema change starts the file empty.
            instance = Room.databaseBuilder(context.getApplicationContext(), PlaylistDatabase.class, "playlist-data")
                    .fallbackToDestructiveMigration()
                    .build();
        }
        return instance;
    }

    public static synchronized void closeInstance() {
        if (instance != null) {
            instance.close();
            instance = null;
        }
    }
}
