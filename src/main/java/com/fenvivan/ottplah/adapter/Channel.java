/*
 * Holds one playlist channel entry together with the broadcast (EPG) data shown for it, as a
 * mutable value object. Lombok generates getters, setters, equals/hashCode and toString over every
 * field, and its @NonNull marks make the generated setters and the full constructor throw
 * NullPointerException on a null reference. Instances come from the full constructor, from the
 * no-arg constructor, which fills every reference field with an empty string or a new empty list,
 * or from ChannelBuilder, whose build() substitutes those same defaults for any value not given
 * and then calls the full constructor.
 */
package com.fenvivan.ottplah.adapter;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;

/**
 * Equality and hash code compare every field, including list contents and the broadcast values, so
 * two channels with the same id but a different current broadcast are unequal, and changing any
 * field through a setter also changes the hash code.
 */
@ToString
@EqualsAndHashCode
public class Channel {

    @Getter
    @Setter
    private long id;
    @Getter
    @Setter
    private long playlistId;

    @Getter
    @Setter
    @NonNull
    private String identity;

    @Getter
    @Setter
    @NonNull
    private String name;

    @Getter
    @Setter
    @NonNull
    private String source;

    @Getter
    @Setter
    @NonNull
    private String image;

    @Getter
    @Setter
    @NonNull
    private String userAgent;

    @Getter
    @Setter
    private int catchupDays;
    @Getter
    @Setter
    private int catchupType;
    @Getter
    @Setter
    @NonNull
    private String catchupSource;

    @Getter
    @Setter
    @NonNull
    private String playlistName;

    @Getter
    @Setter
    @NonNull
    private String playlistSource;

    @Getter
    @Setter
    @NonNull
    private String groupName;

    /**
     * Holds whatever list reference was passed in, and the getter returns that same list, so
     * changes made through it show in this channel and in its equality.
     */
    @Getter
    @Setter
    @NonNull
    private List<String> groupNamesFoundForChannel;

    // EPG data for the channel

    @Getter
    @Setter
    private long epgChannelId;
    @Getter
    @Setter
    @NonNull
    private String broadcastName;
    @Getter
    @Setter
    @NonNull
    private String broadcastDescription;
    @Getter
    @Setter
    private long broadcastStart;
    @Getter
    @Setter
    private long broadcastEnd;
    @Getter
    @Setter
    private int broadcastDurationInSeconds;

    /**
     * Because the boolean field starts with "is", Lombok names its accessors
     * isLoadCatchupBroadcast() and setLoadCatchupBroadcast(), not isIsLoadCatchupBroadcast().
     */
    @Getter
    @Setter
    private boolean isLoadCatchupBroadcast;

    public Channel(long id, long playlistId, @NonNull String identity, @NonNull String name, @NonNull String source, @NonNull String image, @NonNull String userAgent,
                   int catchupDays, int catchupType, @NonNull String catchupSource, @NonNull String playlistName, @NonNull String playlistSource,
                   @NonNull String groupName, @NonNull List<String> groupNamesFoundForChannel, long epgChannelId, @NonNull String broadcastName,
                   @NonNull String broadcastDescription, long broadcastStart, long broadcastEnd, int broadcastDurationInSeconds, boolean isLoadCatchupBroadcast) {
        this.id = id;
        this.playlistId = playlistId;
        this.identity = identity;
        this.name = name;
        this.source = source;
        this.image = image;
        this.userAgent = userAgent;
        this.catchupDays = catchupDays;
        this.catchupType = catchupType;
        this.catchupSource = catchupSource;
        this.playlistName = playlistName;
        this.playlistSource = playlistSource;
        this.groupName = groupName;
        this.groupNamesFoundForChannel = groupNamesFoundForChannel;
        this.epgChannelId = epgChannelId;
        this.broadcastName = broadcastName;
        this.broadcastDescription = broadcastDescription;
        this.broadcastStart = broadcastStart;
        this.broadcastEnd = broadcastEnd;
        this.broadcastDurationInSeconds = broadcastDurationInSeconds;
        this.isLoadCatchupBroadcast = isLoadCatchupBroadcast;
    }

