/*
 * Stand-in for com.google.android.exoplayer2.ext.cast.MediaItemConverter (ExoPlayer extension-cast
 * 2.14.2), which no registry reachable here serves. Same two methods as the library's interface.
 */
package com.google.android.exoplayer2.ext.cast;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.gms.cast.MediaQueueItem;

public interface MediaItemConverter {

    MediaQueueItem toMediaQueueItem(MediaItem mediaItem);

    MediaItem toMediaItem(MediaQueueItem mediaQueueItem);
}
