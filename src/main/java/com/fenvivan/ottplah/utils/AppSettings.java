/*
 * Persists app preferences and per-channel data in MMKV key-value stores. Global options live in
 * the default store under fixed string keys. Favourites, blocked flags, minutes watched, renderer
 * modes, scaling modes and manual sort positions each have their own store, keyed by a
 * Gson-serialized record that identifies the channel. Setters write each per-channel value under
 * four keys, one per identity scheme: playlist plus name, plus source, plus name and source, or
 * plus name and group. Getters read only the key chosen by getChannelOptionsFilteringType, so
 * values saved before that option changes are still found afterwards.
 */
package com.fenvivan.ottplah.utils;

import android.content.res.Configuration;

import com.fenvivan.ottplah.Blocked;
import com.fenvivan.ottplah.Favourite;
import com.fenvivan.ottplah.ManualSortId;
import com.fenvivan.ottplah.MinutesWatched;
import com.fenvivan.ottplah.VideoScaling;
import com.fenvivan.ottplah.adapter.Channel;
import com.fenvivan.ottplah.channelDetails.rendererMode.Renderer;
import com.tencent.mmkv.MMKV;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;

public class AppSettings {
    /**
     * One Gson instance builds every JSON key in this class. Renaming a field of a record class
     * changes the JSON it produces, and so the keys, which leaves values stored under the old keys
     * unreachable.
     */
    private static final Gson converter = new Gson();
    /**
     * Each store is opened by a fixed ID, and changing an ID opens an empty store while the old
     * data stays behind. These static fields open the stores when the class loads, so MMKV must be
     * initialized before this class is first used.
     */
    private static final MMKV groupsInMemory = MMKV.mmkvWithID("GroupsInMemory");
    private static final MMKV blocked = MMKV.mmkvWithID("Blocked");
    private static final MMKV favourites = MMKV.mmkvWithID("Favourites");
    private static final MMKV minutesWatched = MMKV.mmkvWithID("MinutesWatched");
    private static final MMKV rendererModes = MMKV.mmkvWithID("RendererMode");
    private static final MMKV videoScalingModes = MMKV.mmkvWithID("VideoScalingMode");
    private static final MMKV manualSortIds = MMKV.mmkvWithID("ManualSortIds");

    /**
     * ChannelState also uses MMKV's default store, so both classes share one key namespace and
     * their key strings must not collide.
     */
    private static final MMKV settings = MMKV.defaultMMKV();

    public static void setPlaylistRefactoringFlag(boolean value) {
        // This is the key that isPlaylistRefactoringEnabled reads, although that getter ignores
        // the value.
        String PRFP = "PRFP";
        settings.encode(PRFP, value);
    }

    /**
     * Clears all seven per-channel stores, then records that the reset happened. The flag is
     * written last, so it is set only after every clear call has returned.
     */
    public static void resetPlaylistRefactoring() {
        clearGroupsInMemory();
        clearBlocked();
        clearFavourites();
        clearMinutesWatched();
        clearRendererModes();
        clearVideoScalingModes();
        clearManualSortIds();

        String PlaylistRefactoringReset = "PlaylistRefactoringReset";
        settings.encode(PlaylistRefactoringReset, true);
    }

    public static boolean isPlaylistRefactoringReset() {
        // Reading this value has a side effect. When minutes watched, blocked and favourites are
        // all empty, the reset runs and the flag becomes true, so a fresh install reports true on
        // its first call. If any of the three holds data, the stored flag decides, and it reads
        // false when never set.
        if (isMinutesWatchedEmpty() && isBlockedEmpty() && isFavouritesEmpty()) {
            resetPlaylistRefactoring();
        }

        String PlaylistRefactoringReset = "PlaylistRefactoringReset";
        return settings.decodeBool(PlaylistRefactoringReset, false);
    }

    public static boolean isPlaylistRefactoringEnabled() {
        String PRFP = "PRFP";
        // The stored flag is read but ignored; the feature is always enabled.
        settings.decodeBool(PRFP, false);

        return true;
    }

