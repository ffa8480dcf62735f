package com.fenvivan.ottplah.database;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.fenvivan.ottplah.database.dao.ChannelIdentifierDao;
import com.fenvivan.ottplah.database.dao.ChannelNameDao;
import com.fenvivan.ottplah.database.dao.EpgProgramDao;
import com.fenvivan.ottplah.database.dao.EpgSourceDao;

/**
 * The EPG store in the file "epg-data": sources, their channels, the channels' display names and
 * the programs. One instance is shared until closeInstance; Room builds EpgDatabase_Impl.
 */
public abstract class EpgDatabase extends RoomDatabase {

    private static EpgDatabase instance;

    public abstract EpgSourceDao getSourceDao();

    public abstract EpgProgramDao programDao();

    public abstract ChannelIdentifierDao getChannelIdentifierDao();

    public abstract ChannelNameDao getChannelNameDao();

    public static synchronized EpgDatabase getInstance(Context context) {
        if (instance == null) {
            // A schema change drops the EPG and starts empty; it is filled again from the sources.
            instance = Room.databaseBuilder(context.getApplicationContext(), EpgDatabase.class, "epg-data")
                    .fallbackToDestructiveMigration()
                    .build();
        }
        return instance;
    }

    /**
     * Closes the shared instance, so the next getInstance opens the file anew (for example after
     * it was deleted).
     */
    public static synchronized void closeInstance() {
        if (instance != null) {
            instance.close();
            instance = null;
        }
    }
}
