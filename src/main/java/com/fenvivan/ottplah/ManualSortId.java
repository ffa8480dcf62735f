/*
 * Value type holding a playlist source, channel name and source, group name and playlist group
 * name; Lombok builds getters, equals, hashCode and a null-rejecting all-arguments constructor.
 */
package com.fenvivan.ottplah;

import androidx.annotation.Keep;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.Value;
import lombok.experimental.NonFinal;

@Value
@NonFinal
@AllArgsConstructor
public class ManualSortId {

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
    @NonNull
    String playlistGroupName;

}
