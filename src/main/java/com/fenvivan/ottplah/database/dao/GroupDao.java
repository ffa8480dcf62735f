/*
 * Contract for bulk-inserting, deleting and listing groups keyed by their owning playlist id.
 */
package com.fenvivan.ottplah.database.dao;

import com.fenvivan.ottplah.groups.Group;

import java.util.List;

public interface GroupDao {
    void insertAll(List<Group> groups);

    void deleteByPlaylist(long playlistId);

    List<Group> getByPlaylist(long playlistId);
}
