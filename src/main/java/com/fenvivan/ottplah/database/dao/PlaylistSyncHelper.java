package com.fenvivan.ottplah.database.dao;

import android.content.Context;

import com.fenvivan.ottplah.playlists.Playlist;
import com.fenvivan.ottplah.utils.ChannelState;

public final class PlaylistSyncHelper {
    /**
     * The order matters: clearActive runs first, so at most the given playlist is left active.
     */
    public static Playlist syncPlaylist(PlaylistDao playlistDao, Context context, Playlist playlist) {
        playlistDao.clearActive();
        // Only a non-empty source, an enabled playlist and a readable playlist allow activation.
        // If any one fails, the first enabled playlist is made active instead.
        if (playlist.getSource().isEmpty() || !playlist.isEnabled() || !ChannelState.canReadPlaylist(context, playlist)) {
            playlistDao.activateFirstEnabled();
        } else {
            playlistDao.setActive(playlist.getId());
        }
        // The active playlist is read back from the DAO after the change rather than returning the
        // argument.
        return playlistDao.getActive();
    }
}
