/*
 * Declares the channel queries of the playlist database: bulk insert, removal of one playlist's
 * channels, emptiness checks and lookups by playlist, name, source, identity and group.
 * PlaylistDatabase_Impl supplies one shared ChannelDaoImpl through getChannelDao.
 */
package com.fenvivan.ottplah.database.dao;

import com.fenvivan.ottplah.adapter.Channel;
import com.fenvivan.ottplah.adapter.TextFields;

import java.util.List;

public interface ChannelDao {
    void insertChannels(List<Channel> channels);

    void deleteByPlaylistId(long playlistId);

    /**
     * Returns null when no channel exists; ChannelDaoUtils.isEmpty relies on this.
     */
    Channel findFirstChannel();

    boolean isEmpty();

    List<Channel> findByPlaylistAndSources(long playlistId, List<String> sources);

    List<Channel> findByPlaylistId(long playlistId);

    List<Channel> findByPlaylistAndNameSources(long playlistId, List<String> nameSources);

    List<Channel> findByPlaylistAndNames(long playlistId, List<String> names);

    List<Channel> findByPlaylistAndGroup(long playlistId, String groupName);

    /**
     * Unlike the other playlist lookups it returns TextFields rows, not whole Channel objects.
     */
    List<TextFields> findCatchupByPlaylistId(long playlistId);

    /**
     * Returns group names as plain strings and takes no playlist id.
     */
    List<String> findGroupNamesForChannels(List<String> channelNames);

    List<Channel> findByGroupNames(List<String> groupNames);

    List<Channel> findByNames(List<String> names);

    List<Channel> findByIdentities(List<String> identities);

    List<Channel> findBySourceNames(List<String> sourceNames);

    List<String> findIdentitiesByNames(List<String> names);

    List<Channel> findByPlaylistAndNameGroups(long playlistId, List<String> nameGroups);
}
