/*
 * Orders channels by name ascending, ignoring case, so "abc" sorts before "BBC".
 */
package com.fenvivan.ottplah.sorting;

import com.fenvivan.ottplah.adapter.Channel;

import java.util.Comparator;

public class AscNameComparator implements Comparator<Channel> {
    @Override
    public int compare(Channel left, Channel right) {
        return left.getName().compareToIgnoreCase(right.getName());
    }
}
