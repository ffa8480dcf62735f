package com.fenvivan.ottplah.database.dao;

import androidx.lifecycle.LiveData;

import com.fenvivan.ottplah.epg.EpgSource;

import java.util.List;

/**
 * The DAO of the epg_sources table.
 */
public interface EpgSourceDao {
    void insert(EpgSource epgSource);

    void insertAll(List<EpgSource> channels);

    List<EpgSource> getAll();

    LiveData<List<EpgSource>> getLiveChannels();

    void deleteAll();

    void clearCache();

    void deleteById(long id);

    /**
     * Overwrites name, url, group and grouping of the channel with this id in one update.
     */
    void updateChannel(long id, String name, String url, int groupId, boolean grouping);

    void getById(long id);

    void updateLastWatched(long id, long newPosition);

    long[] getIds();

    List<EpgSource> getAllChannelsSorted();

    long getIdByName(String name);

    /**
     * Returns null when no channel exists; EpgDaoUtils.isEmpty relies on this.
     */
    EpgSource getFirstChannel();

    boolean hasChannels();
}
