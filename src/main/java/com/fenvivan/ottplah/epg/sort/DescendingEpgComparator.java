/*
 * Orders EPG programs by start time, latest first, by swapping the arguments to Long.compare.
 */
package com.fenvivan.ottplah.epg.sort;

import com.fenvivan.ottplah.epg.EpgProgram;

import java.util.Comparator;

public class DescendingEpgComparator implements Comparator<EpgProgram> {
    @Override
    public int compare(EpgProgram n1, EpgProgram n2) {
        return Long.compare(n2.getStart(), n1.getStart());
    }
}
