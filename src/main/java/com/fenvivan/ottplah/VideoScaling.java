/*
 * Immutable Lombok value that pairs a channel's playlist source, name, source and group with a
 * device orientation and a fullscreen flag; the four strings must be non-null.
 */
package com.fenvivan.ottplah;

import androidx.annotation.Keep;

import lombok.NonNull;
import lombok.Value;
import lombok.experimental.NonFinal;

@Value
@NonFinal
public class VideoScaling {
    @Keep
    @NonNull
    String playlistSource;
    @Keep
    @NonNull
    String channelName;
    @Keep
    @NonNull
    String channelSource;
    @Keep
    @NonNull
    String groupName;
    @Keep
    int deviceOrientation;
    @Keep
    boolean isFullscreen;
}