    /**
     * Rebuilds the favourites list from the stored keys. Each key is the JSON of a Favourite,
     * which is parsed back and matched against the requested playlist sources. A null list, or a
     * store with no keys, gives an empty list.
     */
    public static List<Favourite> getFavourites(List<String> rootGroupNames) {
        List<Favourite> fav = new ArrayList<>();

        String[] keys = favourites.allKeys();
        if (keys != null && rootGroupNames != null) {
            for (String key : keys) {
                if (key != null && !key.isEmpty()) {
                    // Each favourite is stored under four keys, so this loop parses up to four
                    // variants of it, and the isFavourite check below filters them by the current
                    // filtering type. With type 3, for example, only the variant holding a group
                    // name passes, because the other variants have an empty group and fail that
                    // check.
                    Favourite f = converter.fromJson(key, Favourite.class);
                    // If a name appears twice in rootGroupNames, a matching favourite is added
                    // once for each occurrence.
                    for (String rootGroupName : rootGroupNames) {
                        if (f.getPlaylistSource() != null && f.getPlaylistSource().equals(rootGroupName)) {
                            Channel.ChannelBuilder builder = Channel.builder();
                            builder.playlistSource(f.getPlaylistSource());
                            builder.name(f.getChannelName());
                            builder.source(f.getChannelSource());
                            builder.groupName(f.getGroupName());
                            Channel channel = builder.build();

                            // The rebuilt Channel carries only the four fields copied from the
                            // key, which are the only fields isFavourite reads.
                            boolean favourite = isFavourite(channel);

                            if (favourite) {
                                fav.add(f);
                            }
                        }
                    }
                }
            }
        }

        return fav;
    }

    /**
     * Applies the same parse-and-check filtering as getFavourites, but for one playlist source. A
     * null argument gives an empty list.
     */
    public static List<Favourite> getFavouritesByGroup(String rootGroup) {
        List<Favourite> fav = new ArrayList<>();


        String[] keys = favourites.allKeys();
        if (keys != null && rootGroup != null) {
            for (String key : keys) {
                if (key != null && !key.isEmpty()) {
                    Favourite f = converter.fromJson(key, Favourite.class);
                    if (f.getPlaylistSource() != null && f.getPlaylistSource().equals(rootGroup)) {
                        Channel.ChannelBuilder builder = Channel.builder();
                        builder.playlistSource(f.getPlaylistSource());
                        builder.name(f.getChannelName());
                        builder.source(f.getChannelSource());
                        builder.groupName(f.getGroupName());
                        Channel channel = builder.build();

                        boolean favourite = isFavourite(channel);

                        if (favourite) {
                            fav.add(f);
                        }
                    }
                }
            }
        }

        return fav;
    }

    /**
     * True when the store holds no keys. Each favourite occupies up to four keys, so count() is
     * not the number of favourites.
     */
    public static boolean isFavouritesEmpty() {
        return favourites == null || favourites.count() < 1;
    }

    public static boolean isGroupsInMemoryEmpty() {
        return groupsInMemory == null || groupsInMemory.count() < 1;
    }

    public static boolean isBlockedEmpty() {
        return blocked == null || blocked.count() < 1;
    }

    /**
     * containsKey can tell a group stored with a count of 0 apart from a group that was never
     * stored. getGroupInMemory cannot, because it returns 0 in both cases.
     */
    public static boolean isGroupInMemory(String groupName) {
        return groupsInMemory.containsKey(groupName);
    }

    /**
     * This flag only ever moves one way, because the setter below writes true and nothing in this
     * class removes the key.
     */
    public static boolean isEpgSourcesAutoUpdateReset() {
        String EPGSourcesAutoUpdateReset = "EpgSourcesAutoUpdateReset";
        return settings.decodeBool(EPGSourcesAutoUpdateReset, false);
    }

    public static void setEpgSourcesAutoUpdateReset() {
        String EPGSourcesAutoUpdateReset = "EpgSourcesAutoUpdateReset";
        settings.encode(EPGSourcesAutoUpdateReset, true);
    }

    public static void putGroupInMemory(String groupName, int channelCount) {
        groupsInMemory.encode(groupName, channelCount);
    }

    public static void clearGroupsInMemory() {
        groupsInMemory.clearAll();
    }

    /**
     * Returns 0 when the group has no stored count.
     */
    public static int getGroupInMemory(String groupName) {
        return groupsInMemory.decodeInt(groupName, 0);
    }

