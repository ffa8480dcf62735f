/*
 * Immutable holder of four non-null strings: playlist source, channel name, channel source and
 * group name. Lombok generates a null-rejecting constructor, getters, equals, hashCode and
 * toString.
 */
package com.fenvivan.ottplah;

import androidx.annotation.Keep;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NonNull;

@AllArgsConstructor
@Data
public class Favourite {
    @Keep
    @NonNull
    private final String playlistSource;

    @Keep
    @NonNull
    private final String channelName;

    @Keep
    @NonNull
    private final String channelSource;

    @Keep
    @NonNull
    private final String groupName;
}
