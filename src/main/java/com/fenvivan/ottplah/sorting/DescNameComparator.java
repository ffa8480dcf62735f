/*
 * Orders channels by name descending, ignoring case, by swapping the operands of
 * compareToIgnoreCase.
 */
package com.fenvivan.ottplah.sorting;

import com.fenvivan.ottplah.adapter.Channel;

import java.util.Comparator;

public class DescNameComparator implements Comparator<Channel> {
    @Override
    public int compare(Channel left, Channel right) {
        return right.getName().compareToIgnoreCase(left.getName());
    }
}
