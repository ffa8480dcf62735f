/*
 * Orders channels within one category by the manual positions that AppSettings stores for that
 * category.
 */
package com.fenvivan.ottplah.sorting;

import com.fenvivan.ottplah.adapter.Channel;
import com.fenvivan.ottplah.utils.AppSettings;

import java.util.Comparator;

public class CategoryComparator implements Comparator<Channel> {

    /**
     * The category selects which stored manual position is read for each channel.
     */
    private final String category;

    public CategoryComparator(String category) {
        this.category = category;
    }

    @Override
    public int compare(Channel left, Channel right) {
        int manualSortIndexLeft = AppSettings.getManualSortId(left, category);
        int manualSortIndexRight = AppSettings.getManualSortId(right, category);
        // If not sorted item use the original sort order
        if (manualSortIndexLeft <= 0 && manualSortIndexRight <= 0) {
            return (int) (left.getId() - right.getId());
        } else {
            return manualSortIndexLeft - manualSortIndexRight;
        }
    }
}
