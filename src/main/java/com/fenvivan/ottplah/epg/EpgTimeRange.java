/*
 * Holds a start time and an end time, both set once by the constructor and exposed only through
 * getters.
 */
package com.fenvivan.ottplah.epg;

public class EpgTimeRange {

    private long start;
    private long end;

    public EpgTimeRange(long start, long end) {
        this.start = start;
        this.end = end;
    }

    public long getEnd() {
        return end;
    }

    public long getStart() {
        return start;
    }

}
