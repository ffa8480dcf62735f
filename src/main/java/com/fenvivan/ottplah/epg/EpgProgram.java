package com.fenvivan.ottplah.epg;

/**
 * A programme entry. Only channelId and id can be changed, so the id can be set after construction.
 */
public class EpgProgram {

    public long channelId;
    public long id;
    private final long start;
    private final long end;
    private final String title;
    private final String description;

    public EpgProgram(long channelId, long start, long end, String title, String description) {
        this.channelId = channelId;
        this.start = start;
        this.end = end;
        this.title = title;
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public long getEnd() {
        return end;
    }

    public long getStart() {
        return start;
    }

    public String getTitle() {
        return title;
    }

    public long getId() {
        return id;
    }

}
