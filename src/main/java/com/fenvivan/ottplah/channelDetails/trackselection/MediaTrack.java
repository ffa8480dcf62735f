/*
 * Holds one selectable track: renderer, group and track indexes for the track selector, plus its
 * display name, format id, language and audio channel count.
 */
package com.fenvivan.ottplah.channelDetails.trackselection;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class MediaTrack {
    private final int rendererIndex;
    private final int groupIndex;
    private final int trackIndex;
    private final String trackName;
    private final String fullTrackId;
    private final String trackLanguage;
    private final int audioChannelCount;
}