    /**
     * Builds the one key that matches the current filtering type and checks whether setFavourite
     * stored it. The fields the chosen scheme uses must be non-null, because isEmpty is called on
     * them. If any of them is empty, the result is false and no lookup happens.
     */
    public static boolean isFavourite(Channel channel) {
        Favourite f;

        int filteringType = getChannelOptionsFilteringType();

        // Case order does not affect matching. Values 0, 1 and 3 take their own branches, and 2 or
        // any other value falls into the name-plus-source branch.
        switch (filteringType) {
            case 0:
                if (channel.getPlaylistSource().isEmpty() || channel.getName().isEmpty()) {
                    return false;
                }

                f = new Favourite(channel.getPlaylistSource(), channel.getName(), "", "");
                break;
            case 1:
                if (channel.getPlaylistSource().isEmpty() || channel.getSource().isEmpty()) {
                    return false;
                }

                f = new Favourite(channel.getPlaylistSource(), "", channel.getSource(), "");
                break;
            case 2:
            default:
                if (channel.getPlaylistSource().isEmpty() || channel.getName().isEmpty() || channel.getSource().isEmpty()) {
                    return false;
                }

                f = new Favourite(channel.getPlaylistSource(), channel.getName(), channel.getSource(), "");
                break;
            case 3:
                if (channel.getPlaylistSource().isEmpty() || channel.getName().isEmpty() || channel.getGroupName().isEmpty()) {
                    return false;
                }

                f = new Favourite(channel.getPlaylistSource(), channel.getName(), "", channel.getGroupName());
                break;
        }

        // The serialized record is itself the key. Only the key's presence is checked; the stored
        // true value is never read.
        String s = converter.toJson(f, Favourite.class);
        return favourites.containsKey(s);
    }

    /**
     * Writes or removes all four identity variants together, so unfavouriting a channel clears it
     * under every filtering type, not only the current one.
     */
    public static void setFavourite(Channel channel, boolean favourite) {
        Favourite f1 = new Favourite(channel.getPlaylistSource(), channel.getName(), "", "");
        Favourite f2 = new Favourite(channel.getPlaylistSource(), channel.getName(), "", channel.getGroupName());
        Favourite f3 = new Favourite(channel.getPlaylistSource(), "", channel.getSource(), "");
        Favourite f4 = new Favourite(channel.getPlaylistSource(), channel.getName(), channel.getSource(), "");

        String s1 = converter.toJson(f1, Favourite.class);
        String s2 = converter.toJson(f2, Favourite.class);
        String s3 = converter.toJson(f3, Favourite.class);
        String s4 = converter.toJson(f4, Favourite.class);

        if (favourite) {
            favourites.encode(s1, true);
            favourites.encode(s2, true);
            favourites.encode(s3, true);
            favourites.encode(s4, true);
        } else {
            favourites.removeValueForKey(s1);
            favourites.removeValueForKey(s2);
            favourites.removeValueForKey(s3);
            favourites.removeValueForKey(s4);
        }
    }
    public static void clearFavourites() {
        favourites.clearAll();
    }

    public static void setFavouritesFromAllPlaylists(boolean enabled) {
        String FavouritesFromAllPlaylists = "FavouritesFromAllPlaylists";
        settings.encode(FavouritesFromAllPlaylists, enabled);
    }

    public static boolean isFavouritesFromAllPlaylists() {
        // isPlaylistRefactoringEnabled returns true, so this returns the stored flag, which is
        // false when never set.
        if (isPlaylistRefactoringEnabled()) {
            String FavouritesFromAllPlaylists = "FavouritesFromAllPlaylists";
            return settings.decodeBool(FavouritesFromAllPlaylists, false);
        }

        return false;
    }

    public static void setLaunchOnSystemStartup(boolean autoRun) {
        String LaunchOnSystemStartup = "LaunchOnSystemStartup";
        settings.encode(LaunchOnSystemStartup, autoRun);
    }

    public static boolean isLaunchOnSystemStartup() {
        // The gate passes for the same reason, so the result is the stored flag, which defaults to
        // false.
        if (isPlaylistRefactoringEnabled()) {
            String LaunchOnSystemStartup = "LaunchOnSystemStartup";
            return settings.decodeBool(LaunchOnSystemStartup, false);
        }

        return false;
    }

    public static int getEpgTimeShift() {
        String EPGTimeShift = "EpgTimeShift";
        return settings.decodeInt(EPGTimeShift, 0);
    }

