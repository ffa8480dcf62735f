/*
 * Holds a channel's name, update time and url, all fixed at construction, plus an id that can be
 * assigned later and a list of tags.
 */
package com.fenvivan.ottplah.epg;

import java.util.ArrayList;
import java.util.List;

public class EpgChannel {

    public final String name;
    public final long updateTime;
    public final String url;
    public long id;

    /**
     * Starts as an empty list; the four-argument constructor replaces it with the caller's own
     * list, which getTags then returns.
     */
    private List<String> tags = new ArrayList<>();

    public EpgChannel(String name, long updateTime, String url) {
        this.name = name;
        this.updateTime = updateTime;
        this.url = url;
    }

    public EpgChannel(String name, long updateTime, String url, List<String> tags) {
        this.name = name;
        this.updateTime = updateTime;
        this.url = url;
        this.tags = tags;
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    public List<String> getTags() {
        return tags;
    }

    public long getId() {
        return id;
    }

}
