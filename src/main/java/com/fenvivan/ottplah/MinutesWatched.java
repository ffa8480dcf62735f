/*
 * Immutable Lombok value for a watched channel; its constructor rejects a null playlist source,
 * channel name, channel source or group name.
 */
package com.fenvivan.ottplah;

import androidx.annotation.Keep;

import lombok.NonNull;
import lombok.Value;
import lombok.experimental.NonFinal;

@Value
@NonFinal
public class MinutesWatched {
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
}
