/*
 * Describes one EPG feed: name, url, update frequency and active flag are fixed at construction,
 * while the database id and the last update time are set afterwards.
 */
package com.fenvivan.ottplah.epg;

public class EpgSource {

    public final String name;
    public final String url;
    public final int updateFrequency;
    public final boolean isActive;
    public long id;
    public long lastUpdated;

    public EpgSource(String name, String url, int updateFrequency, boolean isActive) {
        this.name = name;
        this.url = url;
        this.updateFrequency = updateFrequency;
        this.isActive = isActive;
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

}