    /**
     * The stored value is a whole number of hours, and the result is in seconds. For example, 2
     * gives 7200 and -3 gives -10800. The product is computed in int and then widened to long.
     */
    public static long getEpgTimeShiftSeconds() {
        int epgTimeShift = AppSettings.getEpgTimeShift();

        if (epgTimeShift == 0) {
            return 0;
        } else if (epgTimeShift < 0) {
            return epgTimeShift * 60 * 60;
        } else {
            return epgTimeShift * 60 * 60;
        }
    }

    public static void setEpgTimeShift(int timeShift) {
        String EPGTimeShift = "EpgTimeShift";
        settings.encode(EPGTimeShift, timeShift);
    }

    /**
     * Assigns 1-based positions in list order under all four identity keys. For example, [A, B, C]
     * gives A=1, B=2 and C=3. The target group name is part of every key, so one channel can hold
     * different positions in different groups. Channels not in the list keep whatever positions
     * they already had.
     */
    public static void setManualSortIds(List<Channel> channels, String groupName) {
        int i = 1;
        for (Channel channel : channels) {
            ManualSortId s1 = new ManualSortId(channel.getPlaylistSource(), channel.getName(), "", "", groupName);
            ManualSortId s2 = new ManualSortId(channel.getPlaylistSource(), channel.getName(), "", channel.getGroupName(), groupName);
            ManualSortId s3 = new ManualSortId(channel.getPlaylistSource(), "", channel.getSource(), "", groupName);
            ManualSortId s4 = new ManualSortId(channel.getPlaylistSource(), channel.getName(), channel.getSource(), "", groupName);

            String a1 = converter.toJson(s1, ManualSortId.class);
            String a2 = converter.toJson(s2, ManualSortId.class);
            String a3 = converter.toJson(s3, ManualSortId.class);
            String a4 = converter.toJson(s4, ManualSortId.class);

            manualSortIds.encode(a1, i);
            manualSortIds.encode(a2, i);
            manualSortIds.encode(a3, i);
            manualSortIds.encode(a4, i);
            i++;
        }
    }

    public static boolean isManualSortIdsEmpty() {
        return manualSortIds == null || manualSortIds.count() < 1;
    }

    public static void clearManualSortIds() {
        manualSortIds.clearAll();
    }

    /**
     * Reads the position stored under the key for the current filtering type, using the same case
     * layout as isFavourite. A result of 0 means no position is stored; assigned positions start
     * at 1, so 0 never matches a real position.
     */
    public static int getManualSortId(Channel channel, String groupName) {
        String key;

        int filteringType = getChannelOptionsFilteringType();

        switch (filteringType) {
            case 0:
                ManualSortId s1 = new ManualSortId(channel.getPlaylistSource(), channel.getName(), "", "", groupName);
                key = converter.toJson(s1, ManualSortId.class);
                break;
            case 1:
                ManualSortId s3 = new ManualSortId(channel.getPlaylistSource(), "", channel.getSource(), "", groupName);
                key = converter.toJson(s3, ManualSortId.class);
                break;
            case 2:
            default:
                ManualSortId s4 = new ManualSortId(channel.getPlaylistSource(), channel.getName(), channel.getSource(), "", groupName);
                key = converter.toJson(s4, ManualSortId.class);
                break;
            case 3:
                ManualSortId s2 = new ManualSortId(channel.getPlaylistSource(), channel.getName(), "", channel.getGroupName(), groupName);
                key = converter.toJson(s2, ManualSortId.class);
                break;
        }

        return manualSortIds.decodeInt(key, 0);
    }

    /**
     * Values 0 to 3 select the identity scheme used by every per-channel getter, and any other
     * value behaves like 2.
     */
    public static void setChannelOptionsFilteringType(int type) {
        String ChannelOptionsFilteringType = "ChannelOptionsFilteringType";
        settings.encode(ChannelOptionsFilteringType, type);
    }

    /**
     * The default of 3 identifies channels by playlist, name and group until another type is
     * saved.
     */
    public static int getChannelOptionsFilteringType() {
        String ChannelOptionsFilteringType = "ChannelOptionsFilteringType";
        return settings.decodeInt(ChannelOptionsFilteringType, 3);
    }

