/*
 * Orders EPG programs by start time, earliest first, using Long.compare so large values cannot
 * overflow.
 */
package com.fenvivan.ottplah.epg.sort;

import com.fenvivan.ottplah.epg.EpgProgram;

import java.util.Comparator;

public class AscendingEpgComparator implements Comparator<EpgProgram> {
    @Override
    public int compare(EpgProgram n1, EpgProgram n2) {
        return Long.compare(n1.getStart(), n2.getStart());
    }
}