    /**
     * Primitive fields stay at 0 or false, while each of the twelve reference fields gets its
     * default, so their getters never return null on a fresh instance.
     */
    public Channel() {
        this.identity = Channel.defaultIdentity();
        this.name = Channel.defaultName();
        this.source = Channel.defaultSource();
        this.image = Channel.defaultImage();
        this.userAgent = Channel.defaultUserAgent();
        this.catchupSource = Channel.defaultCatchupSource();
        this.playlistName = Channel.defaultPlaylistName();
        this.playlistSource = Channel.defaultPlaylistSource();
        this.groupName = Channel.defaultGroupName();
        this.groupNamesFoundForChannel = Channel.defaultGroupNames();
        this.broadcastName = Channel.defaultBroadcastName();
        this.broadcastDescription = Channel.defaultBroadcastDescription();
    }

    /**
     * These default helpers are shared by the no-arg constructor and ChannelBuilder.build(), which
     * keeps both creation paths on the same defaults.
     */
    private static @NonNull
    String defaultIdentity() {
        return "";
    }

    private static @NonNull
    String defaultName() {
        return "";
    }

    private static @NonNull
    String defaultSource() {
        return "";
    }

    private static @NonNull
    String defaultImage() {
        return "";
    }

    private static @NonNull
    String defaultUserAgent() {
        return "";
    }

    private static @NonNull
    String defaultCatchupSource() {
        return "";
    }

    private static @NonNull
    String defaultPlaylistName() {
        return "";
    }

    private static @NonNull
    String defaultPlaylistSource() {
        return "";
    }

    private static @NonNull
    String defaultGroupName() {
        return "";
    }

    /**
     * Returns a new ArrayList on each call, so channels created with defaults never share one
     * mutable list.
     */
    private static @NonNull
    List<String> defaultGroupNames() {
        return new ArrayList<>();
    }

    private static @NonNull
    String defaultBroadcastName() {
        return "";
    }

    private static @NonNull
    String defaultBroadcastDescription() {
        return "";
    }

    /**
     * Each call returns a fresh builder with no values marked as given.
     */
    public static ChannelBuilder builder() {
        return new ChannelBuilder();
    }

    /**
     * The builder keeps its state after build(), so calling build() twice gives two equal
     * channels, and a list passed to groupNamesFoundForChannel is shared by both of them.
     */
    public static class ChannelBuilder {
        private long id;
        private long playlistId;
        // Each "...Set" flag records whether the value was given explicitly; otherwise build() uses the default
        private String broadcastName;
        private boolean broadcastNameSet;
        private String broadcastDescription;
        private boolean broadcastDescriptionSet;
        private long broadcastStart;
        private long broadcastEnd;
        private int broadcastDurationInSeconds;
        private boolean isLoadCatchupBroadcast;
        private String identity;
        private boolean identitySet;
        private String name;
        private boolean nameSet;
        private String source;
        private boolean sourceSet;
        private String image;
        private boolean imageSet;
        private String userAgent;
        private boolean userAgentSet;
        private int catchupDays;
        private int catchupType;
        private String catchupSource;
        private boolean catchupSourceSet;
        private String playlistName;
        private boolean playlistNameSet;
        private String playlistSource;
        private boolean playlistSourceSet;
        private String groupName;
        private boolean groupNameSet;
        private List<String> groupNamesFoundForChannel;
        private boolean groupNamesSet;
        private long epgChannelId;

        ChannelBuilder() {
        }

        /**
         * Marks identity as given even when the argument is null; build() then passes that null on
         * and the Channel constructor throws NullPointerException instead of using the default.
         */
        public ChannelBuilder identity(String identity) {
            this.identity = identity;
            this.identitySet = true;
            return this;
        }

        public ChannelBuilder name(String name) {
            this.name = name;
            this.nameSet = true;
            return this;
        }

        public ChannelBuilder source(String source) {
            this.source = source;
            this.sourceSet = true;
            return this;
        }

        public ChannelBuilder image(String image) {
            this.image = image;
            this.imageSet = true;
            return this;
        }

        public ChannelBuilder userAgent(String userAgent) {
            this.userAgent = userAgent;
            this.userAgentSet = true;
            return this;
        }

