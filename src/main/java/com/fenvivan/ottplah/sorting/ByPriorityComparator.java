/*
 * Orders channels by watch time kept in AppSettings, most-watched first.
 */
package com.fenvivan.ottplah.sorting;

import com.fenvivan.ottplah.adapter.Channel;
import com.fenvivan.ottplah.utils.AppSettings;

import java.util.Comparator;

public class ByPriorityComparator implements Comparator<Channel> {

    @Override
    public int compare(Channel left, Channel right) {

        int watchedLeft = AppSettings.getMinutesWatched(left);
        int watchedRight = AppSettings.getMinutesWatched(right);
        // If not watched an item use the original sort order
        if (watchedLeft <= 0 && watchedRight <= 0) {
            return (int) (left.getId() - right.getId());
        } else {
            return watchedRight - watchedLeft;
        }
    }
}