    public static boolean isMinutesWatchedEmpty() {
        return minutesWatched == null || minutesWatched.count() < 1;
    }

    /**
     * Overwrites all four identity keys with the same minute count, so the latest call wins
     * whichever filtering type is active.
     */
    public static void setMinutesWatched(Channel channel, int minutes) {
        MinutesWatched f1 = new MinutesWatched(channel.getPlaylistSource(), channel.getName(), "", "");
        MinutesWatched f2 = new MinutesWatched(channel.getPlaylistSource(), channel.getName(), "", channel.getGroupName());
        MinutesWatched f3 = new MinutesWatched(channel.getPlaylistSource(), "", channel.getSource(), "");
        MinutesWatched f4 = new MinutesWatched(channel.getPlaylistSource(), channel.getName(), channel.getSource(), "");

        String a1 = converter.toJson(f1, MinutesWatched.class);
        String a2 = converter.toJson(f2, MinutesWatched.class);
        String a3 = converter.toJson(f3, MinutesWatched.class);
        String a4 = converter.toJson(f4, MinutesWatched.class);

        minutesWatched.encode(a1, minutes);
        minutesWatched.encode(a2, minutes);
        minutesWatched.encode(a3, minutes);
        minutesWatched.encode(a4, minutes);
    }

    /**
     * Returns 0 when nothing is stored under the key for the current filtering type.
     */
    public static int getMinutesWatched(Channel channel) {
        MinutesWatched f;

        int filteringType = getChannelOptionsFilteringType();

        switch (filteringType) {
            case 0:
                f = new MinutesWatched(channel.getPlaylistSource(), channel.getName(), "", "");
                break;
            case 1:
                f = new MinutesWatched(channel.getPlaylistSource(), "", channel.getSource(), "");
                break;
            case 2:
            default:
                f = new MinutesWatched(channel.getPlaylistSource(), channel.getName(), channel.getSource(), "");
                break;
            case 3:
                f = new MinutesWatched(channel.getPlaylistSource(), channel.getName(), "", channel.getGroupName());
                break;
        }

        String s = converter.toJson(f, MinutesWatched.class);
        return minutesWatched.decodeInt(s, 0);
    }

    public static void clearMinutesWatched() {
        minutesWatched.clearAll();
    }

    public static void setAppLanguage(int language) {
        String AppLanguage = "AppLanguage";
        settings.encode(AppLanguage, language);
    }

    public static int getAppLanguage() {
        String AppLanguage = "AppLanguage";
        return settings.decodeInt(AppLanguage, 0);
    }

    public static void setPreferredSubtitleLanguage(String preferredSubtitleLanguage) {
        String PreferredSubtitleLanguage = "PreferredSubtitleLanguage";
        settings.encode(PreferredSubtitleLanguage, preferredSubtitleLanguage);
    }

    /**
     * Returns null when no language has been saved.
     */
    public static String getPreferredSubtitleLanguage() {
        String PreferredSubtitleLanguage = "PreferredSubtitleLanguage";
        return settings.decodeString(PreferredSubtitleLanguage, null);
    }

    public static void setVideoScalingFullModeByDefault(int mode) {
        String VideoScalingFullModeByDefault = "VideoScalingFullModeByDefault";
        settings.encode(VideoScalingFullModeByDefault, mode);
    }

    /**
     * Defaults to 0 when unset. getVideoScaling uses this value as its fallback for full-screen
     * lookups outside portrait.
     */
    public static int getVideoScalingFullModeByDefault() {
        String VideoScalingFullModeByDefault = "VideoScalingFullModeByDefault";
        return settings.decodeInt(VideoScalingFullModeByDefault, 0);
    }

    public static void setVideoScalingWindowModeByDefault(int mode) {
        String VideoScalingWindowModeByDefault = "VideoScalingWindowModeByDefault";
        settings.encode(VideoScalingWindowModeByDefault, mode);
    }

    /**
     * Defaults to 0 when unset. getVideoScaling uses this value as its fallback for windowed
     * lookups outside portrait.
     */
    public static int getVideoScalingWindowModeByDefault() {
        String VideoScalingWindowModeByDefault = "VideoScalingWindowModeByDefault";
        return settings.decodeInt(VideoScalingWindowModeByDefault, 0);
    }

