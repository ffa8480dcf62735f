/*
 * Orders channels by ascending id: ids 3 and 7 give -4, so id 3 comes first.
 */
package com.fenvivan.ottplah.sorting;

import com.fenvivan.ottplah.adapter.Channel;

import java.util.Comparator;

public class IdComparator implements Comparator<Channel> {
    @Override
    public int compare(Channel left, Channel right) {
        return (int) (left.getId() - right.getId());
    }
}
