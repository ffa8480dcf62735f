/*
 * Playlist persistence contract covering listing, observing, active-playlist selection, per-source
 * lookups and catch-up day limits.
 */
package com.fenvivan.ottplah.database.dao;

import android.content.Context;

import androidx.lifecycle.LiveData;

import com.fenvivan.ottplah.playlists.Playlist;

import java.util.List;

public interface PlaylistDao {
    List<Playlist> getAll();

    LiveData<List<Playlist>> observeAll();

    List<String> getEnabledSources();

    Playlist getActive();

    long getIdBySource(String source);

    void insert(Playlist playlist);

    void update(Playlist playlist);

    void delete(Playlist playlist);

    void updateLastUpdated(long id, long lastUpdated);

    /**
     * PlaylistSyncHelper calls clearActive first, then either this or setActive, and reads the
     * outcome back with getActive.
     */
    void activateFirstEnabled();

    void clearActive();

    void setActive(long id);

    void updateCatchupDaysPlaylistMax(String source, int days);

    Playlist loadPlaylist(Context context, Playlist playlist);

    int getMaxCatchupDays();
}
