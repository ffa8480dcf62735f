package com.fenvivan.ottplah.database.dao;

import android.content.Context;

import androidx.lifecycle.LiveData;

import com.fenvivan.ottplah.playlists.Playlist;

import java.util.List;

public interface PlaylistDao {
    List<Playlist> getAll();

    LiveData<List<Playlist>> observeAll();

    List<String> getNames();

    Playlist getActive();

    long getIdByName(String name);

    void insert(Playlist playlist);

    void update(Playlist playlist);

    void delete(Playlist playlist);

    void updateCounts(long status, long statusText);

    void deactivateAll();

    void clearActive();

    void setActive(long id);

    void updateStatus(String status, int statusText);

    Playlist loadPlaylist(Context context, Playlist playlist);

    int count();
}
