/*
 * Keeps navigation and loading state in MMKV's default store. This covers the current and
 * last-opened group and channel, and the default playlist, each stored as a Gson JSON string. It
 * also holds sets of playlist sources that are updating or were refreshed at app start, view
 * modes, per-category sort orders and start-up flags. Object getters fall back to an empty built
 * instance, so callers receive a non-null value even before anything was saved. The playlist sets
 * are read, changed and written back whole on each add or remove, with each playlist keyed by its
 * source string.
 */
package com.fenvivan.ottplah.utils;

import android.content.Context;

import com.fenvivan.ottplah.adapter.Channel;
import com.fenvivan.ottplah.groups.Group;
import com.fenvivan.ottplah.playlists.Playlist;
import com.tencent.mmkv.MMKV;

import java.util.HashSet;
import java.util.Set;

import com.google.gson.Gson;

public class ChannelState {
    private static final Gson converter = new Gson();

    private static final MMKV settings = MMKV.defaultMMKV();

    public static void setCurrentGroup(Group group) {
        String CurrentGroup = "CurrentGroup";
        // The group is stored as a JSON string, and getCurrentGroup parses it back.
        String a = converter.toJson(group, Group.class);
        settings.encode(CurrentGroup, a);
    }

    public static void setLastOpenedGroup(Group group){
        String LastOpenedGroup = "LastOpenedGroup";

        String a = converter.toJson(group, Group.class);
        settings.encode(LastOpenedGroup, a);
    }

    public static void setLastOpenedChannel(Channel channel){
        String LastOpenedChannel = "LastOpenedChannel";

        String a = converter.toJson(channel, Channel.class);
        settings.encode(LastOpenedChannel, a);
    }

    private static Set<String> getPlaylistsUpdatedOnAppStart() {
        String PlaylistsUpdatedOnAppStart = "PlaylistsUpdatedOnAppStart";
        // When the key is missing, a new empty HashSet is returned. Callers change the returned
        // set and then encode it back under the same key.
        return settings.decodeStringSet(PlaylistsUpdatedOnAppStart, new HashSet<String>());
    }

    public static void addPlaylistUpdatedOnAppStart(Playlist playlist) {
        String PlaylistsUpdatedOnAppStart = "PlaylistsUpdatedOnAppStart";

        if (playlist == null) {
            return;
        }

        Set<String> playlists = getPlaylistsUpdatedOnAppStart();
        // Set elements are source strings, so adding the same source again leaves a single entry.
        playlists.add(playlist.getSource());
        settings.encode(PlaylistsUpdatedOnAppStart, playlists);
    }

    public static boolean isPlaylistUpdatedOnAppStart(Playlist playlist) {
        Set<String> playlists = getPlaylistsUpdatedOnAppStart();
        // An empty source never counts as updated, even if an empty string was added to the set.
        return !playlist.getSource().isEmpty() && playlists.contains(playlist.getSource());
    }

    public static void clearPlaylistsUpdatedOnAppStart() {
        String PlaylistsUpdatedOnAppStart = "PlaylistsUpdatedOnAppStart";
        settings.removeValueForKey(PlaylistsUpdatedOnAppStart);
    }

    public static void addUpdatingPlaylist(Playlist playlist) {
        // The key text must match the key that getUpdatingPlaylists reads.
        String UpdatingPlaylist = "UpdatingPlaylists";

        if (playlist == null) {
            return;
        }

        Set<String> playlists = getUpdatingPlaylists();
        playlists.add(playlist.getSource());
        settings.encode(UpdatingPlaylist, playlists);
    }

    public static boolean isDefaultPlaylistUpdating() {
        // getDefaultPlaylist never returns null. With no default saved, the check runs against the
        // source of the empty built playlist.
        Playlist defaultPlaylist = getDefaultPlaylist();
        String source = defaultPlaylist.getSource();
        return !source.isEmpty() && getUpdatingPlaylists().contains(source);
    }

    public static boolean isAnyLoading() {
        // Stays true while any source remains in the updating set. removeUpdatingPlaylist or
        // clearUpdatingPlaylists must run when loading ends, or this keeps returning true.
        return !getUpdatingPlaylists().isEmpty();
    }

    public static boolean canReadPlaylist(Context context, Playlist playlist) {
        // A source containing http, https or ftp scheme text anywhere counts as readable without
        // further checks. Any other source is resolved through AppUtils.getFilesDirFile and must
        // be readable on disk.
        return playlist.getSource().contains("http://") ||
                playlist.getSource().contains("https://") ||
                playlist.getSource().contains("ftp://") ||
                AppUtils.getFilesDirFile(playlist.getSource(), context).canRead();
    }

