/*
 * Immutable value pairing one renderer mode id with the four channel fields needed to rebuild a
 * Channel when that mode is saved. Lombok's @Data supplies the getters, equals, hashCode and
 * toString.
 */
package com.fenvivan.ottplah.channelDetails.rendererMode;

import androidx.annotation.Keep;

import lombok.Data;
import lombok.NonNull;

@Data
public class Renderer {
    @Keep
    private final Integer rendererId;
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

    public Renderer(Integer rendererId,  @NonNull String playlistSource, @NonNull String channelName, @NonNull String channelSource, @NonNull String groupName) {
        this.rendererId = rendererId;
        this.playlistSource = playlistSource;
        this.channelName = channelName;
        this.channelSource = channelSource;
        this.groupName = groupName;
    }
}
