package com.fenvivan.ottplah.database.dao;

import com.fenvivan.ottplah.epg.EpgChannel;

import java.util.List;

public interface ChannelIdentifierDao {
    List<EpgChannel> findBySourceId(long sourceId);

    /**
     * Returns one row id per channel, in list order; a channel that was ignored gets -1.
     */
    List<Long> insertAll(List<EpgChannel> channels);

    List<Long> findIdsByIdentities(List<String> identities);

    Long[] findChannelIds(String identity);

    List<EpgChannel> getChannels(Long[] ids, long[] sourceIds);

    long countBySourceId(long sourceId);

    // Deletes at most 100 channels per call
    int deleteBatchBySourceId(long sourceId);
}
