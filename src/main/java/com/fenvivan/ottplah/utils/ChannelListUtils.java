/*
 * Thin pass-through to PlaylistLoader for one group's channels and for the list of visible groups;
 * nothing is cached or filtered here.
 */
package com.fenvivan.ottplah.utils;

import android.content.Context;

import com.fenvivan.ottplah.adapter.Channel;
import com.fenvivan.ottplah.groups.Group;
import com.fenvivan.ottplah.epgsetup.PlaylistLoader;

import java.util.List;

public class ChannelListUtils {
    public static List<Channel> getChannels(Context context, String group) {
        return PlaylistLoader.getGroupChannels(context, group);
    }

    public static List<Group> getGroups(Context context) {
        return PlaylistLoader.getVisibleGroups(context);
    }
}
