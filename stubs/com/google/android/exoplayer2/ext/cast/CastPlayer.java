/*
 * Stand-in for com.google.android.exoplayer2.ext.cast.CastPlayer (ExoPlayer extension-cast 2.14.2),
 * which no registry reachable here serves. A Chromecast is a device, and there is none here: this
 * player never has a Cast session, so the availability listener is never called and a media item
 * has no receiver to be loaded on. It keeps only the members the player screen calls:
 * the constructor, setSessionAvailabilityListener, setMediaItem and release.
 */
package com.google.android.exoplayer2.ext.cast;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.framework.CastContext;

public final class CastPlayer {
    private final CastContext castContext;
    private final MediaItemConverter mediaItemConverter;
    @Nullable
    private SessionAvailabilityListener sessionAvailabilityListener;
    /**
     * The item a session would load, with its start position; without a session it stays here.
     */
    @Nullable
    private MediaQueueItem pendingQueueItem;
    private long pendingStartPositionMs;

    public CastPlayer(CastContext castContext, MediaItemConverter mediaItemConverter) {
        this.castContext = castContext;
        this.mediaItemConverter = mediaItemConverter;
    }

    public void setSessionAvailabilityListener(@Nullable SessionAvailabilityListener listener) {
        sessionAvailabilityListener = listener;
    }

    public void setMediaItem(MediaItem mediaItem, long startPositionMs) {
        pendingQueueItem = mediaItemConverter.toMediaQueueItem(mediaItem);
        pendingStartPositionMs = startPositionMs;
    }

    public void release() {
        sessionAvailabilityListener = null;
        pendingQueueItem = null;
    }
}
