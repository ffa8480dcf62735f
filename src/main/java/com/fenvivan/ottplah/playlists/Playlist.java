/*
 * Holds one playlist's settings as a plain data object, with accessors, equality and a builder
 * generated by Lombok; name, source and user agent reject null, and the builder gives them an
 * empty string when they are not set.
 */
package com.fenvivan.ottplah.playlists;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Playlist {

    private long id;
    @NonNull
    @Builder.Default
    private String name = "";
    @NonNull
    @Builder.Default
    private String source = "";
    @NonNull
    @Builder.Default
    private String userAgent = "";
    private int catchupType;
    private int catchupDaysManualMax;
    private int catchupDaysPlaylistMax;
    private boolean isEnabled;
    private boolean isDefault;
    private int updateFrequency;
    private long lastUpdated;

    public void setName(@NonNull String name) {
        this.name = name;
    }

    public void setSource(@NonNull String source) {
        this.source = source;
    }
    public void setUserAgent(@NonNull String userAgent) {
        this.userAgent = userAgent;
    }
}
