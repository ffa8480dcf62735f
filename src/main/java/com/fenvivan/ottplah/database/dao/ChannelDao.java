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

    List<Channel> findByPlaylistAndGroupNames(long playlistId, List<String> groupNames);

    List<Channel> findByPlaylistId(long playlistId);

    List<Channel> findByPlaylistAndIdentities(long playlistId, List<String> identities);

    List<Channel> findByPlaylistAndNames(long playlistId, List<String> names);

    List<Channel> findByPlaylistAndGroup(long playlistId, String groupName);

    List<TextFields> findCatchupByPlaylistId(long playlistId);

    List<String> findGroupNamesForChannels(List<String> channelNames);

    List<Channel> findByGroupNames(List<String> groupNames);

    List<Channel> findByNames(List<String> names);

    List<Channel> findByIdentities(List<String> identities);

    List<Channel> findBySourceNames(List<String> sourceNames);

    List<String> findIdentitiesByNames(List<String> names);

    List<Channel> findByPlaylistAndIds(long playlistId, List<String> ids);
}
