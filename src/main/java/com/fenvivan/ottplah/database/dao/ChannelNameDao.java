/*
 * Declares storing channel name rows and finding channel ids by one name or several.
 */
package com.fenvivan.ottplah.database.dao;

import com.fenvivan.ottplah.epg.EpgCacheKey;

import java.util.List;

public interface ChannelNameDao {
    void insertAll(List<EpgCacheKey> keys);

    List<Long> findIdsByNames(List<String> names);

    Long[] findChannelIds(String name);
}
