/*
 * Converts between the player's media items and Cast queue items. The player screen builds the
 * MediaQueueItem itself (title, logo, stream and content type) and keeps it as the MediaItem's tag,
 * so the conversion hands that tag over, and the way back rebuilds a MediaItem around it.
 */
package com.fenvivan.ottplah.utils.cast;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ext.cast.MediaItemConverter;
import com.google.android.gms.cast.MediaQueueItem;

public class MediaQueueItemConverter implements MediaItemConverter {

    @Override
    public MediaQueueItem toMediaQueueItem(MediaItem mediaItem) {
        return (MediaQueueItem) mediaItem.playbackProperties.tag;
    }

    @Override
    public MediaItem toMediaItem(MediaQueueItem mediaQueueItem) {
        return new MediaItem.Builder()
                .setUri(mediaQueueItem.getMedia().getContentId())
                .setTag(mediaQueueItem)
                .build();
    }
}
