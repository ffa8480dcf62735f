package com.fenvivan.ottplah.database.dao;

import androidx.lifecycle.LiveData;

import com.fenvivan.ottplah.epg.EpgSource;

import java.util.List;

/**
 * The DAO of the epg_sources table.
 */
public interface EpgSourceDao {
    void insert(EpgSource epgSource);

    void insertAll(List<EpgSource> sources);

    List<EpgSource> getAll();

    LiveData<List<EpgSource>> observeAll();

    void resetUpdateFrequencies();

    void clearCache();

    void deleteById(long id);

    /**
     * Overwrites name, url, update frequency and active flag of the source with this id in one
     * update.
     */
    void update(long id, String name, String url, int updateFrequency, boolean isActive);

    void deactivate(long id);

    void updateLastUpdated(long id, long lastUpdated);

    long[] getIds();

    List<EpgSource> getAllIncludingInactive();

    long getIdByUrl(String url);

    /**
     * Returns null when no source exists; EpgDaoUtils.isEmpty relies on this.
     */
    EpgSource getFirst();

    boolean isEmpty();
}