    public static void removeUpdatingPlaylist(Playlist playlist) {
        String UpdatingPlaylist = "UpdatingPlaylists";

        if (playlist == null) {
            return;
        }

        Set<String> playlists = getUpdatingPlaylists();
        playlists.remove(playlist.getSource());
        settings.encode(UpdatingPlaylist, playlists);
    }

    private static Set<String> getUpdatingPlaylists() {
        String UpdatingPlaylists = "UpdatingPlaylists";
        return settings.decodeStringSet(UpdatingPlaylists, new HashSet<String>());
    }

    public static void clearUpdatingPlaylists() {
        String UpdatingPlaylists = "UpdatingPlaylists";
        settings.removeValueForKey(UpdatingPlaylists);
    }

    public static int getChannelListViewMode(Context context) {
        String ChannelListViewMode = "ChannelListViewMode";
        // Defaults to mode 1 on TV devices and 0 elsewhere until a mode is saved. getGroupViewMode
        // uses the same rule.
        return settings.decodeInt(ChannelListViewMode, AppUtils.isTvDevice(context) ? 1 : 0);
    }

    public static void setChannelListViewMode(int mode) {
        String ChannelListViewMode = "ChannelListViewMode";
        settings.encode(ChannelListViewMode, mode);
    }

    public static int getGroupViewMode(Context context) {
        String GroupViewMode = "GroupViewMode";
        return settings.decodeInt(GroupViewMode, AppUtils.isTvDevice(context) ? 1 : 0);
    }

    public static void setGroupViewMode(int mode) {
        String GroupViewMode = "GroupViewMode";
        settings.encode(GroupViewMode, mode);
    }

    public static void clearLastOpenedGroup() {
        String LastOpenedGroup = "LastOpenedGroup";
        settings.removeValueForKey(LastOpenedGroup);
    }

    public static void clearLastOpenedChannel() {
        String LastOpenedChannel = "LastOpenedChannel";
        settings.removeValueForKey(LastOpenedChannel);
    }

    public static void clearCurrentGroup() {
        String CurrentGroup = "CurrentGroup";
        settings.removeValueForKey(CurrentGroup);
    }

    public static void clearCurrentChannel() {
        String CurrentChannel = "CurrentChannel";
        settings.removeValueForKey(CurrentChannel);
    }

    public static void setCurrentChannel(Channel channel) {
        String CurrentChannel = "CurrentChannel";

        String a = converter.toJson(channel, Channel.class);
        settings.encode(CurrentChannel, a);
    }

    public static void setCurrentChannelLayoutPosition() {
        String CurrentChannelLayoutPosition = "CurrentChannelLayoutPosition";

        // Only true is ever written here. The clear method removes the key, so the check reads
        // false again.
        settings.encode(CurrentChannelLayoutPosition, true);
    }

    public static void clearCurrentChannelLayoutPosition() {
        String CurrentChannelLayoutPosition = "CurrentChannelLayoutPosition";
        settings.removeValueForKey(CurrentChannelLayoutPosition);
    }

    public static boolean isCurrentChannelLayoutPosition() {
        String CurrentChannelLayoutPosition = "CurrentChannelLayoutPosition";

        return settings.decodeBool(CurrentChannelLayoutPosition, false);
    }

    public static void setCurrentGroupLayoutPosition() {
        String CurrentGroupLayoutPosition = "CurrentGroupLayoutPosition";

        settings.encode(CurrentGroupLayoutPosition, true);
    }

    public static void clearCurrentGroupLayoutPosition() {
        String CurrentGroupLayoutPosition = "CurrentGroupLayoutPosition";
        settings.removeValueForKey(CurrentGroupLayoutPosition);
    }

    public static boolean isCurrentGroupLayoutPosition() {
        String CurrentGroupLayoutPosition = "CurrentGroupLayoutPosition";

        return settings.decodeBool(CurrentGroupLayoutPosition, false);
    }

    public static Channel getCurrentChannel() {
        String CurrentChannel = "CurrentChannel";

        // When the key is missing, decodeString gives null and Gson parses null to null, so the
        // empty built channel is returned instead.
        String a = settings.decodeString(CurrentChannel);

        Channel channel = converter.fromJson(a, Channel.class);

        if (channel == null) {
            return Channel.builder().build();
        }

        return channel;
    }