        /**
         * Primitive values need no "Set" flag, because an unset int is already 0.
         */
        public ChannelBuilder catchupDays(int catchupDays) {
            this.catchupDays = catchupDays;
            return this;
        }

        public ChannelBuilder catchupType(int catchupType) {
            this.catchupType = catchupType;
            return this;
        }

        public ChannelBuilder catchupSource(String catchupSource) {
            this.catchupSource = catchupSource;
            this.catchupSourceSet = true;
            return this;
        }

        public ChannelBuilder playlistName(String playlistName) {
            this.playlistName = playlistName;
            this.playlistNameSet = true;
            return this;
        }

        public ChannelBuilder playlistSource(String playlistSource) {
            this.playlistSource = playlistSource;
            this.playlistSourceSet = true;
            return this;
        }

        public ChannelBuilder groupName(String groupName) {
            this.groupName = groupName;
            this.groupNameSet = true;
            return this;
        }

        public ChannelBuilder groupNamesFoundForChannel(List<String> groupNamesFoundForChannel) {
            this.groupNamesFoundForChannel = groupNamesFoundForChannel;
            this.groupNamesSet = true;
            return this;
        }

        public ChannelBuilder playlistId(long playlistId) {
            this.playlistId = playlistId;
            return this;
        }

        /**
         * For example, builder().name("News").build() yields name "News", identity "" from
         * defaultIdentity() and a new empty group list, since only nameSet is true.
         */
        public Channel build() {
            String identity = this.identitySet ? this.identity : defaultIdentity();
            String name = this.nameSet ? this.name : defaultName();
            String source = this.sourceSet ? this.source : defaultSource();
            String image = this.imageSet ? this.image : defaultImage();
            String userAgent = this.userAgentSet ? this.userAgent : defaultUserAgent();
            String catchupSource = this.catchupSourceSet ? this.catchupSource : defaultCatchupSource();
            String playlistName = this.playlistNameSet ? this.playlistName : defaultPlaylistName();
            String playlistSource = this.playlistSourceSet ? this.playlistSource : defaultPlaylistSource();
            String groupName = this.groupNameSet ? this.groupName : defaultGroupName();
            // When no list was given, each build() call gets its own new list from
            // defaultGroupNames().
            List<String> groupNamesFoundForChannel = this.groupNamesSet ? this.groupNamesFoundForChannel : defaultGroupNames();
            String broadcastName = this.broadcastNameSet ? this.broadcastName : defaultBroadcastName();
            String broadcastDescription = this.broadcastDescriptionSet ? this.broadcastDescription : defaultBroadcastDescription();
            return new Channel(id, playlistId, identity, name, source, image, userAgent, catchupDays, catchupType, catchupSource, playlistName,
                    playlistSource, groupName, groupNamesFoundForChannel, epgChannelId, broadcastName, broadcastDescription, broadcastStart, broadcastEnd,
                    broadcastDurationInSeconds, isLoadCatchupBroadcast);
        }

        /**
         * Prints the builder's held values, not the defaults build() would use, so an unset string
         * shows as null; the "Set" flags are left out.
         */
        @Override
        public String toString() {
            return "Channel.ChannelBuilder(id=" + id + ", playlistId=" + playlistId + ", identity$value=" + identity + ", name$value="
                    + name + ", source$value=" + source + ", image$value=" + image + ", userAgent$value=" + userAgent + ", catchupDays=" + catchupDays
                    + ", catchupType=" + catchupType + ", catchupSource$value=" + catchupSource + ", playlistName$value=" + playlistName
                    + ", playlistSource$value=" + playlistSource + ", groupName$value=" + groupName + ", groupNamesFoundForChannel$value="
                    + groupNamesFoundForChannel + ", epgChannelId=" + epgChannelId + ", broadcastName$value=" + broadcastName
                    + ", broadcastDescription$value=" + broadcastDescription
                    + ", broadcastStart=" + broadcastStart + ", broadcastEnd=" + broadcastEnd + ", broadcastDurationInSeconds=" + broadcastDurationInSeconds
                    + ", isLoadCatchupBroadcast=" + isLoadCatchupBroadcast + ")";
        }
    }
}