    /**
     * Orientation and the full-screen flag are part of every key. As a result, full-screen and
     * windowed modes, and each orientation, are stored separately for the same channel.
     */
    public static void setVideoScaling(Channel channel, int orientation, boolean fullScreen, int mode) {
        VideoScaling f1 = new VideoScaling(channel.getPlaylistSource(), channel.getName(), "","", orientation, fullScreen);
        VideoScaling f2 = new VideoScaling(channel.getPlaylistSource(), channel.getName(), "", channel.getGroupName(), orientation, fullScreen);
        VideoScaling f3 = new VideoScaling(channel.getPlaylistSource(), "", channel.getSource(), "", orientation, fullScreen);
        VideoScaling f4 = new VideoScaling(channel.getPlaylistSource(), channel.getName(), channel.getSource(), "", orientation, fullScreen);

        String a1 = converter.toJson(f1, VideoScaling.class);
        String a2 = converter.toJson(f2, VideoScaling.class);
        String a3 = converter.toJson(f3, VideoScaling.class);
        String a4 = converter.toJson(f4, VideoScaling.class);

        videoScalingModes.encode(a1, mode);
        videoScalingModes.encode(a2, mode);
        videoScalingModes.encode(a3, mode);
        videoScalingModes.encode(a4, mode);
    }

