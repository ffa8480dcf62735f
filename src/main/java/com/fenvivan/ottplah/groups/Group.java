/*
 * Holds one channel group: its ID, owning playlist ID, name and channel count. Lombok generates
 * accessors, equality, a builder and both constructors. The builder defaults name to an empty
 * string, and the generated null checks reject a null name.
 */
package com.fenvivan.ottplah.groups;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Group {

    // -------------------------------------------------------------------------------------------------------------------------------------------
    // Default values
    // -------------------------------------------------------------------------------------------------------------------------------------------

    private static String defaultName() { return ""; }
    // -------------------------------------------------------------------------------------------------------------------------------------------

    private long id;
    private long playlistId;

    @NonNull
    @Builder.Default
    private String name = Group.defaultName();

    private int channelCount;

}
