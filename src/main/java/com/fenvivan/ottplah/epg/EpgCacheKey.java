/*
 * Pairs a channel id with a name; only lastUpdated can change after construction.
 */
package com.fenvivan.ottplah.epg;

public class EpgCacheKey {

    public final long channelId;
    public final String name;
    public long lastUpdated;

    public EpgCacheKey(long channelId, String name) {
        this.channelId = channelId;
        this.name = name;
    }

}