    public static Group getCurrentGroup() {
        String CurrentGroup = "CurrentGroup";
        String a = settings.decodeString(CurrentGroup);

        Group group = converter.fromJson(a, Group.class);

        if (group == null) {
            return Group.builder().build();
        }

        return group;
    }

    public static Group getLastOpenedGroup() {
        String LastOpenedGroup = "LastOpenedGroup";

        String a = settings.decodeString(LastOpenedGroup);

        Group group = converter.fromJson(a, Group.class);

        if (group == null) {
            return Group.builder().build();
        }

        return group;
    }

    public static Channel getLastOpenedChannel() {
        String LastOpenedChannel = "LastOpenedChannel";

        String a = settings.decodeString(LastOpenedChannel);

        Channel channel = converter.fromJson(a, Channel.class);

        if (channel == null) {
            return Channel.builder().build();
        }

        return channel;
    }

    public static Playlist getDefaultPlaylist() {
        String playlistTag = "DefaultPlaylist";

        String s = settings.decodeString(playlistTag);
        // Uses the same fallback as the other object getters, so callers always receive a Playlist
        // object.
        Playlist playlist = converter.fromJson(s, Playlist.class);
        if (playlist == null) {
            playlist = Playlist.builder().build();
        }

        return playlist;
    }

    public static void setDefaultPlaylist(Playlist playlist) {
        String playlistTag = "DefaultPlaylist";

        String a = converter.toJson(playlist, Playlist.class);
        settings.encode(playlistTag, a);
    }

    public static void clearDefaultPlaylist() {
        String playlistTag = "DefaultPlaylist";
        settings.removeValueForKey(playlistTag);
    }

    /**
     * Category strings map to three keys. The favourites category and the all-channels category
     * each have their own key, and every other value, such as a group name, shares one key. The
     * category must be non-null, because a switch on a null string throws.
     */
    public static void setChannelListSorting(String category, int sorting) {
        String tag = null;

        switch (category) {
            case "televizo-fav":
                tag = "ChannelListFavouritesSorting";
                break;
            case "televizo-all":
                tag = "ChannelListAllSorting";
                break;
            default:
                tag = "ChannelListGroupsSorting";
                break;
        }

        settings.encode(tag, sorting);
    }

    public static int getChannelListSorting(String category) {
        String tag = null;
        // Sorting 2 applies to any category with no saved value.
        int defaultSorting = 2;

        switch (category) {
            case "televizo-fav":
                tag = "ChannelListFavouritesSorting";
                break;
            case "televizo-all":
                tag = "ChannelListAllSorting";
                break;
            default:
                tag = "ChannelListGroupsSorting";
                break;
        }

        return settings.decodeInt(tag, defaultSorting);
    }

    public static boolean isStartAppFromFavourites() {
        String tag = "StartAppFromFavourites";

        return settings.decodeBool(tag, false);
    }

    public static void setStartAppFromFavourites(boolean status) {
        String tag = "StartAppFromFavourites";

        settings.encode(tag, status);
    }

    /**
     * This value is stored under its own key, separate from the StartAppFromFavourites option, so
     * clearing or setting one leaves the other unchanged.
     */
    public static boolean isStartAppFromFavouritesCompleted() {
        String tag = "StartAppFromFavouritesCompleted";

        return settings.decodeBool(tag, false);
    }

    public static void setStartAppFromFavouritesCompleted(boolean status) {
        String StartAppFromFavouritesCompleted = "StartAppFromFavouritesCompleted";
        settings.encode(StartAppFromFavouritesCompleted, status);
    }

    public static boolean isStartAppFromLastChannel() {
        // The gate passes because isPlaylistRefactoringEnabled returns true, so the result is the
        // stored flag, which is false when unset.
        if (AppSettings.isPlaylistRefactoringEnabled()) {
            String tag = "StartAppFromLastChannel";

            return settings.decodeBool(tag, false);
        }

        return false;
    }

    public static void setStartAppFromLastChannel(boolean status) {
        String tag = "StartAppFromLastChannel";

        settings.encode(tag, status);
    }

    /**
     * This value is stored under its own key, separate from the StartAppFromLastChannel option, so
     * the two can differ.
     */
    public static boolean isStartAppFromLastChannelCompleted() {
        String tag = "StartAppFromLastChannelCompleted";

        return settings.decodeBool(tag, false);
    }

    public static void setStartAppFromLastChannelCompleted(boolean status) {
        String StartAppFromLastChannelCompleted = "StartAppFromLastChannelCompleted";
        settings.encode(StartAppFromLastChannelCompleted, status);
    }

}