    public static int getVideoScaling(Channel channel, int orientation, boolean fullScreen) {
        VideoScaling f1;
        int filteringType = getChannelOptionsFilteringType();

        switch (filteringType) {
            case 0:
                f1 = new VideoScaling(channel.getPlaylistSource(), channel.getName(), "","", orientation, fullScreen);
                break;
            case 1:
                f1 = new VideoScaling(channel.getPlaylistSource(), "", channel.getSource(), "", orientation, fullScreen);
                break;
            case 2:
            default:
                f1 = new VideoScaling(channel.getPlaylistSource(), channel.getName(), channel.getSource(), "", orientation, fullScreen);
                break;
            case 3:
                f1 = new VideoScaling(channel.getPlaylistSource(), channel.getName(), "", channel.getGroupName(), orientation, fullScreen);
                break;
        }

        String a1 = converter.toJson(f1, VideoScaling.class);

        // Portrait always returns mode 0, whatever is stored. Other orientations return the stored
        // mode, or the full-screen or window default when the channel has no entry.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            return 0;
        } else {
            return videoScalingModes.decodeInt(a1, fullScreen ? getVideoScalingFullModeByDefault() : getVideoScalingWindowModeByDefault());
        }
    }

    public static void clearVideoScalingModes() {
        videoScalingModes.clearAll();
    }

    public static void setVideoRenderingModeByDefault(int mode) {
        String VideoRenderingModeByDefault = "VideoRenderingModeByDefault";
        settings.encode(VideoRenderingModeByDefault, mode);
    }

    public static int getVideoRenderingModeByDefault() {
        String VideoRenderingModeByDefault = "VideoRenderingModeByDefault";
        // Defaults to 1 when unset. getRendererMode falls back to this value.
        return settings.decodeInt(VideoRenderingModeByDefault, 1);
    }

    public static void setRendererMode(Channel channel, int mode) {
        // The first constructor argument is null in both the writer and getRendererMode, so the
        // JSON written here matches the JSON built when reading.
        Renderer f1 = new Renderer(null, channel.getPlaylistSource(), channel.getName(), "","");
        Renderer f2 = new Renderer(null, channel.getPlaylistSource(), channel.getName(), "", channel.getGroupName());
        Renderer f3 = new Renderer(null, channel.getPlaylistSource(), "", channel.getSource(), "");
        Renderer f4 = new Renderer(null, channel.getPlaylistSource(), channel.getName(), channel.getSource(), "");

        String a1 = converter.toJson(f1, Renderer.class);
        String a2 = converter.toJson(f2, Renderer.class);
        String a3 = converter.toJson(f3, Renderer.class);
        String a4 = converter.toJson(f4, Renderer.class);

        rendererModes.encode(a1, mode);
        rendererModes.encode(a2, mode);
        rendererModes.encode(a3, mode);
        rendererModes.encode(a4, mode);
    }

    public static int getRendererMode(Channel channel) {
        Renderer f1;
        int filteringType = getChannelOptionsFilteringType();

        switch (filteringType) {
            case 0:
                f1 = new Renderer(null, channel.getPlaylistSource(), channel.getName(), "","");
                break;
            case 1:
                f1 = new Renderer(null, channel.getPlaylistSource(), "", channel.getSource(), "");
                break;
            case 2:
            default:
                f1 = new Renderer(null, channel.getPlaylistSource(), channel.getName(), channel.getSource(), "");
                break;
            case 3:
                f1 = new Renderer(null, channel.getPlaylistSource(), channel.getName(), "", channel.getGroupName());
                break;
        }

        String a1 = converter.toJson(f1, Renderer.class);
        // A channel with no stored mode follows the global default. Changing that default
        // therefore affects only channels without their own entry.
        return rendererModes.decodeInt(a1, getVideoRenderingModeByDefault());
    }

    public static void clearRendererModes() {
        rendererModes.clearAll();
    }

    public static void setVideoRewindStep(int step) {
        String VideoRewindStep = "VideoRewindStep";
        settings.encode(VideoRewindStep, step);
    }

    public static int getVideoRewindStep() {
        String VideoRewindStep = "VideoRewindStep";
        // Defaults to 60 when no step has been saved.
        return settings.decodeInt(VideoRewindStep, 60);
    }

    public static void setTrustInvalidSSL(boolean trust) {
        String TrustInvalidSSL = "TrustInvalidSSL";
        settings.encode(TrustInvalidSSL, trust);
    }

    public static boolean isTrustInvalidSSL() {
        String TrustInvalidSSL = "TrustInvalidSSL";
        return settings.decodeBool(TrustInvalidSSL, false);
    }

    /**
     * This flag only ever moves one way, because the setter writes only true and nothing in this
     * class removes it.
     */
    public static boolean isChromecastLimitedSupportMessage() {
        String ChromecastLimitedSupportMessage = "ChromecastLimitedSupportMessage";
        return settings.decodeBool(ChromecastLimitedSupportMessage, false);
    }

    public static void setChromecastLimitedSupportMessage() {
        String ChromecastLimitedSupportMessage = "ChromecastLimitedSupportMessage";
        settings.encode(ChromecastLimitedSupportMessage, true);
    }

    /**
     * Uses the same four-key scheme as setFavourite, so unblocking a channel removes every
     * variant.
     */
    public static void setBlocked(Channel channel, boolean value) {
        Blocked f1 = new Blocked(channel.getPlaylistSource(), channel.getName(), "", "");
        Blocked f2 = new Blocked(channel.getPlaylistSource(), channel.getName(), "", channel.getGroupName());
        Blocked f3 = new Blocked(channel.getPlaylistSource(), "", channel.getSource(), "");
        Blocked f4 = new Blocked(channel.getPlaylistSource(), channel.getName(), channel.getSource(), "");

        String s1 = converter.toJson(f1, Blocked.class);
        String s2 = converter.toJson(f2, Blocked.class);
        String s3 = converter.toJson(f3, Blocked.class);
        String s4 = converter.toJson(f4, Blocked.class);

        if (value) {
            blocked.encode(s1, true);
            blocked.encode(s2, true);
            blocked.encode(s3, true);
            blocked.encode(s4, true);
        } else {
            blocked.removeValueForKey(s1);
            blocked.removeValueForKey(s2);
            blocked.removeValueForKey(s3);
            blocked.removeValueForKey(s4);
        }
    }

    public static void clearBlocked() {
        blocked.clearAll();
    }

    /**
     * Unlike isFavourite, this does not reject empty identifying fields, so a channel with an
     * empty name still gets a lookup under its key.
     */
    public static boolean isBlocked(Channel channel) {
        Blocked f;

        int filteringType = getChannelOptionsFilteringType();

        switch (filteringType) {
            case 0:
                f = new Blocked(channel.getPlaylistSource(), channel.getName(), "", "");
                break;
            case 1:
                f = new Blocked(channel.getPlaylistSource(), "", channel.getSource(), "");
                break;
            case 2:
            default:
                f = new Blocked(channel.getPlaylistSource(), channel.getName(), channel.getSource(), "");
                break;
            case 3:
                f = new Blocked(channel.getPlaylistSource(), channel.getName(), "", channel.getGroupName());
                break;
        }

        String s = converter.toJson(f, Blocked.class);
        return blocked.containsKey(s);
    }
}
